/*
 * Shows a card with a title, a row of numeric wheel pickers and a continue button, all configured
 * from JSON. Each picker holds an integer, and its last decimalPlaces digits are shown after a
 * comma, so the stored and submitted value stays an integer. Picker views are created in
 * onCreateRootView. getFormFields and saveLayoutState both read those views, so they need the root
 * view to be built first. State is saved and restored under each picker's id, and the continue
 * button follows the configured href.
 */
package com.sollavia.webui;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollavia.webui.util.MyPickerView;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WUIPickerCardLayout extends WUILayout {
    /**
     * The bounds and initialValue are raw integers in the picker's scaled units; view is set once
     * the root view has been created.
     */
    private static class Picker {
        public final int min;
        public final int max;
        public final int decimalPlaces;
        public final String id;
        public final String unit;
        public final int initialValue;
        public MyPickerView view;

        public Picker(int min, int max, int decimalPlaces, String id, String unit, int initialValue) {
            this.min = min;
            this.max = max;
            this.decimalPlaces = decimalPlaces;
            this.id = id;
            this.unit = unit;
            this.initialValue = initialValue;
        }
    }

    public static class Factory implements WUILayoutFactory {
        @Override
        public WUILayout newInstance(WUIBaseActivity activity, JSONObject object, Map<String, String> actionFields) throws Exception {
            return new WUIPickerCardLayout(activity, object);
        }
    }

    private final String mTitle;
    private final String mHref;
    private final Picker[] mPickers;

    private TextView mTvTitle;
    private LinearLayout mLlPickers;
    private TextView mBtContinue;

    @Override
    public void getFormFields(Map<String, String> outMap) {
        super.getFormFields(outMap);
        for (Picker picker : mPickers) {
            // Submits the raw integer rather than the formatted text; pickers that share an id
            // overwrite each other here.
            outMap.put(picker.id, Integer.toString(picker.view.getValue()));
        }
    }

    public WUIPickerCardLayout(WUIBaseActivity activity, JSONObject object) throws Exception {
        super(activity);

        mTitle = object.getString("title");
        // Optional; when the href is missing this stays null, and the null is still passed to
        // followHref.
        mHref = object.optString("href", null);

        JSONArray jaPickers = object.getJSONArray("pickers");
        mPickers = new Picker[jaPickers.length()];
        for (int i = 0; i < mPickers.length; i++) {
            JSONObject joPicker = jaPickers.getJSONObject(i);

            mPickers[i] = new Picker(joPicker.getInt("min"), joPicker.getInt("max"), joPicker.getInt("decimalPlaces"), joPicker.getString("id"), joPicker.getString("unit"), joPicker.getInt("value"));
        }
    }

    @Override
    protected View onCreateRootView(Bundle savedInstanceState) {
        // Pixels per dp, used to size each picker at 100 by 300 dp.
        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getActivity().getResources().getDisplayMetrics());

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.wui_layout_card_picker, null, false);

        mTvTitle = v.findViewById(R.id.tvTitle);
        mLlPickers = v.findViewById(R.id.llPickers);
        mBtContinue = v.findViewById(R.id.btContinue);

        mTvTitle.setText(mTitle);

        // Reads the text color from the WUIText style, falling back to black; the array has to be
        // recycled after use.
        TypedArray typedArray = getActivity().obtainStyledAttributes(R.style.WUIText, new int [] { android.R.attr.textColor });
        int textColor = typedArray.getColor(0, Color.BLACK);
        typedArray.recycle();

        for (final Picker picker : mPickers) {
            RelativeLayout rlPicker = new RelativeLayout(getActivity());

            picker.view = new MyPickerView(getActivity());
            picker.view.setBounds(picker.min, picker.max);
            picker.view.setUnitText(picker.unit);
            picker.view.setFont(28, textColor);
            picker.view.setOnFormatListener(new MyPickerView.OnFormatListener() {
                // Zero-pads to decimalPlaces plus one digits, so there is always a digit before
                // the comma.
                private final String mFormat = String.format(Locale.US, "%%0%dd", picker.decimalPlaces + 1);

                @Override
                public String format(int value) {
                    String text = String.format(Locale.US, mFormat, value);
                    if (picker.decimalPlaces == 0)
                        return text;

                    // Puts the comma before the last decimalPlaces digits: with 2 places, 5
                    // becomes 005 and then 0,05, and 1234 becomes 12,34.
                    int n = text.length() - picker.decimalPlaces;
                    return text.substring(0, n) + "," + text.substring(n);
                }
            });

            int value = picker.initialValue;
            // A value saved under this picker's id, as written by saveLayoutState, replaces the
            // value from JSON.
            if (savedInstanceState != null)
                value = savedInstanceState.getInt(picker.id, value);
            picker.view.setValue(value);

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int)(100 * density), (int)(300 * density));
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            rlPicker.addView(picker.view, rlp);

            // Zero width with weight 1 splits the row width evenly among all the pickers.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            llp.weight = 1;
            mLlPickers.addView(rlPicker, llp);
        }

        mBtContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().followHref(mHref);
            }
        });

        return v;
    }

    @Override
    public Bundle saveLayoutState() {
        Bundle bundle = new Bundle();
        for (Picker picker : mPickers) {
            bundle.putInt(picker.id, picker.view.getValue());
        }
        return bundle;
    }
}
