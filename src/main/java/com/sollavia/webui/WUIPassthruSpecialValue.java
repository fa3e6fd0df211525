/*
 * Resolves a configured key against the originating action at read time. It tries the action's
 * text fields first, then its files, and returns an empty string when neither holds the key.
 */
package com.sollavia.webui;

import java.io.File;

import org.json.JSONObject;

public class WUIPassthruSpecialValue extends WUISpecialValue {
    public static class Factory implements WUISpecialValueFactory {
        @Override
        public WUISpecialValue newInstance(JSONObject object) throws Exception {
            return new WUIPassthruSpecialValue(object);
        }
    }

    private final String mKey;

    public WUIPassthruSpecialValue(JSONObject object) throws Exception {
        mKey = object.getString("key");
    }

    @Override
    protected Object getValue(WUISpecialValue.Context context) {
        // A field wins over a file registered under the same key.
        String value = context.originAction.getFields().get(mKey);
        if (value != null)
            return value;

        File file = context.originAction.getFiles().get(mKey);
        if (file != null)
            return file;

        return "";
    }
}
