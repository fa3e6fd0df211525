/*
 * Shows the snore instructions as a title-less screen and records, through a session client value,
 * that the user acknowledged them. shouldIgnorePopup reads that same value, so after OK has been
 * pressed once it returns true.
 */
package com.sollavia.sleep.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;

import com.sollavia.sleep.R;
import com.sollavia.sleep.SessionManager;

public class SnoreInstructionsActivity extends AppCompatActivity {

    public static final String IGNORE_SNORE_POPUP = "SnoreInstructionsActivity.IgnoreSnorePopup";

    @SuppressWarnings("unused")
    public static boolean shouldIgnorePopup() {
        // Any non-empty stored value counts as acknowledged; an unset key defaults to "" and so
        // returns false.
        return !SessionManager.getInstance().getClientValue(IGNORE_SNORE_POPUP, "").isEmpty();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_snore_instructions);
        findViewById(R.id.btOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before finishing so that shouldIgnorePopup is already true once the
                // screen closes.
                SessionManager.getInstance().setClientValue(IGNORE_SNORE_POPUP, "yes");
                finish();
            }
        });
    }
}
