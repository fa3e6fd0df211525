package com.sollavia.sleep.snore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollavia.logging.DemuxLogSink;
import com.sollavia.sleep.ExamManager.ExamInfoKeys;
import com.sollavia.sleep.TestHost;
import com.sollavia.sleep.snore.dsp.Event;
import com.sollavia.sleep.snore.dsp.FeatureGenerator;
import com.sollavia.sleep.snore.dsp.SnoreProcessor;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MicrophoneStandIn;

/** Issue 7: snore recording, and the event detection and sample choice it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SnoreTest
{
    private static final int RATE = 44100;

    /** Snoring: a 0.8 s low hum (110 Hz and two harmonics) every 4 s, over faint noise. */
    static short snoring(long i)
    {
        double t = (double) i / RATE, inBreath = t % 4;
        double hum = Math.sin(2 * Math.PI * 110 * t) + 0.5 * Math.sin(2 * Math.PI * 220 * t) + 0.3 * Math.sin(2 * Math.PI * 330 * t);
        return (short) (noise(i) + (inBreath < 0.8 ? 6000 * Math.sin(Math.PI * inBreath / 0.8) * hum : 0));
    }

    /** Faint noise, the same on every run. */
    static short noise(long i)
    {
        return (short) ((i * 2654435761L >>> 8) % 201 - 100);
    }

    private static short[] block(MicrophoneStandIn.Signal signal)
    {
        short[] block = new short[80 * RATE];
        for (int i = 0; i < block.length; i++)
            block[i] = signal.at(i);
        return block;
    }

    @Before
    public void newExam() throws Exception
    {
        TestHost.newExam(ExamInfoKeys.START_EXAM_TIME, Long.toString(System.currentTimeMillis() / 1000));
    }

    @Test
    public void recordingWritesBlocksFeaturesAndOnCloseTheBestSample() throws Exception
    {
        MicrophoneStandIn mic = MicrophoneStandIn.install(SnoreTest::snoring);
        SnoreManager.getInstance().start();
        TestHost.until(mic::isRecording);
        // 80 s later the first block is full: its mark, then a feature packet per snore
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(80));
        List<Integer> packets = new ArrayList<>(Collections.nCopies(16, 0x1001));
        packets.set(0, 0x2000);
        TestHost.until(() -> packetTypes().equals(packets));
        // Closing encodes the block's sample, the best of its 30-min frame
        SnoreManager.getInstance().stop();
        File[] samples = SnoreManager.getSampleAudioFiles();
        assertEquals(1, samples.length);
        assertTrue(samples[0].length() > 0);
        assertEquals(800 * 2, SnoreManager.getSamplePreviewFile(samples[0]).length());
        TestHost.until(() -> !mic.isRecording());
    }

    /** The packet types in snore.bin, after the writer's opening mark. */
    private static List<Integer> packetTypes()
    {
        List<Integer> types = new ArrayList<>();
        ByteBuffer in;
        try
        {
            in = ByteBuffer.wrap(Files.readAllBytes(SnoreManager.getSnoreFile().toPath())).order(ByteOrder.LITTLE_ENDIAN);
        }
        catch (IOException e)
        {
            return types;
        }
        for (in.position(8); in.remaining() >= 16; in.position(in.position() + 16 + in.getInt(in.position() + 4)))
            types.add((int) in.getShort(in.position()));
        return types;
    }

    @Test
    public void eventsAreFoundInSnoreLikeBurstsOnly()
    {
        SnoreProcessor processor = new SnoreProcessor(new DemuxLogSink());
        // Bursts start every 4 s; events are looked for 10 to 70 s into the block
        List<Event> events = processor.processAudioBlock(block(SnoreTest::snoring), 60);
        assertEquals(15, events.size());
        for (int i = 0; i < events.size(); i++)
        {
            Event e = events.get(i);
            // Each one within its burst
            assertEquals(12 + 4 * i + 0.4, (e.eventStart + e.eventEnd) / 2, 0.4);
            assertEquals(60 + (e.eventStart + e.eventEnd) / 2, e.features[FeatureGenerator.COL_Instante], 0.01);
            assertTrue(e.intlNNGrade >= 0 && e.intlNNGrade <= 1);
        }
        assertTrue(processor.processAudioBlock(block(SnoreTest::noise), 0).isEmpty());
    }

    @Test
    public void featuresOfALongEventAndOfARipplingOne()
    {
        // Band shares are of 0 to 4000 Hz, for an event over 1.49 s as for a shorter one
        List<Event> events = graded(0);
        events.get(0).eventStart = 30;
        events.get(0).eventEnd = 32;
        events.get(1).eventStart = 40;
        events.get(1).eventEnd = 41;
        new FeatureGenerator(new DemuxLogSink()).generateFeatures(block(SnoreTest::noise), new ArrayList<>(events.subList(0, 2)), 0);
        for (int e = 0; e < 2; e++)
        {
            float shares = 0;
            for (int i = 0; i < 8; i++)
                shares += events.get(e).features[FeatureGenerator.COL_FFT_2 + i];
            assertEquals(1, shares, 0.001);
        }

        // An energy that ripples every 2 values, 8 a second, has autocorrelation peaks at lags 2, 4
        // and 6, all under 1/21 of the event's 158-value window: corr is taken at lag 8
        float[] energy = new float[640];
        for (int i = 0; i < energy.length; i++)
            energy[i] = (i >= 240 && i < 256 ? 10 : 0) + (i % 2 == 0 ? 4 : 0);
        assertEquals(0.095625, Event.findEvents(energy, 5, new DemuxLogSink()).get(0).corr, 1e-6);
    }

    @Test
    public void eachTimeFrameKeepsItsBestSample() throws Exception
    {
        MicrophoneStandIn.install(SnoreTest::noise); // for its AAC encoder
        SnoreRecorder recorder = new SnoreRecorder();
        short[] sample = block(SnoreTest::snoring);
        // In the first 30-min frame: the first is kept, a better one replaces it, a worse one does not
        recorder.onStoreSample(sample, 0, graded(0.5));
        recorder.onStoreSample(sample, 60000, graded(0.9));
        recorder.onStoreSample(sample, 120000, graded(0.2));
        assertEquals(0, SnoreManager.getSampleAudioFiles().length);
        // A block of the next 30-min frame encodes the last one's best; closing encodes the new frame's
        recorder.onStoreSample(sample, 1800000, graded(0.1));
        assertEquals(Arrays.asList(SnoreManager.getSampleAudioFile(60000)), Arrays.asList(SnoreManager.getSampleAudioFiles()));
        recorder.close();
        assertEquals(new HashSet<>(Arrays.asList(SnoreManager.getSampleAudioFile(60000), SnoreManager.getSampleAudioFile(1800000))),
                new HashSet<>(Arrays.asList(SnoreManager.getSampleAudioFiles())));
    }

    /** Three events of that grade. */
    private static List<Event> graded(double grade)
    {
        List<Event> events = new ArrayList<>();
        for (int i = 0; i < 3; i++)
        {
            events.add(new Event());
            events.get(i).intlNNGrade = grade;
        }
        return events;
    }
}
