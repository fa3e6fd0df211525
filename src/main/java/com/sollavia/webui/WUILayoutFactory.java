package com.sollavia.webui;

import java.util.Map;

import org.json.JSONObject;

/**
 * Creates a layout from its JSON spec; actionFields are the fields of the action that fetched it.
 */
public interface WUILayoutFactory
{
	WUILayout newInstance(WUIBaseActivity activity, JSONObject spec,
		Map<String, String> actionFields) throws Exception;
}
