/*
 * Tests ending an exam against TestHost's backend and an OxistarStandIn sensor, with ExamManager's
 * shared instance holding the exam state. runningExam starts an exam through the backend's start
 * page and ExamStartController, backdated 4 h, and then lets the sensor log a minute of readings.
 * One test finishes the exam and checks each uploaded file and field before going home from the
 * post-exam page. Another cancels it and checks that logging stops and only the log is uploaded.
 * The last completes the exam on the server first and checks that the finish shows a permanent
 * error.
 */
package com.sollavia.sleep;

import static com.sollavia.sleep.TestHost.started;
import static com.sollavia.sleep.TestHost.text;
import static com.sollavia.sleep.TestHost.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollavia.httpclient.PostRequest;
import com.sollavia.logging.LogSource;
import com.sollavia.sleep.activities.CancelExamActivity;
import com.sollavia.sleep.activities.FinishExamActivity;
import com.sollavia.sleep.activities.FinishExamWUIActivity;
import com.sollavia.sleep.activities.SessionWUIActivity;
import com.sollavia.sleep.snore.SnoreManager;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ExamPages;
import standin.OxistarStandIn;

/** Issue 8: finishing and cancelling a running exam. */
@RunWith(RobolectricTestRunner.class)
public class ExamEndTest
{
    /**
     * The singleton shared with the activities, read for the exam key and mode.
     */
    private final ExamManager m = ExamManager.getInstance();
    private OxistarStandIn sensor;

    @Before
    public void signIn() throws Exception
    {
        // Resets the exam and signs in before each test, so the session fields used by post are
        // set.
        TestHost.newExam();
        TestHost.signIn();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** A backend page or operation, asked with the session and the fields given as key, value, ... */
    private static JSONObject post(String path, String... kv) throws Exception
    {
        // The session's user id and login token go first; the pairs given by the caller are added
        // after them and replace any field with the same key.
        HashMap<String, String> f = new HashMap<>();
        f.put("_userId", "" + SessionManager.getInstance().getUserId());
        f.put("_loginToken", SessionManager.getInstance().getLoginToken());
        // Walks the pairs two at a time, so an odd count throws at the last key.
        for (int i = 0; i < kv.length; i += 2)
            f.put(kv[i], kv[i + 1]);
        return new JSONObject(new String(PostRequest.toByteArray(new URL(MyApplication.BASE_URL + path), f).getData(), StandardCharsets.UTF_8));
    }

    /** The exam page's exam, started 4 h ago on the sensor, which has since logged a minute of readings. */
    private void runningExam() throws Exception
    {
        sensor = OxistarStandIn.install(20, -50, "1.9.0");
        sensor.setReading(95, 62, 2.0, 100);
        // The start page's hidden fields supply the exam key, idempotency key and upload URL.
        JSONObject hidden = post("wui/exam/start").getJSONObject("hiddenFormFields");
        HashMap<String, String> info = new HashMap<>();
        for (String k : new String[] {"examKey", "idempotencyKey", "uploadExamUrl"})
            info.put(k, hidden.getString(k));
        // Seconds since the epoch, 4 × 3600 = 14400 s back, so the exam is 4 h old.
        info.put("startExamTime", "" + (System.currentTimeMillis() / 1000 - 4 * 3600));
        info.put("hwAddress", sensor.address);
        info.put("idSensor", "" + sensor.number);
        boolean[] started = {false};
        new ExamManager.ExamStartController()
        {
            @Override
            protected void onFinish()
            {
                started[0] = true;
            }
        }.start(info);
        // Waits until the start controller calls onFinish.
        until(() -> started[0]);
        // Sixty seconds of looper time gives the sensor its minute of readings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    }

    /**
     * Counts packets from index 0 up to the first empty one.
     */
    private int logged()
    {
        int n = 0;
        while (sensor.getPacket(n) != null)
            n++;
        return n;
    }

    /**
     * The last entry of the exam record's uploads array, which is the newest upload.
     */
    private JSONObject lastUpload() throws Exception
    {
        JSONObject record = ExamPages.exam(TestHost.backendDir(), m.getExamKey());
        return record.getJSONArray("uploads").getJSONObject(record.getJSONArray("uploads").length() - 1);
    }

    /**
     * The backend stores each uploaded part under the exam's key by part name.
     */
    private byte[] uploaded(String part) throws Exception
    {
        return Files.readAllBytes(new File(TestHost.backendDir(), "exams/" + m.getExamKey() + "/" + part).toPath());
    }

    @Test
    public void finishUploadsTheSensorLogThenEndsOnThePostExamPage() throws Exception
    {
        runningExam();
        // Three small snore files with distinct contents, so each upload can be told apart below.
        Files.write(SnoreManager.getSnoreFile().toPath(), new byte[] {1, 2, 3});
        Files.write(SnoreManager.getSampleAudioFile(60000).toPath(), new byte[] {4});
        Files.write(SnoreManager.getSamplePreviewFile(60000).toPath(), new byte[] {5});
        // As the exam screen's finish leaves it
        m.putExamFinishTime(System.currentTimeMillis());
        m.setExamMode(ExamManager.Mode.EXAM_FINISH_SENSOR);
        FinishExamActivity a = Robolectric.buildActivity(FinishExamActivity.class).setup().get();
        // Waits for the post-exam page, which opens once the upload is done.
        FinishExamWUIActivity post = started(FinishExamWUIActivity.class);
        assertEquals(1000, ((ProgressBar) a.findViewById(R.id.pbDeterminate)).getProgress());
        assertEquals(a.getString(R.string.msg_uploading_test), ((TextView) a.findViewById(R.id.tvLoadingMessage)).getText().toString());

        // exam.bin is the sensor's flash: its header, then a minute of readings two to a packet
        byte[] bin = uploaded("examFile");
        // The upload is 16 bytes per packet the sensor holds, with nothing added.
        assertEquals(16 * logged(), bin.length);
        // At least 30 packets, the least the test accepts for a minute of readings.
        assertTrue(bin.length >= 16 * 30);
        for (int i = 0; i < logged(); i++)
            assertArrayEquals(sensor.getPacket(i), Arrays.copyOfRange(bin, 16 * i, 16 * i + 16));
        try (GZIPInputStream log = new GZIPInputStream(new FileInputStream(new File(TestHost.backendDir(), "exams/" + m.getExamKey() + "/examLogGzFile"))))
        {
            // The gzipped exam log must contain the line recording the flash read.
            assertTrue(new String(log.readAllBytes(), StandardCharsets.UTF_8).contains("Read successful"));
        }
        assertArrayEquals(new byte[] {1, 2, 3}, uploaded("snoreFile"));
        assertArrayEquals(new byte[] {4}, uploaded("snoreSampleAudioFile_60000_80000"));
        assertArrayEquals(new byte[] {5}, uploaded("snoreSamplePreviewFile_60000_80000"));
        JSONObject fields = lastUpload().getJSONObject("fields");
        assertEquals("started", fields.getString("mode"));
        // The duration sent matches the one ExamManager computes.
        assertEquals("" + m.getExamDurationSecs(), fields.getString("durationSecs"));

        until(() -> text(post, "Your exam was received") != null);
        // Going home from the post-exam page resets the mode and marks the exam completed on the
        // backend.
        text(post, "Home").performClick();
        started(SessionWUIActivity.class);
        assertEquals(ExamManager.Mode.NONE, m.getExamMode());
        assertEquals("completed", ExamPages.exam(TestHost.backendDir(), m.getExamKey()).getString("mode"));
    }

    @Test
    public void cancelStopsTheSensorLogAndUploadsTheCancel() throws Exception
    {
        runningExam();
        // The running exam's snore recorder writes to the exam log
        new LogSource(ExamLogSink.getInstance(), "SnoreRecorder").write(1, "Recording");
        m.setExamMode(ExamManager.Mode.EXAM_CANCEL);
        CancelExamActivity a = Robolectric.buildActivity(CancelExamActivity.class).setup().get();
        until(() -> text(a, a.getString(R.string.msg_cancel_exam_success)) != null);
        // The count taken once the cancel has succeeded is compared with the count after 10 more
        // seconds; an unchanged count shows that the sensor stopped logging.
        int logged = logged();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(logged, logged());

        // Waits until the newest upload records the cancel.
        until(() -> uploadMode().equals("cancelled"));
        // A cancel uploads only the exam log.
        assertEquals("[\"examLogGzFile\"]", lastUpload().getJSONArray("files").toString());
        text(a, a.getString(R.string.wui_continue)).performClick();
        started(SessionWUIActivity.class);
        assertEquals(ExamManager.Mode.NONE, m.getExamMode());
    }

    /**
     * Wraps the checked exception so the method can be used inside until's lambda.
     */
    private String uploadMode()
    {
        try
        {
            return lastUpload().getString("mode");
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void finishOfAnExamTheServerCompletedIsRefusedForGood() throws Exception
    {
        runningExam();
        // Posting to the upload URL directly completes the exam on the server before the app tries
        // to finish it.
        post(m.getUploadExamUrl(), "examKey", m.getExamKey(), "idempotencyKey", m.getIdempotencyKey());
        m.setExamMode(ExamManager.Mode.EXAM_FINISH_UPLOAD);
        FinishExamActivity a = Robolectric.buildActivity(FinishExamActivity.class).setup().get();
        until(() -> text(a, a.getString(R.string.msg_test_upload_error_completed)) != null);
        assertEquals(a.getString(R.string.msg_exam_finish_error), ((TextView) a.findViewById(R.id.tvMessage)).getText().toString());
        // There is no try-again button, since the refusal is final.
        assertNull(text(a, a.getString(R.string.wui_try_again)));
    }
}
