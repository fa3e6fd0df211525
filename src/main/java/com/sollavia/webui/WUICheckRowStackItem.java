/*
 * Shows a wrapping row of tappable chips that act as checkboxes, built from a JSON "items" array
 * of text, optional value, initial checked flag and Behavior. onCreateView restores checked states
 * from saved values, then inflates one chip per item into a FlowLayout. Taps are routed by
 * behavior through the base class's doForAll calls. The overridden hooks count, clear and set
 * checked states, and getCurrentValue joins the checked values with ";".
 */
package com.sollavia.webui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sollavia.webui.util.FlowLayout;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WUICheckRowStackItem extends WUIAbstractCheckableStackItem{
	
	@Override
	protected int getCheckedCount()
	{
		// NONE_OF_THE_ABOVE items are excluded, so the count reflects real choices only.
		int res = 0;
		for(Item item : mItems) {
			if(item.behavior != Behavior.NONE_OF_THE_ABOVE && item.checked) res++;
		}
		return res;
	}

	@Override
	protected void setNoneOfTheAboveChecked(boolean checked)
	{
		for(Item item : mItems) {
			if(item.behavior == Behavior.NONE_OF_THE_ABOVE) item.setChecked(checked);
		}
	}

	@Override
	protected void uncheckAll()
	{
		for(Item item : mItems) {
			if(item.behavior != Behavior.NONE_OF_THE_ABOVE) item.setChecked(false);
		}
	}

	@Override
	protected String getCurrentValue()
	{
		StringBuilder result = new StringBuilder();
		
		boolean first = true;
		for(Item item : mItems) {
			// Checked items without a value are skipped; for example, a checked, b unchecked and c
			// checked give "a;c", and nothing checked gives "".
			if(item.value == null || !item.checked) continue;
			if(!first) result.append(";");
			result.append(item.value);
			first = false;
		}
		
		return result.toString();
	}


	
	private FlowLayout mFlContainer;

	
	private final Item[] mItems;
	
	
	public WUICheckRowStackItem(WUIStack stack, JSONObject obj ) throws Exception
	{
		super(stack, obj);

		JSONArray jaItems = obj.getJSONArray("items");
		mItems = new Item[jaItems.length()];
		for(int i=0; i < mItems.length; i++) {
			JSONObject o = jaItems.getJSONObject(i);
			// Keeping a missing value as null means the chip still toggles but never appears in
			// getCurrentValue or takes part in saved-state restore.
			String value = o.optString("value", null);
			mItems[i] = new Item(
				o.getString("text"),
				value,
				o.optBoolean("checked", false),
				Behavior.fromJSONValue(o.optString("behavior", null))
			);
		}
		
	}
	
	@Override
	public View onCreateView(ViewGroup parent, Bundle savedState)
	{
		
		// Saved values override the JSON checked flags only for items with a value, and the field
		// is set directly because the chip views, which setChecked updates, do not exist yet.
		List<String> savedValues = getSavedValues(savedState);
		if(savedValues != null) {
			for(final Item item : mItems) {
				if(item.value != null) item.checked = savedValues.contains(item.value);
			}
		}

		
		View res = LayoutInflater.from(getActivity()).inflate(R.layout.wui_stack_item_check_row, parent, false);
				
		mFlContainer = res.findViewById(R.id.flContainer);
		
		for(int i=0; i<mItems.length; i++) {
			
			final Item currentItem = mItems[i];
			
			View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.wui_stack_item_check_row_item, mFlContainer, false);
			mFlContainer.addView(itemView);
			
			TextView tvText = itemView.findViewById(R.id.tvText);
			tvText.setText(currentItem.text);
			currentItem.flContainer = itemView.findViewById(R.id.flContainer);
			// The initial background is drawn here from the field, since setChecked returns early
			// when the state is unchanged.
			currentItem.flContainer.setBackgroundResource(currentItem.checked?R.drawable.wui_bg_check_row_checked:R.drawable.wui_bg_check_row_unchecked);
			
			tvText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					
					switch(currentItem.behavior) {
					
						// NONE_OF_THE_ABOVE only clears the others here, and its own state is
						// settled by doForAllUpdateNoneOfTheAboveChecked after the switch.
						case NONE_OF_THE_ABOVE:
							WUICheckRowStackItem.this.doForAllUncheckAll();
							break;
						case NORMAL:
							currentItem.setChecked(!currentItem.checked);
							break;
						case RADIO:
							// RADIO always ends checked, so tapping a checked radio chip again
							// does not uncheck it.
							WUICheckRowStackItem.this.doForAllUncheckAll();
							currentItem.setChecked(true);
							break;
						case UNIQUE:
							// The toggled value is captured before the clear, which also unchecks
							// this chip: tapping a checked UNIQUE chip leaves everything
							// unchecked, and tapping an unchecked one leaves only it checked.
							boolean newValue = !currentItem.checked;
							WUICheckRowStackItem.this.doForAllUncheckAll();
							if(newValue) currentItem.setChecked(true);
							break;
							
					}
					
					WUICheckRowStackItem.this.doForAllUpdateNoneOfTheAboveChecked();
					
				}
			});
			
		}
		
		

		applyMargins(res);
		
		return res;
	}

	
	public static class Item {
		public final String text;
		public final String value;
		public final Behavior behavior;
		public boolean checked;
		
		public FrameLayout flContainer;
		
		public Item(String text, String value, boolean checked, Behavior behavior)
		{
			this.text = text;
			this.value = value;
			this.checked = checked;
			this.behavior = behavior;
		}
		
		public void setChecked(boolean newValue)
		{
			// Requires flContainer, which onCreateView sets, so it is valid only after the view
			// has been created.
			if(newValue == checked) return;
			
			checked = newValue;
			flContainer.setBackgroundResource(checked?R.drawable.wui_bg_check_row_checked:R.drawable.wui_bg_check_row_unchecked);
			
		}
		
	}	
	
	public static class Factory implements WUIStackItemFactory {
		@Override
		public WUIStackItem newInstance(WUIStack stack, JSONObject obj) throws Exception
		{
			return new WUICheckRowStackItem (stack, obj);
		}
	}
}
