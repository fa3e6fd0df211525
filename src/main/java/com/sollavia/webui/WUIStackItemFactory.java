/*
 * Builds one stack item for a stack from its JSON description.
 */
package com.sollavia.webui;

import org.json.JSONObject;

public interface WUIStackItemFactory {
    WUIStackItem newInstance(WUIStack stack, JSONObject object) throws Exception;
}
