/*
 * Stops data logging on the exam sensor when an exam is cancelled, and starts an upload of the
 * cancelled exam's data. If an exam mode is set, onStart starts the upload and a Workflow. The
 * Workflow turns Bluetooth on if needed, attaches to the sensor through OxistarManager and, once
 * connected, sends a set-log command with false. Each outcome calls end() first and then one of
 * the switchTo screens, whose buttons either retry with a new Workflow or finish and go home.
 * onStop ends the current Workflow so that no timer or sensor callback acts while the screen is
 * hidden.
 */
package com.sollavia.sleep.activities;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.view.View;

import com.sollavia.bledevices2.BaseBleDevice;
import com.sollavia.bledevices2.BaseOxistarDevice;
import com.sollavia.bledevices2.BaseTransmitDevice;
import com.sollavia.sleep.ExamManager;
import com.sollavia.sleep.R;
import com.sollavia.sleep.devices.IOxistarDevice;
import com.sollavia.sleep.devices.OxistarAttachment;
import com.sollavia.sleep.devices.OxistarManager;
import com.sollavia.sleep.requests.UploadExamDataRequest;
import com.sollavia.stdresult.ResultListener;

/**
 * Cancels the running exam on the sensor.
 */
public class CancelExamActivity extends ProcessActivity
{
    //------------------------------ Private ------------------------------//

    private Workflow mWorkflow;

    /**
     * Enables Bluetooth if needed, connects to the sensor and sends the command that stops logging.
     */
    private class Workflow
    {
        /**
         * Used both as the timeout of the progress display and as the delay of mConnectionTimeout,
         * so the progress runs out when the attempt is abandoned.
         */
        private static final int CONNECT_TIMEOUT_MS = 10000;

        /**
         * Only end() sets this to false. Every callback checks it first, so a late connection,
         * close or command result arriving after end() is ignored.
         */
        private boolean mRunning = true;
        /**
         * A failed close counts as an error here only after a connection has succeeded; earlier
         * failures are left to the connection timeout.
         */
        private boolean mConnectedOnce;
        private Handler mHandler;

        /**
         * The same instance is passed to attach() and detach(), so it identifies this workflow's
         * registration with the manager.
         */
        private final OxistarAttachment mAttachment = new OxistarAttachment()
        {
            @Override
            protected void onConnected()
            {
                if(!mRunning)
                    return;

                // The connection arrived in time, so the pending timeout must not fire later and
                // report a failure.
                mHandler.removeCallbacks(mConnectionTimeout);
                mConnectedOnce = true;
                sendCancelCommand();
            }

            @Override
            protected void onClosed(BaseBleDevice.CloseResult reason)
            {
                if(!mRunning)
                    return;

                // A close that is not a failure, or a failure before any connection, produces no
                // screen change here.
                if(reason.isFailure() && mConnectedOnce)
                {
                    Workflow.this.end();
                    switchToFailure();
                }
            }
        };

        /**
         * Posted by startCancel and removed by onConnected or end(). If it runs, the sensor did
         * not connect within CONNECT_TIMEOUT_MS.
         */
        private final Runnable mConnectionTimeout = new Runnable()
        {
            @Override
            public void run()
            {
                end();
                switchToFailure();
            }
        };

        public Workflow()
        {
            // A Handler built without a Looper uses the calling thread's looper. The constructor
            // runs from onStart or a click, so the posted runnables run on the main thread.
            mHandler = new Handler();

            final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

            // getDefaultAdapter returns null when the device has no Bluetooth. This is shown as a
            // permanent failure with no retry button.
            if(btAdapter == null)
            {
                end();
                switchToPermanentFailure(getString(R.string.msg_bluetooth_adapter_not_found));
            }
            else if(btAdapter.isEnabled())
            {
                startCancel();
            }
            else
            {
                switchToProgressIndeterminate(getString(R.string.msg_activating_bluetooth), null);

                // enable() returns before the adapter is on, so its state is polled below instead
                // of continuing at once.
                btAdapter.enable();

                // Poll once a second until Bluetooth is enabled or the attempts run out
                mHandler.postDelayed(new Runnable()
                {
                    private int mTimeout;

                    @Override
                    public void run()
                    {
                        if(btAdapter.isEnabled())
                        {
                            startCancel();
                        }
                        else
                        {
                            // Worked example: failed checks at 1, 2, 3, 4 and 5 s raise mTimeout
                            // to 5 and each posts another check. The check at about 6 s makes it
                            // 6, which is greater than 5, so the error is shown.
                            mTimeout++;

                            if(mTimeout > 5)
                            {
                                end();
                                switchToFailure(getString(R.string.msg_activate_bluetooth_error),
                                        getString(R.string.msg_activate_bluetooth_error_instructions),
                                        R.drawable.cwui_ic_large_error);
                            }
                            else
                            {
                                // The same Runnable is reposted, so mTimeout carries over between
                                // checks. end() removes it through removeCallbacksAndMessages.
                                mHandler.postDelayed(this, 1000);
                            }
                        }
                    }
                }, 1000);
            }
        }

        void startCancel()
        {
            switchToProgressTimeout(getString(R.string.msg_connecting_to_sensor),
                    getString(R.string.msg_keep_sensor_close), CONNECT_TIMEOUT_MS);

            // Connects to the sensor address that ExamManager holds for the current exam.
            OxistarManager.getInstance().attach(ExamManager.getInstance().getHwAddress(), mAttachment);

            mHandler.postDelayed(mConnectionTimeout, CONNECT_TIMEOUT_MS);
        }

        private void sendCancelCommand()
        {
            // A null device is handled the same way as a failed connection.
            IOxistarDevice device = mAttachment.getDevice();

            if(device == null)
            {
                end();
                switchToFailure();
                return;
            }

            switchToProgressIndeterminate(getString(R.string.msg_cancelling_exam), getString(R.string.msg_keep_sensor_close));

            // false turns logging off and the second argument is null. Only the listener's result
            // decides between the success and failure screens.
            device.postCmdSetLog(false, null, new ResultListener<BaseTransmitDevice.CommandResult<BaseOxistarDevice.SetLogResponse>>()
            {
                @Override
                public void onResult(BaseTransmitDevice.CommandResult<BaseOxistarDevice.SetLogResponse> result)
                {
                    if(!mRunning)
                        return;

                    if(result.isSuccess())
                    {
                        end();
                        switchToSuccess();
                    }
                    else
                    {
                        end();
                        switchToFailure();
                    }
                }
            });
        }

        public void end()
        {
            // end() is reached from callbacks, startWorkflow and stopWorkflow; this guard makes
            // repeated calls do nothing, so detach runs once.
            if(!mRunning)
                return;

            mRunning = false;

            // A null token removes every pending callback on this handler, including the Bluetooth
            // poll and mConnectionTimeout.
            mHandler.removeCallbacksAndMessages(null);
            OxistarManager.getInstance().detach(mAttachment);
        }
    }

    //------------------------------ AppCompatActivity implementation ------------------------------//

    @Override
    protected void onStart()
    {
        super.onStart();

        // Start the upload request and cancel the exam
        if(ExamManager.getInstance().getExamMode() != ExamManager.Mode.NONE)
        {
            // The upload starts before the sensor workflow and does not wait for its result; the
            // mode marks the data as belonging to a cancelled exam.
            new ExamManager.ExamUploadController().start(UploadExamDataRequest.Mode.CANCELLED, true, false);

            startWorkflow();
        }
        else
            switchToSuccess();
    }

    @Override
    protected void onStop()
    {
        // Ends the workflow so Bluetooth polling, the timeout and sensor callbacks stop while the
        // screen is hidden. onStart starts the upload and a new workflow again if the exam mode is
        // still set.
        stopWorkflow();

        super.onStop();
    }

    //------------------------------ Messages ------------------------------//

    protected void switchToFailure(String title, String instructions, int showImageResId)
    {
        // Used for the Bluetooth activation error. The first button gives up on the cancel and
        // goes home, and the second retries with a fresh Workflow.
        switchToMessage(title, instructions, showImageResId,
                getString(R.string.msg_cancel_exam), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        finish();
                        ExamManager.getInstance().endExamStartHomeActivity(CancelExamActivity.this);
                    }
                },
                getString(R.string.wui_continue), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        startWorkflow();
                    }
                });
    }

    protected void switchToFailure()
    {
        // Shown for a connection timeout, a failed close after connecting, a missing device or a
        // failed command; its single button leaves without retrying.
        switchToMessage(getString(R.string.msg_sensor_connect_error),
                getString(R.string.msg_cancel_exam_error_instructions), R.drawable.cwui_ic_large_sensor_charge,
                null, null,
                getString(R.string.wui_continue), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        finish();
                        ExamManager.getInstance().endExamStartHomeActivity(CancelExamActivity.this);
                    }
                });
    }

    protected void switchToPermanentFailure(String instructions)
    {
        // Used only when no Bluetooth adapter exists; there is nothing to retry.
        switchToMessage(getString(R.string.msg_cancel_exam_error), instructions, R.drawable.cwui_ic_large_error,
                null, null,
                getString(R.string.wui_continue), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        finish();
                        ExamManager.getInstance().endExamStartHomeActivity(CancelExamActivity.this);
                    }
                });
    }

    //------------------------------ Helpers ------------------------------//

    private void switchToSuccess()
    {
        // The exam is ended as soon as success is reached, before the user presses the button.
        ExamManager.getInstance().endExam();

        switchToMessage(getString(R.string.msg_cancel_exam_success), null, R.drawable.cwui_ic_large_success,
                null, null,
                getString(R.string.wui_continue), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        finish();
                        ExamManager.getInstance().endExamStartHomeActivity(CancelExamActivity.this);
                    }
                });
    }

    private void startWorkflow()
    {
        // The old workflow is ended before it is replaced, so its attachment is detached and its
        // handler callbacks are removed; otherwise two workflows could both report results.
        if(mWorkflow != null)
            mWorkflow.end();

        mWorkflow = new Workflow();
    }

    private void stopWorkflow()
    {
        if(mWorkflow != null)
            mWorkflow.end();

        mWorkflow = null;
    }
}
