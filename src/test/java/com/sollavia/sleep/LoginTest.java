/*
 * Exercises sign-in against the backend. SplashActivity leads to LoginActivity, which takes a CPF,
 * asks for the password once the server replies, sends an unknown CPF to a sign-up WebUI page and
 * opens the session home after a successful sign-in. Each test starts from a fresh session and
 * reaches login through the splash. The helpers chain these steps so a test can begin at the
 * password step or at the home page. until waits for the screens that the server's replies drive.
 */
package com.sollavia.sleep;

import static com.sollavia.sleep.TestHost.started;
import static com.sollavia.sleep.TestHost.text;
import static com.sollavia.sleep.TestHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sollavia.sleep.activities.LoginActivity;
import com.sollavia.sleep.activities.MyWUIActivity;
import com.sollavia.sleep.activities.SessionWUIActivity;
import com.sollavia.sleep.activities.SplashActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Issue 4: login, sign-up, help and the session home against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
    @Before
    public void setUp()
    {
        // Without an open session, the splash leads to login instead of the home page.
        TestHost.newSession();
    }

    private static void splashTo()
    {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash delays its redirect, and 1.5 s of looper time is enough for it to start the
        // next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    private static LoginActivity login() throws Exception
    {
        splashTo();
        // Returns the activity that the splash launched.
        return started(LoginActivity.class);
    }

    private static void signIn(LoginActivity a, String cpf) throws Exception
    {
        ((TextView) a.findViewById(R.id.etUsername)).setText(cpf);
        // The same button first submits the CPF; the password field appears only after the server
        // replies.
        a.findViewById(R.id.btSignin).performClick();
    }

    /** Signs in as the data file's first user; the server asks for the password first. */
    private static LoginActivity signInAna(String password) throws Exception
    {
        LoginActivity a = login();
        signIn(a, "52998224725");
        until(() -> a.findViewById(R.id.llPassword).getVisibility() == View.VISIBLE);
        ((TextView) a.findViewById(R.id.etPassword)).setText(password);
        a.findViewById(R.id.btSignin).performClick();
        return a;
    }

    private static SessionWUIActivity home() throws Exception
    {
        // Uses the data file user's right password, so the server opens the session.
        signInAna("sono123");
        SessionWUIActivity home = started(SessionWUIActivity.class);
        until(() -> text(home, "Ana Souza") != null);
        return home;
    }

    private static String dialogMessage()
    {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString();
    }

    private static void click(Activity a, String s)
    {
        text(a, s).performClick();
    }

    @Test
    public void validLoginLandsOnTheUsersHome() throws Exception
    {
        home();
    }

    @Test
    public void invalidCpfIsRefused() throws Exception
    {
        LoginActivity a = login();
        signIn(a, "12345678900");
        // Checked right after the click with no wait, so the refusal is shown at once.
        assertEquals(a.getString(R.string.msg_invalid_cpf), dialogMessage());
    }

    @Test
    public void unknownCpfSignsUpAndComesBack() throws Exception
    {
        LoginActivity a = login();
        signIn(a, "39053344705");
        MyWUIActivity s = started(MyWUIActivity.class);
        until(() -> text(s, "Full name") != null);
        text(s, "Full name").setText("Caio Reis");
        text(s, "Password").setText("abc");
        click(s, "Create account");
        until(() -> text(s, "Go to sign in") != null);
        click(s, "Go to sign in");
        // Robolectric does not deliver activity results on its own, so the sign-up page's result
        // code and intent are passed back to LoginActivity by hand; the field then shows the new
        // CPF formatted with dots and a dash.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals("390.533.447-05", ((TextView) a.findViewById(R.id.etUsername)).getText().toString());
        a.findViewById(R.id.btSignin).performClick();
        // Signing in with the returned CPF reaches the password step, which shows the account now
        // exists.
        until(() -> a.findViewById(R.id.llPassword).getVisibility() == View.VISIBLE);
    }

    @Test
    public void wrongPasswordShowsItsMessage() throws Exception
    {
        LoginActivity a = signInAna("wrong");
        // The message comes only after the server answers, which is why the test waits.
        until(() -> a.getString(R.string.msg_invalid_password).equals(dialogMessage()));
    }

    @Test
    public void helpAndRecoverOpenTheirPages() throws Exception
    {
        LoginActivity a = login();
        a.findViewById(R.id.tvHelp).performClick();
        MyWUIActivity help = started(MyWUIActivity.class);
        until(() -> text(help, "How to sign in") != null);
        // Each link starts its own MyWUIActivity; started is called after each click so that it
        // reads that click's start.
        a.findViewById(R.id.tvForgotPwd).performClick();
        MyWUIActivity recover = started(MyWUIActivity.class);
        until(() -> text(recover, "Type the CPF of the account") != null);
    }

    @Test
    public void closeSessionReturnsToLogin() throws Exception
    {
        click(home(), "Close session");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog returns to LoginActivity and closes the session.
        started(LoginActivity.class);
        assertFalse(SessionManager.getInstance().isSessionOpen());
    }

    @Test
    public void restartWithOpenSessionGoesHome() throws Exception
    {
        home();
        // Running the splash again while the session is still open must skip login and reopen the
        // home page.
        splashTo();
        SessionWUIActivity again = started(SessionWUIActivity.class);
        until(() -> text(again, "Ana Souza") != null);
    }
}
