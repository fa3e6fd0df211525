package com.sollavia.sleep;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import standin.BackendServer;

/**
 * Robolectric plugin (META-INF/services), run before each test's Application is made: starts the
 * backend stand-in once per JVM and points sleep.baseUrl at it before MyApplication loads, and
 * clears what MyApplication.onCreate registers and refuses to register twice, and the session and
 * exam that singletons kept from an earlier test. Also the helpers
 * that drive the screens.
 */
public class TestHost implements TestEnvironmentLifecyclePlugin
{
    @Override
    public void onSetupApplicationState()
    {
        try
        {
            if (System.getProperty("sleep.baseUrl") == null)
            {
                System.setProperty("sleep.backendDir", Files.createTempDirectory("backend").toString());
                System.setProperty("sleep.baseUrl", BackendServer.start(backendDir()).baseUrl());
            }
            // Singletons outlive each test's Application: every test starts as a fresh install.
            if (MyApplication.getInstance() != null)
            {
                newSession();
                newExam();
            }
            setStatic(com.sollavia.scheduling.Looper.class, "mThreadLoopers", null);
            setStatic(com.sollavia.webui.WUIConfig.class, "mConfig", null);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /** The backend stand-in's state folder. */
    public static File backendDir()
    {
        return new File(System.getProperty("sleep.backendDir"));
    }

    /** Opens a session for the data file's first user, as login does. */
    public static void signIn() throws Exception
    {
        SessionManager.getInstance().startOpen(com.sollavia.sleep.requests.LoginV2Request.execute("529.982.247-25", "sono123", null), null);
        until(SessionManager.getInstance()::isSessionOpen);
    }

    /**
     * Starts a test with no session: the SessionManager singleton outlives each test's Application,
     * so the session and the listeners of earlier tests' screens are dropped.
     */
    public static void newSession()
    {
        SessionManager.getInstance().mSessionClosedListeners.clear();
        SessionManager.getInstance().close();
    }

    /**
     * Starts a test with a new exam holding the exam info given as key, value, ...: the ExamManager
     * singleton outlives each test's Application, so earlier tests' exam info and state are dropped.
     */
    public static void newExam(String... info) throws Exception
    {
        ExamManager.getInstance().endExam();
        Field f = ExamManager.class.getDeclaredField("mExamInfoPrefs");
        f.setAccessible(true);
        android.content.SharedPreferences.Editor e = ((android.content.SharedPreferences) f.get(ExamManager.getInstance())).edit().clear();
        for (int i = 0; i < info.length; i += 2)
            e.putString(info[i], info[i + 1]);
        e.commit();
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception
    {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper (background threads run for real) until cond holds; fails after 20 s. */
    public static void until(BooleanSupplier cond) throws InterruptedException
    {
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; Thread.sleep(10))
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return;
        }
        fail("timed out");
    }

    /** Waits for the next started activity of cls (skipping others) and sets it up. */
    public static <T extends Activity> T started(Class<T> cls) throws InterruptedException
    {
        Intent[] found = new Intent[1];
        until(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            found[0] = i;
            return i != null && i.getComponent().getClassName().equals(cls.getName());
        });
        return Robolectric.buildActivity(cls, found[0]).setup().get();
    }

    /** The shown TextView (or EditText by hint) whose text holds s, else null. */
    public static TextView text(Activity a, String s)
    {
        for (TextView t : texts(a))
            if ((t.getText() + "|" + t.getHint()).contains(s))
                return t;
        return null;
    }

    /** The shown TextViews (EditTexts and buttons among them) in the activity's window, in tree order. */
    public static List<TextView> texts(Activity a)
    {
        List<TextView> found = new ArrayList<>();
        collect(a.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View v, List<TextView> found)
    {
        if (v instanceof TextView && v.isShown())
            found.add((TextView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            collect(((ViewGroup) v).getChildAt(i), found);
    }
}
