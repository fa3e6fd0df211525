/*
 * Shows a running exam with an elapsed-time clock, live SpO2 and heart rate values and a pleth
 * waveform from the sensor, plus buttons to cancel or finish the exam. onCreate binds the sync
 * service and sets up the buttons. onStart either shows the maximum-duration state or starts the
 * once-a-second clock and attaches to the sensor; onStop undoes both and onDestroy unbinds. The
 * attachment callbacks update the readings and waveform, and the clock runnable detaches from the
 * sensor once ExamManager.MAX_EXAM_TIME_SECS is reached. The cancel and finish actions set the
 * exam mode, pass the bound service to ExamManager and hand over to another activity.
 */
package com.sollavia.sleep.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollavia.bledevices2.BaseBleDevice;
import com.sollavia.sleep.ExamManager;
import com.sollavia.sleep.R;
import com.sollavia.sleep.devices.OxistarAttachment;
import com.sollavia.sleep.devices.OxistarManager;
import com.sollavia.sleep.dialogs.EndExamDialog;
import com.sollavia.sleep.services.ISyncService;
import com.sollavia.sleep.services.SyncService;
import com.sollavia.sleep.views.PlethView;

import java.util.Locale;

/**
 * Shows the running exam with its duration and the live oximeter readings.
 */
public class ExamActivity extends AppCompatActivity
{
    //------------------------------ Private ------------------------------//

    private ISyncService mSyncService;
    /**
     * Runs the elapsed-time clock and the delayed instructions popup on the main thread.
     */
    private Handler mHandler;

    private TextView mTvExamDuration;
    private TextView mBtCancel;
    private TextView mBtFinish;
    private TextView mTvSpO2;
    private TextView mTvHR;
    private PlethView mPvPleth;
    private TextView mTvMaxDuration;
    private TextView mTvSnoreEnabled;
    private LinearLayout mLlSensor;
    /**
     * Exam start in epoch milliseconds, read from ExamManager, so the clock counts from the real
     * start even when this activity is recreated.
     */
    private long mStartTime;

    private final ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Stored so the cancel and finish actions can pass it to ExamManager; it stays null
            // until the binding completes.
            mSyncService = ((SyncService.MyBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }
    };

    private final Runnable mUpdateTimeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Calculate the elapsed time
            long elapsedTime = (System.currentTimeMillis() - mStartTime) / 1000L;

            // 12 hours is the maximum exam duration
            if(elapsedTime >= ExamManager.MAX_EXAM_TIME_SECS)
            {
                // The limit is reached: the live sensor area is hidden and the maximum-duration
                // notice is shown instead.
                mLlSensor.setVisibility(View.GONE);
                mTvMaxDuration.setVisibility(View.VISIBLE);

                // Shows a fixed 12:00:00 instead of the computed time. The runnable is not
                // reposted, so the clock stops here.
                mTvExamDuration.setText(String.format(Locale.US,
                        "%02d:%02d:%02d", 12, 0, 0));

                // Detaching stops live readings once the limit is reached, even while the screen
                // stays open.
                OxistarManager.getInstance().detach(mAttachment);
            }
            else
            {
                // Example: elapsedTime 3725 gives 3725 / 3600 = 1 hour, 3725 / 60 = 62 and 62 % 60
                // = 2 minutes, and 3725 % 60 = 5 seconds, shown as 01:02:05.
                mTvExamDuration.setText(String.format(Locale.US,
                        "%02d:%02d:%02d", elapsedTime / 3600, elapsedTime / 60 % 60, elapsedTime % 60));

                // Reposts itself every second; onStop removes it and onStart posts it again.
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    private final OxistarAttachment mAttachment = new OxistarAttachment()
    {
        @Override
        protected void onConnected()
        {
            // Each new connection starts from placeholders and an empty waveform, so values from
            // an earlier connection are not shown as current.
            showInvalidOximeterData();
            mPvPleth.reset();
            mPvPleth.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onClosed(BaseBleDevice.CloseResult reason)
        {
            // On close the values return to gray "--". The waveform is hidden but keeps its layout
            // space because INVISIBLE is used rather than GONE.
            mTvSpO2.setTextColor(Color.LTGRAY);
            mTvHR.setTextColor(Color.LTGRAY);

            mTvSpO2.setText("--");
            mTvHR.setText("--");

            mPvPleth.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onOximeterData(byte[] value, int spO2, int heartRate, double pi,
                                      int sensorStatus, int sqi, int battery)
        {
            // Decode the parameters and update the view
            if (sensorStatus != 0)
            {
                // A nonzero sensorStatus only grays the last values and does not replace them.
                // Only status 0 writes new numbers and turns them white.
                mTvSpO2.setTextColor(Color.LTGRAY);
                mTvHR.setTextColor(Color.LTGRAY);
            }
            else
            {
                // Locale.US keeps the digits in ASCII whatever the device locale is.
                mTvSpO2.setText(String.format(Locale.US, "%d", spO2));
                mTvSpO2.setTextColor(Color.WHITE);

                mTvHR.setText(String.format(Locale.US, "%d", heartRate));
                mTvHR.setTextColor(Color.WHITE);
            }
        }

        @Override
        protected void onOximeterView(byte[] value, int droppedSamples, float[] viewSignalsA, float[] viewSignalsB,
                                      float viewXa, float viewYa, float viewZa)
        {
            // A zero sample count skips the drop step. viewSignalsB is added either way.
            if(droppedSamples != 0)
                mPvPleth.dropSamples(droppedSamples);

            // Only viewSignalsB is plotted; viewSignalsA and the three single float values are not
            // used here.
            mPvPleth.addSamples(viewSignalsB);
        }
    };

    //------------------------------ AppCompatActivity implementation ------------------------------//

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exam);

        // ExamManager.startExamSyncService supplies the intent to bind. BIND_AUTO_CREATE creates
        // the service if needed, and the binding lasts until onDestroy.
        bindService(ExamManager.getInstance().startExamSyncService(), mConnection, Context.BIND_AUTO_CREATE);

        mHandler = new Handler();

        mTvExamDuration = findViewById(R.id.tvExamDuration);
        mBtCancel = findViewById(R.id.btCancel);
        mBtFinish = findViewById(R.id.btFinish);
        mTvSpO2 = findViewById(R.id.tvSpO2);
        mTvHR = findViewById(R.id.tvHR);
        mPvPleth = findViewById(R.id.pvPleth);
        mTvMaxDuration = findViewById(R.id.tvMaxDuration);
        mLlSensor = findViewById(R.id.llSensor);
        mTvSnoreEnabled = findViewById(R.id.tvSnoreEnabled);

        mStartTime = ExamManager.getInstance().getExamStartTime();
        if(ExamManager.getInstance().getSnoreEnabled())
        {
            // The popup is shown only if the exam started less than 5000 ms ago, so it appears
            // right after starting, not when the screen is reopened later; it opens after a 1 s
            // delay.
            if(!SnoreInstructionsActivity.shouldIgnorePopup()
                    && System.currentTimeMillis() - mStartTime < 5000)
            {
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent intent = new Intent(ExamActivity.this, SnoreInstructionsActivity.class);
                        startActivity(intent);
                    }
                }, 1000);
            }
            // The snore label is shown whenever snore recording is enabled, whether or not the
            // popup opens.
            mTvSnoreEnabled.setVisibility(View.VISIBLE);
        }

        mBtCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Ask for confirmation
                new EndExamDialog(ExamActivity.this, EndExamDialog.Type.CANCEL, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Put the exam state
                        ExamManager.getInstance().cancelExamSyncService(mSyncService);
                        // CancelExamActivity acts only when the mode is not NONE, so this mode
                        // makes it start the upload and the sensor workflow.
                        ExamManager.getInstance().setExamMode(ExamManager.Mode.EXAM_CANCEL);

                        // Start the cancel exam activity
                        finish();
                        // finish() removes this screen, so the user cannot go back to the running
                        // exam view.
                        startActivity(new Intent(ExamActivity.this, CancelExamActivity.class));
                    }
                }).show();
            }
        });

        mBtFinish.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same elapsed-seconds calculation as the clock, compared with
                // ExamManager.MIN_EXAM_TIME_SECS.
                long elapsedTime = (System.currentTimeMillis() - mStartTime) / 1000L;
                // Ask for confirmation once the exam has lasted at least 4 hours, otherwise tell the user it is too short
                if (elapsedTime >= ExamManager.MIN_EXAM_TIME_SECS)
                {
                    // Ask for confirmation
                    new EndExamDialog(ExamActivity.this, EndExamDialog.Type.FINISH, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Put the exam state
                            ExamManager.getInstance().putExamFinishTime(System.currentTimeMillis());
                            ExamManager.getInstance().cancelExamSyncService(mSyncService);
                            ExamManager.getInstance().setExamMode(ExamManager.Mode.EXAM_FINISH_SENSOR);

                            // Start the "FinishExamActivity"
                            finish();
                            startActivity(new Intent(ExamActivity.this, FinishExamActivity.class));
                        }
                    }).show();
                }
                else
                    new EndExamDialog(ExamActivity.this, EndExamDialog.Type.FINISH_INSUFFICIENT_TIME, null).show();
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Calculate the elapsed time
        long elapsedTime = (System.currentTimeMillis() - mStartTime) / 1000L;

        // The maximum-duration check is repeated on every start. An exam past the limit shows the
        // fixed 12:00:00 state without starting the clock or attaching to the sensor.
        if(elapsedTime >= ExamManager.MAX_EXAM_TIME_SECS)
        {
            mLlSensor.setVisibility(View.GONE);
            mTvMaxDuration.setVisibility(View.VISIBLE);

            mTvExamDuration.setText(String.format(Locale.US,
                    "%02d:%02d:%02d", 12, 0, 0));
        }
        else
        {
            // Both visibilities are reset because an earlier run may have switched to the
            // maximum-duration state.
            mLlSensor.setVisibility(View.VISIBLE);
            mTvMaxDuration.setVisibility(View.GONE);

            mHandler.post(mUpdateTimeRunnable);

            OxistarManager.getInstance().attach(ExamManager.getInstance().getHwAddress(), mAttachment);
        }
    }

    @Override
    protected void onStop()
    {
        // Stops the clock and live readings while the screen is hidden; onStart restores both.
        mHandler.removeCallbacks(mUpdateTimeRunnable);

        OxistarManager.getInstance().detach(mAttachment);

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the bindService call in onCreate.
        unbindService(mConnection);

        super.onDestroy();
    }

    //------------------------------ Helpers ------------------------------//

    /**
     * Shows placeholder values in gray while no valid oximeter data has been received.
     */
    private void showInvalidOximeterData()
    {
        // Also called from onConnected, so every new connection starts with these placeholders.
        mTvSpO2.setText("--");
        mTvSpO2.setTextColor(Color.LTGRAY);

        mTvHR.setText("--");
        mTvHR.setTextColor(Color.LTGRAY);
    }
}
