/*
 * Finishes an exam in two stages, chosen by the exam mode held in ExamManager. The sensor stage
 * reconnects to the sensor over Bluetooth and copies its stored flash packets into saved flash
 * data. The upload stage then sends the exam through an ExamUploadController. The sensor stage is
 * a chain of asynchronous device commands in which each callback starts the next, and each
 * callback first checks the workflow's running flag so nothing acts after end(). onStop tears down
 * both stages and onStart restarts whichever stage the mode names. Failures show a message screen
 * offering retry, which reruns start(), or cancellation of the exam.
 */
package com.sollavia.sleep.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.sollavia.bledevices2.BaseBleDevice;
import com.sollavia.bledevices2.BaseOxistarDevice;
import com.sollavia.bledevices2.BaseTransmitDevice;
import com.sollavia.bledevices2.FlashData;
import com.sollavia.bledevices2.OxistarDevice;
import com.sollavia.logging.LogSink;
import com.sollavia.logging.LogSource;
import com.sollavia.logging.MaskLogSink;
import com.sollavia.servercommon.RequestException;
import com.sollavia.sleep.ExamLogSink;
import com.sollavia.sleep.ExamManager;
import com.sollavia.sleep.R;
import com.sollavia.sleep.devices.IOxistarDevice;
import com.sollavia.sleep.devices.OxistarAttachment;
import com.sollavia.sleep.devices.OxistarManager;
import com.sollavia.sleep.requests.UploadExamDataRequest;
import com.sollavia.stdresult.ResultListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FinishExamActivity extends ProcessActivity {

	//Logic variables
    private SensorWorkflow      mSensorWorkflow;

    /**
     * Non-null only while an upload is in flight; its own callbacks clear it, and startUploadStep
     * and stopUploadStep cancel any existing one first, so at most one upload runs at a time.
     */
    private ExamManager.ExamUploadController mExamUploadController = null;

    //Logic methods.
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	// Runs on every onStart, so coming back after onStop, which ends both stages, resumes from
    	// whatever mode ExamManager holds at that moment.
    	start();
    }

    private void start()
    {
    	switch (ExamManager.getInstance().getExamMode())
    	{
    	case EXAM_FINISH_SENSOR:
    		startSensorStep();
    		break;
    	case EXAM_FINISH_UPLOAD:
    		startUploadStep();
    		break;
		// Any mode other than the two finish modes is an internal error whose only button closes
		// the activity.
		default:
			switchToMessage(getString(R.string.msg_error_internal), null, R.drawable.cwui_ic_large_error,
            		null, null, getString(R.string.msg_back),
            		new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	finish();
                }
            });
			break;
    	}
    }
    
    private void startSensorStep()
    {
    	// Ending the previous workflow stops its pending handler callbacks and detaches it from
    	// the sensor manager before the replacement attaches, so a retry does not leave two
    	// workflows driving the sensor.
    	if (mSensorWorkflow != null)
    		mSensorWorkflow.end();
    	mSensorWorkflow = new SensorWorkflow();
    }

    private void stopSensorStep()
    {
    	if (mSensorWorkflow != null)
    		mSensorWorkflow.end();
    	mSensorWorkflow = null;
    }
    
    @Override
    protected void onStop()
    {
    	stopSensorStep();
		stopUploadStep();
    	super.onStop();
    }
    
    /**
     * Recoverable failure screen: the retry button reruns start(), which picks the stage from the
     * current mode, so a failed upload retries the upload and a failed sensor step reconnects from
     * scratch.
     */
    protected void switchToFailure(String msg, String reason, int img)
    {
    	switchToMessage(msg, reason, img, getString(R.string.msg_cancel_exam), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				promptInstantCancelExam();
			}
		},
    			getString(R.string.wui_try_again), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FinishExamActivity.this.start();
			}
		});
    }

	/**
	 * True is used once a connection has existed and a command, read or close failed; false is
	 * used only by the connect timeout.
	 */
	protected void switchToFailure(boolean readError)
	{
		switchToFailure(
			getString(readError ?
						  R.string.msg_sensor_read_error :
						  R.string.msg_sensor_connect_error),
						  getString(R.string.msg_sensor_error_instructions), R.drawable.cwui_ic_large_sensor_charge);
	}
    
    /**
     * Offers no retry button, only cancellation of the exam behind a confirmation prompt.
     */
    protected void switchToPermanentFailure(String msg) {
		switchToMessage(getString(R.string.msg_exam_finish_error), msg, R.drawable.cwui_ic_large_error,
				null, null, getString(R.string.msg_cancel_exam), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	promptInstantCancelExam();
            }
        });
    }
    
    /**
     * On yes the activity finishes and ExamManager ends the exam and opens the home activity; no
     * only dismisses the dialog.
     */
    private void promptInstantCancelExam() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.msg_cancel_exam))
                .setMessage(getString(R.string.msg_cancel_exam_prompt))
                .setPositiveButton(getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    	FinishExamActivity.this.finish();
                        ExamManager.getInstance().endExamStartHomeActivity(FinishExamActivity.this);
                    }
                })
                .setNegativeButton(getString(R.string.msg_no), null)
                .show();
    }
    
    private void finishSensorStep()
    {
    	// The mode is stored before the upload begins, so if the activity stops mid-upload the
    	// next start() goes straight to upload rather than reading the sensor again.
    	ExamManager.getInstance().setExamMode(ExamManager.Mode.EXAM_FINISH_UPLOAD);
    	startUploadStep();
    }
    
    private void startUploadStep()
    {
    	switchToProgressIndeterminate(getString(R.string.msg_uploading_test), null);
		if (mExamUploadController != null)
			mExamUploadController.cancel();
		mExamUploadController = new ExamManager.ExamUploadController() {
			@Override
			protected void onFinish() {
				mExamUploadController = null;
				ExamManager.getInstance().setExamMode(ExamManager.Mode.EXAM_FINISH_WUI);
				FinishExamActivity.this.finish();
				ExamManager.getInstance().startPostExamActivity(FinishExamActivity.this);
			}

			@Override
			protected void onError(Exception e) {
				mExamUploadController = null;
				if (e instanceof RequestException) {
					RequestException re = (RequestException) e;
					// Only an invalid_parameter error on examKey with info illegal_state is
					// permanent: status completed selects the completed message, and any other
					// status selects the removed message. Every other error, RequestException or
					// not, gets the retryable upload error.
					if (re.getError().equals("invalid_parameter") && re.get("parameter").equals("examKey") && re.get("info").equals("illegal_state")) {
						String errMsg = getString(R.string.msg_test_upload_error_removed);
						if (re.get("status").equals("completed"))
							errMsg = getString(R.string.msg_test_upload_error_completed);
						switchToPermanentFailure(errMsg);
						return;
					}
				}
				switchToFailure(getString(R.string.msg_test_upload_error), null, R.drawable.wui_ic_connection_error);
			}
		};
		mExamUploadController.start(UploadExamDataRequest.Mode.STARTED, true, true);
    }
    
    private void stopUploadStep()
    {
		if (mExamUploadController != null)
			mExamUploadController.cancel();
		mExamUploadController = null;
    }
    
    //SensorWorkflow class.
    
    private class SensorWorkflow
    {
    	/**
    	 * Used both for the progress screen's timeout and for scheduling
    	 * mConnectionTimeoutRunnable, so the countdown shown and the moment the connect is
    	 * abandoned match.
    	 */
    	private static final int			CONNECT_TIMEOUT_MS = 10000;
    	private static final int			LOG_GENERAL = 1;
    	private static final int			LOG_ERROR = 0x80000001;
    	//Token expected at the start of the exam header.
    	private static final int			HEADER_TOKEN = ExamManager.EXAM_START_TOKEN;
    	private static final int			MAX_FLASH_BYTES = ExamManager.EXAM_FLASH_MAX_LENGTH_BYTES;
    	/**
    	 * Caps the count returned by fetchFlashSize; the logging branch of getDeviceState caps by
    	 * MAX_FLASH_BYTES instead.
    	 */
    	private static final int			MAX_FLASH_PACKETS = 21601;
		
    	//Logic variables.
    	private boolean						mRunning = true;
    	/**
    	 * Handler bound to the thread that creates the workflow; end() removes everything posted
    	 * to it, cancelling both the connect timeout and the Bluetooth enable polling.
    	 */
    	private Handler						mHandler = new Handler();
		private LogSource					mLog;
		private LogSink						mOxistarLogSink;
		/**
		 * Loaded at construction; readFlash counts the packets it already holds for progress, and
		 * it is saved only after a full successful read.
		 */
		private FlashData					mFlashData;
		/**
		 * Packet count to read. It is taken from the log length while the device is logging,
		 * otherwise 0. A value of 0 makes readHeader probe the size with fetchFlashSize.
		 */
		private int							mNbPacketsAvail;
    	
    	//Listeners.
    	private final OxistarAttachment mAttachment = new OxistarAttachment() {
    		// Connection cancels the timeout, records mConnectedOnce and starts the command chain
    		// with getDeviceState.
    		@Override
    		protected void onConnected() {
    			if (!mRunning)
    				return;
    			mHandler.removeCallbacks(mConnectionTimeoutRunnable);
    			mConnectedOnce = true;
    			switchToProgressIndeterminate(getString(R.string.msg_reading_data_from_sensor), getString(R.string.msg_keep_sensor_close));
    			getDeviceState();
    		}
    		
    		// A failed close is reported only once a connection has existed; failures during the
    		// connect attempt are left to the timeout runnable.
    		@Override
    		protected void onClosed(BaseBleDevice.CloseResult result) {
    			if (!mRunning)
    				return;
				if (result.isFailure() && mConnectedOnce)
				{
					end();
					switchToFailure(true);
				}
    		}
    	};
    	
    	/**
    	 * False until the first onConnected; stays true for the rest of this workflow.
    	 */
    	private boolean mConnectedOnce;
    	
    	/**
    	 * Posted by startConnect and removed by onConnected; if it runs, it reports a connect
    	 * error rather than a read error.
    	 */
    	private final Runnable					mConnectionTimeoutRunnable = new Runnable() {
			@Override
			public void run() {
				end();
				switchToFailure(false);
			}
		};
    	
    	//Public methods.
    	public SensorWorkflow()
    	{
    		mLog = new LogSource(ExamLogSink.getInstance(), "FinishExamActivityWorkflow");
    		mLog.write(LOG_GENERAL, "Starting workflow...");
    		// Forwards the sensor manager's log to the exam log through a mask; registered here
    		// and removed in end().
    		mOxistarLogSink = MaskLogSink.newInstance(MaskLogSink.MASK_ALL_WARNINGS, ExamLogSink.getInstance());
    		OxistarManager.getInstance().addLogSink(mOxistarLogSink);
    		//Get FLASH data.
    		mFlashData = ExamManager.getInstance().loadExamFlashData();
    		final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    		// Without an adapter the workflow ends at once on the permanent failure screen, which
    		// has no retry.
    		if (btAdapter == null)
    		{
    			end();
    			switchToPermanentFailure(getString(R.string.msg_bluetooth_adapter_not_found));
    			return;
    		}
			if (btAdapter.isEnabled())
				startConnect();
			else {
				switchToProgressIndeterminate(getString(R.string.msg_activating_bluetooth), null);
				// Enabling completes asynchronously, so the adapter is polled once a second.
				// mTimeout reaches 1 to 5 on the checks at 1 to 5 s and each reposts; the check at
				// 6 s makes it 6, which is above 5, and reports the failure.
				btAdapter.enable();
    			mHandler.postDelayed(new Runnable() {
    				private int mTimeout = 0;
    				@Override
    				public void run()
    				{
    					if (btAdapter.isEnabled())
    						startConnect();
    					else if (++mTimeout > 5) {
    						end();
    						switchToFailure(
    								getString(R.string.msg_activate_bluetooth_error),
    								getString(R.string.msg_activate_bluetooth_error_instructions),
    								R.drawable.cwui_ic_large_error);
    					} else
    						mHandler.postDelayed(this, 1000);
    				}
    			}, 1000);
			}
    	}
    	
    	//Private methods.
    	private void startConnect()
    	{
			switchToProgressTimeout(getString(R.string.msg_connecting_to_sensor),
					getString(R.string.msg_keep_sensor_close), CONNECT_TIMEOUT_MS);
    		// Attaches by the exam's stored hardware address; results arrive through mAttachment's
    		// callbacks.
    		OxistarManager.getInstance().attach(ExamManager.getInstance().getHwAddress(), mAttachment);
			mHandler.postDelayed(mConnectionTimeoutRunnable, CONNECT_TIMEOUT_MS);
    	}
    	
    	private void getDeviceState()
    	{
    		IOxistarDevice dev = mAttachment.getDevice();
    		if (dev == null)
    		{
    			mLog.write(LOG_ERROR, "getDevice returned null");
    			end();
    			switchToFailure(true);
    			return;
    		}
    		mLog.write(LOG_GENERAL, "Getting device state...");
    		dev.postCmdGetDeviceState(
    				new ResultListener<BaseTransmitDevice.CommandResult<BaseOxistarDevice.GetDeviceStateResponse>>() {
    					@Override
    					public void onResult(BaseTransmitDevice.CommandResult<BaseOxistarDevice.GetDeviceStateResponse> result) {
    						if (!mRunning)
    							return;
    						if (result.isFailure()) {
    							mLog.write(LOG_ERROR, "Could not get device state " + result.failureResult);
    							end();
    							switchToFailure(true);
    							return;
    						}
    						// While logging, the log length capped at MAX_FLASH_BYTES is divided
    						// by the packet size with truncation. For example, with a packet size
    						// of P bytes, a length of 10P + 5 gives 10 packets.
    						if (result.successResult.mode == OxistarDevice.SensorMode.LOGGING.value) {
    							mLog.write(LOG_GENERAL, "Device is still logging");
    							mNbPacketsAvail = Math.min(result.successResult.logLengthBytes, MAX_FLASH_BYTES) / BaseOxistarDevice.PACKET_SIZE_BYTES;
    						} else {
    							mLog.write(LOG_ERROR, "Device is not logging, current state is " + result.successResult.mode);
    							mNbPacketsAvail = 0;
    						}
   							// Transmit starts in both branches; the packet count only decides
   							// which branch readHeader takes after validating the header.
   							startTransmit();
    					}
    				});
    	}
    	
    	private void startTransmit()
    	{
    		IOxistarDevice dev = mAttachment.getDevice();
    		if (dev == null)
    		{
    			mLog.write(LOG_ERROR, "getDevice returned null");
    			end();
    			switchToFailure(true);
    			return;
    		}
    		mLog.write(LOG_GENERAL, "Starting transmit...");
    		dev.postCmdStartTransmit(0,
    				new ResultListener<BaseTransmitDevice.CommandResult<BaseOxistarDevice.StartTransmitResponse>>() {
						@Override
						public void onResult(BaseTransmitDevice.CommandResult<BaseOxistarDevice.StartTransmitResponse> result) {
							if (!mRunning)
								return;
		    				if (result.isFailure())
		    				{
								mLog.write(LOG_ERROR, "Could not set mode " + result.failureResult);
		    					end();
		    					switchToFailure(true);
		    					return ;
		    				}
		    				readHeader();
						}
					});
    	}
    	
    	private void readHeader()
    	{
    		IOxistarDevice dev = mAttachment.getDevice();
    		if (dev == null)
    		{
    			mLog.write(LOG_ERROR, "getDevice returned null");
    			end();
    			switchToFailure(true);
    			return;
    		}
    		mLog.write(LOG_GENERAL, "Reading header...");

    		// Packet 0 holds the exam header, which is checked before any flash data is read.
    		dev.readPacket(0, new ResultListener<BaseTransmitDevice.CommandResult<BaseOxistarDevice.ReadGroupResponse>>() {
				@Override
				public void onResult(BaseTransmitDevice.CommandResult<BaseOxistarDevice.ReadGroupResponse> result) {
					if (!mRunning)
						return;
					if (result.isFailure())
					{
						mLog.write(LOG_ERROR, "Could not read exam header " + result.failureResult);
						end();
						switchToFailure(true);
						return;
					}
					// The header begins with two little-endian ints: the start token, then the log
					// ID that must equal the exam's sensor ID.
					ByteBuffer bb = ByteBuffer.wrap(result.successResult.packetData).order(ByteOrder.LITTLE_ENDIAN);
					int token = bb.getInt();
					int logId = bb.getInt();
					// A wrong token or a wrong log ID both lead to the permanent failure screen,
					// so neither can be retried from here.
					if (token != HEADER_TOKEN)
					{
						mLog.write(LOG_ERROR, "Expected token %d, found %d", HEADER_TOKEN, token);
						end();
						switchToPermanentFailure(getString(R.string.msg_sensor_with_no_exam_error));
						return;
					}
					if (logId != ExamManager.getInstance().getIdSensor())
					{
						mLog.write(LOG_ERROR, "Expected log ID %d, found %d", ExamManager.getInstance().getIdSensor(), logId);
						end();
						switchToPermanentFailure(getString(R.string.msg_sensor_invalid_exam_error));
						return;
					}
					if (mNbPacketsAvail == 0)
						fetchFlashSize();
					else
						readFlash();
				}
			});
    	}
    	
    	private void fetchFlashSize()
    	{
    		IOxistarDevice dev = mAttachment.getDevice();
    		if (dev == null)
    		{
    			mLog.write(LOG_ERROR, "getDevice returned null");
    			end();
    			switchToFailure(true);
    			return;
    		}
    		mLog.write(LOG_GENERAL, "Fetching FLASH size...");
    		// continueCommand returns mRunning, so the size probe can see when end() has been
    		// called.
    		dev.fetchFlashDataSizeBisection(new BaseOxistarDevice.FetchFlashSizeContinueCommandListener() {
				@Override
				public boolean continueCommand() {
					return mRunning;
				}

				@Override
				public void onResult(BaseOxistarDevice.FlashPacketCountResult result) {
					if (!mRunning)
						return;
					if (result.isFailure())
					{
						mLog.write(LOG_ERROR, "Could not fetch FLASH size " + result.failureResult);
						end();
						switchToFailure(true);
						return;
					}
					// For example, a probe result of 30000 packets is cut to MAX_FLASH_PACKETS.
					mNbPacketsAvail = Math.min(MAX_FLASH_PACKETS, result.successResult.intValue());
					readFlash();
				}
			});
    	}
    	
    	private void readFlash()
    	{
    		IOxistarDevice dev = mAttachment.getDevice();
    		if (dev == null)
    		{
    			mLog.write(LOG_ERROR, "getDevice returned null");
    			end();
    			switchToFailure(true);
    			return;
    		}
    		switchToProgressDeterminate(0, getString(R.string.msg_reading_data_from_sensor), getString(R.string.msg_keep_sensor_close));
    		// Progress counts only packets not yet in mFlashData. For example, 1000 available with
    		// 400 already held gives a denominator of 600.
    		final int nbToReadF = mNbPacketsAvail - mFlashData.getNbNonNullPackets();
    		mLog.write(LOG_GENERAL, "Reading data... nb packets %d, already read %d", mNbPacketsAvail, mFlashData.getNbNonNullPackets());
    		// Requests the whole range 0 to mNbPacketsAvail - 1, passing mFlashData as the
    		// destination.
    		dev.readFlash(mFlashData, 0, mNbPacketsAvail - 1, new BaseOxistarDevice.ReadFlashContinueCommandListener() {
    			private int mNbRead;
				@Override
				public boolean continueCommand() {
					return mRunning;
				}

				@Override
				public void onPacketRead() {
					// Progress is in thousandths: after 150 of 600 packets it is 150 * 1000 / 600
					// = 250.
					setProgressDeterminate((++mNbRead * 1000) / nbToReadF);
				}

				@Override
				public void onResult(BaseOxistarDevice.ReadFlashResult result) {
					if (!mRunning)
						return;
					if (result.isFailure())
					{
						mLog.write(LOG_ERROR, "Could not read exam " + result.failureResult);
						end();
						switchToFailure(true);
						return;
					}
					mLog.write(LOG_GENERAL, "Read successful");
					// Saved before the switch to upload, so the read data outlives this workflow.
					mFlashData.save();
					finishSensorStep();
				}
			});
    	}
    	
    	/**
    	 * Ends the workflow first, clearing mRunning and detaching from the sensor, before the
    	 * activity moves to the upload stage.
    	 */
    	private void finishSensorStep()
    	{
			end();
			FinishExamActivity.this.finishSensorStep();
    	}
    	
    	//Public methods.
    	public boolean isRunning() { return(mRunning); }

    	/**
    	 * A second call returns at once. Clearing mRunning makes every later device callback
    	 * return early, and removing all handler callbacks stops the timeout and polling. It does
    	 * not change the screen; callers show their failure or next step afterwards.
    	 */
    	public void end()
    	{
    		if (!mRunning)
    			return;
    		mRunning = false;
    		mLog.write(LOG_GENERAL, "Cleaning up workflow...");
    		mHandler.removeCallbacksAndMessages(null);
    		OxistarManager.getInstance().removeLogSink(mOxistarLogSink);
    		OxistarManager.getInstance().detach(mAttachment);
    	}
    }
}
