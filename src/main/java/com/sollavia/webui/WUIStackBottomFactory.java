/*
 * Builds one stack bottom for an activity from its JSON description.
 */
package com.sollavia.webui;

import org.json.JSONObject;

public interface WUIStackBottomFactory {
    WUIStackBottom newInstance(WUIBaseActivity activity, JSONObject object) throws Exception;
}
