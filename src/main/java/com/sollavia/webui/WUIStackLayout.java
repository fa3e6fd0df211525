/*
 * Builds a scrolling page from a JSON object: the constructor turns "items" into a WUIStack and an
 * optional "bottom" object into a bottom view through a factory looked up by its type.
 * onCreateRootView inflates the scroll view and lets the stack fill the content column. It then
 * restores or forces a scroll position and attaches the bottom view. saveLayoutState stores the
 * scroll offset and the stack's own bundle, and onCreateRootView reads both back when the layout
 * is recreated. Destroy calls and form values are passed through to the stack.
 */
package com.sollavia.webui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.Map;

import org.json.JSONObject;

@Keep
public class WUIStackLayout extends WUILayout {

    private static final String SAVED_STACK_STATE = "SavedStackState";
    private static final String SAVED_SCROLL_Y = "SavedScrollY";

    private final WUIStack mStack;
    private final WUIStackBottom mBottom;
    /**
     * -1 means no forced scroll target; any other value is used as an index into the stack's
     * items.
     */
    private final int mScrollToItem;

    private View mRootView;
    private ScrollView mSvContainer;
    private LinearLayout mLlContent;
    private FrameLayout mFlBottom;

    public WUIStackLayout(@NonNull WUIBaseActivity activity, @NonNull JSONObject json) throws Exception {
        super(activity);

        mStack = new WUIStack(activity, this, json.getJSONArray("items"));
        mScrollToItem = json.optInt("scrollToItem", -1);

        JSONObject jsonBottom = json.optJSONObject("bottom");

        if (jsonBottom != null) {
            String type = jsonBottom.getString("type");
            // An unknown type gives a null factory, so the constructor throws rather than building
            // a layout without its bottom.
            WUIStackBottomFactory factory = WUIStackBottom.getFactory(type);
            if (factory == null) {
                throw new Exception("Invalid bottom: " + type);
            }

            mBottom = factory.newInstance(activity, jsonBottom);
        } else {
            mBottom = null;
        }
    }

    @Override
    protected void onDestroy() {
        mStack.onDestroy();
        super.onDestroy();
    }

    @Override
    public int getNavigationBarColor() {
        return mBottom != null ? mBottom.getNavigationBarColor() : super.getNavigationBarColor();
    }

    @Override
    public View onCreateRootView(Bundle savedInstanceState) {
        mRootView = LayoutInflater.from(getActivity()).inflate(R.layout.wui_layout_stack, null);
        mSvContainer = mRootView.findViewById(R.id.svContainer);
        mLlContent = mRootView.findViewById(R.id.llContent);
        mFlBottom = mRootView.findViewById(R.id.flBottom);

        Bundle savedStackState = null;

        if (savedInstanceState != null) {
            // The saved offset is restored only when no scrollToItem is configured, so a
            // configured target wins on every recreation.
            if (mScrollToItem == -1) {
                final int scrollY = savedInstanceState.getInt(SAVED_SCROLL_Y);
                // Posted rather than applied here, so it runs after createViews below has added
                // the item views; at this point the scroll view has no content yet.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mSvContainer.setScrollY(scrollY);
                    }
                });
            }

            savedStackState = savedInstanceState.getBundle(SAVED_STACK_STATE);
        }

        mStack.createViews(mLlContent, savedStackState);

        if (mScrollToItem != -1) {
            // The index must lie inside items or the array access throws; getTop is read inside
            // the posted runnable, after layout has placed the view.
            final View scrollToView = mStack.items[mScrollToItem].getView();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mSvContainer.setScrollY(scrollToView.getTop());
                }
            });
        }

        // getContentMargin becomes the scroll view's bottom padding, while getContentPadding adds
        // an empty spacer of that height at the end of the scrolled content; both stay 0 when
        // there is no bottom.
        int contentBottomMargin = 0;

        if (mBottom != null) {
            View bottomRootView = mBottom.onCreateRootView(mFlBottom);
            mFlBottom.addView(bottomRootView);
            mFlBottom.setVisibility(View.VISIBLE);

            contentBottomMargin = mBottom.getContentMargin();

            int contentPadding = mBottom.getContentPadding();

            if (contentPadding > 0) {
                View view = new View(getActivity());
                view.setMinimumHeight(contentPadding);
                mLlContent.addView(view);
            }
        }

        // Horizontal padding is forced to 0 and the top padding is kept.
        mSvContainer.setPadding(0, mSvContainer.getPaddingTop(), 0, contentBottomMargin);

        return mRootView;
    }

    @Override
    public Bundle saveLayoutState() {
        Bundle savedState = new Bundle();
        savedState.putInt(SAVED_SCROLL_Y, mSvContainer.getScrollY());
        savedState.putBundle(SAVED_STACK_STATE, mStack.saveStackState());
        return savedState;
    }

    @Override
    public void getFormFields(@NonNull Map<String, String> fields) {
        mStack.getFormFields(fields);
    }

    public static class Factory implements WUILayoutFactory {
        @Override
        public WUILayout newInstance(@NonNull WUIBaseActivity activity, @NonNull JSONObject json, @NonNull Map<String, String> actionFields) throws Exception {
            return new WUIStackLayout(activity, json);
        }
    }
}
