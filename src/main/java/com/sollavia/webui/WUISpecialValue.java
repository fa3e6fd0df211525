/*
 * Maps JSON type names to factories and turns raw values into concrete ones in two steps. handle
 * builds a special value object from a JSONObject at parse time. getValue later resolves that
 * object against the originating action. Plain values pass through both steps as their string
 * form.
 */
package com.sollavia.webui;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class WUISpecialValue {
    public static class Context {
        public WUIBaseAction originAction;

        public Context(WUIBaseAction originAction) {
            this.originAction = originAction;
        }
    }

    /**
     * The built-ins go in first, so extras the config adds afterwards can replace one under the
     * same name.
     */
    private static final Map<String, WUISpecialValueFactory> FACTORIES = new HashMap<>();

    static {
        FACTORIES.put("passthru", new WUIPassthruSpecialValue.Factory());
        FACTORIES.put("currentTimestamp", new WUICurrentTimestampSpecialValue.Factory());
        FACTORIES.put("currentTimezone", new WUICurrentTimezoneSpecialValue.Factory());

        WUIConfig.get().putExtraSpecialValues(FACTORIES);
    }

    public static WUISpecialValueFactory getFactory(String type) {
        return FACTORIES.get(type);
    }

    public static Object handle(Object value) throws Exception {
        if (!(value instanceof JSONObject))
            return value.toString();

        JSONObject svoData = (JSONObject) value;

        String type = svoData.getString("type");
        WUISpecialValueFactory factory = WUISpecialValue.getFactory(type);
        // An unknown type fails here at parse time, not when the value is read.
        if (factory == null)
            throw new Exception("Unknown special value type \"" + type + "\"");

        return factory.newInstance(svoData);
    }

    public static Object getValue(Object value, Context context) {
        if (!(value instanceof WUISpecialValue))
            return value.toString();

        return ((WUISpecialValue) value).getValue(context);
    }

    protected abstract Object getValue(Context context);
}
