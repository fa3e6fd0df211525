/*
 * Shows one exam's snore recording as a bar of preview levels with sample markers, loaded by exam
 * key from the web UI content fetcher. onCreateView inflates the layout, which puts the item into
 * its loading state and starts a fetch. The fetch's onWork turns the JSON response into a
 * SnoreResult. onPostWork then either stores that result and feeds the bar, or shows an error
 * panel whose retry button starts the fetch again. mController holds the current fetch and is
 * cancelled before a new one starts and on destroy; tapping the bar opens a listen dialog for the
 * nearest sample.
 */
package com.sollavia.sleep.cwebui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollavia.fileutils.FileUtil;
import com.sollavia.sleep.DateUtil;
import com.sollavia.sleep.R;
import com.sollavia.sleep.dialogs.SnoreListenDialog;
import com.sollavia.sleep.views.SnoreBarView;
import com.sollavia.stdresult.Result;
import com.sollavia.webui.WUIAction;
import com.sollavia.webui.WUIContentFetcher;
import com.sollavia.webui.WUIStack;
import com.sollavia.webui.WUIStackItem;
import com.sollavia.webui.WUIStackItemFactory;
import com.sollavia.webui.util.Controller;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class CWUISnoreSampleStackItem extends WUIStackItem {
    /**
     * Taken from the required "examKey" field; it is sent in the request query and copied into
     * each parsed SnoreResult.
     */
    private final String mExamKey;
    private LinearLayout mLlError;
    private TextView mTvErrorMsg;
    private TextView mBtErrorAction;
    private ProgressBar mPbLoading;
    private SnoreBarView mSnoreBar;
    /**
     * Set only by a successful fetch in onPostWork; read by updateSampleInfo and the time click
     * listener.
     */
    private SnoreResult mSnoreResult;
    private Controller mController;

    /**
     * Hides the spinner and bar and shows the error panel; the given listener replaces any earlier
     * one on the action button.
     */
    protected void switchToMessage(String msg, String btn, View.OnClickListener onClickListener) {
        mPbLoading.setVisibility(View.GONE);
        mSnoreBar.setVisibility(View.GONE);
        mLlError.setVisibility(View.VISIBLE);

        mTvErrorMsg.setText(msg);
        mBtErrorAction.setText(btn);
        mBtErrorAction.setOnClickListener(onClickListener);
    }

    protected void switchToLoading() {
        mPbLoading.setVisibility(View.VISIBLE);
        mSnoreBar.setVisibility(View.GONE);
        mLlError.setVisibility(View.GONE);
    }

    public CWUISnoreSampleStackItem(WUIStack stack, JSONObject jsonObject) throws Exception {
        super(stack, jsonObject);
        // getString throws when the key is absent, so construction fails through the declared
        // Exception.
        mExamKey = jsonObject.getString("examKey");
    }

    @Override
    protected void onDestroy() {
        // Stops the outstanding fetch so its result is not delivered to a torn-down item.
        if (mController != null)
            mController.cancel();

        super.onDestroy();
    }

    @Override
    public View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.cwui_stack_item_snore_sample, container, false);

        mLlError = view.findViewById(R.id.llError);
        mTvErrorMsg = view.findViewById(R.id.tvErrorMsg);
        mBtErrorAction = view.findViewById(R.id.btErrorAction);
        mPbLoading = view.findViewById(R.id.pbLoading);
        mSnoreBar = view.findViewById(R.id.snoreBar);

        mSnoreBar.setOnTimeClickListener(mSnoreBarOnTimeClickListener);

        // A fetch starts every time the view is created, which is why startFetchData cancels any
        // earlier controller first.
        startFetchData();

        applyMargins(view);

        return view;
    }

    private final SnoreBarView.OnTimeClickListener mSnoreBarOnTimeClickListener = new SnoreBarView.OnTimeClickListener() {
        @Override
        public void onTimeClick(float timeSecs) {
            // Find the sample closest to the clicked time
            int minSampleIdx = -1;
            // NaN means no candidate yet, so the first sample always wins; later ones replace it
            // only when strictly closer, so ties keep the earlier index. Samples at 10, 30 and 50
            // s with a tap at 38 s give diffs 28, 8 and 12, so index 1 is chosen.
            float minDiffSecs = Float.NaN;
            for (int i = 0; i < mSnoreResult.samples.length; ++i) {
                float diffSecs = Math.abs(timeSecs - mSnoreResult.samples[i].timeSecs);

                if (Float.isNaN(minDiffSecs) || (diffSecs < minDiffSecs)) {
                    minSampleIdx = i;
                    minDiffSecs = diffSecs;
                }
            }

            // Reached only when the samples array is empty.
            if (minSampleIdx == -1)
                return;

            new SnoreListenDialog(getActivity(), mSnoreResult, minSampleIdx).show();
        }
    };

    private void updateSampleInfo() {
        // The calendar uses the exam's time zone, so the hour and minute handed to the bar are the
        // exam's local start time, not the device's.
        Calendar examStartTimeCalendar = Calendar.getInstance(mSnoreResult.examTimeZone);
        examStartTimeCalendar.setTime(mSnoreResult.examStartTime);

        // Only sample times go to the bar; it draws them over the preview levels.
        float[] times = new float[mSnoreResult.samples.length];
        for (int i = 0; i < times.length; ++i)
            times[i] = mSnoreResult.samples[i].timeSecs;

        mSnoreBar.setData(mSnoreResult.preview, times, examStartTimeCalendar.get(Calendar.HOUR_OF_DAY),
                examStartTimeCalendar.get(Calendar.MINUTE));
    }

    private void startFetchData() {
        switchToLoading();

        WUIAction action = new WUIAction("exam_result_snore?examKey=" + mExamKey);
        // Common action fields are added before the request is issued.
        getActivity().putCommonActionFields(action.fields);

        if (mController != null)
            mController.cancel();

        mController = WUIContentFetcher.getInstance().startFetch(action, false, new WUIContentFetcher.FetchListener<Result<SnoreResult, Exception>>() {
            @Override
            public Result<SnoreResult, Exception> onWork(Result<WUIContentFetcher.FetchResult, Exception> result) {
                // A fetch failure is passed through as the same exception.
                if (result.isFailure())
                    return new Result<>(null, result.failureResult);

                SnoreResult res;
                try {
                    String json = FileUtil.readFullyToString(result.successResult.file, StandardCharsets.UTF_8);
                    JSONObject jObj = new JSONObject(json);
                    // Any value other than "ok", including a missing field read as an empty
                    // string, becomes an exception carrying the server's error text.
                    if (!jObj.optString("result").equals("ok"))
                        throw new Exception("Request error: " + jObj.optString("error"));

                    JSONArray previewJSONArray = jObj.getJSONArray("preview");
                    JSONArray samplesJSONArray = jObj.getJSONArray("samples");

                    res = new SnoreResult();
                    res.examKey = mExamKey;
                    // examStartTime arrives as a Unix timestamp.
                    res.examStartTime = DateUtil.fromUnixTimestamp(jObj.getLong("examStartTime"));
                    res.examTimeZone = DateUtil.timeZoneFromString(jObj.getString("examTimeZone"));

                    res.preview = new int[previewJSONArray.length()];
                    for (int i = 0, l = previewJSONArray.length(); i < l; ++i)
                        res.preview[i] = previewJSONArray.getInt(i);

                    res.samples = new SnoreSample[samplesJSONArray.length()];
                    for (int i = 0, l = samplesJSONArray.length(); i < l; ++i) {
                        JSONObject sampleObj = samplesJSONArray.getJSONObject(i);
                        JSONArray eventTimeSecsArray = sampleObj.getJSONArray("eventTimeSecs");

                        SnoreSample sample = res.samples[i] = new SnoreSample();
                        sample.sampleId = sampleObj.getString("sampleId");
                        // optBoolean yields false when the field is missing.
                        sample.hasPreview = sampleObj.optBoolean("hasPreview");
                        // Values are read as double and narrowed to float, the type the bar and
                        // click lookup use.
                        sample.timeSecs = (float)sampleObj.getDouble("timeSecs");
                        sample.eventTimeSecs = new float[eventTimeSecsArray.length()];

                        for (int j = 0, m = eventTimeSecsArray.length(); j < m; ++j)
                            sample.eventTimeSecs[j] = (float)eventTimeSecsArray.getDouble(j);
                    }
                } catch (Exception e) {
                    // Any read or parse failure becomes a failure Result, so onPostWork shows the
                    // retry panel.
                    return new Result<>(null, e);
                }

                return new Result<>(res, null);
            }

            @Override
            public void onPostWork(Result<SnoreResult, Exception> result) {
                // Drops the result once the layout is destroyed, so views that no longer exist are
                // not touched.
                if (getLayout().isDestroyed())
                    return;    // ignore

                if (result.isSuccess()) {
                    mSnoreResult = result.successResult;

                    updateSampleInfo();

                    // The success state is set here directly because neither switch helper shows
                    // the bar.
                    mPbLoading.setVisibility(View.GONE);
                    mLlError.setVisibility(View.GONE);
                    mSnoreBar.setVisibility(View.VISIBLE);
                } else {
                    switchToMessage(getActivity().getString(R.string.msg_error_fetching_snore_samples),
                            getActivity().getString(R.string.wui_try_again), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Retrying reruns the whole fetch, which first switches back
                                    // to the loading state.
                                    startFetchData();
                                }
                            });
                }
            }
        });
    }

    /**
     * Builds the item from the stack item's JSON, so a missing examKey surfaces as this method's
     * exception.
     */
    public static class Factory implements WUIStackItemFactory {
        @Override
        public WUIStackItem newInstance(WUIStack stack, JSONObject jsonObject) throws Exception {
            return new CWUISnoreSampleStackItem(stack, jsonObject);
        }
    }

    /**
     * Passed whole to SnoreListenDialog together with the chosen sample index.
     */
    public static class SnoreResult {
        public String examKey;
        public Date examStartTime;
        public TimeZone examTimeZone;
        public int[] preview;
        public SnoreSample[] samples;
    }

    public static class SnoreSample {
        public String sampleId;
        public boolean hasPreview;
        /**
         * On the same scale as the time the bar reports on click, since the nearest-sample search
         * compares the two directly.
         */
        public float timeSecs;
        public float[] eventTimeSecs;
    }
}
