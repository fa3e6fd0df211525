/*
 * Builds one special value object from its JSON description.
 */
package com.sollavia.webui;

import org.json.JSONObject;

public interface WUISpecialValueFactory {
    WUISpecialValue newInstance(JSONObject object) throws Exception;
}
