/*
 * Shows a tappable box with an optional icon and multi-line text, where a tab splits each line
 * into left and right columns. The constructor requires "text" and reads an optional icon, href
 * and form fields. onCreateView starts the icon fetch or hides the icon, then inflates one line
 * view per newline-separated line. A tap records the form fields as the selection and follows the
 * href, and getFormFields contributes that selection afterwards.
 */
package com.sollavia.webui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollavia.webui.util.AssetImageView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class WUIClickBoxStackItem extends WUIStackItem{

	private final String mText;
	private final String mIcon;
	private final String mHref;
	
	private LinearLayout mLlContainer;
	private LinearLayout mLlText;
	private AssetImageView mAiIcon;
	private HashMap<String,String> mFormFields;
	private HashMap<String,String> mSelectedFormFields;
	
	public WUIClickBoxStackItem(WUIStack  stack, JSONObject obj) throws Exception
	{
		super(stack, obj);
		
		mText = obj.getString("text");
		// The null default separates "no icon" from an empty name; only null hides the icon, so an
		// empty "icon" still starts a fetch.
		mIcon = obj.optString("icon", null);
		mHref = obj.optString("href");
		
		JSONObject formFields = obj.optJSONObject("formFields");
		if(formFields != null) {
			mFormFields = new HashMap<String,String>();
			
			for(Iterator<String> keys = formFields.keys(); keys.hasNext(); ) {
				final String key = keys.next();
				mFormFields.put(
					key,
					formFields.getString(key)
				);
			}
		}
		
	}

	@Override
	public View onCreateView(ViewGroup parent, Bundle savedState)
	{
				
		View res = LayoutInflater.from(getActivity()).inflate(R.layout.wui_stack_item_click_box, parent, false);
		
		mLlContainer = res.findViewById(R.id.llContainer);
		mLlContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				mSelectedFormFields = mFormFields;
				getActivity().followHref(v,mHref);
			}
		});
		mLlText = res.findViewById(R.id.llText);
		mAiIcon = res.findViewById(R.id.aiIcon);
		
		if(mIcon != null) {
			mAiIcon.startFetchImage(
				getActivity(),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getActivity().getResources().getDisplayMetrics()),
				mIcon
			);
		} else {
			mAiIcon.setVisibility(View.GONE);
		}
		
		// "Total\t12\nFee" gives two lines, "Total" with "12" on the right and "Fee" with the
		// right column hidden; split drops trailing empty parts, so "Total\t" also hides the right
		// column, and text after a second tab is ignored.
		String[] lines = mText.split("\n");
		for(String line : lines) {
			
			// parent supplies layout parameters only; the line is not attached to it but added to
			// mLlText below.
			View lineRes = LayoutInflater.from(getActivity()).inflate(R.layout.wui_stack_item_click_box_line, parent, false);
			
			String[] sides = line.split("\t");
			
			WUITextStyle.applyStyledText((TextView)lineRes.findViewById(R.id.tvTextLeft), sides[0], R.style.WUIText);
			if(sides.length >= 2) {
				WUITextStyle.applyStyledText((TextView)lineRes.findViewById(R.id.tvTextRight), sides[1], R.style.WUIText);
			} else {
				lineRes.findViewById(R.id.tvTextRight).setVisibility(View.GONE);
			}
			
			
			mLlText.addView(lineRes);
			
		}
		
		applyMargins(res);
		
		return res;
	}

	@Override
	public void getFormFields(Map<String, String> result)
	{
		if(mSelectedFormFields != null) result.putAll(mSelectedFormFields);
	}
	
	
	public static class Factory implements WUIStackItemFactory {
		@Override
		public WUIStackItem newInstance(WUIStack stack, JSONObject obj) throws Exception
		{
			return new WUIClickBoxStackItem (stack, obj);
		}
	}

}
