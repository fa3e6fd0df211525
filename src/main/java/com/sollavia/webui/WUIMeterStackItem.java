/*
 * Shows a labelled level meter in a stack: an optional label, a level, main and sub text, and a
 * colour. Every value comes from an optional spec key read in the constructor and is applied to
 * the inflated views in onCreateView.
 */
package com.sollavia.webui;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollavia.webui.util.LevelMeterView;

import org.json.JSONObject;

public class WUIMeterStackItem extends WUIStackItem
{
	private String mLabelText;
	private String mLabelStyle;
	private double mMeterValue;
	private String mMeterText;
	private String mMeterColor;
	private String mMeterSubtext;

	public WUIMeterStackItem(WUIStack stack, JSONObject wuiSpec)
	{
		super(stack, wuiSpec);

		mLabelText = wuiSpec.optString("labelText", null);
		mLabelStyle = wuiSpec.optString("labelStyle", null);
		// A missing meterValue stays NaN and is passed to setLevel as NaN.
		mMeterValue = wuiSpec.optDouble("meterValue", Double.NaN);
		mMeterText = wuiSpec.optString("meterText", null);
		mMeterSubtext = wuiSpec.optString("meterSubtext", null);
		mMeterColor = wuiSpec.optString("meterColor", null);
	}

	@Override
	public View onCreateView(ViewGroup container, Bundle savedInstanceState)
	{
		View v = LayoutInflater.from(getActivity())
			.inflate(R.layout.wui_stack_item_meter, container, false);

		TextView tvLabel = v.findViewById(R.id.tvLabel);
		TextView tvMeterText = v.findViewById(R.id.tvMeterText);
		TextView tvMeterSub = v.findViewById(R.id.tvMeterSubtext);
		LevelMeterView lmMeter = v.findViewById(R.id.lmMeter);
		// Without labelText the label view is set to GONE, so it takes no space.
		if (mLabelText != null) {
			WUITextStyle.applyStyledText(tvLabel, mLabelText, mLabelStyle);
		}
		else {
			tvLabel.setVisibility(View.GONE);
		}
		// Missing meter texts are shown as empty strings rather than hidden, unlike the label.
		tvMeterText.setText(mMeterText != null ? mMeterText : "");
		tvMeterSub.setText(mMeterSubtext != null ? mMeterSubtext : "");
		lmMeter.setLevel((float)mMeterValue);
		// The accent colour from resources is passed to WUIColor.getColor as the fallback for
		// meterColor.
		lmMeter.setFgColor(WUIColor.getColor(mMeterColor, ContextCompat.getColor(getActivity(),
				R.color.wuiAccentColor)));
		applyMargins(v);

		return v;
	}

	public static class Factory implements WUIStackItemFactory
	{
		@Override
		public WUIStackItem newInstance(WUIStack parent, JSONObject spec)
		{
			return new WUIMeterStackItem(parent, spec);
		}
	}
}
