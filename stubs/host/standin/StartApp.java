// The start (not a stand-in for anything): runs the program under Robolectric with the stand-ins beside it; see its class comment.
package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.sollavia.sleep.activities.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test of the app): runs the program under Robolectric as a phone would, with the
 * backend stand-in that the test host starts and a sensor stand-in advertising nearby. It creates the real MyApplication, launches the
 * launcher SplashActivity, lets the main looper run past the splash, then opens each screen the app
 * started, prints it and saves a PNG of it in target/screenshots/. Launching the splash a second time
 * shows the next start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        OxistarStandIn.install(1, -50, "1.9.0").setReading(97, 64, 2.5, 90);
        for (int run = 1; run <= 2; run++)
        {
            show(Robolectric.buildActivity(SplashActivity.class).setup().get(), "start" + run + "-splash");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            // The started intents come newest first: open them oldest first, so the last is on top.
            java.util.ArrayDeque<Intent> started = new java.util.ArrayDeque<>();
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                started.push(i);
            Activity top = null;
            for (Intent i : started)
            {
                Class<? extends Activity> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
                top = Robolectric.buildActivity(cls, i).setup().get();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                show(top, "start" + run + "-" + cls.getSimpleName());
            }
            System.out.println("start " + run + ": on top " + (top == null ? "nothing" : top.getClass().getSimpleName()));
        }
    }

    private static void show(Activity a, String name) throws Exception
    {
        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out))
        {
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, fos));
        }
        System.out.println("screen " + a.getClass().getName() + " -> " + out);
    }
}
