/*
 * Acts as a single shared log sink that echoes each message to logcat and appends it, timestamped,
 * to a temporary text file in the app's files directory. It can also gzip that file into a sibling
 * archive or delete both files. One lazily opened stream is shared by the writing, compressing and
 * deleting methods, all under the instance lock. Closing the stream makes the next write reopen
 * the file in append mode.
 */
package com.sollavia.sleep;

import android.util.Log;

import com.sollavia.logging.LogSink;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

public class ExamLogSink extends LogSink {
    private FileOutputStream mFOS;
    /**
     * The formatter is not thread-safe, so it is only used inside the synchronized block.
     */
    private final SimpleDateFormat mSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public static File getLogFile() {
        return new File(MyApplication.getInstance().getFilesDir(), "examLog.txt.tmp");
    }

    public static File getCompressedLogFile() {
        return new File(MyApplication.getInstance().getFilesDir(), "examLog.txt.gz");
    }

    private ExamLogSink() { }
    /**
     * The holder class creates the instance on the first getInstance call.
     */
    private static class Holder {
        private static final ExamLogSink INSTANCE = new ExamLogSink();
    }
    public static ExamLogSink getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    protected void write(String tag, int level, String msg) {
        Log.d("ExamLog:" + tag, msg);
        synchronized (this) {
            if (mFOS == null) {
                try {
                    // Append mode keeps earlier lines after a reopen, and a failed open leaves the
                    // stream null so the next write retries.
                    mFOS = new FileOutputStream(getLogFile(), true);
                } catch (IOException ignored) {}
            }
            if (mFOS != null) {
                try {
                    // For example, tag T and message hi give "[<time> T] hi" plus a newline.
                    String line = "[" + mSDF.format(System.currentTimeMillis()) + " " + tag + "] " + msg + "\n";
                    mFOS.write(line.getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {}
            }
        }
    }

    public void deleteFiles() {
        synchronized (this) {
            if (mFOS != null) {
                try {
                    mFOS.close();
                } catch (IOException ignored) {}
                mFOS = null;
            }
            getLogFile().delete();
            getCompressedLogFile().delete();
        }
    }

    public boolean createCompressedFile() {
        try {
            synchronized (this) {
                // Close the open log stream so the whole file is flushed before compressing it
                if (mFOS != null) {
                    try {
                        mFOS.close();
                    } catch (IOException ignored) {}
                    mFOS = null;
                }
                // Resources close in reverse order, so the gzip trailer is written before the file
                // closes, and a missing log file throws here.
                try (FileInputStream fis = new FileInputStream(getLogFile());
                     FileOutputStream fos = new FileOutputStream(getCompressedLogFile());
                     GZIPOutputStream gos = new GZIPOutputStream(fos)) {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = fis.read(buf)) != -1) {
                        gos.write(buf, 0, n);
                    }
                }
            }
        }
        catch (IOException ex) {
            // Deletes any partial archive after a failed read or write.
            getCompressedLogFile().delete();
            return false;
        }
        return true;
    }

    @Override
    public boolean shows(String tag, int level) {
        return true;
    }
}
