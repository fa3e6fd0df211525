/*
 * Supplies the app-specific settings that the web-UI framework's base class asks for. It registers
 * custom stack items, layouts, stack bottoms, list handlers, button styles and colors under keys
 * with a "c-" prefix, and exposes constant fields that describe the app version, device, timezone
 * and locale. It also writes and checks metadata on cached content, so writeCacheMetadata and
 * validateCacheMetadata must stay in step. A cache passes only if its spec version and locale
 * equal the current ones and its stored app version is at least the minimum. Changing
 * WUI_SPEC_VERSION or the locale_name string therefore invalidates existing caches.
 */
package com.sollavia.sleep;

import android.content.Context;
import android.os.Build;

import com.sollavia.sleep.cwebui.CWUIExamListHandler;
import com.sollavia.sleep.cwebui.CWUIExamPlotStackItem;
import com.sollavia.sleep.cwebui.CWUIExamStartCardLayout;
import com.sollavia.sleep.cwebui.CWUIOxistarUpgradeCardLayout;
import com.sollavia.sleep.cwebui.CWUIOxistarViewCardLayout;
import com.sollavia.sleep.cwebui.CWUIQuesttoStackBottom;
import com.sollavia.sleep.cwebui.CWUISleepBarStackItem;
import com.sollavia.sleep.cwebui.CWUISnoreSampleStackItem;
import com.sollavia.webui.WUIConfig;
import com.sollavia.webui.WUILayoutFactory;
import com.sollavia.webui.WUIListHandlerFactory;
import com.sollavia.webui.WUIStackBottomFactory;
import com.sollavia.webui.WUIStackItemFactory;

import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWUIConfig extends WUIConfig
{
  /**
   * A cache whose stored appVersion is below this value fails validateCacheMetadata, and so does
   * one that lacks appVersion, because it reads as 0.
   */
  private static final int MIN_SUPPORTED_APP_VERSION = 2005000;

  public static final String WUI_SPEC_VERSION = "4";
  public static final String WUI_USER_AGENT = "android";
  /**
   * Evaluated once, when the class loads, by joining manufacturer and model with a single space.
   */
  public static final String WUI_MODEL_NAME = Build.MANUFACTURER + " " + Build.MODEL;

  private final int mAppVersion;

  public MyWUIConfig(int appVersion)
  {
    mAppVersion = appVersion;
  }

  public Context getApplicationContext()
  {
    return MyApplication.getInstance();
  }

  public void putExtraStackItems(Map<String, WUIStackItemFactory> dst)
  {
    dst.put("c-examPlot", new CWUIExamPlotStackItem.Factory());
    dst.put("c-sleepBar", new CWUISleepBarStackItem.Factory());
    dst.put("c-snoreSample", new CWUISnoreSampleStackItem.Factory());
  }

  public void putExtraLayouts(Map<String, WUILayoutFactory> dst)
  {
    dst.put("c-oxistarViewCard", new CWUIOxistarViewCardLayout.Factory());
    dst.put("c-oxistarUpgradeCard", new CWUIOxistarUpgradeCardLayout.Factory());
    // Two keys map to the same layout factory, so both card names render with one layout class.
    dst.put("c-oxistarExamCard", new CWUIExamStartCardLayout.Factory());
    dst.put("c-examStartCard", new CWUIExamStartCardLayout.Factory());
  }

  public void putExtraStackBottoms(Map<String, WUIStackBottomFactory> dst)
  {
    dst.put("c-questto", new CWUIQuesttoStackBottom.Factory());
  }

  public void putExtraButtonStyles(Map<String, Integer> dst)
  {
    dst.put("c-button_secondary", R.style.WUIButton_secondary);
    dst.put("c-button_content", R.style.WUIButtonContent);
  }

  public void putExtraListHandlers(Map<String, WUIListHandlerFactory> dst)
  {
    dst.put("c-exam", new CWUIExamListHandler.Factory());
  }

  public void putExtraPredefinedColors(Map<String, Integer> dst)
  {
    dst.put("c-meterLow", 0xFF83C443);
    dst.put("c-meterMedium", 0xFFC49943);
    dst.put("c-meterHigh", 0xFFC44343);

    dst.put("c-textHlLow", 0xFFA6E26C);
    dst.put("c-textHlMedium", 0xFFE9C171);
    dst.put("c-textHlHigh", 0xFFE97171);
  }

  private String getLocale()
  {
    return MyApplication.getInstance().getString(R.string.locale_name);
  }

  public void putConstantFields(Map<String, String> dst)
  {
    // Sent as a decimal string, so 2005000 becomes "2005000".
    dst.put("__appVersion", Integer.toString(mAppVersion));
    dst.put("__specVersion", WUI_SPEC_VERSION);
    dst.put("__userAgent", WUI_USER_AGENT);
    dst.put("__modelName", WUI_MODEL_NAME);
    // Read on every call, so a device timezone change shows up in the next set of fields.
    dst.put("__timezone", TimeZone.getDefault().getID());
    dst.put("__locale", getLocale());
  }

  public JSONObject writeCacheMetadata()
  {
    try {
      // appVersion is stored as a string, and validateCacheMetadata reads it back with optInt,
      // which converts numeric strings.
      return (new JSONObject())
          .put("specVersion", WUI_SPEC_VERSION)
          .put("appVersion", Integer.toString(mAppVersion))
          .put("locale", getLocale());
    }
    catch (JSONException e) {
      // A null return means no metadata, and validateCacheMetadata rejects null.
      return null;
    }
  }

  public boolean validateCacheMetadata(JSONObject metadata)
  {
    if (metadata == null)
      return false;

    // A missing or non-numeric value falls back to 0, which is below the minimum, so that cache is
    // rejected.
    int cacheAppVersion = metadata.optInt("appVersion", 0);

    return
      metadata.optString("specVersion").equals(WUI_SPEC_VERSION) &&
      metadata.optString("locale").equals(getLocale()) &&
      cacheAppVersion >= MIN_SUPPORTED_APP_VERSION;
  }

  public String getBaseUrl()
  {
    return MyApplication.BASE_URL;
  }
}
