package com.sollavia.webui;

import java.util.Map;

import org.json.JSONObject;

/**
 * Creates a layout from its JSON spec; conf carries extra settings.
 */
public interface WUILayoutFactory
{
	WUILayout newInstance(WUIBaseActivity activity, JSONObject spec,
		Map<String, String> conf) throws Exception;
}
