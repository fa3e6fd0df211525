/*
 * A dialog that toggles between a loading panel with one or two messages and a message panel with
 * one button. View references are looked up in show, after super.show has built the content, so
 * switchToLoading and switchToMessage may only be called after show; before that the fields are
 * null.
 */
package com.sollavia.sleep.dialogs;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollavia.sleep.R;

public class LoadingDialog extends AlertDialog {
    private TextView mTvLoadingMessage, mTvLoadingMessage2, mTvMessage, mBtOk;
    private LinearLayout mLlLoading, mLlMessageOk;

    public LoadingDialog(Context context) {
        super(context);
        // Taps outside the dialog do not dismiss it, so the user cannot drop it by accident while
        // loading.
        setCanceledOnTouchOutside(false);
        setView(View.inflate(context, R.layout.dialog_loading, null));
    }

    @Override
    public void show() {
        super.show();

        mTvLoadingMessage = findViewById(R.id.tvLoadingMessage);
        mTvLoadingMessage2 = findViewById(R.id.tvLoadingMessage2);

        mTvMessage = findViewById(R.id.tvMessage);
        mBtOk = findViewById(R.id.btOk);

        mLlLoading = findViewById(R.id.llLoading);
        mLlMessageOk = findViewById(R.id.llMessageOk);
    }

    public void switchToLoading(String message, String message2) {
        mTvLoadingMessage.setText(message);
        // A null second message hides that line instead of leaving an empty row.
        if (message2 != null) {
            mTvLoadingMessage2.setVisibility(View.VISIBLE);
            mTvLoadingMessage2.setText(message2);
        } else {
            mTvLoadingMessage2.setVisibility(View.GONE);
        }

        // The two panels are kept mutually exclusive: showing one always hides the other.
        mLlLoading.setVisibility(View.VISIBLE);
        mLlMessageOk.setVisibility(View.GONE);
    }

    public void switchToMessage(String message, String buttonText, View.OnClickListener onClickOk) {
        mTvMessage.setText(message);
        mBtOk.setText(buttonText);
        mBtOk.setOnClickListener(onClickOk);

        mLlLoading.setVisibility(View.GONE);
        mLlMessageOk.setVisibility(View.VISIBLE);
    }

    public void switchToMessage(String message) {
        // The default button uses the OK string and simply dismisses the dialog.
        switchToMessage(message, getContext().getString(R.string.msg_ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
