/*
 * Robolectric tests that sign in, open SessionWUIActivity, follow its WebUI kinds link and then
 * drive each kind of page by tapping shown texts, checking what each page displays, posts, starts
 * or animates. All screen work runs on the paused main looper, so every action is followed by
 * idle() to let posted and delayed tasks run; see() waits for a text before the test goes on. Most
 * tests start from kinds(), which leaves the kinds index on screen. plain() opens WUIActivity
 * itself on the help page for the tests that need no session.
 */
package com.sollavia.webui;

import static com.sollavia.sleep.TestHost.text;
import static com.sollavia.sleep.TestHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sollavia.sleep.TestHost;
import com.sollavia.sleep.activities.AboutActivity;
import com.sollavia.sleep.activities.SessionWUIActivity;
import com.sollavia.sleep.activities.StorageActivity;
import com.sollavia.sleep.activities.TutorialActivity;
import com.sollavia.webui.util.DateUtil;
import com.sollavia.webui.util.MyLinkMovementMethod;
import com.sollavia.webui.util.MyPickerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.KindPages;

/** Issue 5: every WebUI kind, on the pages the backend stand-in links from the session home. */
@RunWith(RobolectricTestRunner.class)
public class WebUIKindsTest
{
    /**
     * Runs before every test, so the SessionWUIActivity that kinds() builds starts with TestHost
     * already signed in.
     */
    @Before
    public void signIn() throws Exception
    {
        TestHost.signIn();
    }

    /**
     * Builds and resumes a new SessionWUIActivity, waits for the home page's WebUI kinds link and
     * follows it. It returns only once the index, recognized by its Stack items entry, is on
     * screen.
     */
    private static SessionWUIActivity kinds() throws Exception
    {
        SessionWUIActivity a = Robolectric.buildActivity(SessionWUIActivity.class).setup().get();
        see(a, "WebUI kinds");
        tap(a, "WebUI kinds");
        see(a, "Stack items");
        return a;
    }

    /**
     * Waits, through TestHost.until, until text(a, s) finds a view of the activity showing this
     * text.
     */
    private static void see(Activity a, String s) throws InterruptedException
    {
        until(() -> text(a, s) != null);
    }

    /** Taps the shown text where a finger would (its nearest clickable parent); the page left fades out. */
    private static void tap(Activity a, String s) throws InterruptedException
    {
        see(a, s);
        View v = text(a, s);
        // Climbs from the label to the first ancestor with a click listener, because the listener
        // may sit on a container rather than on the TextView itself.
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
        // Half a second of looper time lets the outgoing page's fade and the loading of the next
        // page run before the caller checks the screen.
        idle(500);
    }

    private static void back(Activity a)
    {
        // Idles the same 500 ms as tap(), so the transition started by back has run before the
        // next check.
        a.onBackPressed();
        idle(500);
    }

    private static void idle(long ms)
    {
        // Advances the paused main looper's clock, running every task posted or delayed within ms;
        // nothing on the main thread runs otherwise.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Intent next()
    {
        // Takes the next intent recorded as started on the application, so each call consumes one;
        // tests call it once per command they tap, in the same order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The animations the pages shown from now on start with. */
    private static List<Animation> waysIn(Activity a)
    {
        // Filled later, as pages are added to flContainer, so callers read it only after the
        // transitions they count; pages already shown are not in it.
        List<Animation> in = new ArrayList<>();
        ViewGroup pages = a.findViewById(R.id.flContainer);
        // Setting this listener replaces any hierarchy listener already on the container.
        pages.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener()
        {
            @Override
            public void onChildViewAdded(View parent, View page)
            {
                // The page's animation starts right after it is added
                pages.post(() -> in.add(page.getAnimation()));
            }

            @Override
            public void onChildViewRemoved(View parent, View page)
            {
            }
        });
        return in;
    }

    /** Where a page starts its way in, in hundredths of the screen width (+ from the right). */
    private static float slideFrom(Animation in)
    {
        Transformation t = new Transformation();
        float[] m = new float[9];
        // A 100-pixel view and parent make a translation relative to width come out in hundredths.
        // For example, a page entering from half a screen to the right gives an MTRANS_X of 50.
        in.initialize(100, 100, 100, 100);
        in.setStartTime(0);
        // A start time of 0, sampled at time 0, reads the first frame, where the translation is
        // still at its starting offset.
        in.getTransformation(0, t);
        t.getMatrix().getValues(m);
        return m[Matrix.MTRANS_X];
    }

    @Test
    public void layoutsShowAndPostTheirValues() throws Exception
    {
        SessionWUIActivity a = kinds();
        tap(a, "Time card");
        see(a, "When do you go to bed?");
        // The hours wheel is dragged one row up from 23: it wraps to 00
        MyPickerView hours = a.findViewById(R.id.pvHours);
        // One wheel row in pixels is 36 times 2.25 dp, scaled by density and then truncated. At
        // density 1 that is 81 px, so moving the finger up 81 px scrolls exactly one row.
        float row = (int) (36 * 2.25 * a.getResources().getDisplayMetrics().density);
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one down time, so they form a single gesture spread over one
        // second.
        hours.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 200, 0));
        hours.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 50, 200 - row, 0));
        hours.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50, 200 - row, 0));
        // Lets the wheel settle on its new row before Continue posts the value.
        idle(600);
        tap(a, "Continue");
        // The hours now read 00, so the bedtime sent is 0030.
        see(a, "bedtime: 0030");
        // The first back returns to the time card and the second to the index.
        back(a);
        back(a);

        tap(a, "List");
        see(a, "22:40");
        // The list page holds exactly two rows.
        assertEquals(2, ((ListView) a.findViewById(R.id.lvItems)).getAdapter().getCount());
        tap(a, "22:40");
        see(a, "Your exam was received.");
        tap(a, "What now?");
        see(a, "A plain page to come back from.");
        back(a);
        tap(a, "Next");
        see(a, "Your weight and height");
        // Continue is clicked through its id here, not through its label.
        a.findViewById(R.id.btContinue).performClick();
        // No field was edited, so the weight and height posted are the ones the page opened with.
        see(a, "weight: 725");
        assertNotNull(text(a, "height: 170"));
    }

    /** Under the native graphics, as the start runs: the images are decoded for real. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void stackItemsShowAndSendTheirFields() throws Exception
    {
        SessionWUIActivity a = kinds();
        tap(a, "Stack items");
        see(a, "Text with bold, italic, light and a link.");
        for (String s : new String[] {"SpO2", "95%", "7 h", "22:40", "06:10", "Sleep quality", "Good", "70 of 100", "Exam of 12 Mar", "4 per hour"})
            assertNotNull(s, text(a, s));
        assertNotNull(a.findViewById(R.id.hhHistogram));
        assertNotNull(a.findViewById(R.id.svLine));
        // The images load asynchronously, so the test waits until both image views have a
        // drawable.
        until(() -> ((ImageView) a.findViewById(R.id.aiImage)).getDrawable() != null && ((ImageView) a.findViewById(R.id.aiIcon)).getDrawable() != null);

        // text() returns the note field's own view, so setting its text stands for typing.
        text(a, "Note").setText("Slept well");
        // The taps run in order, and within each group the later tap decides. For example, On my
        // back then On my side posts position: side, and Snoring then None of these posts
        // symptoms: none. CPAP and Pill both stay chosen, giving aids: cpap;pill.
        for (String s : new String[] {"Snoring", "None of these", "On my back", "On my side", "I share the bed", "I sleep alone", "Coffee", "Alcohol", "Nothing", "CPAP", "Pill"})
            tap(a, s);
        tap(a, "Submit");
        see(a, "sentBy: button");
        for (String s : new String[] {"note: Slept well", "symptoms: none", "position: side", "bed: alone", "habits: nothing", "aids: cpap;pill"})
            assertNotNull(s, text(a, s));

        // Back leaves the echo page for the stack items page, so its other buttons can be tried.
        back(a);
        tap(a, "Save draft");
        see(a, "draft: yes");
        back(a);
        tap(a, "Desaturations");
        see(a, "exam: 12mar");
        back(a);
        see(a, "Text with bold");
        TextView markup = text(a, "Text with bold");
        Spanned s = (Spanned) markup.getText();
        // The markup line carries exactly two StyleSpans and one ForegroundColorSpan.
        assertEquals(2, s.getSpans(0, s.length(), StyleSpan.class).length);
        assertEquals(1, s.getSpans(0, s.length(), ForegroundColorSpan.class).length);
        ((MyLinkMovementMethod) markup.getMovementMethod()).onLinkClick(s.getSpans(0, s.length(), URLSpan.class)[0].getURL());
        // Calling the movement method's link handler directly stands for a finger on the link; the
        // idle lets the linked page load.
        idle(500);
        see(a, "A plain page to come back from.");
    }

    @Test
    public void bottomsFollowTheirLinks() throws Exception
    {
        // Each bottom button is tapped, its page checked and then left with back before the next
        // one.
        SessionWUIActivity a = kinds();
        tap(a, "Help");
        see(a, "A plain page to come back from.");
        back(a);
        tap(a, "Start");
        see(a, "Step 1 of 2");
        back(a);
        tap(a, "Exams");
        see(a, "22:40");
        back(a);
        tap(a, "Stack items");
        see(a, "Send form");
        tap(a, "Send form");
        see(a, "The server received:");
    }

    @Test
    public void specialValuesGoWithTheLinks() throws Exception
    {
        SessionWUIActivity a = kinds();
        tap(a, "Values and links");
        tap(a, "Send the hidden fields");
        see(a, "from: index");
        // The echo line is "sentAt: " followed by the value; substring(8) drops that
        // eight-character prefix.
        long sentAt = Long.parseLong(text(a, "sentAt: ").getText().toString().substring(8));
        // The value is read as Unix seconds and must lie within a minute of the test's clock.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - sentAt) < 60);
        // The zone must equal DateUtil's rendering of the JVM default zone at the current instant.
        assertNotNull(text(a, "zone: " + DateUtil.timeZoneToString(TimeZone.getDefault(), System.currentTimeMillis())));
    }

    @Test
    public void transitionsAndHrefModifiers() throws Exception
    {
        SessionWUIActivity a = kinds();
        tap(a, "Values and links");
        see(a, "Fade");
        // Recording starts here, so the index already shown is not counted.
        List<Animation> waysIn = waysIn(a);
        tap(a, "Slide to the next card");
        see(a, "Back slides");
        back(a);
        tap(a, "Slide to the previous card");
        see(a, "Back slides");
        back(a);
        tap(a, "Fade");
        see(a, "Back slides");
        // Five pages came in, in this order: the next card, the index after back, the previous
        // card, the index after back and the faded page.
        assertEquals(5, waysIn.size());
        // +50 means the next card enters from half a screen to the right.
        assertEquals(50, slideFrom(waysIn.get(0)), 1);
        // The page left by back names the way back
        assertEquals(-50, slideFrom(waysIn.get(1)), 1);
        // The previous card enters from the left.
        assertEquals(-50, slideFrom(waysIn.get(2)), 1);
        // Back from the previous card also brings the index in from the left.
        assertEquals(-50, slideFrom(waysIn.get(3)), 1);
        assertTrue(waysIn.get(4) instanceof AlphaAnimation);
        back(a);
        tap(a, "Titled by the link");
        see(a, "This page has no title of its own.");
        // The page has no title of its own, so the title bar shows the one given by the link.
        assertEquals("Title from the link", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void commandsOpenTheirScreens() throws Exception
    {
        SessionWUIActivity a = kinds();
        tap(a, "Commands");
        see(a, "Open items here");
        tap(a, "E-mail");
        // Each command records one started intent, which next() returns in order.
        Intent mail = next();
        // E-mail goes through a chooser that wraps the mailto intent, read from EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals("mailto:sono@example.com", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        tap(a, "Web");
        Intent web = next();
        assertEquals(Intent.ACTION_VIEW + " https://example.com/sono", web.getAction() + " " + web.getDataString());
        tap(a, "Share");
        Intent share = next();
        assertEquals(Intent.ACTION_SEND + " My sleep exam is ready", share.getAction() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        tap(a, "Call");
        Intent call = next();
        assertEquals(Intent.ACTION_DIAL + " tel:+5511999990000", call.getAction() + " " + call.getDataString());
        tap(a, "Storage");
        assertEquals(StorageActivity.class.getName(), next().getComponent().getClassName());
        tap(a, "About");
        assertEquals(AboutActivity.class.getName(), next().getComponent().getClassName());
        tap(a, "Tutorial");
        Intent tutorial = next();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // Tutorial is opened in mode 1; the 0 here is only the default when the extra is missing.
        assertEquals(1, tutorial.getIntExtra("TutorialActivity.TutorialMode", 0));
        tap(a, "Update the app");
        // Update the app opens the store page for this app's own package name.
        assertEquals("market://details?id=" + a.getPackageName(), next().getDataString());
    }

    @Test
    public void commandsMoveThroughThePages() throws Exception
    {
        SessionWUIActivity a = kinds();
        tap(a, "Commands");
        tap(a, "Menu");
        // The Menu command shows a PopupMenu, and the shadow hands back the last one shown.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Items Help", menu.getMenu().getItem(0).getTitle() + " " + menu.getMenu().getItem(1).getTitle());
        // Choosing the first item, Items, opens the page with the Send form button.
        menu.getMenu().performIdentifierAction(menu.getMenu().getItem(0).getItemId(), 0);
        idle(500);
        see(a, "Send form");
        back(a);
        // The Back command returns to the index.
        tap(a, "Back");
        see(a, "Stack items");

        tap(a, "Commands");
        tap(a, "Open items here");
        // Open items here finishes this activity and starts another SessionWUIActivity, which
        // TestHost.started returns.
        assertTrue(a.isFinishing());
        SessionWUIActivity b = TestHost.started(SessionWUIActivity.class);
        see(b, "Send form");
        // Back in the new activity still reaches the index, so the items page was pushed on top of
        // it.
        back(b);
        see(b, "Stack items");
        tap(b, "Commands");
        tap(b, "Finish");
        assertTrue(b.isFinishing());
        // Finish ends the activity with RESULT_OK and an intent carrying done=yes.
        assertEquals(WUIBaseActivity.RESULT_OK, shadowOf(b).getResultCode());
        assertEquals("yes", shadowOf(b).getResultIntent().getStringExtra("done"));
    }

    @Test
    public void historyBackAndTheMenuButton() throws Exception
    {
        SessionWUIActivity a = kinds();
        tap(a, "History");
        tap(a, "Next");
        see(a, "Step 2 of 2");
        // The home button goes back while there is history
        a.findViewById(R.id.rlHomeButton).performClick();
        // The home button went back one step rather than opening a menu.
        idle(500);
        see(a, "Step 1 of 2");
        tap(a, "Next");
        tap(a, "Finish steps");
        see(a, "Steps done");
        // On the done page the home button shows ic_menu instead of acting as a way back.
        assertEquals(com.sollavia.sleep.R.drawable.ic_menu, shadowOf(((ImageView) a.findViewById(R.id.ivHomeButton)).getDrawable()).getCreatedFromResId());
        // The page names a menu: the home button opens it
        a.findViewById(R.id.rlHomeButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Kinds Start again", menu.getMenu().getItem(0).getTitle() + " " + menu.getMenu().getItem(1).getTitle());
        // The done page cleared the steps from the history
        back(a);
        // Back skips both steps and lands on the index.
        see(a, "Stack items");
    }

    /** The library's own activity, on a plain page. */
    private static WUIActivity plain() throws Exception
    {
        // Starts WUIActivity directly at the help page path, with no SessionWUIActivity in front
        // of it.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WUIActivity.class).putExtra(WUIBaseActivity.INTENT_URLS, "wui/kinds/help");
        WUIActivity a = Robolectric.buildActivity(WUIActivity.class, i).setup().get();
        see(a, "A plain page to come back from.");
        return a;
    }

    @Test
    public void toolbarShownAfterItsItemsShowsThem() throws Exception
    {
        WUIActivity a = plain();
        // Items given while the toolbar is hidden must still appear once it is shown again.
        a.setToolbarVisibility(false);
        a.setToolbarItems(new WUIBaseActivity.ToolbarItem("Exams", null, "wui/kinds/list"));
        idle(100);
        a.setToolbarVisibility(true);
        idle(100);
        assertNotNull(text(a, "Exams"));
    }

    @Test
    public void cardsAndChecksWithoutOptionalKeys() throws Exception
    {
        WUIActivity a = plain();
        // An info card whose JSON has only an icon key must still build its root view.
        new WUIInfoCardLayout(a, new JSONObject("{icon: cwui_ic_large_success}")).onCreateRootView(null);
        // A unique checkbox with no id (no group) toggles itself
        WUIStack stack = new WUIStack(a, null, new JSONArray("[{type: checkbox, text: 'Remind me', value: remind, behavior: unique}]"));
        stack.createViews(new LinearLayout(a), null);
        // A click on the row's container toggles the box, and its current value becomes the item's
        // value.
        stack.items[0].getView().findViewById(R.id.llContainer).performClick();
        assertEquals("remind", ((WUICheckboxStackItem) stack.items[0]).getCurrentValue());
    }

    @Test
    public void pickerKeepsItsValueAndSettlesWhenTheGestureIsCancelled()
    {
        MyPickerView p = new MyPickerView(RuntimeEnvironment.getApplication());
        p.setBounds(0, 100);
        p.setValue(30);
        p.setFont(36, 0);
        // The value set before setFont is kept: the wheel still reads 30.
        assertEquals(30, p.getValue());
        // A scrolling parent takes the touch over: the wheel stops sampling it
        long t = SystemClock.uptimeMillis();
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 200, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 180, 0));
        // CANCEL ends the gesture instead of UP, as when a parent intercepts the touch.
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_CANCEL, 50, 180, 0));
        idle(1000);
        // Duration.ZERO means no task is left on the main looper: the wheel settled and scheduled
        // nothing further.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void cacheIsReusedUntilItsDependencyChanges() throws Exception
    {
        SessionWUIActivity a = kinds();
        tap(a, "Cache");
        see(a, "Counter: 0");
        // The server's build count is 1 after the first load.
        assertNotNull(text(a, "Built by the server: 1"));
        tap(a, "Other page");
        back(a);
        // Coming back from Other page shows the cached copy, so the build count stays 1.
        see(a, "Counter: 0");
        assertNotNull(text(a, "Built by the server: 1"));
        tap(a, "Reload from the server");
        // Reloading builds the page again, giving 2.
        see(a, "Built by the server: 2");
        // The added page brings the new counter's version: back refuses the outdated cached page
        tap(a, "Add one");
        tap(a, "Back to the counter");
        see(a, "Counter: 1");
        // The counter and the third build show that the cached page was rebuilt rather than
        // reused.
        assertNotNull(text(a, "Built by the server: 3"));
    }

    @Test
    public void errorScreensOfferToTryAgain() throws Exception
    {
        SessionWUIActivity a = kinds();
        tap(a, "Broken page");
        see(a, "This page could not be displayed.");
        tap(a, "Update the app");
        assertEquals("market://details?id=" + a.getPackageName(), next().getDataString());
        // KindPages.offline is a static flag, so the finally block clears it even if the wait
        // fails, keeping later tests online.
        KindPages.offline = true;
        try
        {
            back(a);
            see(a, "Connection error");
        }
        finally
        {
            KindPages.offline = false;
        }
        // With offline cleared, Try again loads the index.
        tap(a, "Try again");
        see(a, "Stack items");
    }
}
