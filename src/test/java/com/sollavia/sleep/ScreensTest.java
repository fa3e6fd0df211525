/*
 * Checks the app's standalone screens under Robolectric: the tutorial pager in both of its modes,
 * and the storage screen's usage figures and its upload of legacy snore files to the backend. It
 * also covers the contact intents on the about screen, the permission screen's single result for
 * each request, the snore help layout, and the snore instructions that appear once over a running
 * exam. Each test starts from a new session. Time passes only through idleFor on the main looper,
 * while until waits for work done elsewhere. The storage tests write files into the app's files
 * directory before the screen opens, so those setup lines decide what the screen finds.
 */
package com.sollavia.sleep;

import static com.sollavia.sleep.TestHost.started;
import static com.sollavia.sleep.TestHost.text;
import static com.sollavia.sleep.TestHost.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollavia.sleep.activities.AboutActivity;
import com.sollavia.sleep.activities.ExamActivity;
import com.sollavia.sleep.activities.PermissionActivity;
import com.sollavia.sleep.activities.SnoreHelpActivity;
import com.sollavia.sleep.activities.SnoreInstructionsActivity;
import com.sollavia.sleep.activities.SplashActivity;
import com.sollavia.sleep.activities.StorageActivity;
import com.sollavia.sleep.activities.TutorialActivity;
import com.sollavia.sleep.services.SyncService;
import com.sollavia.sleep.snore.SnoreManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import standin.MicrophoneStandIn;

/** Issue 9: tutorial, storage, about, permission, snore help and snore instructions screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    /**
     * The Robolectric application, whose files directory and shadow (for starts, permissions and
     * service bindings) the tests use.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        TestHost.newSession();
    }

    private static void idleFor(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The indicator circle drawn as current, or -1. */
    private static int currentCircle(Activity a)
    {
        // Compares each circle's background with the drawable resource its shadow was created
        // from, so no pixels are read; with page 2 shown among three circles, it returns 2.
        ViewGroup circles = a.findViewById(R.id.llCircles);
        for (int i = 0; i < circles.getChildCount(); i++)
            if (shadowOf(circles.getChildAt(i).getBackground()).getCreatedFromResId() == R.drawable.tutorial_circle_current)
                return i;
        return -1;
    }

    private static void toPage(Activity a, int page)
    {
        ((ViewPager) a.findViewById(R.id.vpPager)).setCurrentItem(page, false);
        // 100 ms lets the pager's page change reach the circles before they are read.
        idleFor(100);
    }

    @Test
    public void firstRunTutorialPagesAndSkip() throws Exception
    {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash's delay passes, and on a first run it leads to the tutorial.
        idleFor(1500);
        TutorialActivity t = started(TutorialActivity.class);
        idleFor(100);
        assertNotNull(text(t, "Do your sleep exam at home."));
        // First-run mode has three pages, one circle for each.
        assertEquals(3, ((ViewGroup) t.findViewById(R.id.llCircles)).getChildCount());
        assertEquals(0, currentCircle(t));
        toPage(t, 2);
        assertNotNull(text(t, "Get your results in the app."));
        assertEquals(2, currentCircle(t));
        text(t, "Skip").performClick();
        assertTrue(t.isFinishing());
        // Skip finishes the tutorial with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
    }

    @Test
    public void stepByStepTutorialFromTheCommand() throws Exception
    {
        // The intent MyWUIActivity sends for "c-showTutorial stepByStep"
        Intent intent = new Intent(app, TutorialActivity.class).putExtra(TutorialActivity.INTENT_TUTORIAL_MODE, 1);
        // recreate below destroys the activity and builds it again, as a rotation does, so the
        // pages have to restore their items from saved state.
        ActivityController<TutorialActivity> c = Robolectric.buildActivity(TutorialActivity.class, intent).setup();
        idleFor(100);
        assertNotNull(text(c.get(), "Tap the start button"));
        // Rotated, its restored pages still show their items
        TutorialActivity t = c.recreate().get();
        idleFor(100);
        assertNotNull(text(t, "Tap the start button"));
        // Step-by-step mode has seven pages, against three in first-run mode.
        assertEquals(7, ((ViewGroup) t.findViewById(R.id.llCircles)).getChildCount());
        toPage(t, 6);
        assertNotNull(text(t, "Your results will be ready soon."));
        assertEquals(6, currentCircle(t));
        text(t, "Close").performClick();
        assertTrue(t.isFinishing());
    }

    @Test
    public void storageShowsUsageAndMigratesLegacySnoreData() throws Exception
    {
        // Legacy data as the old app left it: the exam's JSON and one 1 s WAV per sample
        File dir = app.getFilesDir();
        // Keys are sample indexes and timeSecs is each sample's start; 12.5 s and 1800 s become
        // 12500 and 1800000 in the uploaded file names below.
        Files.write(new File(dir, "snore_EX7.json").toPath(),
                "{\"0\":{\"timeSecs\":12.5},\"1\":{\"timeSecs\":1800}}".getBytes(StandardCharsets.UTF_8));
        // Each WAV holds 44100 mono 16-bit samples, one second long: 88,200 data bytes plus the
        // 44-byte WAV header make 88,244 bytes, and two of them make 176,488 bytes, shown as 176.5
        // kB.
        for (int n = 0; n < 2; n++)
            try (WaveFileWriter w = new WaveFileWriter(new File(dir, "snore_EX7_" + n + ".wav"), 1, 44100, 16))
            {
                for (int i = 0; i < 44100; i++)
                    w.writeSampleMono16Bit((short) (i % 100 * 300));
            }
        new File(dir, "snore_EX7_0.preview").createNewFile();
        new File(dir, "snore.bin").createNewFile();
        SnoreManager.deleteFiles(); // what an exam start does: the legacy data waits
        assertFalse(new File(dir, "snore.bin").exists());
        // A cached result for exam EX7; the migration has to remove it, which the last wait
        // checks.
        File cached = new File(dir, "__exam_result_snore(3f)examKey(3d)EX7");
        cached.createNewFile();
        // 1000 blocks with 400 free and 400 available. With 4,096-byte blocks, that is 4,096,000
        // bytes in total and 1,638,400 available. Used space is 4,096,000 − 1,638,400 − 176,488 =
        // 2,281,112 bytes, which shows as 2.3 MB.
        ShadowStatFs.registerStats(dir, 1000, 400, 400);
        MicrophoneStandIn.install(i -> (short) 0); // for its AAC encoder

        StorageActivity s = Robolectric.buildActivity(StorageActivity.class, new Intent(app, StorageActivity.class)).setup().get();
        until(() -> text(s, "176.5 kB") != null); // snore data: two 88,244-byte WAVs
        assertNotNull(text(s, "2.3 MB")); // used: 4,096,000 total − 1,638,400 available − snore data
        // The available space shown in kB of 1000 bytes: 1,638,400 / 1000 = 1638.4.
        assertNotNull(text(s, "1638.4 kB"));
        assertTrue(s.findViewById(R.id.hvUsage).isShown());

        // Opening the screen while legacy files are present brings up the upload prompt.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(s.getString(R.string.msg_snore_upload_prompt), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 10 ms lets the loading dialog open before it is read.
        idleFor(10);
        Dialog loading = ShadowDialog.getLatestDialog();
        TextView message = loading.findViewById(R.id.tvMessage);
        // The final message comes after the upload, which runs off the looper, hence until.
        until(() -> message.getText().toString().equals("Snore samples uploaded."));
        // the progress lines as the upload step left them
        assertEquals("Uploading snore data (1/1)", ((TextView) loading.findViewById(R.id.tvLoadingMessage)).getText().toString());
        assertEquals("Uploading samples…", ((TextView) loading.findViewById(R.id.tvLoadingMessage2)).getText().toString());

        // The backend files each migrated sample under migrate_snore/ and the exam key; each name
        // carries the sample's start, for example 12.5 s becomes 12500.
        File got = new File(TestHost.backendDir(), "migrate_snore/EX7");
        String[] names = got.list();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"snoreSampleAudioFile_12500_80000", "snoreSampleAudioFile_1800000_80000",
                "snoreSamplePreviewFile_12500_80000", "snoreSamplePreviewFile_1800000_80000"}, names);
        assertEquals(20, new File(got, "snoreSamplePreviewFile_12500_80000").length()); // 10 RMS values of 0.1 s
        // After the migration no local snore_ or migrate_snore_ file is left and the cached result
        // is gone, so the screen ends at 0 bytes of snore data.
        until(() -> dir.list((d, n) -> n.startsWith("snore_") || n.startsWith("migrate_snore_")).length == 0 && !cached.exists());
        until(() -> text(s, "0 bytes") != null);
    }

    @Test
    public void storageDropsOnlyTheExamItCannotRead() throws Exception
    {
        // EX7's metadata is unreadable; EX7_2's key begins with EX7
        File dir = app.getFilesDir();
        // A lone "{" cannot be parsed, so EX7's metadata is unreadable.
        Files.write(new File(dir, "snore_EX7.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
        new File(dir, "snore_EX7_0.wav").createNewFile();
        Files.write(new File(dir, "snore_EX7_2.json").toPath(), "{\"0\":{\"timeSecs\":12.5}}".getBytes(StandardCharsets.UTF_8));
        // The 2000-byte WAV shows as 2.0 kB, the figure the screen waits for.
        Files.write(new File(dir, "snore_EX7_2_0.wav").toPath(), new byte[2000]);
        ShadowStatFs.registerStats(dir, 1000, 400, 400);
        StorageActivity s = Robolectric.buildActivity(StorageActivity.class, new Intent(app, StorageActivity.class)).setup().get();
        until(() -> text(s, "2.0 kB") != null);
        String[] left = dir.list((d, n) -> n.startsWith("snore_"));
        Arrays.sort(left);
        // Only EX7's files are dropped; EX7_2's files stay even though their names also begin with
        // snore_EX7, so matching by prefix alone would be wrong.
        assertArrayEquals(new String[] {"snore_EX7_2.json", "snore_EX7_2_0.wav"}, left);
    }

    @Test
    public void aboutShowsVersionAndContactOptions() throws Exception
    {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();
        assertNotNull(text(a, "Version 2.5.0"));
        text(a, "Contact us").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The button's action runs on the looper, so the test idles before reading the started
        // intent.
        idleFor(10);
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100000", dial.getDataString());
        text(a, "Contact us").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(10);
        // The mail intent comes wrapped inside another intent, in its EXTRA_INTENT, as a chooser
        // carries it.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@company.example", mail.getDataString());
    }

    /** Under the native graphics: each text on the screen fits in its view, so a screenshot shows it whole. */
    private static void assertWhollyShown(Activity a)
    {
        idleFor(100);
        // getLayout needs a view that has been laid out, hence the idle above; a text fits when
        // its layout height is no more than the view's height minus its top and bottom padding.
        for (TextView t : TestHost.texts(a))
            assertTrue(t.getText().toString(), t.getLayout().getHeight() <= t.getHeight() - t.getTotalPaddingTop() - t.getTotalPaddingBottom());
    }

    private ActivityController<PermissionActivity> askMic(List<Boolean> results)
    {
        // show only starts PermissionActivity; each report appends to results, so the list keeps
        // the reports in the order they arrived.
        PermissionActivity.show(app, new String[] {Manifest.permission.RECORD_AUDIO}, "The exam records snoring.", results::add);
        // Builds the recorded start intent into a live PermissionActivity.
        return Robolectric.buildActivity(PermissionActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void permissionDeniedCancelledThenGrantedEachReportedOnce() throws Exception
    {
        String[] mic = {Manifest.permission.RECORD_AUDIO};
        List<Boolean> results = new ArrayList<>();
        ActivityController<PermissionActivity> c = askMic(results);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(c.get()).getLastRequestedPermission().requestedPermissions[0]);
        // A denial with request code 100 keeps the screen open with its rationale text.
        c.get().onRequestPermissionsResult(100, mic, new int[] {PackageManager.PERMISSION_DENIED});
        assertNotNull(text(c.get(), "The exam records snoring."));
        assertWhollyShown(c.get());
        text(c.get(), "Cancel").performClick();
        // The report is checked only after destroy and an idle, and each request must add exactly
        // one entry: false for a denial.
        c.pause().stop().destroy();
        idleFor(10);
        assertEquals(Arrays.asList(false), results);

        // A request the system cancels delivers empty arrays: nothing was granted
        c = askMic(results);
        c.get().onRequestPermissionsResult(100, new String[0], new int[0]);
        // Empty arrays leave the screen open, like a denial does.
        assertFalse(c.get().isFinishing());
        c.pause().stop().destroy();
        idleFor(10);
        assertEquals(Arrays.asList(false, false), results);

        c = askMic(results);
        // Granting in the shadow first makes the app's own permission check agree with the granted
        // result passed in.
        shadowOf(app).grantPermissions(mic);
        c.get().onRequestPermissionsResult(100, mic, new int[] {PackageManager.PERMISSION_GRANTED});
        // A grant closes the screen, and its report is true.
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        idleFor(10);
        assertEquals(Arrays.asList(false, false, true), results);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // the start's screen
    public void snoreHelpClosesOnOk() throws Exception
    {
        // The qualifiers give a 360×640 dp screen at xhdpi, on which every text must fit.
        SnoreHelpActivity h = Robolectric.buildActivity(SnoreHelpActivity.class, new Intent(app, SnoreHelpActivity.class)).setup().get();
        assertWhollyShown(h);
        assertNotNull(text(h, "Snore recording uses the phone's microphone"));
        text(h, "OK").performClick();
        assertTrue(h.isFinishing());
    }

    @Test
    public void snoreInstructionsOverTheExamUntilAcknowledged() throws Exception
    {
        // An exam with snore recording enabled that started just now, which makes ExamActivity
        // show the snore instructions.
        TestHost.newExam("snoreEnabled", "true", "hwAddress", "00:11:22:33:44:55", "startExamTime", "" + System.currentTimeMillis() / 1000);
        // Unlike ExamStartTest, the service is created before it is bound, so its onCreate runs
        // first.
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class), service.onBind(null));
        Robolectric.buildActivity(ExamActivity.class).setup();
        // One second lets ExamActivity start the instructions on top of itself.
        idleFor(1000);
        SnoreInstructionsActivity si = started(SnoreInstructionsActivity.class);
        assertNotNull(text(si, "Place the phone near your bed"));
        text(si, "OK").performClick();
        assertTrue(si.isFinishing());

        // A second ExamActivity must not show the instructions again once they have been
        // acknowledged.
        Robolectric.buildActivity(ExamActivity.class).setup();
        idleFor(1000);
        // Drains every recorded start; none of them may be SnoreInstructionsActivity.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            assertNotEquals(SnoreInstructionsActivity.class.getName(), i.getComponent().getClassName());
        SnoreManager.getInstance().stop(); // the recording the exam started, so that a later test can start its own
    }
}
