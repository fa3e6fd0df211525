/*
 * Base for the area below a stack, with a type registry that holds the built-in button plus any
 * extras from the config. Subclasses supply the root view and may override the padding, the margin
 * and the navigation bar color, each of which is zero by default.
 */
package com.sollavia.webui;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class WUIStackBottom {
    private static final Map<String, WUIStackBottomFactory> TYPES = new HashMap<>();

    static {
        TYPES.put("button", new WUIButtonStackBottom.Factory());

        WUIConfig.get().putExtraStackBottoms(TYPES);
    }

    public static WUIStackBottomFactory getFactory(String type) {
        return TYPES.get(type);
    }

    protected final WUIBaseActivity mActivity;

    public WUIStackBottom(WUIBaseActivity activity, JSONObject object) {
        mActivity = activity;
    }

    public int getContentPadding() {
        return 0;
    }

    public int getContentMargin() {
        return 0;
    }

    public int getNavigationBarColor() {
        return 0;
    }

    public abstract View onCreateRootView(ViewGroup container);
}
