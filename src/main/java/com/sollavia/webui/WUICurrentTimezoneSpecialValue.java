/*
 * Special value that yields the device's current default time zone, formatted by
 * DateUtil.timeZoneToString for the present instant; its JSON settings are ignored.
 */
package com.sollavia.webui;

import com.sollavia.webui.util.DateUtil;

import java.util.TimeZone;

import org.json.JSONObject;

public class WUICurrentTimezoneSpecialValue extends WUISpecialValue {

    public static class Factory implements WUISpecialValueFactory {
        @Override
        public WUISpecialValue newInstance(JSONObject json) throws Exception {
            return new WUICurrentTimezoneSpecialValue(json);
        }
    }

    public WUICurrentTimezoneSpecialValue(JSONObject json) throws Exception {
    }

    @Override
    protected String getValue(Context context) {
        return DateUtil.timeZoneToString(TimeZone.getDefault(), System.currentTimeMillis());
    }
}
