package com.sollavia.sleep;

import static com.sollavia.sleep.TestHost.text;
import static com.sollavia.sleep.TestHost.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavia.bledevices2.FlashData;
import com.sollavia.httpclient.PostRequest;
import com.sollavia.sleep.activities.SessionWUIActivity;
import com.sollavia.sleep.cwebui.CWUISnoreSampleStackItem;
import com.sollavia.sleep.dialogs.SnoreListenDialog;
import com.sollavia.sleep.requests.LoginV2Request;
import com.sollavia.sleep.requests.UploadExamDataRequest;
import com.sollavia.sleep.robustwriter.RobustWriter;
import com.sollavia.sleep.views.MediaBarView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Issue 8: the results the backend builds from an uploaded exam: the exam list and the exam page's
 * plot, sleep bar and snore samples (drawn by the native graphics, so their pixels can be read).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultsTest
{
    /** 22:30 on 12 March 2026 at -0300. */
    private static final long START = 1773365400L;
    private final byte[] audio = "the first sample".getBytes();
    private String examKey;

    /**
     * Signs in and uploads, as the finish does, an exam the exam page issued: 40 minutes at HR 60
     * and SpO2 96 with a 20 s dip to 90 every 8 minutes (5 desaturations, 7.5 an hour), alcohol
     * and CPAP, and two snore samples.
     */
    @Before
    public void uploadExam() throws Exception
    {
        LoginV2Request.Result login = LoginV2Request.execute("529.982.247-25", "sono123", null);
        SessionManager.getInstance().startOpen(login, null);
        until(SessionManager.getInstance()::isSessionOpen);
        JSONObject issued = new JSONObject(new String(PostRequest.toByteArray(new URL(MyApplication.BASE_URL + "wui/exam/start"), login.sessionVars).getData(), "UTF-8"))
                .getJSONObject("hiddenFormFields");
        examKey = issued.getString("examKey");

        // The sensor's log as FinishExamActivity keeps it: the header, then two entries a packet
        FlashData flash = new FlashData(16, 1 + 1200, null);
        flash.setPacket(0, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(ExamManager.EXAM_START_TOKEN).putInt(6).array());
        for (int t = 0; t < 2400; t++)
        {
            byte[] p = t % 2 == 0 ? new byte[16] : flash.getPacket(1 + t / 2);
            p[t % 2 * 8] = (byte)(t % 480 >= 240 && t % 480 < 260 ? 90 : 96);
            p[t % 2 * 8 + 2] = 60;
            flash.setPacket(1 + t / 2, p);
        }
        File dir = Files.createTempDirectory("upload").toFile(), bin = new File(dir, "exam.bin");
        try (FileOutputStream out = new FileOutputStream(bin))
        {
            flash.writeBinaryToStream(out, true);
        }
        File snore = new File(dir, "snore.bin");
        try (RobustWriter w = new RobustWriter(snore))
        {
            w.writePacket((short)8192, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(300).putInt(80).array());
            for (int i = 0; i < 40; i++)
                w.writePacket((short)4097, ByteBuffer.allocate(120).order(ByteOrder.LITTLE_ENDIAN).putFloat(29 * 4, 300 + i * 1.5f).array());
        }
        File[] files = {new File(dir, "a.m4a"), new File(dir, "a.preview"), new File(dir, "b.m4a")};
        Files.write(files[0].toPath(), audio);
        Files.write(files[1].toPath(), new byte[] {0, 0x40, 0, 0x20});
        Files.write(files[2].toPath(), "the second sample".getBytes());
        UploadExamDataRequest.execute(examKey, issued.getString("idempotencyKey"), UploadExamDataRequest.Mode.STARTED, bin, null, snore,
                Arrays.asList(new UploadExamDataRequest.SnoreSampleFile(files[0], files[1], 300000, 80000), new UploadExamDataRequest.SnoreSampleFile(files[2], null, 1500000, 80000)),
                new Date(START * 1000), 2400, "-0300", "C0:FF:EE:00:00:01", "1.9.0", "000000000010006", "Oxistar -06", "1", "android", "test", "", "", "", "alcohol", "cpap", null);
    }

    private SessionWUIActivity examPage() throws Exception
    {
        SessionWUIActivity a = Robolectric.buildActivity(SessionWUIActivity.class).setup().get();
        a.followHref("wui/results/exam?examKey=" + examKey);
        until(() -> text(a, "5 desaturations, 7.5 an hour") != null);
        return a;
    }

    @Test
    public void listShowsTheExamAndOpensItsPage() throws Exception
    {
        // Its numbers stay in the US form whatever the device's locale
        Locale.setDefault(new Locale("pt", "BR"));
        SessionWUIActivity a = Robolectric.buildActivity(SessionWUIActivity.class).setup().get();
        until(() -> text(a, "Results") != null);
        text(a, "Results").performClick();
        until(() -> text(a, "22:30") != null);
        for (String s : new String[] {"7.5", "12", "23:10", "00h40min", "BMI: 22.8", "Mild"})
            assertNotNull(s, text(a, s));
        a.findViewById(R.id.llContainer).performClick();
        until(() -> text(a, "5 desaturations, 7.5 an hour") != null);
    }

    @Test
    public void plotDrawsTheLog() throws Exception
    {
        SessionWUIActivity a = examPage();
        until(() -> a.findViewById(R.id.rlPlotResult).isShown());
        Bitmap plot = ((BitmapDrawable)((ImageView)a.findViewById(R.id.ivPlot)).getDrawable()).getBitmap();
        // 0.04 dp a second, and the first desaturation (240 s to 260 s) marked in its band
        assertEquals(96, plot.getWidth());
        assertEquals(Color.green(ContextCompat.getColor(a, R.color.qn_green)), Color.green(plot.getPixel(10, 160)));
        assertEquals(0, plot.getPixel(5, 160));
        // It starts right of the y axes, which the overlay draws 40 dp from its left
        int[] plotAt = new int[2], overlayAt = new int[2];
        a.findViewById(R.id.ivPlot).getLocationInWindow(plotAt);
        a.findViewById(R.id.ivPlotOverlay).getLocationInWindow(overlayAt);
        assertEquals(40 * a.getResources().getDisplayMetrics().density, plotAt[0] - overlayAt[0], 0.5);
    }

    @Test
    public void sleepBarShowsEachTenMinutes() throws Exception
    {
        SessionWUIActivity a = examPage();
        View bar = a.findViewById(R.id.sbSleepBar);
        Bitmap b = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(b));
        // One desaturation in each ten minutes but the third, which has two: "1121"
        int[] colors = {0xff99c443, 0xff99c443, 0xffafc443, 0xff99c443};
        for (int i = 0; i < 4; i++)
            assertEquals(colors[i], b.getPixel((2 * i + 1) * b.getWidth() / 8, b.getHeight() / 2));
        // Wider, after a rotation, it draws again
        bar.layout(0, 0, 2 * b.getWidth(), b.getHeight());
        Bitmap wide = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(wide));
        assertEquals(colors[0], wide.getPixel(wide.getWidth() / 8, wide.getHeight() / 2));
    }

    @Test
    public void snoreSampleTapPlaysIt() throws Exception
    {
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(80000, 0));
        SessionWUIActivity a = examPage();
        View bar = a.findViewById(R.id.snoreBar);
        until(bar::isShown);
        // A tap at 5:30 into the exam (8 bins of 5 minutes) opens the sample nearest to it
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() * 330f / 2400, 10, 0));
        until(() -> player[0] != null && player[0].getState() == ShadowMediaPlayer.State.STARTED);
        // It plays the uploaded sample, as fetched into the WebUI cache
        File[] played = RuntimeEnvironment.getApplication().getFilesDir().listFiles(f -> DataSource.toDataSource(f.toString()).equals(player[0].getDataSource()));
        assertArrayEquals(audio, Files.readAllBytes(played[0].toPath()));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("1/2", ((TextView) dialog.findViewById(R.id.tvNbSample)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("22:35:03", ((TextView) dialog.findViewById(R.id.tvTime)).getText().toString());

        // A drag that its parent takes over leaves the bar to follow the playback again
        MediaBarView media = dialog.findViewById(R.id.mediaBar);
        media.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, media.getWidth() / 4f, 10, 0));
        media.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, media.getWidth() / 4f, 10, 0));
        double before = media.getPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(before + 3.0 / 80, media.getPosition(), 0.005);
        // Wider, it draws again; taken off the screen and put back while loading, it draws its loading bar
        Canvas canvas = new Canvas(Bitmap.createBitmap(2 * media.getWidth(), media.getHeight(), Bitmap.Config.ARGB_8888));
        media.draw(canvas);
        media.layout(0, 0, 2 * media.getWidth(), media.getHeight());
        media.draw(canvas);
        ViewGroup parent = (ViewGroup) media.getParent();
        int at = parent.indexOfChild(media);
        media.setData(MediaBarView.DATA_LOADING);
        parent.removeView(media);
        parent.addView(media, at);
        media.setData(MediaBarView.DATA_LOADING);
        media.draw(canvas);

        // A dialog for no sample closes as it opens
        CWUISnoreSampleStackItem.SnoreResult none = new CWUISnoreSampleStackItem.SnoreResult();
        none.examStartTime = new Date(START * 1000);
        none.examTimeZone = TimeZone.getDefault();
        new SnoreListenDialog(a, none, -1).show();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
