/*
 * Web UI screen that runs only while a session is open; it adds session variables to every action
 * and handles session and exam commands. onCreate redirects to login and finishes when no session
 * is open. Otherwise it registers a listener that, on session close, returns to login (with a
 * toast unless the close was requested here) and finishes the whole affinity. onCommand handles
 * the logout prompt, a direct logout and exam start through a loading dialog, and passes every
 * other command to the parent.
 */
package com.sollavia.sleep.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.sollavia.sleep.ExamManager;
import com.sollavia.sleep.R;
import com.sollavia.sleep.SessionManager;
import com.sollavia.sleep.dialogs.LoadingDialog;
import com.sollavia.webui.WUIAction;
import com.sollavia.webui.WUIBaseAction;

import java.util.Map;

public class SessionWUIActivity extends MyWUIActivity {

    private final SessionManager.OnSessionClosedListener mSessionClosedListener = new SessionManager.OnSessionClosedListener() {
        @Override
        public void onSessionClosed() {
            SessionWUIActivity.this.onSessionClosed();
        }
    };
    /**
     * Cleared before a user-requested close so that onSessionClosed skips the "session closed"
     * toast; it stays true for closes triggered elsewhere.
     */
    private boolean mUnexpectedSessionClose = true;

    @Override
    public void putCommonActionFields(Map<String, String> fields) {
        SessionManager.getInstance().putSessionVars(fields);
    }

    /**
     * Falls back to a single action for the session home URL only when the parent supplies no
     * default actions.
     */
    @Override
    protected WUIBaseAction[] getDefaultActions() {
        WUIBaseAction[] ret = super.getDefaultActions();
        if (ret != null)
            return ret;
        WUIAction action = new WUIAction(SessionManager.getInstance().getHomeUrl());
        // The home action carries the same session fields as every other action.
        putCommonActionFields(action.fields);
        return new WUIBaseAction[] {action};
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!SessionManager.getInstance().isSessionOpen()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        SessionManager.getInstance().addSessionClosedListener(mSessionClosedListener);
    }

    @Override
    protected void onDestroy() {
        // Unregistered so the manager no longer calls back into this destroyed screen.
        SessionManager.getInstance().removeSessionClosedListener(mSessionClosedListener);
        super.onDestroy();
    }

    private void onSessionClosed() {
        // Only a started screen opens login, but finishAffinity runs either way so that no session
        // screen stays behind.
        if (isStarted()) {
            if (mUnexpectedSessionClose)
                Toast.makeText(this, getString(R.string.msg_session_closed), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
        }
        finishAffinity();
    }

    @Override
    public void onCommand(View caller, WUIAction action) {
        // Commands are identified by their "c-" prefixed url; unmatched urls go to the parent's
        // handling.
        switch (action.url) {
            case "c-sessionClosePrompt":
                new AlertDialog.Builder(this)
                        .setTitle(R.string.msg_logout)
                        .setMessage(R.string.msg_logout_prompt)
                        .setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Set before close() so that the resulting callback treats the
                                // close as user-requested.
                                mUnexpectedSessionClose = false;
                                SessionManager.getInstance().close();
                            }
                        })
                        .setNegativeButton(R.string.msg_no, null)
                        .show();
                break;
            case "c-sessionClose":
                mUnexpectedSessionClose = false;
                SessionManager.getInstance().close();
                break;
            case "c-startExam":
                final LoadingDialog dialog = new LoadingDialog(this);
                ExamManager.ExamStartController controller = new ExamManager.ExamStartController() {
                    @Override
                    protected void onError(ExamManager.ExamStartController.Error error) {
                        String msg = SessionWUIActivity.this.getString(R.string.msg_start_exam_error);
                        // Sensor errors get a message that includes the enum name, upload errors
                        // get the internet message, and any other error keeps the generic text.
                        switch (error) {
                            case SENSOR_WRONG_STATE:
                            case SENSOR_CONNECT_TIMEOUT:
                            case SENSOR_COMMAND_ERROR:
                                msg = SessionWUIActivity.this.getString(R.string.msg_start_exam_error_sensor, error.name());
                                break;
                            case UPLOAD_ERROR:
                                msg = SessionWUIActivity.this.getString(R.string.msg_start_exam_error_internet);
                                break;
                        }
                        // The dialog stays open and shows the error in place of the loading state.
                        dialog.switchToMessage(msg);
                    }

                    @Override
                    protected void onFinish() {
                        dialog.dismiss();
                        // On success this screen is replaced by the exam screen.
                        SessionWUIActivity.this.finish();
                        SessionWUIActivity.this.startActivity(new Intent(SessionWUIActivity.this, ExamActivity.class));
                    }
                };
                // The dialog is shown before the start begins, so both the error and finish
                // callbacks have a dialog to update.
                dialog.show();
                controller.start(action.fields);
                break;
            default:
                super.onCommand(caller, action);
                break;
        }
    }
}
