/*
 * Holds the single SnoreRecorder for the process and maps snore data to files in the app's files
 * directory. Those files are the packet file, the temporary best sample, and the per-time-frame
 * .m4a audio and .preview amplitude files, each named by the sample's start time in ms relative to
 * exam start. start and stop replace or close the recorder, and the static helpers list, parse and
 * delete those files.
 */
package com.sollavia.sleep.snore;

import com.sollavia.fileutils.FileExt;
import com.sollavia.sleep.MyApplication;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnoreManager {

    /**
     * Only the encoded audio files match; the number captured is the sample's relative start time
     * in ms.
     */
    private static final Pattern SNORE_SAMPLE_AUDIO_PATTERN = Pattern.compile("^snore-sample-(\\d+)\\.m4a$");

    /**
     * The nested holder creates the instance on the first getInstance call.
     */
    private static class Holder {
        public static final SnoreManager INSTANCE = new SnoreManager();
    }

    /**
     * The field stays set even when the recorder ended up CLOSED, until stop or the next start
     * replaces it.
     */
    private SnoreRecorder mSnoreRecorder;

    private SnoreManager() {
        super();
    }

    public static SnoreManager getInstance() {
        return Holder.INSTANCE;
    }

    public void stop() {
        if (mSnoreRecorder != null) {
            mSnoreRecorder.close();
        }
        mSnoreRecorder = null;
    }

    /**
     * A recorder that is already open is left running. Any other recorder, including one that
     * closed itself after reaching its maximum duration, is closed and replaced.
     */
    public void start() {
        if (mSnoreRecorder != null && mSnoreRecorder.getState() == SnoreRecorder.State.OPEN) {
            return;
        }
        stop();

        mSnoreRecorder = new SnoreRecorder();
        // A new recorder is CLOSED straight away when the maximum duration since exam start has
        // passed; it is then kept but never opened.
        if (mSnoreRecorder.getState() == SnoreRecorder.State.INITIALIZED) {
            mSnoreRecorder.open();
        }
    }

    public static File getSnoreFile() {
        File dir = MyApplication.getInstance().getFilesDir();
        return new File(dir, "snore.bin");
    }

    public static File getSampleTempFile() {
        File dir = MyApplication.getInstance().getFilesDir();
        return new File(dir, "snore-sample.tmp");
    }

    public static File getSampleAudioFile(int offsetTimeMs) {
        File dir = MyApplication.getInstance().getFilesDir();
        return new File(dir, "snore-sample-" + offsetTimeMs + ".m4a");
    }

    public static File getSamplePreviewFile(int offsetTimeMs) {
        File dir = MyApplication.getInstance().getFilesDir();
        return new File(dir, "snore-sample-" + offsetTimeMs + ".preview");
    }

    public static void deleteFiles() {
        File[] toDelete = MyApplication.getInstance().getFilesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // This matches snore.bin, the temp sample and all .m4a and .preview samples; the
                // legacy "snore_" files are kept for StorageActivity to migrate.
                return filename.startsWith("snore") && !filename.startsWith("snore_");
            }
        });
        // listFiles returns null when the directory cannot be read, in which case nothing is
        // deleted.
        if (toDelete != null) {
            for (File f : toDelete) {
                f.delete();
            }
        }
    }

    public static File[] getSampleAudioFiles() {
        return MyApplication.getInstance().getFilesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return SnoreManager.SNORE_SAMPLE_AUDIO_PATTERN.matcher(filename).matches();
            }
        });
    }

    public static File getSamplePreviewFile(File samplePreviewFile) {
        return FileExt.change(samplePreviewFile, ".preview");
    }

    /**
     * Returns -1 for names that do not match the sample audio pattern. For example,
     * snore-sample-1800000.m4a gives 1800000.
     */
    public static int getSampleTimeMs(File audioSampleFile) {
        Matcher m = SNORE_SAMPLE_AUDIO_PATTERN.matcher(audioSampleFile.getName());
        if (!m.matches()) {
            return -1;
        }
        return Integer.parseInt(m.group(1));
    }

}
