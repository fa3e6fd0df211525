/*
 * Builds a WUIListHandler for a list layout from its JSON handler spec.
 */
package com.sollavia.webui;

import org.json.JSONObject;

public interface WUIListHandlerFactory
{
	WUIListHandler newInstance(WUIListLayout parent, JSONObject spec) throws Exception;
}
