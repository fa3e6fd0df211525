/*
 * Base screen for subclasses that run a long operation and switch between a progress panel and a
 * result panel inside an ActivityController frame. onCreate builds the controller, inflates
 * activity_process into its container and caches the views, after which subclasses call the
 * switchTo* methods. Progress can be an indeterminate spinner, a determinate bar with a set value,
 * or a timed bar driven by an ObjectAnimator. Every progress switch first cancels any running
 * animator, so only one source drives the bar at a time. switchToMessage hides the progress panel
 * and shows an icon, texts and up to two action buttons.
 */
package com.sollavia.sleep.activities;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollavia.sleep.ActivityController;
import com.sollavia.sleep.R;

public abstract class ProcessActivity extends AppCompatActivity {

    /**
     * Supplies the title bar, home button and container. It is created in onCreate, so
     * setHomeButtonType works only after super.onCreate has run.
     */
    private ActivityController mController;
    private LinearLayout mLlProgress;
    private LinearLayout mLlMessage;
    private TextView mTvMessage;
    private TextView mTvMessageMiddle;
    private TextView mTvLoadingMessage;
    private TextView mTvLoadingMessageMiddle;
    private TextView mTvMessageBottom;
    private TextView mBtAction;
    private TextView mBtAction2;
    private ImageView mIvIcon;
    private ProgressBar mPbDeterminate;

    private ProgressBar mPbIndeterminate;
    /**
     * Non-null only while a timed animation started by switchToProgressTimeout is owned;
     * cancelAnimator stops it and clears the field.
     */
    private ObjectAnimator mAnimator;

    protected void setHomeButtonType(ActivityController.HomeButtonType buttonType) {
        mController.setHomeButtonType(buttonType);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The anonymous subclass forwards home button clicks to this activity's overridable hook.
        mController = new ActivityController(this) {
            @Override
            protected void onHomeButtonClicked(View v) {
                ProcessActivity.this.onHomeButtonClicked();
            }
        };
        setContentView(mController.getContentView());
        mController.setTitleText(getTitle().toString());
        // Inflated against the container without attaching, so the container's layout params
        // apply, and then added explicitly.
        View view = LayoutInflater.from(this).inflate(R.layout.activity_process, mController.getContainer(), false);
        mController.getContainer().addView(view);
        mLlProgress = view.findViewById(R.id.llProgress);
        mLlMessage = view.findViewById(R.id.llMessage);
        mTvMessage = view.findViewById(R.id.tvMessage);
        mTvMessageMiddle = view.findViewById(R.id.tvMessageMiddle);
        mTvLoadingMessage = view.findViewById(R.id.tvLoadingMessage);
        mTvLoadingMessageMiddle = view.findViewById(R.id.tvLoadingMessageMiddle);
        mTvMessageBottom = view.findViewById(R.id.tvMessageBottom);
        mBtAction = view.findViewById(R.id.btAction);
        mBtAction2 = view.findViewById(R.id.btAction2);
        mIvIcon = view.findViewById(R.id.ivIcon);
        mPbDeterminate = view.findViewById(R.id.pbDeterminate);
        mPbIndeterminate = view.findViewById(R.id.pbIndeterminate);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A timed animation still running would keep this screen until its end.
        cancelAnimator();
    }

    /**
     * Shared tail of all progress switches: it sets the texts, hides the middle line when it is
     * null, and swaps the progress panel in for the message panel.
     */
    private void switchToProgress(String loadingMessage, String middleMessage) {
        mTvLoadingMessage.setText(loadingMessage);
        if (middleMessage != null) {
            mTvLoadingMessageMiddle.setText(middleMessage);
            mTvLoadingMessageMiddle.setVisibility(View.VISIBLE);
        } else
            mTvLoadingMessageMiddle.setVisibility(View.GONE);
        mLlProgress.setVisibility(View.VISIBLE);
        mLlMessage.setVisibility(View.GONE);
    }

    private void cancelAnimator() {
        if (mAnimator != null)
            mAnimator.cancel();
        // Nulled so that a later cancel skips an animator that is no longer in use.
        mAnimator = null;
    }

    protected void switchToProgressIndeterminate(String loadingMessage, String middleMessage) {
        cancelAnimator();
        mPbIndeterminate.setVisibility(View.VISIBLE);
        mPbDeterminate.setVisibility(View.GONE);
        switchToProgress(loadingMessage, middleMessage);
    }

    protected void switchToProgressTimeout(String loadingMessage, String middleMessage, int duration) {
        cancelAnimator();
        mPbIndeterminate.setVisibility(View.GONE);
        mPbDeterminate.setVisibility(View.VISIBLE);
        // Drives the bar's progress property linearly from 0 to 1000 over duration milliseconds;
        // for example, 30000 ms advances it about 33 units per second.
        mAnimator = ObjectAnimator.ofInt(mPbDeterminate, "progress", 0, 1000);
        mAnimator.setDuration(duration);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.start();
        switchToProgress(loadingMessage, middleMessage);
    }

    /**
     * A running timed animation is cancelled first, because otherwise its next frame would
     * overwrite the value set here.
     */
    protected void setProgressDeterminate(int progress) {
        cancelAnimator();
        mPbDeterminate.setProgress(progress);
    }

    protected void switchToProgressDeterminate(int progress, String loadingMessage, String middleMessage) {
        cancelAnimator();
        mPbIndeterminate.setVisibility(View.GONE);
        mPbDeterminate.setVisibility(View.VISIBLE);
        mPbDeterminate.setProgress(progress);
        switchToProgress(loadingMessage, middleMessage);
    }

    /**
     * Single-action form; the nulls passed for the second button keep it hidden.
     */
    protected void switchToMessage(String message, String messageMiddle, int iconResId, String bottomMessage, View.OnClickListener bottomClickListener, String actionText, View.OnClickListener actionListener) {
        switchToMessage(message, messageMiddle, iconResId, bottomMessage, bottomClickListener, actionText, actionListener, null, null);
    }

    protected void switchToMessage(String message, String messageMiddle, int iconResId, String bottomMessage, View.OnClickListener bottomClickListener, String actionText, View.OnClickListener actionListener, String action2Text, View.OnClickListener action2Listener) {
        mLlProgress.setVisibility(View.GONE);
        mLlMessage.setVisibility(View.VISIBLE);

        mIvIcon.setImageResource(iconResId);
        mTvMessage.setText(message);
        mBtAction.setText(actionText);
        mBtAction.setOnClickListener(actionListener);
        // The first button is always made visible, whatever text is passed.
        mBtAction.setVisibility(View.VISIBLE);
        // The second button appears only when both its text and its listener are given.
        if (action2Text != null && action2Listener != null) {
            mBtAction2.setText(action2Text);
            mBtAction2.setOnClickListener(action2Listener);
            mBtAction2.setVisibility(View.VISIBLE);
        } else
            mBtAction2.setVisibility(View.GONE);
        if (messageMiddle != null) {
            mTvMessageMiddle.setVisibility(View.VISIBLE);
            mTvMessageMiddle.setText(messageMiddle);
        } else
            mTvMessageMiddle.setVisibility(View.GONE);
        if (bottomMessage != null) {
            mTvMessageBottom.setVisibility(View.VISIBLE);
            mTvMessageBottom.setText(bottomMessage);
            // The bottom text doubles as a clickable link when a listener is supplied.
            mTvMessageBottom.setOnClickListener(bottomClickListener);
        } else
            mTvMessageBottom.setVisibility(View.GONE);
    }

    /**
     * Hook for subclasses; the default does nothing.
     */
    @SuppressWarnings("EmptyMethod")
    protected void onHomeButtonClicked() {

    }
}
