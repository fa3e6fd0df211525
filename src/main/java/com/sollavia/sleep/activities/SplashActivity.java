/*
 * Entry screen that routes the user onward. An exam in progress or finishing sends the user
 * straight to the matching exam screen. Otherwise the splash background shows for 1.5 seconds
 * before the session web UI or the login screen opens. The delayed runnable is posted in onStart
 * and removed in onStop, so leaving the splash early cancels routing until it starts again. The
 * URLS extra is passed on to the web UI, or triggers a "session closed" toast when no session is
 * open.
 */
package com.sollavia.sleep.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.sollavia.sleep.ExamManager;
import com.sollavia.sleep.R;
import com.sollavia.sleep.SessionManager;
import com.sollavia.webui.WUIBaseActivity;

public class SplashActivity extends AppCompatActivity {

    private static final String FIRST_RUN = "FIRST_RUN";
    /**
     * Intent extra holding URLs, forwarded to the web UI when a session is open.
     */
    public static final String URLS = "SplashActivity.INTENT_URLS";
    private Handler mHandler;
    private final Runnable mSplashEndRunnable = new Runnable() {
        @Override
        public void run() {
            // Finishes the splash and any activities of the same affinity below it before the next
            // screen starts.
            finishAffinity();
            String urls = getIntent().getStringExtra(URLS);
            if (SessionManager.getInstance().isSessionOpen()) {
                Intent i = new Intent(SplashActivity.this, SessionWUIActivity.class);
                if (urls != null)
                    i.putExtra(WUIBaseActivity.INTENT_URLS, urls);
                startActivity(i);
            } else {
                if (urls != null) {
                    Toast.makeText(SplashActivity.this, R.string.msg_session_closed, Toast.LENGTH_SHORT).show();
                }
                Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                SharedPreferences prefs = getSharedPreferences("splashActivity.prefs", Context.MODE_PRIVATE);
                if (prefs.getBoolean(FIRST_RUN, true)) {
                    Intent tutorialIntent = new Intent(SplashActivity.this, TutorialActivity.class);
                    // startActivities stacks the tutorial above login, so closing the tutorial
                    // lands on login. The flag is saved afterwards so that the tutorial appears
                    // only on the first run without a session.
                    startActivities(new Intent[]{intent, tutorialIntent});
                    prefs.edit().putBoolean(FIRST_RUN, false).apply();
                } else
                    startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        // Each exam mode listed here jumps directly to its screen; any other mode shows the splash
        // and waits for the delayed routing started in onStart.
        switch (ExamManager.getInstance().getExamMode()) {
            case EXAM:
                finishAffinity();
                startActivity(new Intent(this, ExamActivity.class));
                return;
            case EXAM_FINISH_SENSOR:
            case EXAM_FINISH_UPLOAD:
                finishAffinity();
                startActivity(new Intent(this, FinishExamActivity.class));
                return;
            case EXAM_CANCEL:
                finishAffinity();
                startActivity(new Intent(this, CancelExamActivity.class));
                return;
            case EXAM_FINISH_WUI:
                finishAffinity();
                ExamManager.getInstance().startPostExamActivity(this);
                return;
            default:
                getWindow().getDecorView().setBackgroundResource(R.drawable.bg_activity_splash);
                return;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-posted on every start, so the 1500 ms wait begins again after each return to the
        // splash.
        mHandler.postDelayed(mSplashEndRunnable, 1500);
    }

    @Override
    protected void onStop() {
        // Removing the pending routing keeps a stopped splash from opening the next screen.
        mHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }
}
