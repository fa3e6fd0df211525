/*
 * Shows how the device's storage splits between other data, locally kept snore recordings and free
 * space, and offers to convert and upload those recordings. onCreate builds the screen and runs
 * mStartCalcRunnable, which starts a CalcLengthTask over the app's files directory. Its listener
 * reads file-system totals, fills the bar and labels, and asks once per activity instance whether
 * to upload. Accepting starts an UploadSnoreTask: for each exam JSON it encodes the numbered WAV
 * samples, sends them with MigrateSnoreRequest and deletes the local files. It then posts back to
 * the main thread to show a result and rerun mStartCalcRunnable so the figures refresh.
 */
package com.sollavia.sleep.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollavia.fileutils.FileUtil;
import com.sollavia.fileutils.StreamUtil;
import com.sollavia.sleep.ActivityController;
import com.sollavia.sleep.R;
import com.sollavia.sleep.dialogs.LoadingDialog;
import com.sollavia.sleep.requests.MigrateSnoreRequest;
import com.sollavia.sleep.snore.AudioEncoder;
import com.sollavia.sleep.snore.dsp.SnoreConsts;
import com.sollavia.sleep.views.HorizontalBarView;
import com.sollavia.webui.WUIContentFetcher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class StorageActivity extends AppCompatActivity {
    private static final String LOG_TAG = "UploadSnore";
    /**
     * Prefix of the temporary encoder outputs created in the files directory; removeTempFiles
     * deletes every file starting with it, including leftovers from earlier runs.
     */
    private static final String TEMP_FILE_PREFIX = "migrate_snore_";

    private ActivityController mController;
    private TextView mTvUsedLength;
    private TextView mTvSnoreDataLength;
    private TextView mTvAvailableLength;
    private HorizontalBarView mHvUsage;
    private ProgressBar mPbLoading;
    private LinearLayout mLlContainer;

    /**
     * At most one upload task is referenced: it is cancelled before being replaced and cancelled
     * again in onDestroy.
     */
    private UploadSnoreTask mUploadSnoreTask;
    /**
     * Cleared just before the prompt is shown, so the prompt appears at most once per activity
     * instance, and the refresh after an upload does not ask again even if samples remain.
     */
    private boolean mOfferMigrate = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The anonymous subclass routes the home button to ordinary back navigation.
        mController = new ActivityController(this) {
            @Override
            protected void onHomeButtonClicked(View v) {
                onBackPressed();
            }
        };
        setContentView(mController.getContentView());

        mController.setHomeButtonType(ActivityController.HomeButtonType.BACK);
        mController.setTitleText(getTitle().toString());

        // Inflating with attachToRoot false takes layout params from the container, and the
        // explicit addView then attaches the view exactly once.
        View contentView = LayoutInflater.from(this).inflate(R.layout.activity_storage,
                mController.getContainer(), false);

        mController.getContainer().addView(contentView);

        mTvUsedLength = contentView.findViewById(R.id.tvUsedLength);
        mTvSnoreDataLength = contentView.findViewById(R.id.tvSnoreDataLength);
        mTvAvailableLength = contentView.findViewById(R.id.tvAvailableLength);
        mHvUsage = contentView.findViewById(R.id.hvUsage);
        mLlContainer = contentView.findViewById(R.id.llContainer);
        mPbLoading = contentView.findViewById(R.id.pbLoading);

        // The first calculation starts only after every view field is assigned, because the
        // runnable touches mPbLoading and mLlContainer.
        mStartCalcRunnable.run();
    }

    @Override
    protected void onDestroy() {
        // This is the task's own cancel, not AsyncTask.cancel: it dismisses the dialog and clears
        // mRunning so later posted UI updates do nothing, while doInBackground keeps going.
        if (mUploadSnoreTask != null) {
            mUploadSnoreTask.cancel();
            mUploadSnoreTask = null;
        }

        super.onDestroy();
    }

    /**
     * Runs from onCreate and as the upload task's finish callback; each run builds a new
     * CalcLengthTask because an AsyncTask can execute only once.
     */
    private final Runnable mStartCalcRunnable = new Runnable() {
        @Override
        public void run() {
            mPbLoading.setVisibility(View.VISIBLE);
            mLlContainer.setVisibility(View.GONE);
            new CalcLengthTask(StorageActivity.this, mCalcLengthOnFinishListener)
                    .execute(getFilesDir());
        }
    };

    private CalcLengthTask.OnFinishListener mCalcLengthOnFinishListener
            = new CalcLengthTask.OnFinishListener() {
        @Override
        public void onFinish(long snoreDataLength) {
            // The task can finish after the activity is gone; returning here avoids touching its
            // views.
            if (isDestroyed()) {
                return;
            }

            StatFs statFs = new StatFs(getFilesDir().toString());
            // Other usage is total minus free minus snore data, e.g. 32e9 − 12e9 − 3e9 = 17e9
            // bytes, shown as "17.0 GB"; the clamp keeps it at 0 if the snore total exceeds the
            // occupied space.
            long usedLength = Math.max(0, statFs.getTotalBytes() - statFs.getAvailableBytes()
                    - snoreDataLength);

            // Slices are drawn in order used, snore data, free; without clamping they add up to
            // the volume's total bytes.
            mHvUsage.setSlices(new HorizontalBarView.Slice[] {
                    new HorizontalBarView.Slice(ContextCompat.getColor(
                            StorageActivity.this, R.color.qn_blue_light), usedLength),
                    new HorizontalBarView.Slice(ContextCompat.getColor(
                            StorageActivity.this, R.color.qn_green), snoreDataLength),
                    new HorizontalBarView.Slice(ContextCompat.getColor(
                            StorageActivity.this, R.color.off_white), statFs.getAvailableBytes()),
            });

            mTvUsedLength.setText(formatLength(usedLength));
            mTvSnoreDataLength.setText(formatLength(snoreDataLength));
            mTvAvailableLength.setText(formatLength(statFs.getAvailableBytes()));

            mPbLoading.setVisibility(View.GONE);
            mLlContainer.setVisibility(View.VISIBLE);

            // The prompt needs at least one byte of counted WAV data; exams whose samples are all
            // missing count as 0 and do not trigger it.
            if (mOfferMigrate && snoreDataLength > 0) {
                mOfferMigrate = false;
                new AlertDialog.Builder(StorageActivity.this)
                        .setMessage(R.string.msg_snore_upload_prompt)
                        .setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling the earlier task dismisses its dialog and silences
                                // its posted callbacks before the reference is overwritten.
                                if (mUploadSnoreTask != null) {
                                    mUploadSnoreTask.cancel();
                                }

                                mUploadSnoreTask = new UploadSnoreTask(StorageActivity.this,
                                        mStartCalcRunnable);
                                mUploadSnoreTask.execute();
                            }
                        })
                        .setNegativeButton(R.string.msg_no, null)
                        .show();
            }
        }
    };

    /**
     * The execute argument is not read; the directory comes from the context given to the
     * constructor.
     */
    private static class CalcLengthTask extends AsyncTask<File, Void, CalcLengthTask.Result> {
        private final File mFilesDir;
        private OnFinishListener mOnFinishListener;

        public interface OnFinishListener {
            void onFinish(long snoreDataLength);
        }

        private CalcLengthTask(Context context, OnFinishListener onFinishListener) {
            mOnFinishListener = onFinishListener;

            mFilesDir = context.getFilesDir();
        }

        @Override
        protected Result doInBackground(File... params) {
            Result result = new Result();

            // The group captures the exam key, e.g. "snore_ab12.json" gives "ab12"; \w+ allows
            // only letters, digits and underscores.
            final Pattern p = Pattern.compile("^snore_(\\w+)\\.json$");
            File[] files = mFilesDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return p.matcher(filename).matches();
                }
            });
            // listFiles returns null when the directory cannot be listed; both cases report 0
            // bytes, so no upload prompt follows.
            if (files == null || files.length == 0) {
                return result;
            }

            for (int i = 0; i < files.length; i++) {
                // Matching again is needed to read the group; the filter already matched the name,
                // so the continue guards an unreachable case.
                final Matcher matcher = p.matcher(files[i].getName());
                if (!matcher.matches()) {
                    continue;
                }

                final String examKey = matcher.group(1);

                try {
                    JSONObject metadata = new JSONObject(FileUtil.readFullyToString(files[i],
                            StandardCharsets.UTF_8));

                    // Only keys that parse as integers name samples; other keys in the metadata
                    // are skipped.
                    Iterator<String> keysIter = metadata.keys();
                    while (keysIter.hasNext()) {
                        String key = keysIter.next();

                        try {
                            Integer.parseInt(key);
                        } catch (NumberFormatException ignore) {
                            continue;
                        }

                        // File.length returns 0 for a missing file, so entries without a WAV add
                        // nothing; e.g. keys "0", "3" and "info" sum snore_ab12_0.wav and
                        // snore_ab12_3.wav.
                        File audioFile = new File(mFilesDir, "snore_"
                                + examKey + "_" + key + ".wav");
                        result.snoreDataLengthBytes += audioFile.length();
                    }
                } catch (Exception e) {
                    // Unreadable metadata drops the whole exam: its JSON and every sample or
                    // preview named "snore_" plus the key and a sample number are deleted, so it
                    // is not counted or offered again.
                    File[] filesToRemove = mFilesDir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            return filename.equals("snore_" + examKey + ".json")
                                    || filename.matches("snore_" + examKey + "_\\d+\\.(wav|preview)");
                        }
                    });
                    if (filesToRemove != null) {
                        for (File file : filesToRemove) {
                            file.delete();
                        }
                    }

                    Log.d(LOG_TAG, "Cannot read JSON file " + files[i].getName());
                    e.printStackTrace();
                }
            }

            return result;
        }

        /**
         * Runs on the main thread, so the listener may update views directly.
         */
        @Override
        protected void onPostExecute(CalcLengthTask.Result result) {
            if (mOnFinishListener != null) {
                mOnFinishListener.onFinish(result.snoreDataLengthBytes);
            }
        }

        private static class Result {
            long snoreDataLengthBytes;
        }
    }

    /**
     * Units are decimal and switch at 2000 of the smaller unit: 1999 gives "1999 bytes", 2000
     * gives "2.0 kB", 1500000 gives "1500.0 kB", 2500000000 gives "2.5 GB"; the decimal separator
     * follows the default locale.
     */
    private static String formatLength(long length) {
        if (length < 2000) {
            return String.format("%d bytes", length);
        } else if (length < 2000000) {
            return String.format("%.1f kB", length / 1e3);
        } else if (length < 2000000000) {
            return String.format("%.1f MB", length / 1e6);
        } else {
            return String.format("%.1f GB", length / 1e9);
        }
    }

    /**
     * Must be constructed on the main thread: the Handler binds to the constructing thread's
     * looper, and every dialog update is posted through it.
     */
    private static class UploadSnoreTask extends AsyncTask<Void, Void, Void> {
        private final Context mContext;
        private final File mFilesDir;
        private final Handler mHandler;
        private final LoadingDialog mLoadingDialog;
        private final Runnable mOnFinishRunnable;

        /**
         * Checked at the start of every posted runnable so that nothing reaches the dialog or the
         * callback after cancel.
         */
        private boolean mRunning = true;

        public UploadSnoreTask(Context context, Runnable onFinishRunnable) {
            mContext = context;
            mFilesDir = mContext.getFilesDir();
            mHandler = new Handler();
            mOnFinishRunnable = onFinishRunnable;

            mLoadingDialog = new LoadingDialog(context);
            mLoadingDialog.show();
        }

        public void cancel() {
            mLoadingDialog.dismiss();
            mRunning = false;
        }

        /**
         * Records how far the run got; when an exception ends the run, the phase last reached
         * picks the error message.
         */
        private enum Phase {
            START, CONVERT, UPLOAD, FINISH
        }

        @Override
        protected Void doInBackground(Void... params) {
            Phase phase = Phase.START;

            try {
                final Pattern p = Pattern.compile("^snore_(\\w+)\\.json$");
                File[] files = mFilesDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return p.matcher(filename).matches();
                    }
                });
                // With no exams the task shows a message and returns early, so neither
                // mOnFinishRunnable nor removeTempFiles runs.
                if (files == null || files.length == 0) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!mRunning) {
                                return;
                            }

                            mLoadingDialog.switchToMessage(mContext.getString(
                                    R.string.msg_no_snore_samples_to_upload));
                        }
                    });
                    return null;
                }

                for (int i = 0; i < files.length; i++) {
                    final Matcher matcher = p.matcher(files[i].getName());
                    if (!matcher.matches()) {
                        continue;
                    }

                    String examKey = matcher.group(1);
                    Log.d(LOG_TAG, "Starting for examKey=" + examKey);

                    // A parse failure here is thrown out of the loop and ends the whole run,
                    // unlike CalcLengthTask, which deletes unreadable exams.
                    JSONObject metadata = new JSONObject(FileUtil.readFullyToString(files[i],
                            StandardCharsets.UTF_8));

                    Iterator<String> keysIter = metadata.keys();

                    ArrayList<MigrateSnoreRequest.SnoreSampleFile> audioFiles = new ArrayList<>();

                    // Final copies for the posted runnable; total counts every matched JSON file,
                    // so the dialog reads like "2 of 3".
                    final int current = i + 1;
                    final int total = files.length;

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!mRunning) {
                                return;
                            }

                            mLoadingDialog.switchToLoading(mContext.getString(
                                    R.string.msg_uploading_snore, current, total),
                                    mContext.getString(R.string.msg_compressing_samples));
                        }
                    });

                    phase = Phase.CONVERT;

                    while (keysIter.hasNext()) {
                        String key = keysIter.next();

                        try {
                            Integer.parseInt(key);
                        } catch (NumberFormatException ignore) {
                            continue;
                        }

                        // getJSONObject and getDouble throw on a missing or mistyped entry, which
                        // ends the run with the CONVERT message.
                        JSONObject snoreMetadata = metadata.getJSONObject(key);

                        File audioFile = new File(mFilesDir,
                                "snore_" + examKey + "_" + key + ".wav");
                        File previewFile = new File(mFilesDir,
                                "snore_" + examKey + "_" + key + ".preview");
                        // Seconds become truncated milliseconds, e.g. 12.3456 gives 12345.
                        int timeMs = (int) (snoreMetadata.getDouble("timeSecs") * 1000.0);
                        // The old preview is deleted before the WAV check, so it goes even when
                        // the sample itself is missing.
                        previewFile.delete();

                        if (!audioFile.isFile()) {
                            continue;
                        }

                        Log.d(LOG_TAG, "Converting audio " + key + "...");

                        // createTempFile gives each output a unique name carrying the prefix, so
                        // removeTempFiles can find it later.
                        File targetAudioFile = File.createTempFile(TEMP_FILE_PREFIX, ".m4a",
                                mFilesDir);
                        File targetPreviewFile = File.createTempFile(TEMP_FILE_PREFIX, ".preview",
                                mFilesDir);

                        // try-with-resources closes the WAV stream even if skipping or encoding
                        // throws.
                        try (InputStream in = new BufferedInputStream(new FileInputStream(
                                audioFile))) {
                            // Skip the WAV header
                            StreamUtil.forceSkip(in, 44);

                            new AudioEncoder(SnoreConsts.SAMPLE_RATE_HZ, 1, 16000, 4410).encode(in, targetAudioFile,
                                    targetPreviewFile);
                        }

                        Log.d(LOG_TAG, "Done");

                        audioFiles.add(new MigrateSnoreRequest.SnoreSampleFile(targetAudioFile,
                                targetPreviewFile, timeMs, 80000));
                    }

                    // When no entry had a WAV, the exam's local files are deleted without any
                    // upload.
                    if (audioFiles.isEmpty()) {
                        removeLegacyFiles(examKey);
                        continue;
                    }

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!mRunning) {
                                return;
                            }

                            mLoadingDialog.switchToLoading(mContext.getString(
                                    R.string.msg_uploading_snore, current, total),
                                    mContext.getString(R.string.msg_uploading_samples));
                        }
                    });

                    phase = Phase.UPLOAD;

                    Log.d(LOG_TAG, "Uploading samples...");

                    // Local files are removed only after the request returns; an exception leaves
                    // them in place and reports the UPLOAD message.
                    MigrateSnoreRequest.execute(examKey, audioFiles);
                    removeLegacyFiles(examKey);

                    Log.d(LOG_TAG, "Done");
                }

                // Reached only when every exam finished without an exception.
                phase = Phase.FINISH;
            } catch (final Exception e) {
                e.printStackTrace();
            }

            // A final copy is needed for capture in the posted runnable.
            final Phase resultPhase = phase;

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mRunning) {
                        return;
                    }

                    String message;

                    // The default branch falls through to START, so an unexpected phase shows the
                    // generic upload error.
                    switch (resultPhase) {
                        default:
                        case START:
                            message = mContext.getString(R.string.msg_error_upload_snore);
                            break;
                        case CONVERT:
                            message = mContext.getString(R.string.msg_error_compress_samples);
                            break;
                        case UPLOAD:
                            message = mContext.getString(R.string.msg_error_upload_snore_internet);
                            break;
                        case FINISH:
                            message = mContext.getString(R.string.msg_snore_samples_uploaded);
                            break;
                    }

                    // Runs on success and on failure alike; rerunning the calculation refreshes
                    // the bar, and mOfferMigrate is already false, so no new prompt appears.
                    WUIContentFetcher.getInstance().startWipeCache("exam_result_snore", null);
                    mOnFinishRunnable.run();

                    mLoadingDialog.switchToMessage(message);
                }
            });

            // Runs on the background thread after the result is posted, on both the success and
            // the failure paths.
            removeTempFiles();

            return null;
        }

        private void removeTempFiles() {
            File[] files = mFilesDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith(TEMP_FILE_PREFIX);
                }
            });
            if (files == null) {
                return;
            }

            for (File file : files) {
                file.delete();
            }
        }

        /**
         * The key comes from \w+, so it contains no regex metacharacters; \d+ matches only
         * numbered samples, so the prefixed temporary files are never caught here.
         */
        private void removeLegacyFiles(final String examKey) {
            Log.d(LOG_TAG, "Removing local files...");

            File[] files = mFilesDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.equals("snore_" + examKey + ".json")
                            || filename.matches("snore_" + examKey + "_\\d+\\.(wav|preview)");
                }
            });
            if (files == null) {
                return;
            }

            for (File file : files) {
                Log.d(LOG_TAG, "Removing " + file.getName() + "...");
                file.delete();
            }
        }
    }
}
