/*
 * Shows a single checkbox stack item built from a JSON value, link-capable text, initial checked
 * flag and Behavior. It implements the checkable hooks for itself alone: it counts, clears or sets
 * only its own state. onCreateView restores the checked state from saved values, draws the box and
 * tick, and wires link clicks and taps. Taps are handled by behavior through the base class's
 * doForAll calls, and getCurrentValue reports the value only while checked.
 */
package com.sollavia.webui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollavia.webui.util.MyLinkMovementMethod;

import java.util.List;

import org.json.JSONObject;

public class WUICheckboxStackItem extends WUIAbstractCheckableStackItem{

	@Override
	protected int getCheckedCount()
	{
		// Yields 1 or 0, and a NONE_OF_THE_ABOVE checkbox never counts.
		return (mBehavior != Behavior.NONE_OF_THE_ABOVE && mChecked)?1:0;
	}

	@Override
	protected void uncheckAll()
	{
		if(mBehavior != Behavior.NONE_OF_THE_ABOVE) setChecked(false);
	}

	@Override
	protected void setNoneOfTheAboveChecked(boolean checked)
	{
		if(mBehavior == Behavior.NONE_OF_THE_ABOVE) setChecked(checked);
	}

	private final String mValue;
	private final String mText;
	private final Behavior mBehavior;
	
	private LinearLayout mLlContainer;
	private FrameLayout mFlCheckbox;
	private TextView mTvText;
	private ImageView mIvTick;
	private boolean mChecked;
	
	public WUICheckboxStackItem(WUIStack stack, JSONObject obj)
	{
		super(stack, obj);

		// A missing value stays null, so saved-state restore is skipped and getCurrentValue
		// returns null even when checked.
		mValue = obj.optString("value", null);
		mText = obj.optString("text");
		mChecked = obj.optBoolean("checked", false);
		mBehavior = Behavior.fromJSONValue(obj.optString("behavior"));
		
	}
	
	@Override
	public View onCreateView(ViewGroup parent, Bundle savedState)
	{
		
		List<String> savedValues = getSavedValues(savedState);
		if(savedValues != null && mValue != null) {
			mChecked = savedValues.contains(mValue);
		}
		
		View res = LayoutInflater.from(getActivity()).inflate(R.layout.wui_stack_item_checkbox, parent, false);
		mLlContainer = res.findViewById(R.id.llContainer);
		mTvText = res.findViewById(R.id.tvText);
		mIvTick= res.findViewById(R.id.ivTick);
		mFlCheckbox= res.findViewById(R.id.flCheckbox);
		
		WUITextStyle.applyStyledText(mTvText, mText, R.style.WUIText);
		mTvText.setMovementMethod(new MyLinkMovementMethod() {
			
			@Override
			public void onLinkClick(String href)
			{
				// Links inside the text are followed through the activity, with the text view
				// passed as the source view.
				getActivity().followHref(mTvText, href);
			}
		});
		

		
		// Box and tick are drawn from the field directly, because setChecked returns early when
		// the state is unchanged.
		mFlCheckbox.setBackgroundResource( mChecked?R.drawable.wui_bg_check_row_checked:R.drawable.wui_bg_check_row_unchecked );		
		mIvTick.setVisibility( mChecked?View.VISIBLE:View.GONE );		

		mLlContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				
				switch(mBehavior) {
				
					case NONE_OF_THE_ABOVE:
						doForAllUncheckAll();
						break;
					case NORMAL:
						setChecked(  !mChecked );
						break;
					case RADIO:
						doForAllUncheckAll();
						setChecked(true);
						break;
					case UNIQUE:
						// The toggle is captured before the clear, which also unchecks this box,
						// so an unchecked UNIQUE box ends checked and a checked one ends
						// unchecked.
						boolean newValue = !mChecked;
						doForAllUncheckAll();
						if(newValue) setChecked(true);
						break;
						
				}
				
				doForAllUpdateNoneOfTheAboveChecked();
				
			}
		});
		
		applyMargins(res);
		
		return res;
	}
	
	private void setChecked(boolean newValue)
	{
		// Updates mFlCheckbox and mIvTick, so it is valid only after onCreateView has bound them.
		if(mChecked == newValue) return;
		
		mChecked = newValue;

		mFlCheckbox.setBackgroundResource( mChecked?R.drawable.wui_bg_check_row_checked:R.drawable.wui_bg_check_row_unchecked );		
		mIvTick.setVisibility( mChecked?View.VISIBLE:View.GONE );		

	}
	
	@Override
	protected String getCurrentValue()
	{
		// A checked box with value "x" gives "x"; an unchecked box gives null.
		return mChecked?mValue:null;
	}
	
	public static class Factory implements WUIStackItemFactory {
		@Override
		public WUIStackItem newInstance(WUIStack stack, JSONObject obj)
		{
			return new WUICheckboxStackItem (stack, obj);
		}
	}
	
}
