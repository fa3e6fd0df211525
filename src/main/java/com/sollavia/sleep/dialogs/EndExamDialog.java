/*
 * Confirmation dialog for ending an exam in one of three modes chosen by Type. Views are looked up
 * and wired in onStart each time the dialog starts. Yes dismisses and then runs the supplied
 * callback, while No only dismisses. In CANCEL mode, Yes stays disabled during a ten-second
 * countdown driven by mHandler, and onStop clears that handler so the countdown stops once the
 * dialog is hidden.
 */
package com.sollavia.sleep.dialogs;

import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sollavia.sleep.R;

public class EndExamDialog extends AlertDialog {

    private TextView mTvTitle, mTvMessage, mBtYes, mBtNo;

    private final Runnable mOnYesClick;
    private final Type mType;

    private Handler mHandler;

    public EndExamDialog(Context context, Type type, Runnable onYesClick) {
        super(context, R.style.AppTheme_Dialog);
        mType = type;
        mOnYesClick = onYesClick;
        setView(View.inflate(context, R.layout.dialog_end_exam, null));
        // Bound to the constructing thread's Looper, which runs the countdown posts.
        mHandler = new Handler();
    }

    @Override
    protected void onStart() {
        super.onStart();

        mTvTitle = findViewById(R.id.tvTitle);
        mTvMessage = findViewById(R.id.tvMessage);

        mBtYes = findViewById(R.id.btYes);
        mBtNo = findViewById(R.id.btNo);

        mBtNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        mBtYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (mOnYesClick != null) {
                    mOnYesClick.run();
                }
            }
        });

        // There is no default branch; a null type would throw here.
        switch (mType) {
            case FINISH:
                mTvTitle.setText(R.string.msg_finish_exam);
                mTvMessage.setText(R.string.msg_finish_exam_prompt);
                break;

            case FINISH_INSUFFICIENT_TIME:
                mTvTitle.setText(R.string.msg_finish_exam);
                mTvMessage.setText(R.string.msg_finish_exam_error_duration);
                // With Yes hidden, the dialog offers only an OK button, which dismisses it.
                mBtYes.setVisibility(View.GONE);
                mBtNo.setText(R.string.msg_ok);
                break;

            case CANCEL:
                mTvTitle.setText(R.string.msg_cancel_exam);
                mTvMessage.setText(R.string.msg_cancel_exam_prompt);
                mBtYes.setEnabled(false);
                // Trace: mTimeout starts at 10, and each run shows the current value, posts itself
                // again after 1000 ms and decrements. The label goes from 10 down to 1; the
                // eleventh run sees 0, restores the plain label and enables the button.
                mHandler.post(new Runnable() {
                    private int mTimeout = 10;

                    @Override
                    public void run() {
                        if (mTimeout > 0) {
                            mBtYes.setText(getContext().getString(R.string.msg_yes_x, mTimeout));
                            mHandler.postDelayed(this, 1000L);
                        } else {
                            mBtYes.setText(getContext().getString(R.string.msg_yes));
                            mBtYes.setEnabled(true);
                        }
                        mTimeout--;
                    }
                });
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes every pending post, so a later onStart posts a fresh countdown that starts again
        // at 10.
        mHandler.removeCallbacksAndMessages(null);
    }

    public enum Type {
        CANCEL,
        FINISH,
        FINISH_INSUFFICIENT_TIME,
    }
}
