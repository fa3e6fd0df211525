/*
 * Holds the app-wide configuration for the WUI module. Subclasses supply the base URL and the
 * Context, and may override hooks that add request fields, control where the cache lives and
 * whether it is valid, and register extra layouts, stack items, styles and other factories. The
 * module installs one instance through set and reads it through get.
 */
package com.sollavia.webui;

import android.content.Context;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public abstract class WUIConfig {

    /**
     * Set at most once: a second set throws, and get throws until set has run.
     */
    private static WUIConfig mConfig = null;

    public static void set(WUIConfig config) {
        if (mConfig != null)
            throw new RuntimeException("Configuration already set");
        mConfig = config;

    }

    static WUIConfig get() {
        if (mConfig == null)
            throw new RuntimeException("WUI module is not configured. WUIConfig.set must be called before usage.");
        return mConfig;
    }

    public abstract String getBaseUrl();

    public abstract Context getApplicationContext();

    public void putConstantFields(Map<String, String> constantFields) {
        // Do nothing by default
    }

    public File getCacheRoot() {
        return getApplicationContext().getFilesDir();
    }

    public JSONObject writeCacheMetadata() {
        return null;
    }

    /**
     * Receives the client object written by writeCacheMetadata, or null if none was stored;
     * returning false makes the cached copy unusable, so the content is fetched from the server.
     */
    public boolean validateCacheMetadata(JSONObject clientMetadata) {
        return true;
    }

    public void putExtraLayouts(Map<String, WUILayoutFactory> layouts) {
        // Do nothing by default
    }

    public void putExtraStackBottoms(Map<String, WUIStackBottomFactory> stackBottoms) {
        // Do nothing by default
    }

    public void putExtraStackItems(Map<String, WUIStackItemFactory> stackItems) {
        // Do nothing by default
    }

    public void putExtraListHandlers(Map<String, WUIListHandlerFactory> listHandlers) {
        // Do nothing by default
    }

    public void putExtraSpecialValues(Map<String, WUISpecialValueFactory> specialValues) {
        // Do nothing by default
    }

    public void putExtraButtonStyles(Map<String, Integer> buttonStyles) {
        // Do nothing by default
    }

    public void putExtraPredefinedColors(Map<String, Integer> predefinedColors) {
        // Do nothing by default
    }

    public void putExtraTextStyles(Map<String, Integer> textStyles) {
        // Do nothing by default
    }
}
