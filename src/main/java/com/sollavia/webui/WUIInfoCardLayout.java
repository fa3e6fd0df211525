/*
 * Shows an info card with an icon, HTML text, a continue button and an optional help button. All
 * spec keys are optional and read once in the constructor; the views are found and wired only in
 * onCreateRootView, so the view fields stay null until it runs. Every tap, on text links or
 * buttons, goes to the activity's followHref.
 */
package com.sollavia.webui;

import android.os.Bundle;
import android.support.v4.text.HtmlCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavia.webui.util.MyLinkMovementMethod;

import java.util.Map;

import org.json.JSONObject;

public class WUIInfoCardLayout extends WUILayout
{
	private final String mIcon;
	private final String mText;
	private final String mHelpHref;
	private final String mHelpText;
	private final String mContinueHref;
	private final String mContinueText;

	private ImageView mIvIcon;
	private TextView mTvText;
	private TextView mBtContinue;
	private TextView mBtHelp;

	public WUIInfoCardLayout(WUIBaseActivity activity, JSONObject wuiSpec) throws Exception
	{
		super(activity);

		mIcon = wuiSpec.optString("icon", null);
		mText = wuiSpec.optString("text", null);
		mHelpHref = wuiSpec.optString("helpHref", null);
		mHelpText = wuiSpec.optString("helpText", null);
		mContinueHref = wuiSpec.optString("continueHref", null);
		// Only the continue text has a real fallback, the localized wui_continue string; the other
		// keys fall back to null.
		mContinueText = wuiSpec.optString("continueText", activity.getString(R.string.wui_continue));
	}

	@Override
	protected View onCreateRootView(Bundle savedInstanceState)
	{
		View v = LayoutInflater.from(getActivity())
			.inflate(R.layout.wui_layout_card_info, null, false);

		mIvIcon = v.findViewById(R.id.ivIcon);
		mIvIcon.setImageDrawable(getActivity().getDrawable(mIcon));
		mTvText = v.findViewById(R.id.tvText);
		// Text is parsed as HTML, so markup and links in the spec are rendered. Without "text" the
		// card shows none.
		if (mText != null)
			mTvText.setText(HtmlCompat.fromHtml(mText, HtmlCompat.FROM_HTML_MODE_LEGACY));
		// Link taps in the text go to followHref with the text view as source instead of the
		// default link handling.
		mTvText.setMovementMethod(new MyLinkMovementMethod() {
			@Override
			public void onLinkClick(String url) {
				WUIInfoCardLayout.this.getActivity().followHref(mTvText, url);
			}
		});
		mBtContinue = v.findViewById(R.id.btContinue);
		mBtContinue.setText(mContinueText);
		// The continue button is wired regardless of whether continueHref was given.
		mBtContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().followHref(v, mContinueHref);
			}
		});
		mBtHelp = v.findViewById(R.id.btHelp);
		// The help button is only shown when both its text and its href are given
		if (mHelpText != null && mHelpHref != null) {
			// Visibility is only set here; otherwise the button keeps whatever state the inflated
			// layout gives it.
			mBtHelp.setVisibility(View.VISIBLE);
			mBtHelp.setText(mHelpText);
			mBtHelp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().followHref(v, mHelpHref);
				}
			});
		}

		return v;
	}

	/**
	 * actionFields are ignored; the card is built from the spec alone.
	 */
	public static class Factory implements WUILayoutFactory {
		@Override
		public WUILayout newInstance(WUIBaseActivity activity, JSONObject wuiSpec,
			Map<String, String> actionFields) throws Exception
		{
			return new WUIInfoCardLayout(activity, wuiSpec);
		}
	}
}
