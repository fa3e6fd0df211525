/*
 * Runs a two-step sign-in screen where the username is a formatted CPF and the password row only
 * appears once the server asks for a password, or once saved state says it already did. The
 * sign-in button and the keyboard actions on both fields all lead to startTryLogin, which starts a
 * DoLoginTask tagged with a fresh request id. The task validates the CPF, fetches a Firebase
 * instance token, runs the login request in the background and, back on the UI thread, acts only
 * if its id still matches the activity's. Depending on the outcome it opens a session, reveals the
 * password row, opens signup or shows a message. The username and the check flag are saved to
 * private preferences in onStop and restored in onCreate.
 */
package com.sollavia.sleep.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollavia.servercommon.RequestException;
import com.sollavia.sleep.CPFUtil;
import com.sollavia.sleep.MarketUtil;
import com.sollavia.sleep.R;
import com.sollavia.sleep.SessionManager;
import com.sollavia.sleep.dialogs.LoadingDialog;
import com.sollavia.sleep.requests.LoginV2Request;
import com.sollavia.sleep.requests.RequestErrors;
import com.sollavia.stdresult.Result;
import com.sollavia.stdresult.ResultListener;
import com.sollavia.stdresult.VoidResult;
import com.sollavia.webui.WUIAction;
import com.sollavia.webui.WUIBaseActivity;
import com.sollavia.webui.util.WUIEditTextCPFFormat;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.lang.ref.WeakReference;

public class LoginActivity extends AppCompatActivity
{
    /**
     * Request code shared by the recover-password and signup web pages; both results come back
     * through onResultFillUsername so those pages can change the username field.
     */
    private static final int RESULT_FILL_USERNAME = 0;
    /**
     * Preference keys written in onStop and read back in onCreate.
     */
    private static final String SAVED_USERNAME = "SavedUsername";
    private static final String USERNAME_CHECKED = "UsernameChecked";

    // Controls
    private EditText mEtUsername;
    private EditText mEtPassword;
    private TextView mTvForgotPwd;
    private TextView mTvName;
    private TextView mBtSignin;
    private LinearLayout mLlPassword;
    private TextView mTvHelp;

    // State
    private SharedPreferences mPrefs;
    /**
     * True while the password step is active; any edit to the username clears it, and onCreate
     * uses it to decide which step to restore.
     */
    private boolean mUsernameChecked;
    /**
     * Set for 200 ms after typing into the hidden password field reveals the password row, so
     * username changes arriving in the same burst do not hide the row again.
     */
    private boolean mInAutoFill;

    /**
     * Shared by both fields, so "next" on the username and "go" on the password each try to log
     * in; returning true marks the action as handled.
     */
    private final TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            startTryLogin();
            return true;
        }
    };

    private final View.OnClickListener mTvHelpOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Opens the login help page in the web UI host, flagged to show a root home button.
            WUIAction action = new WUIAction("wui/help/login");
            Intent intent = new Intent(LoginActivity.this, MyWUIActivity.class);
            intent.putExtra(WUIBaseActivity.INTENT_ACTION, action);
            intent.putExtra(WUIBaseActivity.INTENT_ROOT_HOME_BUTTON, true);
            startActivity(intent);
        }
    };

    private final View.OnClickListener mTvForgotPwdOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            WUIAction action = new WUIAction("wui/recover_pwd");
            // Sends the currently formatted username so the recovery page can prefill it; its
            // result is routed back as RESULT_FILL_USERNAME.
            action.fields.put("username", mEtUsername.getText().toString());
            Intent intent = new Intent(LoginActivity.this, MyWUIActivity.class);
            intent.putExtra(WUIBaseActivity.INTENT_ACTION, action);
            intent.putExtra(WUIBaseActivity.INTENT_ROOT_HOME_BUTTON, true);
            startActivityForResult(intent,RESULT_FILL_USERNAME);
        }
    };

    /**
     * Each attempt takes a new value and cancelling the dialog bumps it, so a task acts on its
     * result only if its own id still equals this one. Example: an attempt runs with id 3, the
     * user cancels and the value becomes 4, so when task 3 finishes 3 != 4 and its result is
     * ignored.
     */
    private int mCurrentRequestId = 0;
    private final View.OnClickListener mBtSigninOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            startTryLogin();
        }
    };

    private final WUIEditTextCPFFormat.OnTextChangedListener mEtUsernameOnTextChanged = new WUIEditTextCPFFormat.OnTextChangedListener()
    {
        @Override
        public void onTextChanged(String currentTag, String previousTag)
        {
            // Ignores username changes inside the 200 ms window opened by the password watcher.
            if (mInAutoFill)
                return;

            // A changed username invalidates the earlier server check, so the screen drops back to
            // the username-only step.
            if (mUsernameChecked)
            {
                mUsernameChecked = false;
                mLlPassword.setVisibility(View.GONE);
            }

            // A fully formatted CPF has 14 characters
            mBtSignin.setEnabled(mEtUsername.getText().length() == 14);
        }
    };

    private final TextWatcher mEtPasswordTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Text arriving while the password row is hidden, as when both fields are filled at
            // once, jumps straight to the password step.
            if (mLlPassword.getVisibility() != View.VISIBLE)
            {
                mUsernameChecked = true;
                mLlPassword.setVisibility(View.VISIBLE);
                mInAutoFill = true;
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mInAutoFill = false;
                    }
                },200);
            }

            // In the password step any non-empty password enables sign-in; the 14-character
            // username rule no longer applies here.
            mBtSignin.setEnabled(mEtPassword.getText().length() > 0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Private preferences file that holds only the saved username and the check flag.
        mPrefs = getSharedPreferences("loginActivity.prefs", Context.MODE_PRIVATE);

        mEtUsername = findViewById(R.id.etUsername);
        mEtPassword = findViewById(R.id.etPassword);
        mTvForgotPwd = findViewById(R.id.tvForgotPwd);
        mTvName = findViewById(R.id.tvName);
        mBtSignin = findViewById(R.id.btSignin);
        mLlPassword = findViewById(R.id.llPassword);
        mTvHelp = findViewById(R.id.tvHelp);

        // The formatter is attached before the saved username is set, so the restored text is
        // formatted like typed text.
        WUIEditTextCPFFormat.configureEditText(mEtUsername,mEtUsernameOnTextChanged);
        mEtUsername.setText(mPrefs.getString(SAVED_USERNAME,""));
        // Read after setText, so whatever the username change callback did to the flag during that
        // setText is overwritten by the saved value.
        mUsernameChecked = mPrefs.getBoolean(USERNAME_CHECKED,false);
        mEtUsername.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mEtUsername.setOnEditorActionListener(mOnEditorActionListener);
        mEtPassword.addTextChangedListener(mEtPasswordTextWatcher);
        mEtPassword.setImeOptions(EditorInfo.IME_ACTION_GO);
        mEtPassword.setOnEditorActionListener(mOnEditorActionListener);


        // Restores the matching step: in the password step sign-in waits for a password, otherwise
        // it needs a complete 14-character CPF.
        if (mUsernameChecked)
        {
            mLlPassword.setVisibility(View.VISIBLE);
            mBtSignin.setEnabled(false);
            mEtPassword.requestFocus();
        }
        else
        {
            mLlPassword.setVisibility(View.GONE);
            mBtSignin.setEnabled(mEtUsername.getText().length() == 14);
            mEtUsername.requestFocus();
        }

        mBtSignin.setOnClickListener(mBtSigninOnClickListener);
        mTvForgotPwd.setOnClickListener(mTvForgotPwdOnClickListener);
        mTvHelp.setOnClickListener(mTvHelpOnClickListener);

        // Autofill hints exist only from API 26 (Android O) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            mEtUsername.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
            mEtPassword.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Unknown request codes go to the superclass.
        switch (requestCode)
        {
            case RESULT_FILL_USERNAME:
                onResultFillUsername(resultCode,data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onStop()
    {
        // Saved on every stop; apply() writes asynchronously, so a later onCreate sees the latest
        // username and step.
        mPrefs.edit()
                .putBoolean(USERNAME_CHECKED,mUsernameChecked)
                .putString(SAVED_USERNAME,mEtUsername.getText().toString())
                .apply();
        super.onStop();
    }

    private void onResultFillUsername(int resultCode, Intent data)
    {
        // Only RESULT_FIRST_USER carries a username; any other result code leaves the field
        // unchanged.
        if (resultCode == RESULT_FIRST_USER)
        {
            String newUsername = data.getStringExtra("username");

            if (newUsername == null)
                newUsername = "";

            // The field holds the formatted CPF, so only its digits are compared, e.g.
            // "123.456.789-00" becomes "12345678900". The text is set only when it differs, which
            // avoids a change callback that would reset the password step.
            String currentUsername = mEtUsername.getText().toString().replaceAll("\\D+","");
            if (!newUsername.equals(currentUsername))
            {
                mEtUsername.setText(newUsername);
            }
        }
    }

    private void startTryLogin()
    {
        String usernameStr = mEtUsername.getText().toString();

        // Ignores attempts until the username is a complete formatted CPF.
        if (usernameStr.length() != 14)
            return;

        String passwordStr = mEtPassword.getText().toString();
        // In the username-only step an empty password is sent, so a server reply of
        // missing_parameter/password moves the screen to the password step.
        if (mLlPassword.getVisibility() != View.VISIBLE)
            passwordStr = "";

        // Pre-incrementing gives this attempt a new id and makes any attempt still in flight
        // stale.
        new DoLoginTask(this, usernameStr, passwordStr, ++mCurrentRequestId).myExecute();
    }

    /**
     * Runs one login attempt; it must be started with myExecute, which shows the loading dialog,
     * validates the CPF and obtains the Firebase token before the AsyncTask itself runs.
     */
    private static class DoLoginTask extends AsyncTask<Void, Void, Result<LoginV2Request.Result, RequestException>>
    {
        /**
         * Weak, so a pending task does not keep a closed activity alive; every callback fetches it
         * again and stops if it is gone.
         */
        private final WeakReference<LoginActivity> mParent;
        private final String mUsername;
        private final String mPassword;
        private final int mCurrentRequestId;
        private String mFirebaseToken;

        private LoadingDialog mLoginDialog;

        public DoLoginTask(LoginActivity parent, String username, String password, int currentRequestId)
        {
            mParent = new WeakReference<>(parent);
            mUsername = username;
            mPassword = password;
            mCurrentRequestId = currentRequestId;
        }

        /**
         * Replaces execute(): if the activity is already gone nothing happens, and an invalid CPF
         * or a failed token fetch ends in a dialog message without ever sending a request.
         */
        public void myExecute()
        {
            LoginActivity parent = mParent.get();
            if (parent == null)
                return;

            mLoginDialog = new LoadingDialog(parent);
            mLoginDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    LoginActivity parent = mParent.get();
                    if (parent == null)
                        return;

                    // Cancelling makes this task's id stale, so onPostExecute will drop its
                    // result.
                    ++parent.mCurrentRequestId;
                }
            });


            mLoginDialog.show();

            try
            {
                // The CPF is checked locally, so an invalid one never reaches the server.
                CPFUtil.validateCPF(mUsername);
            }
            catch (CPFUtil.InvalidCPFException e)
            {
                mLoginDialog.switchToMessage(mLoginDialog.getContext().getString(R.string.msg_invalid_cpf));

                return;
            }

            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>()
                    {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult)
                        {
                            mFirebaseToken = instanceIdResult.getToken();
                            // The AsyncTask starts only after the token is stored, which is what
                            // onPreExecute checks.
                            execute();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(@NonNull Exception e)
                        {
                            mLoginDialog.switchToMessage(mLoginDialog.getContext().getString(R.string.msg_device_id_error));
                        }
                    });
        }

        @Override
        protected void onPreExecute()
        {
            // Fails fast if execute() was called directly, because there would be no token to
            // send.
            if (mFirebaseToken == null)
                throw new RuntimeException("Task must be started with myExecute");
        }

        @Override
        protected Result<LoginV2Request.Result, RequestException> doInBackground(Void... params)
        {
            try
            {
                // Request errors are returned inside the Result instead of thrown, so
                // onPostExecute can branch on them on the UI thread.
                return new Result<>(LoginV2Request.execute(mUsername,mPassword,mFirebaseToken), null);
            }
            catch (RequestException e)
            {
                return new Result<>(null,e);
            }
        }

        @Override
        protected void onPostExecute(final Result<LoginV2Request.Result, RequestException> result)
        {
            final LoginActivity parent = mParent.get();
            // No UI work once the activity is gone or destroyed.
            if (parent == null || parent.isDestroyed())
                return;


            if (parent.mCurrentRequestId != mCurrentRequestId)
                return;

            if (result.isSuccess())
            {
                // Opening the session is asynchronous; the loading dialog stays up until its
                // listener reports back.
                SessionManager.getInstance().startOpen(result.successResult, new ResultListener<VoidResult>()
                {
                    @Override
                    public void onResult(VoidResult sResult)
                    {
                        final LoginActivity parent = mParent.get();
                        if (parent == null || parent.isDestroyed())
                            return;

                        if (!sResult.isSuccess())
                        {
                            mLoginDialog.switchToMessage(parent.getString(R.string.msg_error_internal_retry));
                            return;
                        }

                        // Login done
                        mLoginDialog.dismiss();
                        // Finishing before starting the session screen keeps login out of the back
                        // stack.
                        parent.finish();
                        parent.startActivity(new Intent(parent,SessionWUIActivity.class));
                    }
                });
            }
            else if (result.failureResult.getError().equals("missing_parameter") && result.failureResult.get("parameter").equals("password"))
            {
                // Display password input
                mLoginDialog.dismiss();
                // The server wants a password for this username: switch to the password step with
                // an empty field and sign-in disabled until the user types.
                parent.mUsernameChecked = true;
                parent.mLlPassword.setVisibility(View.VISIBLE);
                parent.mEtPassword.setText("");
                parent.mBtSignin.setEnabled(false);
                parent.mEtPassword.requestFocus();
            }
            else if (result.failureResult.getError().equals("invalid_parameter") && result.failureResult.get("parameter").equals("username"))
            {
                // Request signup
                mLoginDialog.dismiss();
                // An unknown username opens signup with it prefilled; the signup result can
                // replace the username via RESULT_FILL_USERNAME.
                WUIAction action = new WUIAction("wui/signup");
                action.fields.put("username",mUsername);
                Intent intent = new Intent(parent, MyWUIActivity.class);
                intent.putExtra(WUIBaseActivity.INTENT_ACTION, action);
                intent.putExtra(WUIBaseActivity.INTENT_ROOT_HOME_BUTTON, true);
                parent.startActivityForResult(intent,RESULT_FILL_USERNAME);
            }
            else if (result.failureResult.getError().equals("invalid_parameter") && result.failureResult.get("parameter").equals("password"))
            {
                // Wrong password: the dialog turns into a message and the password step stays as
                // it is.
                mLoginDialog.switchToMessage(mLoginDialog.getContext().getString(R.string.msg_invalid_password));
            }
            else if (result.failureResult.getError().equals("request_obsolete"))
            {
                // Request update
                mLoginDialog.switchToMessage(mLoginDialog.getContext().getString(R.string.msg_app_outdated), mLoginDialog.getContext().getString(R.string.msg_update), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mLoginDialog.dismiss();
                        MarketUtil.launchMarket();
                    }
                });
            }
            else
            {
                // Any other error is logged and shown through the shared error-text lookup.
                result.failureResult.printStackTrace();
                mLoginDialog.switchToMessage(RequestErrors.getFriendlyErrorMessage(result.failureResult.getError()));
            }
        }
    }
}
