/*
 * Checks the splash screen's routing across two launches in one application: the first opens login
 * with the tutorial over it, the second only login. The first launch starts nothing within 1.4 s
 * of looper time but both activities by 1.6 s.
 */
package com.sollavia.sleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollavia.sleep.activities.LoginActivity;
import com.sollavia.sleep.activities.SplashActivity;
import com.sollavia.sleep.activities.TutorialActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void freshInstallShowsTheTutorialOverLoginThenLoginAlone() throws Exception
    {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(app.peekNextStartedActivity());
        // The extra 200 ms crosses the splash delay, so both starts have been made by 1.6 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Started intents come newest first: the tutorial is on top of login.
        assertEquals(TutorialActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

        // Same application as the first launch, so whatever the first run recorded makes this one
        // skip the tutorial.
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(LoginActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        // Exactly one activity is started the second time.
        assertNull(app.getNextStartedActivity());
    }
}
