/*
 * Shows a sleep exam plot inside a web UI stack. It fetches a binary file from the configured
 * source and reads the data series in section UID 1. From it, it draws two bitmaps: a fixed-width
 * overlay with axis labels and captions, and a plot whose width grows with the packet count.
 * onCreateView starts the fetch and shows a spinner. onWork parses and draws; onPostWork shows the
 * bitmaps or an error view whose button retries. mController tracks the one fetch in flight: a new
 * fetch cancels the old one, and onDestroy cancels it too.
 */
package com.sollavia.sleep.cwebui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollavia.bxfile.container.BXFileReader;
import com.sollavia.bxfile.container.BXSectionInputStream;
import com.sollavia.bxfile.dataseries.BXDataSeriesReader;
import com.sollavia.bxfile.dataseries.Field;
import com.sollavia.bxfile.util.FixedLengthBufferedInputStream;
import com.sollavia.sleep.R;
import com.sollavia.stdresult.Result;
import com.sollavia.webui.WUIAction;
import com.sollavia.webui.WUIContentFetcher;
import com.sollavia.webui.WUIStack;
import com.sollavia.webui.WUIStackItem;
import com.sollavia.webui.WUIStackItemFactory;
import com.sollavia.webui.util.Controller;

import java.util.Locale;

import org.json.JSONObject;

public class CWUIExamPlotStackItem extends WUIStackItem {

    private final String mSrc;

    /**
     * Clock time at which the recording starts. It is used only to place and label the hourly
     * ticks on the x axis.
     */
    private final int mStartHour;
    private final int mStartMin;

    private static final int PLOT_SPO2_MIN_VALUE = 50;
    private static final int PLOT_SPO2_MAX_VALUE = 100;
    private static final int PLOT_HR_MIN_VALUE = 40;
    private static final int PLOT_HR_MAX_VALUE = 120;
    private static final float PLOT_MOVEMENT_MAX_VALUE = 100;
    /**
     * Horizontal scale: each packet is drawn one second apart, so one hour spans 3600 × 0.04 = 144
     * dp.
     */
    private static final float PLOT_DP_PER_SECOND = 0.04f;
    private static final int PLOT_SPO2_GRID_STEP = 10;
    private static final int PLOT_HR_GRID_STEP = 20;

    /**
     * Vertical layout in dp within a 400 dp tall bitmap. SpO2 band 24–104, desaturation band
     * 144–174, heart rate band 214 and below, movement band from 334.
     */
    private static final float PLOT_OVERLAY_WIDTH_DP = 200;
    private static final float PLOT_HEIGHT_DP = 400;
    private static final float PLOT_SPO2_TOP_DP = 24;
    private static final float PLOT_SPO2_HEIGHT_DP = 80;
    private static final float PLOT_DESSAT_TOP_DP = 144;
    private static final float PLOT_DESSAT_HEIGHT_DP = 30;
    private static final float PLOT_HR_TOP_DP = 214;
    private static final float PLOT_HR_HEIGHT_DP = 80;
    private static final float PLOT_MOVEMENT_TOP_DP = 334;
    private static final float PLOT_MOVEMENT_HEIGHT_DP = 40;
    private static final float PLOT_Y_AXIS_X_DP = 40;

    private LinearLayout mLlPlotError;
    private RelativeLayout mRlPlotResult;

    private TextView mTvPlotErrorMsg;
    private TextView mBtPlotErrorAction;

    private ImageView mIvPlotOverlay;
    private ImageView mIvPlot;

    private ProgressBar mPbPlotLoading;

    /**
     * Set in onPostWork just before switchToPlot, which reads it. It must not be null when
     * switchToPlot runs.
     */
    private PlotElements mPlotElements;
    /**
     * Handle for the fetch in flight. It stays null until the first startFetchPlot.
     */
    private Controller mController;

    /**
     * The JSON must hold "src", "startHour" and "startMin". org.json getString and getInt throw
     * when a key is missing or mistyped, and the declared Exception lets that failure reach the
     * factory caller.
     */
    public CWUIExamPlotStackItem(WUIStack parent, JSONObject jsonObject) throws Exception {
        super(parent, jsonObject);

        mSrc = jsonObject.getString("src");
        mStartHour = jsonObject.getInt("startHour");
        mStartMin = jsonObject.getInt("startMin");
    }

    /**
     * The three show methods keep exactly one of error view, result view and spinner visible. All
     * of them need the views found in onCreateView.
     */
    private void switchToLoading() {
        mLlPlotError.setVisibility(View.GONE);
        mRlPlotResult.setVisibility(View.GONE);
        mPbPlotLoading.setVisibility(View.VISIBLE);
    }

    private void switchToPlot() {
        mLlPlotError.setVisibility(View.GONE);
        mRlPlotResult.setVisibility(View.VISIBLE);
        mPbPlotLoading.setVisibility(View.GONE);
        mIvPlotOverlay.setImageBitmap(mPlotElements.overlayBitmap);
        mIvPlot.setImageBitmap(mPlotElements.plotBitmap);
    }

    private void switchToError() {
        mLlPlotError.setVisibility(View.VISIBLE);
        mRlPlotResult.setVisibility(View.GONE);
        mPbPlotLoading.setVisibility(View.GONE);

        mTvPlotErrorMsg.setText(R.string.msg_error_fetch_plot);
        mBtPlotErrorAction.setText(R.string.wui_try_again);
        // Retry runs the whole fetch again, which first switches back to the spinner.
        mBtPlotErrorAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFetchPlot();
            }
        });
    }

    @Override
    public View onCreateView(ViewGroup vg, Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.cwui_stack_item_exam_plot, vg, false);

        mLlPlotError = v.findViewById(R.id.llPlotError);
        mRlPlotResult = v.findViewById(R.id.rlPlotResult);

        mTvPlotErrorMsg = v.findViewById(R.id.tvPlotErrorMsg);
        mBtPlotErrorAction = v.findViewById(R.id.btPlotErrorAction);

        mIvPlotOverlay = v.findViewById(R.id.ivPlotOverlay);
        mIvPlot = v.findViewById(R.id.ivPlot);

        mPbPlotLoading = v.findViewById(R.id.pbPlotLoading);

        // The fetch starts only after every view field is assigned, because switchToLoading uses
        // them at once.
        startFetchPlot();
        applyMargins(v);
        return v;
    }

    @Override
    protected void onDestroy() {
        // The null check covers an item destroyed before onCreateView ever ran.
        if (mController != null) {
            mController.cancel();
        }

        super.onDestroy();
    }

    private void startFetchPlot() {
        switchToLoading();

        WUIAction action = new WUIAction(mSrc);
        getActivity().putCommonActionFields(action.fields);

        // Cancelling the earlier fetch keeps a retry from leaving two fetches racing to update the
        // same views.
        if (mController != null) {
            mController.cancel();
        }
        mController = WUIContentFetcher.getInstance().startFetch(action, false, new WUIContentFetcher.FetchListener<Result<PlotElements, Exception>>() {
            @Override
            public Result<PlotElements, Exception> onWork(Result<WUIContentFetcher.FetchResult, Exception> result) {
                // A failed download is passed on unchanged, so onPostWork shows the error view.
                if (result.isFailure()) {
                    return new Result<>(null, result.failureResult);
                }

                try {
                    // Try-with-resources closes the reader on every path. The loop skips sections
                    // until it meets UID 1. That first match either returns a result or throws;
                    // reaching EOF without one throws "Section not found".
                    try (BXFileReader file = new BXFileReader(result.successResult.file)) {
                        while (!file.isEOF()) {
                            if (file.getSectionUID() == 1) {
                                BXSectionInputStream in = file.openSection();
                                if (in != null) {
                                    BXDataSeriesReader reader = new BXDataSeriesReader(new FixedLengthBufferedInputStream(in));
                                    reader.findField(Field.UID.STATUS, 0);
                                    // All four series are looked up by UID with index 0. If any is
                                    // absent the parse fails instead of drawing a partial plot.
                                    Field spo2 = reader.findField(Field.UID.SPO2, 0);
                                    Field event = reader.findField(Field.UID.DESSATURATION, 0);
                                    Field hr = reader.findField(Field.UID.HEART_RATE, 0);
                                    Field movement = reader.findField(Field.UID.MOVEMENT, 0);

                                    if (spo2 == null ||
                                        event == null ||
                                        hr == null ||
                                        movement == null) {
                                        throw new Exception("Missing required data series field");
                                    }

                                    // Pixels per dp on this display. Every dp constant below is
                                    // multiplied by it to get pixels.
                                    float px1 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                            1, getActivity().getResources().getDisplayMetrics());
                                    float plotWPx = px1 * PLOT_DP_PER_SECOND;
                                    float plotYAxisX = px1 * PLOT_Y_AXIS_X_DP;
                                    float plotGridSpo2W = PLOT_SPO2_GRID_STEP * px1;
                                    float textSizeAxis = 14 * px1;
                                    float textSizePlot = 12 * px1;
                                    float plotSpo2Y = PLOT_SPO2_TOP_DP * px1;
                                    float plotSpo2H = PLOT_SPO2_HEIGHT_DP * px1;
                                    float plotHrY = PLOT_HR_TOP_DP * px1;
                                    float plotDesatY = PLOT_DESSAT_TOP_DP * px1;
                                    float plotDesatH = PLOT_DESSAT_HEIGHT_DP * px1;
                                    float plotMoveY = PLOT_MOVEMENT_TOP_DP * px1;
                                    int overlayW = (int)(PLOT_OVERLAY_WIDTH_DP * px1);
                                    int plotH = (int)(PLOT_HEIGHT_DP * px1);

                                    // Width is packets × 0.04 dp × px1, truncated to int. For
                                    // example, 3600 packets at px1 = 3 gives 432 px. At px1 = 1,
                                    // fewer than 25 packets truncates to 0, which would make
                                    // createBitmap fail, so it is rejected here.
                                    int plotW = (int)(reader.getPacketCount() * plotWPx);
                                    if (plotW == 0) {
                                        throw new Exception("Zero width");
                                    }

                                    Bitmap overlayBitmap = Bitmap.createBitmap(overlayW, plotH, Bitmap.Config.ARGB_8888);
                                    Canvas overlayCanvas = new Canvas(overlayBitmap);
                                    Bitmap plotBitmap = Bitmap.createBitmap(plotW, plotH, Bitmap.Config.ARGB_8888);
                                    Canvas plotCanvas = new Canvas(plotBitmap);

                                    Paint whitePlot = new Paint();
                                    whitePlot.setColor(Color.WHITE);
                                    whitePlot.setTextSize(textSizePlot);
                                    whitePlot.setFlags(Paint.ANTI_ALIAS_FLAG);
                                    Paint whiteOverlay = new Paint();
                                    whiteOverlay.setColor(0x99FFFFFF);
                                    whiteOverlay.setTextSize(textSizeAxis);
                                    whiteOverlay.setFlags(Paint.ANTI_ALIAS_FLAG);
                                    Paint grey = new Paint();
                                    grey.setColor(0xFF999999);
                                    Paint green = new Paint();
                                    green.setColor(ContextCompat.getColor(getActivity(), R.color.qn_green));

                                    //Draw data text in overlay
                                    overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
                                    whitePlot.setTextAlign(Paint.Align.RIGHT);
                                    // Offset that moves a baseline so the text is centred
                                    // vertically on the grid y. It is half the text height
                                    // measured from the ascent.
                                    float whitePlotTextYShift = -whitePlot.ascent() - (whitePlot.descent() - whitePlot.ascent()) / 2;
                                    //SpO2 Y axis
                                    for (int i = PLOT_SPO2_MIN_VALUE; i <= PLOT_SPO2_MAX_VALUE; i += PLOT_SPO2_GRID_STEP) {
                                        // Maps 50..100 onto the band bottom..top. For i = 70: 24 +
                                        // 80 − 20 × 80 / 50 = 72 dp.
                                        float y = plotSpo2Y + plotSpo2H - (i - PLOT_SPO2_MIN_VALUE) * plotSpo2H / (PLOT_SPO2_MAX_VALUE - PLOT_SPO2_MIN_VALUE);
                                        overlayCanvas.drawText(String.format(Locale.US, "%d", i), plotYAxisX - 0.7f * plotGridSpo2W, y + whitePlotTextYShift, whitePlot);
                                        //Grid
                                        overlayCanvas.drawLine(plotYAxisX - 0.5f * plotGridSpo2W, y, plotYAxisX + 0.5f * plotGridSpo2W, y, grey);
                                    }
                                    //HR Y axis
                                    for (int i = PLOT_HR_MIN_VALUE; i <= PLOT_HR_MAX_VALUE; i += PLOT_HR_GRID_STEP) {
                                        // The heart rate scale maps 40..120 across plotSpo2H below
                                        // plotHrY. For i = 80: 214 + 80 − 40 × 80 / 80 = 254 dp.
                                        float y = plotHrY + plotSpo2H - (i - PLOT_HR_MIN_VALUE) * plotSpo2H / (PLOT_HR_MAX_VALUE - PLOT_HR_MIN_VALUE);
                                        overlayCanvas.drawText(String.format(Locale.US, "%d", i), plotYAxisX - 0.7f * plotGridSpo2W, y + whitePlotTextYShift, whitePlot);
                                        //Grid
                                        overlayCanvas.drawLine(plotYAxisX - 0.5f * plotGridSpo2W, y, plotYAxisX + 0.5f * plotGridSpo2W, y, grey);
                                    }
                                    //Texts
                                    overlayCanvas.drawText(getActivity().getString(R.string.msg_spo2), plotYAxisX, plotSpo2Y - whiteOverlay.descent(), whiteOverlay);
                                    overlayCanvas.drawText(getActivity().getString(R.string.msg_hr), plotYAxisX, plotHrY - whiteOverlay.descent(), whiteOverlay);
                                    overlayCanvas.drawText(getActivity().getString(R.string.msg_desaturations), plotYAxisX, plotDesatY - whiteOverlay.descent(), whiteOverlay);
                                    overlayCanvas.drawText(getActivity().getString(R.string.msg_movement), plotYAxisX, plotMoveY - whiteOverlay.descent(), whiteOverlay);

                                    plotCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
                                    //Draw x axis
                                    float[] yCoordinates = new float[] {
                                            plotSpo2Y + plotSpo2H,
                                            plotHrY + plotSpo2H,
                                            plotMoveY + plotYAxisX,
                                            plotDesatY + plotDesatH
                                    };
                                    for (float y : yCoordinates) {
                                        plotCanvas.drawLine(0, y, plotW, y, grey);
                                    }
                                    //Draw hours
                                    float x = (3600 - mStartMin * 60) * plotWPx;
                                    int hour = (mStartHour + 1) % 24;
                                    whitePlot.setTextAlign(Paint.Align.CENTER);
                                    // Each hour puts a short vertical tick and a label under every
                                    // baseline, until x passes the bitmap width.
                                    while (x < plotW) {
                                        for (float y : yCoordinates) {
                                            //Grid
                                            plotCanvas.drawLine(x, y - 0.5f * plotGridSpo2W, x, y + 0.5f * plotGridSpo2W, grey);
                                            // −ascent pushes the baseline down by the text height,
                                            // so the label's top sits 0.7 grid steps below the
                                            // axis.
                                            plotCanvas.drawText(String.format(Locale.US, "%02dh", hour), x, y + 0.7f * plotGridSpo2W - whitePlot.ascent(), whitePlot);
                                        }
                                        x += 3600 * plotWPx;
                                        hour = (hour + 1) % 24;
                                    }

                                    int index = 0;
                                    // NaN previous values mean a line segment is drawn only
                                    // between two consecutive valid samples. The first packet and
                                    // any NaN sample therefore break the trace instead of joining
                                    // across the gap.
                                    float prevYPoint = Float.NaN, prevHrPoint = Float.NaN;
                                    while (reader.readPacket()) {
                                        double val = spo2.asPhysValue();
                                        // Values are clamped before mapping, so readings outside
                                        // 50..100 draw along the band edge instead of leaving the
                                        // band.
                                        float yPoint = !Double.isNaN(val) ? plotSpo2Y + plotSpo2H - ((float)limitRange(val, PLOT_SPO2_MIN_VALUE, PLOT_SPO2_MAX_VALUE) - PLOT_SPO2_MIN_VALUE) * plotSpo2H / (PLOT_SPO2_MAX_VALUE - PLOT_SPO2_MIN_VALUE) : Float.NaN;
                                        if (!Float.isNaN(yPoint) && !Float.isNaN(prevYPoint)) {
                                            plotCanvas.drawLine((index - 1) * plotWPx, prevYPoint, index * plotWPx, yPoint, green);
                                        }

                                        val = hr.asPhysValue();
                                        float hrPoint = !Double.isNaN(val) ? plotHrY + plotSpo2H - ((float)limitRange(val, PLOT_HR_MIN_VALUE, PLOT_HR_MAX_VALUE) - PLOT_HR_MIN_VALUE) * plotSpo2H / (PLOT_HR_MAX_VALUE - PLOT_HR_MIN_VALUE) : Float.NaN;
                                        if (!Float.isNaN(hrPoint) && !Float.isNaN(prevHrPoint)) {
                                            plotCanvas.drawLine((index - 1) * plotWPx, prevHrPoint, index * plotWPx, hrPoint, green);
                                        }

                                        // Centre of the 40 dp movement band. Bars grow
                                        // symmetrically above and below this line.
                                        float midY = plotMoveY + plotYAxisX / 2;
                                        // At least one pixel wide, so bars stay visible when a
                                        // packet is narrower than a pixel (0.04 × 3 = 0.12 px).
                                        float fixedW = Math.max(plotWPx, 1);

                                        //Movement amplitude
                                        val = movement.asPhysValue();
                                        // Movement of 5 or less draws nothing. Half-height is val
                                        // × 20 dp / 100, so a value of 100 fills the band and 50
                                        // fills half of it.
                                        if (!Double.isNaN(val) && (val > 5)) {
                                            float movementH = (float)(val * plotYAxisX / 2 / PLOT_MOVEMENT_MAX_VALUE);

                                            plotCanvas.drawRect(index * plotWPx, midY - movementH, index * plotWPx + fixedW, midY + movementH, green);
                                        }

                                        //Desaturations events
                                        if (event.getUInt8() != 0) {
                                            plotCanvas.drawLine(index * plotWPx, plotDesatY, index * plotWPx, plotDesatY + plotDesatH, green);
                                        }

                                        // The previous points are updated only after drawing, so
                                        // the next packet connects from this one. A NaN stored
                                        // here suppresses the next segment.
                                        index++;
                                        prevYPoint = yPoint;
                                        prevHrPoint = hrPoint;
                                    }

                                    PlotElements plotElements = new PlotElements(overlayBitmap, plotBitmap);
                                    return new Result<PlotElements, Exception>(plotElements, null);
                                } else {
                                    throw new Exception("Section not found");
                                }
                            } else {
                                file.skipSection();
                            }
                        }
                        throw new Exception("Section not found");
                    }
                } catch (Exception ex) {
                    // Any exception from parsing, geometry or bitmap creation becomes a failure
                    // Result, which leads to the error view with retry.
                    return new Result<PlotElements, Exception>(null, ex);
                }
            }

            @Override
            public void onPostWork(Result<PlotElements, Exception> res) {
                // A destroyed layout means the views may no longer be shown, so the result is
                // dropped without touching them.
                if (getLayout().isDestroyed()) {
                    Log.d("CWUIExamPlotStackItem", "destroyed, quitting...");
                    return;
                }

                if (res.isSuccess()) {
                    mPlotElements = res.successResult;
                    switchToPlot();
                } else {
                    switchToError();
                }
            }
        });
    }

    /**
     * Clamps to [min, max]. NaN fails both comparisons and comes back unchanged, but callers check
     * for NaN first.
     */
    private static double limitRange(double val, double min, double max) {
        if (val < min) {
            return min;
        } else if (val > max) {
            return max;
        } else {
            return val;
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------

    private static class PlotElements {
        /**
         * Holds the two bitmaps drawn in onWork so that onPostWork can put them on the image views
         * together.
         */
        public PlotElements(Bitmap overlayBitmap, Bitmap plotBitmap) {
            this.overlayBitmap = overlayBitmap;
            this.plotBitmap = plotBitmap;
        }

        public Bitmap overlayBitmap;
        public Bitmap plotBitmap;
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------

    public static class Factory implements WUIStackItemFactory {
        @Override
        public WUIStackItem newInstance(WUIStack parent, JSONObject jsonObject) throws Exception {
            // Creates the item from its JSON description. Missing keys surface here as the
            // constructor's exception.
            return new CWUIExamPlotStackItem(parent, jsonObject);
        }
    }
}
