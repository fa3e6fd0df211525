/*
 * Special value that yields the current Unix time in whole seconds as a decimal string, ignoring
 * its JSON settings.
 */
package com.sollavia.webui;

import org.json.JSONObject;

public class WUICurrentTimestampSpecialValue extends WUISpecialValue {

    public static class Factory implements WUISpecialValueFactory {
        @Override
        public WUISpecialValue newInstance(JSONObject json) throws Exception {
            return new WUICurrentTimestampSpecialValue(json);
        }
    }

    public WUICurrentTimestampSpecialValue(JSONObject json) throws Exception {
    }

    @Override
    protected String getValue(Context context) {
        // Integer division drops the milliseconds.
        return Long.toString(System.currentTimeMillis() / 1000);
    }

}
