/*
 * Builds a horizontal bar of buttons from a JSON "items" array, where each entry has text, an href
 * and optional form fields. The constructor parses the entries into Item records, and onCreateView
 * inflates one button per record into the bar. A click records that item's form fields as the
 * selection and then follows its href. getFormFields hands back only the last clicked button's
 * fields, so it adds nothing until a button in this instance has been clicked.
 */
package com.sollavia.webui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WUIButtonBarStackItem extends WUIStackItem{
	
	private final Item[] mItems;
	
	private LinearLayout mLlButtonBar;
	private HashMap<String,String> mSelectedFormFields;

	public WUIButtonBarStackItem(WUIStack stack, JSONObject obj) throws Exception
	{
		super(stack, obj);
		
		// getJSONArray throws when "items" is missing, and getString throws for a missing "text"
		// or "href", so one incomplete entry fails construction of the whole item.
		JSONArray items = obj.getJSONArray("items");
		mItems = new Item[items.length()];
		for(int i=0; i < mItems.length; i++) {
			final JSONObject item = items.getJSONObject(i);
			final String href = item.getString("href");
			mItems[i] = new Item(
				item.getString("text"),
				href
			);
			// Entries without "formFields" keep a null map, which a click stores as the selection
			// and getFormFields treats as nothing to add.
			final JSONObject formFields = item.optJSONObject("formFields");
			if(formFields != null) {
				mItems[i].mFormFields = new HashMap<String,String>();
				for(Iterator<String> keys = formFields.keys(); keys.hasNext(); ) {
					final String key = keys.next();
					mItems[i].mFormFields.put(
						key,
						formFields.getString(key)
					);
				}
			}
		}
		
	}
	
	private static class Item{
		private HashMap<String,String> mFormFields;
		public final String text;
		public final String href;
		
		public Item(String text, String href)
		{
			this.text = text;
			this.href = href;
		}
		
	}

	@Override
	public View onCreateView(ViewGroup parent, Bundle savedState)
	{
				
		View res = LayoutInflater.from(getActivity()).inflate(R.layout.wui_stack_item_button_bar, parent, false);
		
		mLlButtonBar = res.findViewById(R.id.llButtonBar);
		
		for(final Item item : mItems) {
			
			View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.wui_stack_item_button_bar_button, mLlButtonBar, false);
			mLlButtonBar.addView(itemView);
			
			TextView tvButton = itemView.findViewById(R.id.tvButton);
			tvButton.setText(item.text);
			
			tvButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					// The selection is recorded before following the href, so the chosen item's
					// fields are already in place when the href is followed.
					WUIButtonBarStackItem.this.mSelectedFormFields = item.mFormFields;
					getActivity().followHref(v,item.href);
				}
			});
			
		}
		
		applyMargins(res);
		
		return res;
	}

	@Override
	public void getFormFields(Map<String, String> result)
	{
		// putAll overwrites any caller entries with the same keys.
		if(mSelectedFormFields != null) result.putAll(mSelectedFormFields);
	}

	
	public static class Factory implements WUIStackItemFactory {
		@Override
		public WUIStackItem newInstance(WUIStack stack, JSONObject obj) throws Exception
		{
			return new WUIButtonBarStackItem (stack, obj);
		}
	}
}
