/*
 * Keeps the state of one sleep exam in two preference files: exam info as strings (patient,
 * sensor, times, upload keys, location) and manager state (mode, battery level, last sync
 * counters). ExamStartController wipes earlier exam data, reports the start through
 * ExamUploadController, then connects to the sensor and sends a set-log command; only a zero
 * status from the sensor stores Mode.EXAM. ExamUploadController prepares files on the calling
 * thread and hands the request to ExamUploadTask, whose result returns through onFinish or
 * onError. The getters read the stored info back for uploads and for the screens opened after the
 * exam.
 */
package com.sollavia.sleep;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.sollavia.bledevices2.BaseOxistarDevice;
import com.sollavia.bledevices2.BaseTransmitDevice;
import com.sollavia.bledevices2.FlashData;
import com.sollavia.fileutils.AtomicFileUtil;
import com.sollavia.sleep.activities.FinishExamWUIActivity;
import com.sollavia.sleep.activities.LoginActivity;
import com.sollavia.sleep.activities.SessionWUIActivity;
import com.sollavia.sleep.devices.OxistarAttachment;
import com.sollavia.sleep.devices.OxistarManager;
import com.sollavia.sleep.requests.UploadExamDataRequest;
import com.sollavia.sleep.services.ISyncService;
import com.sollavia.sleep.services.SyncService;
import com.sollavia.sleep.snore.SnoreManager;
import com.sollavia.stdresult.ResultListener;
import com.sollavia.stdresult.VoidResult;
import com.sollavia.webui.WUIAction;
import com.sollavia.webui.WUIBaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ExamManager
{
    public static final int EXAM_START_TOKEN = 0x87A908D5;
    public static final int EXAM_FLASH_HEADER_SIZE_BYTES = 16;
    public static final int EXAM_FLASH_ENTRY_SIZE_BYTES = 8;
    /**
     * 16 header bytes plus 43200 entries of 8 bytes gives 345616 bytes; 43200 is the same count as
     * 12*3600, the value of MAX_EXAM_TIME_SECS.
     */
    public static final int EXAM_FLASH_MAX_LENGTH_BYTES = EXAM_FLASH_HEADER_SIZE_BYTES + 43200*EXAM_FLASH_ENTRY_SIZE_BYTES;
    public static final int MIN_EXAM_TIME_SECS = 4*3600;
    public static final int MAX_EXAM_TIME_SECS = 12*3600;

    /**
     * Both preference fields are read when Holder first builds the singleton, so
     * MyApplication.onCreate must already have set its instance, or getInstance() here returns
     * null.
     */
    private final SharedPreferences mExamManagerPrefs = MyApplication.getInstance().getSharedPreferences("examManager.prefs", Context.MODE_PRIVATE);
    /**
     * Holds only string values, replaced wholesale by ExamStartController.start and left in place
     * by endExam.
     */
    private final SharedPreferences mExamInfoPrefs = MyApplication.getInstance().getSharedPreferences("examInfo.prefs", Context.MODE_PRIVATE);

    private static class ExamManagerKeys
    {
        public static final String MODE = "mode";
        public static final String SENSOR_BATTERY_LEVEL = "sensorBatteryLevel";
        public static final String LAST_SYNC_TIME = "lastSyncTime";
        public static final String LAST_NO_FINGER_CNT = "lastNoFingerCnt";
        public static final String LAST_NB_PACKETS = "lastNbPackets";
    }

    public static class ExamInfoKeys
    {
        public static final String PATIENT_NAME = "patientName";
        public static final String START_EXAM_TIME = "startExamTime";
        public static final String FINISH_EXAM_TIME = "finishExamTime";
        public static final String TIMEZONE = "timezone";
        public static final String HW_ADDRESS = "hwAddress";
        public static final String FW_VERSION = "fwVersion";
        public static final String SERIAL_NUMBER = "serialNumber";
        public static final String SENSOR_NAME = "sensorName";
        public static final String UPLOAD_EXAM_URL = "uploadExamUrl";
        public static final String EXAM_KEY = "examKey";
        public static final String EXAM_LATITUDE = "examLatitude";
        public static final String EXAM_LONGITUDE = "examLongitude";
        public static final String EXAM_LOCATION_ACCURACY = "examLocationAccuracy";
        public static final String INITIAL_SENSOR_BATTERY_LEVEL = "initialSensorBatteryLevel";
        public static final String CONDITIONS = "conditions";
        public static final String TREATMENTS = "treatments";
        public static final String SNORE_ENABLED = "snoreEnabled";
        public static final String ID_SENSOR = "idSensor";
        public static final String IDEMPOTENCY_KEY = "idempotencyKey";
    }

    /**
     * Persisted by name under ExamManagerKeys.MODE; getExamMode turns a missing or unknown name
     * into NONE.
     */
    public enum Mode
    {
        NONE,
        EXAM,
        EXAM_CANCEL,
        EXAM_FINISH_SENSOR,
        EXAM_FINISH_UPLOAD,
        EXAM_FINISH_WUI,
    }

    /**
     * One-shot controller: INITIALIZED, then STARTED on start, then FINISHED on cancel, timeout,
     * upload failure or sensor reply. Subclasses override onFinish and onError, and every callback
     * first checks for FINISHED so nothing fires after cancel. The Handler binds to the looper of
     * the thread that builds the controller, so it has to be built on such a thread.
     */
    public static class ExamStartController
    {
        public enum Mode
        {
            INITIALIZED,
            STARTED,
            FINISHED,
        }

        public enum Error
        {
            UPLOAD_ERROR,
            SENSOR_WRONG_STATE,
            SENSOR_COMMAND_ERROR,
            SENSOR_CONNECT_TIMEOUT,
        }

        private final Handler mHandler = new Handler();
        private Mode mMode = Mode.INITIALIZED;

        public ExamStartController()
        {
        }

        public void cancel()
        {
            cleanup();
        }

        /**
         * Runs at most once because of the FINISHED check, so cancel, the timeout and the sensor
         * reply can all call it. Detaching the attachment and dropping the pending timeout stop
         * any later callback.
         */
        private void cleanup()
        {
            if(mMode == Mode.FINISHED)
                return;
            mMode = Mode.FINISHED;
            OxistarManager.getInstance().detach(mStartExamAttachment);
            mHandler.removeCallbacksAndMessages(null);
        }

        /**
         * Throws IllegalStateException when the instance has already been started or cancelled.
         */
        public void start(HashMap<String, String> examInfo)
        {
            if(mMode != Mode.INITIALIZED)
                throw new IllegalStateException();
            mMode = Mode.STARTED;

            // clear() comes first, so a key missing from examInfo is dropped rather than carried
            // over from the previous exam.
            SharedPreferences.Editor editor = getInstance().mExamInfoPrefs.edit().clear();
            for(Map.Entry<String, String> e : examInfo.entrySet())
                editor.putString(e.getKey(), e.getValue());
            editor.apply();
            // Removes flash data, snore files and logs of an earlier exam, so this exam's uploads
            // cannot pick them up.
            AtomicFileUtil.deleteFile(getExamFlashDataFile());
            SnoreManager.deleteFiles();
            ExamLogSink.getInstance().deleteFiles();

            // Reports the start as STARTED with no log or exam files; the sensor is contacted only
            // after this request succeeds, and a 5000 ms timer then waits for the connection.
            new ExamUploadController()
            {
                @Override
                protected void onFinish() {
                    // cancel may have run while the upload was in flight; in that case the sensor
                    // is never attached.
                    if(mMode == Mode.FINISHED)
                        return;
                    OxistarManager.getInstance().attach(getInstance().getHwAddress(), mStartExamAttachment);
                    mHandler.postDelayed(mSensorTimeoutRunnable, 5000);
                }

                @Override
                protected void onError(Exception e) {
                    if (mMode == Mode.FINISHED)
                        return;
                    cleanup();
                    // Qualified because inside the anonymous upload controller the name onError
                    // resolves to its own onError(Exception), which cannot take an Error.
                    ExamStartController.this.onError(Error.UPLOAD_ERROR);
                }
            }.start(UploadExamDataRequest.Mode.STARTED, false, false);
        }

        protected void onFinish()
        {

        }

        protected void onError(Error e)
        {

        }

        /**
         * Fires when onConnected has not come within 5 s of attaching. cleanup runs first, so a
         * connection that comes later sees FINISHED and does nothing.
         */
        private final Runnable mSensorTimeoutRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                cleanup();
                onError(Error.SENSOR_CONNECT_TIMEOUT);
            }
        };

        private final OxistarAttachment mStartExamAttachment = new OxistarAttachment()
        {
            @Override
            protected void onConnected()
            {
                if(mMode == Mode.FINISHED)
                    return;

                // The connection arrived, so the pending timeout must not fire.
                mHandler.removeCallbacks(mSensorTimeoutRunnable);

                // Of the 16 header bytes, bytes 0 to 3 get the start token and bytes 4 to 7 get
                // the sensor id, both little-endian; bytes 8 to 15 stay zero.
                byte[] startExamData = new byte[EXAM_FLASH_HEADER_SIZE_BYTES];
                ByteBuffer buf = ByteBuffer.wrap(startExamData).order(ByteOrder.LITTLE_ENDIAN);
                buf.putInt(EXAM_START_TOKEN);
                buf.putInt(getInstance().getIdSensor());
                getDevice().postCmdSetLog(true, startExamData, new ResultListener<BaseTransmitDevice.CommandResult<BaseOxistarDevice.SetLogResponse>>()
                {
                    @Override
                    public void onResult(BaseTransmitDevice.CommandResult<BaseOxistarDevice.SetLogResponse> commandResult)
                    {
                        if(mMode == Mode.FINISHED)
                            return;
                        // Detaches from the sensor and marks the controller FINISHED before
                        // looking at the result, whatever the outcome.
                        cleanup();

                        if (commandResult.isSuccess()) {
                            // Only status 0 counts as a started exam; a failed command gives
                            // SENSOR_COMMAND_ERROR and a nonzero status gives SENSOR_WRONG_STATE.
                            if (commandResult.successResult.status == 0) {
                                int sensorBatteryLevel;
                                try {
                                    // Examples: a stored "85" gives 85, a missing value gives 0
                                    // through the default, and "abc" throws and gives -1.
                                    sensorBatteryLevel = Integer.parseInt(getInstance().getExamInfo(ExamInfoKeys.INITIAL_SENSOR_BATTERY_LEVEL, "0"));
                                } catch (Exception e) {
                                    sensorBatteryLevel = -1;
                                }

                                // clear() drops the sync time and counters of an earlier exam;
                                // Mode.EXAM is stored only here, after the sensor has accepted the
                                // log command.
                                getInstance().mExamManagerPrefs.edit().clear()
                                        .putString(ExamManagerKeys.MODE, ExamManager.Mode.EXAM.name())
                                        .putInt(ExamManagerKeys.SENSOR_BATTERY_LEVEL, sensorBatteryLevel)
                                        .apply();

                                onFinish();
                            } else {
                                onError(Error.SENSOR_WRONG_STATE);
                            }
                        } else {
                            onError(Error.SENSOR_COMMAND_ERROR);
                        }
                    }
                });
            }
        };
    }

    /**
     * One-shot upload runner whose subclasses override onFinish and onError. cancel only marks it
     * FINISHED: a task that is already running completes, and its result is dropped.
     */
    public static class ExamUploadController
    {
        private enum Mode
        {
            INITIALIZED,
            STARTED,
            FINISHED
        }

        private Mode mMode = Mode.INITIALIZED;

        public void cancel()
        {
            mMode = Mode.FINISHED;
        }

        /**
         * File preparation runs synchronously on the calling thread; only the network request runs
         * in ExamUploadTask.
         */
        public void start(UploadExamDataRequest.Mode requestMode, boolean uploadLogFile, boolean uploadCompletedFiles)
        {
            if(mMode != Mode.INITIALIZED)
                throw new IllegalStateException();
            mMode = Mode.STARTED;

            try
            {
                // Converts exam.flashdata into exam.bin, the file ExamUploadTask reads when exam
                // files are requested.
                if(uploadCompletedFiles)
                {
                    FlashData flashData = getInstance().loadExamFlashData();
                    try(FileOutputStream out = new FileOutputStream(getExamFlashDataBinFile()))
                    {
                        flashData.writeBinaryToStream(out, true);
                    }
                }

                if(uploadLogFile)
                    ExamLogSink.getInstance().createCompressedFile();
            } catch (Exception e) {
                // A preparation failure calls onError inside start and sends no request; the mode
                // stays STARTED.
                onError(e);
                return;
            }

            new ExamUploadTask(requestMode, uploadLogFile, uploadCompletedFiles, new ResultListener<VoidResult<Exception>>()
            {
                @Override
                public void onResult(VoidResult<Exception> result)
                {
                    // Drops the result when cancel ran while the task was working.
                    if(mMode == Mode.FINISHED)
                        return;

                    if (result.isSuccess())
                        onFinish();
                    else
                        onError(result.failureResult);
                }
            }).execute();
        }


        protected void onFinish()
        {

        }

        protected void onError(Exception e)
        {

        }
    }

    /**
     * Gathers the files that exist and sends one UploadExamDataRequest off the main thread. Any
     * exception becomes a failure VoidResult instead of propagating.
     */
    private static class ExamUploadTask extends AsyncTask<Void,Void,VoidResult<Exception>>
    {
        private final UploadExamDataRequest.Mode mMode;
        private final boolean mUploadLogFile;
        private final boolean mUploadExamFiles;
        private final ResultListener<VoidResult<Exception>> mListener;

        public ExamUploadTask(UploadExamDataRequest.Mode mode, boolean uploadLogFile, boolean uploadExamFiles, ResultListener<VoidResult<Exception>> listener)
        {
            mMode = mode;
            mUploadLogFile = uploadLogFile;
            mUploadExamFiles = uploadExamFiles;
            mListener = listener;
        }

        @Override
        protected VoidResult<Exception> doInBackground(Void... voids)
        {
            try
            {
                File flashDataBinFile = null;
                ArrayList<UploadExamDataRequest.SnoreSampleFile> snoreSampleFiles = null;
                File snoreFile = null;
                // A file that does not exist becomes null, so the request goes out without that
                // part instead of failing.
                File compressedLogFile = mUploadLogFile? nullIfNotExists(ExamLogSink.getCompressedLogFile()) : null;
                if (mUploadExamFiles)
                {
                    flashDataBinFile = getExamFlashDataBinFile();
                    flashDataBinFile = nullIfNotExists(flashDataBinFile);
                    snoreFile = nullIfNotExists(SnoreManager.getSnoreFile());
                    File[] sampleFiles = SnoreManager.getSampleAudioFiles();
                    // When exam files are requested the sample list is non-null, even if empty;
                    // otherwise it stays null.
                    snoreSampleFiles = new ArrayList<>();
                    if(sampleFiles != null)
                    {
                        for (File f : sampleFiles)
                            snoreSampleFiles.add(new UploadExamDataRequest.SnoreSampleFile(f, nullIfNotExists(SnoreManager.getSamplePreviewFile(f)), SnoreManager.getSampleTimeMs(f), 80000));
                    }
                }
                // Duration comes from getExamDurationSecs and is null while no finish time is
                // stored; the start time is converted from stored seconds to a Date.
                UploadExamDataRequest.execute(getInstance().getExamKey(), getInstance().getIdempotencyKey(), mMode, flashDataBinFile, compressedLogFile, snoreFile, snoreSampleFiles, new Date(getInstance().getExamStartTime()), getInstance().getExamDurationSecs(), getInstance().getTimezone(), getInstance().getHwAddress(), getInstance().getFwVersion(), getInstance().getSerialNumber(), getInstance().getSensorName(), Integer.toString(MyApplication.getInstance().getAppVersion()), "android", MyWUIConfig.WUI_MODEL_NAME, getInstance().getExamLatitude(), getInstance().getExamLongitude(), getInstance().getExamLocationAccuracy(), getInstance().getConditions(), getInstance().getTreatments(), null);
                return new VoidResult<>();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return new VoidResult<>(e);
            }
        }

        /**
         * Runs on the main thread, so the listener and the controller callbacks it triggers run
         * there too.
         */
        @Override
        protected void onPostExecute(VoidResult<Exception> result)
        {
            if(mListener != null)
                mListener.onResult(result);
        }
    }

    /**
     * Holder's class initialization creates the single instance on the first call, even when first
     * calls are concurrent.
     */
    public static ExamManager getInstance()
    {
        return Holder.INSTANCE;
    }

    private ExamManager()
    {
    }

    private String getExamInfo(String key, String defaultValue)
    {
        return mExamInfoPrefs.getString(key, defaultValue);
    }

    private void putExamInfo(String key, String value)
    {
        // apply() writes to disk asynchronously, but the in-memory value is visible to the next
        // read at once.
        mExamInfoPrefs.edit().putString(key, value).apply();
    }

    /**
     * Stored as whole seconds: 5400999 ms becomes "5400", and the getters multiply by 1000 again.
     */
    public void putExamFinishTime(long timeMillis)
    {
        putExamInfo(ExamInfoKeys.FINISH_EXAM_TIME, Long.toString(timeMillis/1000));
    }

    public Intent startExamSyncService()
    {
        Intent intent = new Intent(MyApplication.getInstance(), SyncService.class);
        MyApplication.getInstance().startService(intent);
        return intent;
    }

    public void cancelExamSyncService(ISyncService examSyncService)
    {
        if(examSyncService != null)
            examSyncService.stop();
    }

    public void setExamMode(Mode mode)
    {
        mExamManagerPrefs.edit().putString(ExamManagerKeys.MODE, mode.name()).apply();
    }

    public Mode getExamMode()
    {
        try
        {
            // A missing key passes null to valueOf, and an unknown name is rejected; both
            // exceptions end in NONE.
            return Mode.valueOf(mExamManagerPrefs.getString(ExamManagerKeys.MODE, null));
        }
        catch(Exception e)
        {
            return Mode.NONE;
        }
    }

    public String getExamKey()
    {
        return getExamInfo(ExamInfoKeys.EXAM_KEY, "");
    }

    public String getPatientName()
    {
        return getExamInfo(ExamInfoKeys.PATIENT_NAME, "");
    }

    public long getExamStartTime()
    {
        // Seconds are stored, so a missing value gives 0 and a stored "5400" gives 5400000 ms.
        return Long.parseLong(getExamInfo(ExamInfoKeys.START_EXAM_TIME, "0"))*1000;
    }

    public long getExamFinishTime()
    {
        return Long.parseLong(getExamInfo(ExamInfoKeys.FINISH_EXAM_TIME, "0"))*1000;
    }

    /**
     * Returns null while no finish time is stored. Example: start "1000" and finish "15400" give
     * 14400 s, the same value as MIN_EXAM_TIME_SECS.
     */
    public Integer getExamDurationSecs()
    {
        String finishTimeStr = getExamInfo(ExamInfoKeys.FINISH_EXAM_TIME, null);
        if(finishTimeStr == null)
            return null;
        return Long.valueOf(Long.parseLong(finishTimeStr) - Long.parseLong(getExamInfo(ExamInfoKeys.START_EXAM_TIME, "0"))).intValue();
    }

    public String getTimezone()
    {
        return getExamInfo(ExamInfoKeys.TIMEZONE, "");
    }

    public int getSensorBatteryLevel()
    {
        // -1 when no level has been stored since the last clear.
        return mExamManagerPrefs.getInt(ExamManagerKeys.SENSOR_BATTERY_LEVEL, -1);
    }

    public String getHwAddress()
    {
        return getExamInfo(ExamInfoKeys.HW_ADDRESS, "");
    }

    public String getFwVersion()
    {
        return getExamInfo(ExamInfoKeys.FW_VERSION, "");
    }

    public String getSerialNumber()
    {
        return getExamInfo(ExamInfoKeys.SERIAL_NUMBER, "");
    }

    public String getSensorName()
    {
        return getExamInfo(ExamInfoKeys.SENSOR_NAME, "");
    }

    public int getIdSensor()
    {
        // Defaults to 0 when no id was given in the exam info.
        return Integer.parseInt(getExamInfo(ExamInfoKeys.ID_SENSOR, "0"));
    }

    public int getLastNbPackets()
    {
        return mExamManagerPrefs.getInt(ExamManagerKeys.LAST_NB_PACKETS, 0);
    }

    public String getUploadExamUrl()
    {
        return getExamInfo(ExamInfoKeys.UPLOAD_EXAM_URL, "");
    }

    public String getExamLatitude()
    {
        return getExamInfo(ExamInfoKeys.EXAM_LATITUDE, "");
    }

    public String getExamLongitude()
    {
        return getExamInfo(ExamInfoKeys.EXAM_LONGITUDE, "");
    }

    public String getExamLocationAccuracy()
    {
        return getExamInfo(ExamInfoKeys.EXAM_LOCATION_ACCURACY, "");
    }

    public boolean getSnoreEnabled()
    {
        // Only the exact string "true" enables snoring; a missing value or "TRUE" gives false.
        return getExamInfo(ExamInfoKeys.SNORE_ENABLED, "").equals("true");
    }

    public String getIdempotencyKey()
    {
        return getInstance().getExamInfo(ExamInfoKeys.IDEMPOTENCY_KEY, "");
    }

    public String getConditions()
    {
        return getExamInfo(ExamInfoKeys.CONDITIONS, "");
    }

    public String getTreatments()
    {
        return getExamInfo(ExamInfoKeys.TREATMENTS, "");
    }



    /**
     * Clears only the manager state; exam info stays, so keys and URLs can still be read
     * afterwards.
     */
    public void endExam()
    {
        mExamManagerPrefs.edit().clear().apply();
    }

    /**
     * Also records the current time as the last sync time, next to the sensor counters.
     */
    public void updateExamStatus(int sensorBatteryLevel, int noFingerCnt, int nbPackets)
    {
        mExamManagerPrefs.edit()
                .putInt(ExamManagerKeys.SENSOR_BATTERY_LEVEL, sensorBatteryLevel)
                .putInt(ExamManagerKeys.LAST_NO_FINGER_CNT, noFingerCnt)
                .putLong(ExamManagerKeys.LAST_SYNC_TIME, System.currentTimeMillis())
                .putInt(ExamManagerKeys.LAST_NB_PACKETS, nbPackets)
                .apply();
    }

    public FlashData loadExamFlashData()
    {
        // Views exam.flashdata using the sensor's packet size and packet count.
        return new FlashData(BaseOxistarDevice.PACKET_SIZE_BYTES, BaseOxistarDevice.NB_PACKETS, getExamFlashDataFile());
    }

    public static File getExamFlashDataFile()
    {
        return new File(MyApplication.getInstance().getFilesDir(), "exam.flashdata");
    }

    public static File getExamFlashDataBinFile()
    {
        return new File(MyApplication.getInstance().getFilesDir(), "exam.bin");
    }

    private static File nullIfNotExists(File f)
    {
        if(!f.exists())
            return null;
        return f;
    }

    /**
     * Ends the exam first, then opens the session screen if a session is still open; otherwise it
     * shows a notice and returns to login.
     */
    public void endExamStartHomeActivity(Context context)
    {
        ExamManager.getInstance().endExam();
        if(SessionManager.getInstance().isSessionOpen())
            context.startActivity(new Intent(context, SessionWUIActivity.class));
        else
        {
            Toast.makeText(context, context.getString(R.string.msg_session_closed), Toast.LENGTH_SHORT).show();
            context.startActivity(new Intent(context, LoginActivity.class));
        }
    }

    public void startPostExamActivity(Context context)
    {
        // The web UI page at the upload URL receives the exam key and idempotency key as form
        // fields.
        WUIAction action = new WUIAction();
        action.url = getUploadExamUrl();
        action.fields.put("examKey", getExamKey());
        action.fields.put("idempotencyKey", getIdempotencyKey());
        Intent intent = new Intent(context, FinishExamWUIActivity.class);
        intent.putExtra(WUIBaseActivity.INTENT_ACTION, action);
        context.startActivity(intent);
    }

    public File getSnoreSampleFile()
    {
        // The name embeds the exam key, so key "abc" gives snore_abc.json in the app files
        // directory.
        return new File(MyApplication.getInstance().getFilesDir(), "snore_" + getInstance().getExamInfo(ExamInfoKeys.EXAM_KEY, "") + ".json");
    }


    private static class Holder
    {
        private static final ExamManager INSTANCE = new ExamManager();
    }
}
