/*
 * Shows a dialog that plays an exam's snore samples one at a time, with previous and next buttons.
 * Each call to start resets the player and the UI. If the sample has a waveform preview, start
 * downloads it first, and the audio download is chained after it whatever the outcome. The audio
 * file is then handed to the MediaPlayer, whose prepared listener starts playback and a Handler
 * loop that refreshes the clock and media bar every 100 ms. Failures show an error panel whose
 * button reruns start. Cancelling the dialog cancels the fetch, releases the player and clears the
 * Handler.
 */
package com.sollavia.sleep.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollavia.sleep.R;
import com.sollavia.sleep.cwebui.CWUISnoreSampleStackItem;
import com.sollavia.sleep.views.MediaBarView;
import com.sollavia.stdresult.Result;
import com.sollavia.webui.WUIAction;
import com.sollavia.webui.WUIContentFetcher;
import com.sollavia.webui.util.Controller;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

public class SnoreListenDialog {
    private final CWUISnoreSampleStackItem.SnoreResult mResult;
    private final Handler mHandler;
    private final MediaPlayer mMediaPlayer;

    private MediaBarView mMediaBar;
    private View mBtPlayPause;
    private ImageView mIvPlayPause;
    private ImageView mIvPrev;
    private ImageView mIvNext;
    private View mBtPrev;
    private View mBtNext;
    private TextView mTvErrorMsg;
    private TextView mBtErrorAction;
    private TextView mTvTime;
    private TextView mTvNbSample;
    private LinearLayout mLlError;
    private final AlertDialog mAlertDialog;
    /**
     * Seconds since midnight of the exam start in the exam's own time zone, e.g. 22:30:15 gives
     * 22*3600+30*60+15 = 81015.
     */
    private int mExamStartSecInDay;
    /**
     * Position in mResult.samples of the sample being played; -1 makes start cancel the dialog.
     */
    private int mIndex;
    /**
     * Preview normalised so its peak is 1. It is null when the sample has no preview or the
     * preview fetch failed, and is cleared on every start.
     */
    private float[] mPreview;
    /**
     * The running fetch, cancelled before each new fetch and when the dialog is cancelled.
     */
    private Controller mController;
    private SnoreListenDialog.OnUpdateSampleInfoListener mOnUpdateSampleInfoListener;

    public SnoreListenDialog(final Context context, final CWUISnoreSampleStackItem.SnoreResult result, final int index) {
        super();

        mIndex = index;
        mResult = result;
        // Bound to the looper of the constructing thread; the position loop runs there.
        mHandler = new Handler();
        mMediaPlayer = new MediaPlayer();
        // Instance field initialisers run before the constructor body, so these listener fields
        // are already assigned here.
        mMediaPlayer.setOnPreparedListener(mMediaPlayerOnPreparedListener);
        mMediaPlayer.setOnCompletionListener(mMediaPlayerOnCompletionListener);
        mMediaPlayer.setOnErrorListener(mMediaPlayerOnErrorListener);
        View view = View.inflate(context, R.layout.dialog_snore_listen, null);
        mMediaBar = view.findViewById(R.id.mediaBar);
        mMediaBar.setOnPositionUpdatedListener(mMediaBarOnPositionUpdatedListener);
        mBtPlayPause = view.findViewById(R.id.btPlayPause);
        mBtPlayPause.setOnClickListener(mBtPlayPauseClickListener);
        mIvPlayPause = view.findViewById(R.id.ivPlayPause);
        mIvPrev = view.findViewById(R.id.ivPrev);
        mIvNext = view.findViewById(R.id.ivNext);
        mBtPrev = view.findViewById(R.id.btPrev);
        mBtPrev.setOnClickListener(mBtPrevClickListener);
        mBtNext = view.findViewById(R.id.btNext);
        mBtNext.setOnClickListener(mBtNextClickListener);
        mTvErrorMsg = view.findViewById(R.id.tvErrorMsg);
        mBtErrorAction = view.findViewById(R.id.btErrorAction);
        mTvTime = view.findViewById(R.id.tvTime);
        mTvNbSample = view.findViewById(R.id.tvNbSample);
        mLlError = view.findViewById(R.id.llError);
        mAlertDialog = new AlertDialog.Builder(context)
                .setView(view)
                .create();
        mAlertDialog.setOnCancelListener(mOnCancelListener);
        Calendar cal = Calendar.getInstance(mResult.examTimeZone);
        cal.setTime(mResult.examStartTime);
        mExamStartSecInDay =
                cal.get(Calendar.HOUR_OF_DAY) * 3600 +
                        cal.get(Calendar.MINUTE) * 60 +
                        cal.get(Calendar.SECOND);
    }

    public void setOnUpdateSampleInfoListener(SnoreListenDialog.OnUpdateSampleInfoListener onUpdateSampleInfoListener) {
        mOnUpdateSampleInfoListener = onUpdateSampleInfoListener;
    }

    public void show() {
        // Shown first, so that the cancel for an index of -1 also closes it.
        mAlertDialog.show();
        start();
    }

    private void doPlay() {
        mIvPlayPause.setImageResource(R.drawable.ic_pause);
        // Rewinds to 0 when the position is within 100 ms of the end, e.g. after completion, so
        // Play replays the sample instead of stopping at once.
        if (mMediaPlayer.getCurrentPosition() > mMediaPlayer.getDuration() - 100) {
            mMediaPlayer.seekTo(0);
        }
        mMediaPlayer.start();
    }

    private void doPause() {
        mIvPlayPause.setImageResource(R.drawable.ic_play);
        mMediaPlayer.pause();
    }

    /**
     * Example: start 23:59:50 is 86390, timeSecs 5 and positionMs 7500 add 5 + 7, giving 86402,
     * which wraps to 2 and shows 00:00:02. timeSecs is truncated to whole seconds by the cast.
     */
    private void updatePlayTime(int positionMs) {
        // calculate the sample's time of day in seconds from the exam start time
        int examSec = mExamStartSecInDay + (int) mResult.samples[mIndex].timeSecs + positionMs / 1000;

        // convert number of seconds in day to HH:MM:SS
        examSec %= 86400; // 86400 secs = 24 hrs
        int examHour = examSec / 3600 % 24;
        int examMin = examSec / 60 % 60;
        int examSecInMin = examSec % 60;

        // set the view
        mTvTime.setText(String.format(Locale.US, "%02d:%02d:%02d", examHour, examMin, examSecInMin));
    }

    /**
     * Loads the sample at mIndex and resets the UI, the player and the position loop. It is called
     * on show, on prev or next, and on retry.
     */
    private void start() {
        if (mIndex == -1) {
            mAlertDialog.cancel();
            return;
        }

        if (mIndex == 0) {
            mBtPrev.setEnabled(false);
            mIvPrev.setAlpha(0.5f);
        } else {
            mBtPrev.setEnabled(true);
            mIvPrev.setAlpha(1f);
        }
        // With a single sample, both buttons end up disabled.
        if (mIndex == mResult.samples.length - 1) {
            mBtNext.setEnabled(false);
            mIvNext.setAlpha(0.5f);
        } else {
            mBtNext.setEnabled(true);
            mIvNext.setAlpha(1f);
        }
        // Integer addition runs before the string concatenation, so index 2 of 5 shows "3/5".
        mTvNbSample.setText(mIndex + 1 + "/" + mResult.samples.length);
        updatePlayTime(0);
        mLlError.setVisibility(View.GONE);
        mMediaBar.setVisibility(View.VISIBLE);
        mMediaBar.setData(MediaBarView.DATA_LOADING);
        mBtPlayPause.setEnabled(false);
        // The pause icon is shown while loading because playback starts automatically once the
        // player is prepared.
        mIvPlayPause.setImageResource(R.drawable.ic_pause);
        mIvPlayPause.setAlpha(0.5f);

        mPreview = null;
        // Returns the player to its idle state; setDataSource later in startFetchAudio needs that
        // state.
        mMediaPlayer.reset();
        // Stops the loop that would otherwise keep reporting the previous sample's position.
        mHandler.removeCallbacks(mUpdatePositionRunnable);

        if (mResult.samples[mIndex].hasPreview) {
            startFetchPreview();
        } else {
            startFetchAudio();
        }
    }

    private void startFetchPreview() {
        if (mController != null) {
            mController.cancel();
        }

        WUIAction action = new WUIAction("exam_result_snore_sample_preview" +
                "?examKey=" + mResult.examKey +
                "&sampleId=" + mResult.samples[mIndex].sampleId);
        mController = WUIContentFetcher.getInstance().startFetch(action, false,
                new WUIContentFetcher.FetchListener<Result<float[], Exception>>() {
                    @Override
                    public Result<float[], Exception> onWork(Result<WUIContentFetcher.FetchResult, Exception> fetchResult) {
                        if (fetchResult.isFailure()) {
                            return new Result<>(null, fetchResult.failureResult);
                        }
                        // The stream is opened before the content type check; any exception here
                        // becomes a failure Result.
                        try (InputStream is = new BufferedInputStream(new FileInputStream(fetchResult.successResult.file))) {
                            if (!fetchResult.successResult.contentType.startsWith("application/octet-stream")) {
                                throw new Exception("Bad response content type: " + fetchResult.successResult.contentType);
                            }
                            // One value per 2 bytes; an odd trailing byte is dropped by the
                            // division.
                            float[] preview = new float[(int) fetchResult.successResult.file.length() / 2];
                            float max = 0;
                            for (int i = 0; i < preview.length; ++i) {
                                int b0 = is.read();
                                int b1 = is.read();
                                // If the file ends early, the remaining entries stay 0.
                                if (b0 == -1 || b1 == -1) {
                                    break;
                                }
                                // Low byte first, read as an unsigned 0..65535 value and scaled by
                                // 1/32768, e.g. bytes 0x00,0x40 give 16384 and then 0.5.
                                int sample = ((b1 & 0xff) << 8) | (b0 & 0xff);
                                preview[i] = sample / 32768f;
                                max = Math.max(max, preview[i]);
                            }
                            // Guards the division when every value is 0, which would otherwise
                            // produce NaN.
                            if (max > 0) {
                                for (int i = 0; i < preview.length; ++i) {
                                    preview[i] /= max;
                                }
                            }

                            return new Result<>(preview, null);
                        } catch (Exception e) {
                            return new Result<>(null, e);
                        }
                    }

                    @Override
                    public void onPostWork(Result<float[], Exception> result) {
                        // A failed preview is ignored and only leaves mPreview null; the audio is
                        // still fetched.
                        if (result.isSuccess()) {
                            mPreview = result.successResult;
                        }
                        startFetchAudio();
                    }
                });
    }

    private void startFetchAudio() {
        if (mController != null) {
            mController.cancel();
        }
        WUIAction action = new WUIAction("exam_result_snore_sample_audio" +
                "?examKey=" + mResult.examKey +
                "&sampleId=" + mResult.samples[mIndex].sampleId);
        mController = WUIContentFetcher.getInstance().startFetch(action, false,
                new WUIContentFetcher.FetchListener<Result<File, Exception>>() {
                    @Override
                    public Result<File, Exception> onWork(Result<WUIContentFetcher.FetchResult, Exception> fetchResult) {
                        if (fetchResult.isFailure()) {
                            return new Result<>(null, fetchResult.failureResult);
                        }
                        try {
                            // Only an audio/mp4 response is accepted; anything else becomes a
                            // failure and shows the error panel.
                            if (!fetchResult.successResult.contentType.startsWith("audio/mp4")) {
                                throw new Exception("Bad response content type: " + fetchResult.successResult.contentType);
                            }
                            return new Result<>(fetchResult.successResult.file, null);
                        } catch (Exception e) {
                            return new Result<>(null, e);
                        }
                    }

                    @Override
                    public void onPostWork(Result<File, Exception> result) {
                        if (result.isFailure()) {
                            result.failureResult.printStackTrace();
                            switchToError();
                            return;
                        }
                        try {
                            // The downloaded file's path is given to the player; prepare() loads
                            // it synchronously.
                            mMediaPlayer.setDataSource(result.successResult.toString());
                            mMediaPlayer.prepare();
                        } catch (IOException e) {
                            // Routes the IOException through the player's error listener so it
                            // shows the same error panel as playback errors.
                            mMediaPlayerOnErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                            return;
                        }

                        // Replaces the loading state with the preview, which may be null. This
                        // happens only after the audio is prepared, so the preview is not shown if
                        // the audio fails.
                        mMediaBar.setData(mPreview);
                    }
                });
    }

    /**
     * Hides the media bar, shows a retry panel and disables play/pause until a later start
     * succeeds.
     */
    private void switchToError() {
        mMediaBar.setVisibility(View.GONE);
        mLlError.setVisibility(View.VISIBLE);
        mTvErrorMsg.setText(R.string.msg_could_not_fetch_content_internet);
        mBtErrorAction.setText(R.string.wui_try_again);
        // Retry reruns start for the same index, fetching the preview and audio again.
        mBtErrorAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                start();
            }
        });
        mBtPlayPause.setEnabled(false);
        mIvPlayPause.setImageResource(R.drawable.ic_play);
        mIvPlayPause.setAlpha(0.5f);
    }

    private final View.OnClickListener mBtPrevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Keeps mIndex in range; start still runs, and reloads the same sample, if the index
            // did not change.
            if (mIndex > 0) {
                mIndex--;
            }
            start();
        }
    };
    private final View.OnClickListener mBtNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Keeps mIndex below samples.length so start never indexes past the last sample.
            if (mIndex < mResult.samples.length - 1) {
                mIndex++;
            }
            start();
        }
    };
    private final MediaPlayer.OnPreparedListener mMediaPlayerOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Playback begins automatically; the play/pause button is enabled only from this
            // point.
            mediaPlayer.start();
            mBtPlayPause.setEnabled(true);
            mIvPlayPause.setAlpha(1f);
            // Starts the self-rescheduling position loop.
            mHandler.post(mUpdatePositionRunnable);
        }
    };
    private final MediaPlayer.OnErrorListener mMediaPlayerOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            switchToError();
            // Returning true marks the error as handled, so the MediaPlayer does not go on to call
            // the completion listener.
            return true;
        }
    };
    private final View.OnClickListener mBtPlayPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Toggles on the player's actual state rather than on the icon.
            if (mMediaPlayer.isPlaying()) {
                doPause();
            } else {
                doPlay();
            }
        }
    };
    private final MediaBarView.OnPositionUpdatedListener mMediaBarOnPositionUpdatedListener = new MediaBarView.OnPositionUpdatedListener() {
        @Override
        public void onPositionUpdated(double newPosition) {
            // newPosition is a fraction of the length, e.g. 0.25 of 8000 ms seeks to 2000 ms.
            mMediaPlayer.seekTo((int) (newPosition * mMediaPlayer.getDuration()));
        }
    };
    private final MediaPlayer.OnCompletionListener mMediaPlayerOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Only switches the icon to play; doPlay rewinds on the next press.
            doPause();
        }
    };
    private final Runnable mUpdatePositionRunnable = new Runnable() {
        @Override
        public void run() {
            updatePlayTime(mMediaPlayer.getCurrentPosition());
            // Gives the bar a 0..1 fraction, e.g. 2000 of 8000 ms is 0.25.
            mMediaBar.setPosition((double) mMediaPlayer.getCurrentPosition() / (double) mMediaPlayer.getDuration());
            // Reposts itself every 100 ms until start or the cancel listener removes it.
            mHandler.postDelayed(this, 100);
        }
    };
    private final DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            if (mController != null) {
                mController.cancel();
            }
            // Releases the player's resources when the dialog is dismissed by cancel.
            mMediaPlayer.release();
            // A null token clears every pending callback and message on this Handler, including
            // the position loop.
            mHandler.removeCallbacksAndMessages(null);
        }
    };

    public interface OnUpdateSampleInfoListener {
        void onUpdateSampleInfo();
    }
}
