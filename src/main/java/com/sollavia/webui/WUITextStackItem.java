/*
 * Stack item that shows styled text, optionally beside a tool button with an icon that follows a
 * link. The constructor reads text, style, alignment and the button from JSON. onCreateView picks
 * one of two layouts depending on the button, routes links in the text through the activity's
 * followHref, applies the style through WUITextStyle and then the alignment.
 */
package com.sollavia.webui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollavia.webui.util.MyLinkMovementMethod;

import org.json.JSONObject;

@Keep
public class WUITextStackItem extends WUIStackItem {

    private final String mText, mStyle, mAlignment;
    /**
     * These are either all set together or all null; getString throws if "toolButton" lacks any of
     * text, icon or href.
     */
    private final String mToolButtonText, mToolButtonIcon, mToolButtonHref;

    private TextView mTvText;

    public WUITextStackItem(@NonNull WUIStack stack, @NonNull JSONObject json) throws Exception {
        super(stack, json);
        mText = json.optString("text");
        mStyle = json.optString("style");
        mAlignment = json.optString("alignment");     // "left", "center", "right"

        JSONObject toolButton = json.optJSONObject("toolButton");

        if (toolButton != null) {
            mToolButtonText = toolButton.getString("text");
            mToolButtonIcon = toolButton.getString("icon");
            mToolButtonHref = toolButton.getString("href");
        } else {
            mToolButtonText = null;
            mToolButtonIcon = null;
            mToolButtonHref = null;
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull ViewGroup parent, @Nullable Bundle savedInstanceState) {
        View view;

        // Only the href decides which layout is inflated; all three fields are non-null together.
        if (mToolButtonHref != null) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.wui_stack_item_text_toolbutton, parent, false);

            RelativeLayout rlToolButton = view.findViewById(R.id.rlToolButton);

            rlToolButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().followHref(v, mToolButtonHref);
                }
            });

            ImageView ivToolButton = view.findViewById(R.id.ivToolButton);

            // The icon is looked up by name through the activity's getDrawable overload that takes
            // a string.
            ivToolButton.setImageDrawable(getActivity().getDrawable(mToolButtonIcon));
        } else {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.wui_stack_item_text, parent, false);
        }

        mTvText = view.findViewById(R.id.tvText);
        mTvText.setMovementMethod(new MyLinkMovementMethod() {
            @Override
            public void onLinkClick(@NonNull String url) {
                getActivity().followHref(mTvText, url);
            }
        });

        // The style sets gravity itself, so the alignment switch runs afterwards and overrides it;
        // an empty or unknown alignment keeps the style's gravity.
        WUITextStyle.applyStyledText(mTvText, mText, mStyle);

        switch (mAlignment) {
            case "center":
                mTvText.setGravity(Gravity.CENTER);
                break;
            case "right":
                mTvText.setGravity(Gravity.END);
                break;
            case "left":
                mTvText.setGravity(Gravity.START);
                break;
        }

        // Margins are applied to the outer view, not to the TextView.
        applyMargins(view);
        return view;
    }

    public static class Factory implements WUIStackItemFactory {
        @Override
        public WUIStackItem newInstance(@NonNull WUIStack stack, @NonNull JSONObject json) throws Exception {
            return new WUITextStackItem(stack, json);
        }
    }
}
