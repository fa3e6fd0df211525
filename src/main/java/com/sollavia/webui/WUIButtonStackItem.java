/*
 * Shows a single styled button configured from JSON text, a style name, an href and optional form
 * fields. Because the constructor reads these with optString, missing keys become empty strings
 * rather than errors. onCreateView inflates the button and resolves the style name through
 * WUIButtonStyle. A click stores the button's form fields as the selection and then follows the
 * href, and getFormFields contributes that selection only after a click.
 */
package com.sollavia.webui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class WUIButtonStackItem extends WUIStackItem{
	
	private final String mText;
	private final String mStyle;
	private final String mHref;
	
	private TextView mTvButton;
	private HashMap<String,String> mFormFields;
	private HashMap<String,String> mSelectedFormFields;
	
	public WUIButtonStackItem(WUIStack  stack, JSONObject obj) throws Exception
	{
		super(stack, obj);
		
		mText = obj.optString("text");
		// A missing "style" yields an empty string, not null, so WUIButtonStyle.get reaches its
		// map lookup and returns the default unless a style is registered under the empty name.
		mStyle =  obj.optString("style");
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
				
		View res = LayoutInflater.from(getActivity()).inflate(R.layout.wui_stack_item_button, parent, false);
		
		mTvButton = res.findViewById(R.id.tvButton);
		
		int textStyle = WUIButtonStyle.get(mStyle);
		
		mTvButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// mFormFields stays null when the JSON had no "formFields", and getFormFields then
				// adds nothing even after a click.
				mSelectedFormFields = mFormFields;
				getActivity().followHref(v,mHref);
			}
		});

		
		WUITextStyle.applyStyledText(mTvButton, mText, textStyle);
		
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
			return new WUIButtonStackItem (stack, obj);
		}
	}
	
	

}
