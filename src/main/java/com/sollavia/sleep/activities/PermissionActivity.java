/*
 * Requests a set of runtime permissions through a short-lived activity and reports the outcome to
 * a callback. The static show() checks every permission first. If all are already granted, it
 * posts onFinish(true). If a request is already on screen, it posts onFinish(false). Otherwise it
 * stores the permissions, rationale and listener in static fields and launches the activity, which
 * reads them in onCreate and asks the system at once. On denial it shows the rationale with a
 * retry or settings button, and onDestroy posts the recorded result to the listener and clears the
 * static state so the next show() can run.
 */
package com.sollavia.sleep.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollavia.sleep.R;

public class PermissionActivity extends AppCompatActivity {

    /**
     * Only results carrying this code are handled in onRequestPermissionsResult; any other code
     * falls through the switch and is ignored.
     */
    private static final int REQUEST_CODE = 100;
    /**
     * Set in onCreate and cleared in onDestroy, so dismiss() can close the running screen from
     * outside and does nothing when none is open.
     */
    private static PermissionActivity mActivity;
    /**
     * True from the launch in show() until onDestroy; while it is set, further show() calls are
     * answered with false instead of opening a second screen.
     */
    private static boolean mShowing;
    private static String[] mPermissions;
    /**
     * Becomes true only when every result comes back granted, so cancel, stop or dismiss all
     * report false to the listener.
     */
    private static boolean mPermissionsGranted;
    private static String mRationale;
    private static OnFinishListener mListener;
    private LinearLayout mLlMessage;
    private TextView mTvMessage;
    private TextView mBtOk;
    private TextView mBtCancel;
    private ProgressBar mPbLoading;
    private TextView mTvShowSettingsPage;

    /**
     * The loop stops at the first missing permission. For example, with two permissions where only
     * the second is missing, it breaks at the second and the activity is launched. The no-argument
     * Handler binds to the calling thread's looper, so this must run on a thread that has one.
     */
    public static void show(Context context, String[] permissions, String rationale, OnFinishListener listener) {
        boolean granted = true;
        for (String p : permissions)
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        if (granted) {
            if (listener != null) {
                // The result is posted rather than delivered inline, so the caller always gets it
                // after show() returns, just as on the launched path.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinish(true);
                    }
                });
            }
            return;
        }
        if (mShowing) {
            if (listener != null) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinish(false);
                    }
                });
            }
            return;
        }
        mShowing = true;
        mPermissions = permissions;
        mPermissionsGranted = false;
        mRationale = rationale;
        mListener = listener;
        Intent i = new Intent(context, PermissionActivity.class);
        // NEW_TASK lets show() be called with a non-activity context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static void dismiss() {
        if (mActivity != null)
            mActivity.finishAndRemoveTask();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no pending request (static state cleared by onDestroy or lost with the process),
        // there is nothing to ask for, so the screen closes at once.
        if (mPermissions == null) {
            finish();
            return;
        }
        // Window features must be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_permission);
        mActivity = this;
        mLlMessage = findViewById(R.id.llMessage);
        mTvMessage = findViewById(R.id.tvMessage);
        mBtOk = findViewById(R.id.btOk);
        mBtCancel = findViewById(R.id.btCancel);
        mPbLoading = findViewById(R.id.pbLoading);
        mTvShowSettingsPage = findViewById(R.id.tvShowSettingsPage);
        mTvMessage.setText(mRationale);
        mBtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel just finishes, and onDestroy then reports the stored flag, which is still
                // false.
                finish();
            }
        });
        // Hides the message panel while the system permission dialog is up.
        switchToLoading();
        ActivityCompat.requestPermissions(this, mPermissions, REQUEST_CODE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any stop ends the whole request. This includes opening the settings page from
        // switchToMessage, so the listener then receives false while settings is shown.
        finishAndRemoveTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mListener != null) {
            // The values are copied into finals because the static fields are cleared just below,
            // before the posted runnable runs.
            final OnFinishListener listenerF = mListener;
            final boolean permissionsGrantedF = mPermissionsGranted;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    listenerF.onFinish(permissionsGrantedF);
                }
            });
        }
        // Resetting here lets the next show() launch a new request.
        mShowing = false;
        mPermissions = null;
        mRationale = null;
        mListener = null;
        mActivity = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE:
                // An empty grantResults array means the request was cancelled, so nothing was
                // granted.
                boolean granted = grantResults.length > 0;
                boolean showSettings = false;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        // A denied permission whose rationale check returns false will not be
                        // prompted for again, so only the app settings page can grant it. For
                        // example, results [GRANTED, DENIED] with rationale false for the second
                        // give granted false and showSettings true.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]))
                            showSettings = true;
                    }
                }
                if (granted) {
                    mPermissionsGranted = true;
                    finish();
                } else
                    switchToMessage(showSettings);
                break;
        }
    }

    private void switchToMessage(boolean showSettingsPage) {
        mLlMessage.setVisibility(View.VISIBLE);
        mPbLoading.setVisibility(View.GONE);
        // The settings-page hint is visible only in the settings case.
        mTvShowSettingsPage.setVisibility(!showSettingsPage ? View.GONE : View.VISIBLE);
        // OK either opens this app's details settings or asks for the same permissions again.
        mBtOk.setOnClickListener(showSettingsPage ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The "package:" URI points the settings screen at this app's own details page.
                intent.setData(Uri.parse("package:" + PermissionActivity.this.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                switchToLoading();
                startActivity(intent);
            }
        } : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static state may already have been cleared, in which case there is nothing
                // left to request.
                if (mPermissions == null) {
                    finish();
                } else {
                    switchToLoading();
                    ActivityCompat.requestPermissions(PermissionActivity.this, mPermissions, REQUEST_CODE);
                }
            }
        });
    }

    private void switchToLoading() {
        mLlMessage.setVisibility(View.GONE);
        mPbLoading.setVisibility(View.VISIBLE);
    }

    public interface OnFinishListener {
        void onFinish(boolean granted);
    }
}
