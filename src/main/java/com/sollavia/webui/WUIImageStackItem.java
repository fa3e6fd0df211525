/*
 * Shows an image in a stack, sized from the spec's width and height in dp and loaded from "src"
 * through AssetImageView. All three keys are required and read in the constructor.
 */
package com.sollavia.webui;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollavia.webui.util.AssetImageView;

import org.json.JSONObject;

public class WUIImageStackItem extends WUIStackItem
{
	private final String mSrc;
	private final int mWidth, mHeight;

	public WUIImageStackItem(WUIStack stack, JSONObject json) throws Exception
	{
		super(stack, json);

		mSrc = json.getString("src");
		mWidth = json.getInt("width");
		mHeight = json.getInt("height");
	}

	@Override
	public View onCreateView(ViewGroup container, Bundle savedInstanceState)
	{
		View v = LayoutInflater.from(getActivity())
			.inflate(R.layout.wui_stack_item_image, container, false);
		DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();

		AssetImageView ivImage = v.findViewById(R.id.aiImage);
		ViewGroup.LayoutParams params = ivImage.getLayoutParams();
		// The spec values are dp and are turned into pixels: width 100 at density 2.0 gives 200
		// px, and the int cast drops any fraction.
		params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			mWidth, metrics);
		params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			mHeight, metrics);
		// The fetch receives the converted pixel width, not the spec's dp value.
		ivImage.startFetchImage(getActivity(), params.width, mSrc);
		applyMargins(v);

		return v;
	}

	public static class Factory implements WUIStackItemFactory
	{
		@Override
		public WUIStackItem newInstance(WUIStack parent, JSONObject spec) throws Exception
		{
			return new WUIImageStackItem(parent, spec);
		}
	}
}
