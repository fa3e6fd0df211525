/*
 * Shows a divider line in a stack, choosing its StripeView style from the spec's "style" key.
 */
package com.sollavia.webui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollavia.webui.util.StripeView;

import org.json.JSONObject;

public class WUILineStackItem extends WUIStackItem
{
	private final String mStyle;

	private StripeView mSvLine;

	public WUILineStackItem(WUIStack stack, JSONObject json)
	{
		super(stack, json);

		// optString without a fallback yields "" for a missing key, so the switch below never sees
		// null.
		mStyle = json.optString("style");
	}

	@Override
	public View onCreateView(ViewGroup container, Bundle savedInstanceState)
	{
		View v = LayoutInflater.from(getActivity())
			.inflate(R.layout.wui_stack_item_line, container, false);

		mSvLine = v.findViewById(R.id.svLine);
		// Only "dash" picks the dashed style; any other value, including empty, gets the plain
		// WUILine style.
		switch (mStyle) {
			case "dash":
				mSvLine.applyStyle(R.style.WUILine_dash);
				break;
			default:
				mSvLine.applyStyle(R.style.WUILine);
				break;
		}
		applyMargins(v);

		return v;
	}

	public static class Factory implements WUIStackItemFactory
	{
		@Override
		public WUIStackItem newInstance(WUIStack parent, JSONObject spec)
		{
			return new WUILineStackItem(parent, spec);
		}
	}
}
