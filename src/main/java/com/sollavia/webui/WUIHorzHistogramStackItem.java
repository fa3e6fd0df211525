/*
 * Builds a stack item that draws a horizontal histogram. The constructor turns the spec's "bins"
 * array into label/value bins and reads a label width, and onCreateView inflates the layout and
 * hands both to HorzHistogramView.
 */
package com.sollavia.webui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollavia.webui.util.HorzHistogramView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WUIHorzHistogramStackItem extends WUIStackItem
{
	private final ArrayList<HorzHistogramView.Bin> mBins = new ArrayList<>();
	private final int mLabelWidth;

	public WUIHorzHistogramStackItem(WUIStack stack, JSONObject json) throws Exception
	{
		super(stack, json);

		// Each bin needs both "label" and "value"; a missing key throws and aborts construction.
		// Values are narrowed from double to float.
		JSONArray bins = json.getJSONArray("bins");
		for(int i=0; i<bins.length(); i++) {
			JSONObject slice = bins.getJSONObject(i);
			mBins.add(new HorzHistogramView.Bin(
				slice.getString("label"),
				(float)slice.getDouble("value")));
		}

		// "labelWidth" is required and is later passed to setLabelWidthDp as a dp value.
		mLabelWidth = json.getInt("labelWidth");
	}

	@Override
	public View onCreateView(ViewGroup container, Bundle savedInstanceState)
	{
		View v = LayoutInflater.from(getActivity())
			.inflate(R.layout.wui_stack_item_horz_histogram, container, false);

		HorzHistogramView hhHistogram = v.findViewById(R.id.hhHistogram);
		hhHistogram.setLabelWidthDp(50);
		hhHistogram.setBins(mBins);
		hhHistogram.setLabelWidthDp(mLabelWidth);
		applyMargins(v);

		return v;
	}

	/**
	 * Creates this item from its JSON spec; any parse error propagates to the caller.
	 */
	public static class Factory implements WUIStackItemFactory
	{
		@Override
		public WUIStackItem newInstance(WUIStack parent, JSONObject spec) throws Exception
		{
			return new WUIHorzHistogramStackItem(parent, spec);
		}
	}
}
