/*
 * Shows a single bottom button whose text and href come from JSON, and follows the href through
 * the activity when it is tapped. getContentMargin reports a fixed 68dp height in pixels.
 */
package com.sollavia.webui;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

public class WUIButtonStackBottom extends WUIStackBottom{

	@Override
	public int getContentMargin()
	{
		// Converts 68dp with the current display density, so a density of 2.0 gives 136 px; the
		// cast truncates any fraction.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, mActivity.getResources().getDisplayMetrics());
	}
	
	private final String mHref;
	private final String mText;
	
	public WUIButtonStackBottom(WUIBaseActivity activity, JSONObject obj) throws Exception
	{
		super(activity, obj);
		
		mText = obj.getString("text");
		// Both keys are required: getString throws if either is absent, and construction fails.
		mHref = obj.getString("href"); 
		
	}

	@Override
	public View onCreateRootView(ViewGroup parent)
	{
		
		View res = LayoutInflater.from(mActivity).inflate(R.layout.wui_stack_bottom_button, parent, false);
		
		TextView tvButton = res.findViewById(R.id.btButton);
		tvButton.setText(mText);
		tvButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// Uses the one-argument followHref, with no clicked view passed, unlike the stack
				// items.
				mActivity.followHref(mHref);
			}
		});
		
		return res;
	}
	
	public static class Factory implements WUIStackBottomFactory {
		@Override
		public WUIStackBottom newInstance(WUIBaseActivity activity, JSONObject obj) throws Exception
		{
			return new WUIButtonStackBottom(activity, obj);
		}
	}

}
