/*
 * Card with a title and two wrapping pickers for hours and minutes, plus a continue button and an
 * optional help button. The constructor reads all texts, links and starting values from JSON.
 * onCreateRootView sets up the pickers with their ranges and values, taken from the saved bundle
 * when there is one, otherwise from JSON. saveLayoutState stores both picker values for that path.
 * getFormFields writes the time as four digits under the configured id.
 */
package com.sollavia.webui;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollavia.webui.util.MyPickerView;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

@Keep
public class WUITimeCardLayout extends WUILayout {

    private static final String SAVED_HOURS = "Hours";
    private static final String SAVED_MINUTES = "Minutes";

    private final String mTitle;
    private final String mId;
    private final String mContinueText;
    private final String mContinueHref;
    private final String mHelpText;
    private final String mHelpHref;
    private final int mHours;
    private final int mMinutes;

    private TextView mTvTitle;
    private TextView mBtContinue;
    private TextView mBtHelp;
    private MyPickerView mPvHours;
    private MyPickerView mPvMinutes;

    public WUITimeCardLayout(@NonNull WUIBaseActivity activity, @NonNull JSONObject json) throws Exception {
        super(activity);

        mTitle = json.getString("title");
        // A null id means the card contributes no form field.
        mId = json.optString("id", null);
        // Without "continueText" the label comes from the string resources.
        mContinueText = json.optString("continueText", getActivity().getString(R.string.wui_continue));
        mContinueHref = json.optString("continueHref", null);
        mHelpText = json.optString("helpText", null);
        mHelpHref = json.optString("helpHref", null);
        mHours = json.optInt("hours", 0);
        mMinutes = json.optInt("minutes", 0);
    }

    /**
     * Both pickers share this setup: centered, 36-size font in the WUIText style's text color with
     * black as fallback, wrapping past the bounds, and values shown as two digits.
     */
    private void configurePicker(@NonNull MyPickerView pv) {
        int[] attrs = {android.R.attr.textColor};
        TypedArray typedArray = getActivity().obtainStyledAttributes(R.style.WUIText, attrs);
        pv.setAlignment(MyPickerView.Alignment.CENTER);
        pv.setFont(36.0F, typedArray.getColor(0, Color.BLACK));
        pv.setWrap(true);
        pv.setOnFormatListener(new MyPickerView.OnFormatListener() {
            @Override
            public String format(int value) {
                return String.format(Locale.US, "%02d", value);
            }
        });
        typedArray.recycle();
    }

    @Override
    protected View onCreateRootView(@Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.wui_layout_card_time, null, false);
        mTvTitle = view.findViewById(R.id.tvTitle);
        mPvHours = view.findViewById(R.id.pvHours);
        mPvMinutes = view.findViewById(R.id.pvMinutes);
        mBtContinue = view.findViewById(R.id.btContinue);
        mBtHelp = view.findViewById(R.id.btHelp);

        configurePicker(mPvHours);
        mPvHours.setBounds(0, 23);
        // A saved value takes precedence over the JSON value; Bundle.getInt returns 0 when the key
        // is absent.
        mPvHours.setValue(savedInstanceState != null ? savedInstanceState.getInt(SAVED_HOURS) : mHours);

        configurePicker(mPvMinutes);
        mPvMinutes.setBounds(0, 59);
        mPvMinutes.setValue(savedInstanceState != null ? savedInstanceState.getInt(SAVED_MINUTES) : mMinutes);

        mTvTitle.setText(mTitle);

        // The help button is made visible only when both its text and its href are present.
        if (mHelpText != null && mHelpHref != null) {
            mBtHelp.setVisibility(View.VISIBLE);

            mBtHelp.setText(mHelpText);
            mBtHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().followHref(view, mHelpHref);
                }
            });
        }

        mBtContinue.setText(mContinueText);
        mBtContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the help button, only the href is passed, without the clicked view.
                getActivity().followHref(mContinueHref);
            }
        });

        return view;
    }

    @Override
    public Bundle saveLayoutState() {
        Bundle savedState = new Bundle();
        savedState.putInt(SAVED_HOURS, mPvHours.getValue());
        savedState.putInt(SAVED_MINUTES, mPvMinutes.getValue());
        return savedState;
    }

    @Override
    public void getFormFields(@NonNull Map<String, String> fields) {
        if (mId != null) {
            // Example: 9 hours and 5 minutes give "0905"; Locale.US keeps the digits ASCII.
            fields.put(mId, String.format(Locale.US, "%02d%02d", mPvHours.getValue(), mPvMinutes.getValue()));
        }
    }

    private static class SavedState {
        public int hours;
        public int minutes;
    }

    public static class Factory implements WUILayoutFactory {
        @Override
        public WUILayout newInstance(@NonNull WUIBaseActivity activity, @NonNull JSONObject json, @NonNull Map<String, String> actionFields) throws Exception {
            return new WUITimeCardLayout(activity, json);
        }
    }
}
