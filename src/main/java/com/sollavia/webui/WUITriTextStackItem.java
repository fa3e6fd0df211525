package com.sollavia.webui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Stack item with three texts in a row, from the JSON keys "text1" to "text3".
 */
@Keep
public class WUITriTextStackItem extends WUIStackItem {

    /**
     * Indexes 0 to 2 hold the keys with the suffixes 1 to 3. An entry is null when its key is
     * absent.
     */
    private final String[] mText = new String[3];

    private TextView[] mTvText;

    public WUITriTextStackItem(@NonNull WUIStack stack, @NonNull JSONObject json) {
        super(stack, json);

        mText[0] = json.optString("text1", null);
        mText[1] = json.optString("text2", null);
        mText[2] = json.optString("text3", null);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull ViewGroup parent, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.wui_stack_item_tri_text, parent, false);

        mTvText = new TextView[3];
        mTvText[0] = view.findViewById(R.id.tvText1);
        mTvText[1] = view.findViewById(R.id.tvText2);
        mTvText[2] = view.findViewById(R.id.tvText3);

        for (int i = 0; i < 3; i++) {
            // As in the tri box, a missing text is INVISIBLE, not GONE, so the others keep their
            // positions.
            if (mText[i] != null) {
                mTvText[i].setVisibility(View.VISIBLE);
                mTvText[i].setText(mText[i]);
            } else {
                mTvText[i].setVisibility(View.INVISIBLE);
            }
        }

        applyMargins(view);
        return view;
    }

    public static class Factory implements WUIStackItemFactory {
        @Override
        public WUIStackItem newInstance(@NonNull WUIStack stack, @NonNull JSONObject json) {
            return new WUITriTextStackItem(stack, json);
        }
    }
}
