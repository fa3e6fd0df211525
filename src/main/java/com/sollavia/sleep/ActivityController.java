/*
 * Builds a base screen layout and exposes its parts: a title that is either text or an image, a
 * home button whose icon and visibility follow a HomeButtonType, a toolbar filled from ToolbarItem
 * entries, a loading indicator, and a container frame for a subclass's own views. The constructor
 * inflates the layout and looks up every view once, and all setters work on those cached
 * references. Subclasses implement onHomeButtonClicked, which receives the home button's clicks.
 * getContentView returns the root for the caller to attach.
 */
package com.sollavia.sleep;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public abstract class ActivityController {
    private Context mContext;

    private View mContentView;
    private TextView mTvTitle;
    private ImageView mIvTitle;
    private FrameLayout mFlContainer;
    private RelativeLayout mRlHomeButton;
    private ImageView mIvHomeButton;
    private LinearLayout mLlToolbar;
    private ProgressBar mPbLoading;

    public ActivityController(Context context) {
        mContext = context;
        // Inflated with no parent, so the root's layout params from XML are ignored; the next line
        // sets full width and height explicitly.
        mContentView = LayoutInflater.from(mContext).inflate(R.layout.activity_base, null);
        mContentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mTvTitle = mContentView.findViewById(R.id.tvTitle);
        mIvTitle = mContentView.findViewById(R.id.ivTitle);
        mFlContainer = mContentView.findViewById(R.id.flContainer);
        mRlHomeButton = mContentView.findViewById(R.id.rlHomeButton);
        mIvHomeButton = mContentView.findViewById(R.id.ivHomeButton);
        mLlToolbar = mContentView.findViewById(R.id.llToolbar);
        mPbLoading = mContentView.findViewById(R.id.pbLoading);

        // Set once here and forwarded, so each click reaches the subclass's override.
        mRlHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHomeButtonClicked(v);
            }
        });
    }

    public View getContentView() {
        return mContentView;
    }

    public void setHomeButtonType(HomeButtonType homeButtonType) {
        // A null type throws NullPointerException at the switch; the default branch is never
        // reached with the four current constants.
        switch (homeButtonType) {
            case NONE:
                mRlHomeButton.setVisibility(View.GONE);
                break;
            case MENU:
                mIvHomeButton.setImageResource(R.drawable.ic_menu);
                mRlHomeButton.setVisibility(View.VISIBLE);
                break;
            case CLOSE:
                mIvHomeButton.setImageResource(R.drawable.ic_close);
                mRlHomeButton.setVisibility(View.VISIBLE);
                break;
            case BACK:
                mIvHomeButton.setImageResource(R.drawable.ic_back);
                mRlHomeButton.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    public void setToolbarVisibility(boolean visible) {
        mLlToolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setToolbarItems(ToolbarItem... toolbarItems) {
        // Existing buttons are cleared first, so each call replaces the toolbar; passing no items
        // or null leaves it empty.
        mLlToolbar.removeAllViews();
        if (toolbarItems != null) {
            for (final ToolbarItem item: toolbarItems) {
                // Inflated against the toolbar without attaching, so the toolbar's layout params
                // apply, and then added explicitly.
                View toolbarButton = LayoutInflater.from(mContext).inflate(R.layout.button_toolbar, mLlToolbar, false);
                mLlToolbar.addView(toolbarButton);

                RelativeLayout rlToolButton = toolbarButton.findViewById(R.id.rlToolButton);
                ImageView ivToolButton = toolbarButton.findViewById(R.id.ivToolButton);
                ivToolButton.setImageDrawable(item.icon);
                // Copied into finals so the listeners keep the values read at this call; later
                // changes to the item's fields have no effect.
                final String text = item.text;
                final View.OnClickListener action = item.action;
                rlToolButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        action.onClick(v);
                    }
                });
                // A long press shows the item's text as a short toast and returns true to consume
                // the event, so no click follows it.
                rlToolButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Toast.makeText(v.getContext(), text, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
            }
        }
    }

    /**
     * The title shows text or an image, never both; each setter hides the other view.
     */
    public void setTitleText(String title) {
        mIvTitle.setVisibility(View.GONE);
        mTvTitle.setVisibility(View.VISIBLE);
        mTvTitle.setText(title);
    }

    public void setTitleDrawable(Drawable drawable) {
        mIvTitle.setVisibility(View.VISIBLE);
        mTvTitle.setVisibility(View.GONE);
        mIvTitle.setImageDrawable(drawable);
    }

    public FrameLayout getContainer() {
        return mFlContainer;
    }

    public void showLoadingAnimation(boolean show) {
        if (show) {
            mPbLoading.setVisibility(View.VISIBLE);
            // Fades the indicator in from transparent over 500 ms; hiding stops any running fade
            // before setting the indicator to GONE.
            AlphaAnimation animation = new AlphaAnimation(0f, 1f);
            animation.setDuration(500);
            mPbLoading.startAnimation(animation);
        } else {
            mPbLoading.clearAnimation();
            mPbLoading.setVisibility(View.GONE);
        }
    }

    public enum HomeButtonType {
        NONE,
        MENU,
        CLOSE,
        BACK
    }

    protected abstract void onHomeButtonClicked(View view);

    /**
     * Plain holder whose fields setToolbarItems reads once, when it builds the button.
     */
    public static class ToolbarItem {
        public String text;
        public Drawable icon;
        public View.OnClickListener action;

        public ToolbarItem(String text, Drawable icon, View.OnClickListener action) {
            this.text = text;
            this.icon = icon;
            this.action = action;
        }
    }
}
