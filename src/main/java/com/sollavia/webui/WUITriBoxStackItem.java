/*
 * Stack item with three boxes, each showing a value and an optional title, read from the JSON keys
 * title1 to title3 and value1 to value3. onCreateView fills the boxes by index and decides each
 * one's visibility from whether its value and title are present.
 */
package com.sollavia.webui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

@Keep
public class WUITriBoxStackItem extends WUIStackItem {

    /**
     * Index i holds the JSON key ending in i+1; a missing key leaves null.
     */
    private final String[] mTitle = new String[3];
    private final String[] mValue = new String[3];

    private LinearLayout[] mLlBox;
    private TextView[] mTvTitle;
    private TextView[] mTvValue;

    public WUITriBoxStackItem(@NonNull WUIStack stack, @NonNull JSONObject json) {
        super(stack, json);

        mTitle[0] = json.optString("title1", null);
        mTitle[1] = json.optString("title2", null);
        mTitle[2] = json.optString("title3", null);
        mValue[0] = json.optString("value1", null);
        mValue[1] = json.optString("value2", null);
        mValue[2] = json.optString("value3", null);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull ViewGroup parent, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.wui_stack_item_tri_box, parent, false);

        mLlBox = new LinearLayout[3];
        mLlBox[0] = view.findViewById(R.id.llBox1);
        mLlBox[1] = view.findViewById(R.id.llBox2);
        mLlBox[2] = view.findViewById(R.id.llBox3);

        mTvTitle = new TextView[3];
        mTvTitle[0] = view.findViewById(R.id.tvTitle1);
        mTvTitle[1] = view.findViewById(R.id.tvTitle2);
        mTvTitle[2] = view.findViewById(R.id.tvTitle3);

        mTvValue = new TextView[3];
        mTvValue[0] = view.findViewById(R.id.tvValue1);
        mTvValue[1] = view.findViewById(R.id.tvValue2);
        mTvValue[2] = view.findViewById(R.id.tvValue3);

        for (int i = 0; i < 3; i++) {
            // The value decides the box: without one the box becomes INVISIBLE and keeps its
            // space, so the other boxes stay in place, and any title for it is ignored.
            if (mValue[i] != null) {
                mLlBox[i].setVisibility(View.VISIBLE);
                mTvValue[i].setText(mValue[i]);
                if (mTitle[i] != null) {
                    mTvTitle[i].setVisibility(View.VISIBLE);
                    mTvTitle[i].setText(mTitle[i]);
                } else {
                    // GONE removes the empty title from layout, so the value takes its place.
                    mTvTitle[i].setVisibility(View.GONE);
                }
            } else {
                mLlBox[i].setVisibility(View.INVISIBLE);
            }
        }

        // Margins from the item's JSON are applied to the whole row.
        applyMargins(view);
        return view;
    }

    public static class Factory implements WUIStackItemFactory {
        @Override
        public WUIStackItem newInstance(@NonNull WUIStack stack, @NonNull JSONObject json) {
            return new WUITriBoxStackItem(stack, json);
        }
    }
}
