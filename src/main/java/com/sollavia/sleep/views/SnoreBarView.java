/*
 * Draws a snore timeline: a row of equal-width bins, each BIN_SIZE_SECS long, shown as vertically
 * centred blocks whose height and colour grow with the bin value. Translucent circles mark sample
 * times, and an hour-labelled axis runs below. setData replaces the bins, sample times and start
 * clock time, then triggers a redraw. onDraw and onTouchEvent both convert between x and seconds
 * with the same scale, width over bins times BIN_SIZE_SECS, so a tap reports the seconds from the
 * chart start under its x.
 */
package com.sollavia.sleep.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

public class SnoreBarView extends View {

    public interface OnTimeClickListener {
        void onTimeClick(float time);
    }

    // preview blocks
    private static final int[] PREVIEW_COLORS = { 0xff83c443, 0xff99c443, 0xffafc443, 0xffc4c443, 0xffc4af43, 0xffc49943, 0xffc48443, 0xffc46e43, 0xffc45943, 0xffc44343 };

    // axis
    private static final float AXIS_DISTANCE_DP = 18;
    // bar
    private static final float BAR_HEIGHT_DP = 60;

    /** Bin size in seconds. */
    public static final int BIN_SIZE_SECS = 5 * 60;

    private final float DP;
    /**
     * A null or empty array set through setData makes onDraw draw nothing.
     */
    private int[] mBins = {0, 10, 20, 30, 20, 10, 0};
    private int mStartHour = 22;
    private int mStartMin = 40;
    private float[] mSampleTimeSecs;

    // preview blocks
    private Paint mPreviewBlockPaint;
    // axis
    private Paint mAxisPaint;
    private Paint mAxisTextPaint;
    // sample markers
    private Paint mSampleMarkerPaint;

    private OnTimeClickListener mOnTimeClickListener;

    public SnoreBarView(Context context, AttributeSet attrs) {
        
        super(context, attrs);

        DP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.getResources().getDisplayMetrics());

        // preview blocks
        mPreviewBlockPaint = new Paint();

        // axis
        mAxisPaint = new Paint();
        mAxisPaint.setColor(0xff999999);
        mAxisPaint.setStrokeWidth(1);

        mAxisTextPaint = new Paint();
        mAxisTextPaint.setColor(0xffffffff);
        mAxisTextPaint.setTextSize(12 * DP);
        mAxisTextPaint.setTextAlign(Paint.Align.CENTER);
        mAxisTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // sample markers
        mSampleMarkerPaint = new Paint();
        mSampleMarkerPaint.setColor(0x80ffffff);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        // Preferred height is bar plus axis band, 78dp; AT_MOST caps it, EXACTLY replaces it,
        // UNSPECIFIED keeps it.
        int h = (int) ((BAR_HEIGHT_DP + AXIS_DISTANCE_DP) * DP);
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.AT_MOST:
                h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
                break;
            case MeasureSpec.EXACTLY:
                h = MeasureSpec.getSize(heightMeasureSpec);
                break;
        }
        
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), h);

    }

    public void setData(int[] bins, float[] sampleTimeSecs, int startHour, int startMin) {
        
        mBins = bins;
        mStartHour = startHour;
        mStartMin = startMin;
        mSampleTimeSecs = sampleTimeSecs;
        invalidate();
        
    }

    @Override
    protected void onDraw(Canvas canvas) {
        
        int w = getWidth();
        int h = getHeight();

        if (mBins == null || mBins.length == 0) {
            return;
        }

        final float binWidth = (float) w / mBins.length;
        // Blocks are centred in the area above the axis band, so each grows equally up and down
        // from middleY.
        final float middleY = (h - AXIS_DISTANCE_DP * DP) / 2f;
        float axisY = h - AXIS_DISTANCE_DP * DP;

        mPreviewBlockPaint.setColor(PREVIEW_COLORS[0]);
        // render the "zero axis"
        canvas.drawRect(0f, middleY - 0.8f * DP, w, middleY + 0.8f * DP, mPreviewBlockPaint);

        // render a peak for every bin
        for (int i = 0; i < mBins.length; i++) {

            // scale the bin value down into snore points
            int snorePoints = mBins[i] / 7;

            // Bin values are integer-divided by 7, so values 0 to 6 draw no block.
            if (snorePoints == 0) {
                continue;
            }

            // Nine points fill BAR_HEIGHT_DP. A value of 35 gives 5 points, 5/9 of the height and
            // colour index 4, while 100 gives 14 points, capped at full height and the last
            // colour.
            float heightPercent = Math.min(snorePoints / 9f, 1f);
            float peakHeight = BAR_HEIGHT_DP * DP * heightPercent;

            float x = ((float) i * w / mBins.length);
            int colorIndex = Math.min(snorePoints - 1, PREVIEW_COLORS.length - 1);
            mPreviewBlockPaint.setColor(PREVIEW_COLORS[colorIndex]);
            canvas.drawRect(x, middleY - peakHeight / 2f, x + binWidth, middleY + peakHeight / 2f, mPreviewBlockPaint);
        }

        // draw sample markers
        if (mSampleTimeSecs != null) {
            for (float time : mSampleTimeSecs) {
                // With 12 bins (3600 s) and w = 600, a sample at 1800 s sits at x = 300.
                canvas.drawCircle(time * w / (mBins.length * BIN_SIZE_SECS), middleY, 5 * DP, mSampleMarkerPaint);
            }
        }

        // draw x axis
        canvas.drawLine(0f, axisY, w, axisY, mAxisPaint);
        // draw hours on x axis
        float hourInterval = (3600f * w) / (mBins.length * BIN_SIZE_SECS);
        // Labels start one hour before the start hour, at an offset of one hour plus mStartMin
        // left of x = 0. For a 22:40 start with 12 bins and w = 600, hourInterval is 600: 21h
        // lands at -1000, 22h at -400 and 23h at 200, which is 20 minutes in.
        int hour = mStartHour - 1;
        float offset = (-1 - mStartMin / 60f) * hourInterval;
        while (hour < 0) {
            hour += 24;
        }
        while (offset < w) {
            String hourStr = String.format(Locale.US, "%02dh", hour);
            float textWidth = mAxisTextPaint.measureText(hourStr) / 2;
            // Ticks and labels are drawn only when the centred text fits wholly inside the view;
            // the hour still advances for skipped ones.
            if (offset - textWidth >= 0f && offset + textWidth < w) {
                canvas.drawLine(offset, axisY - 5 * DP, offset, axisY + 5 * DP, mAxisPaint);
                canvas.drawText(hourStr, offset, axisY - mAxisTextPaint.ascent() + 6 * DP, mAxisTextPaint);
            }
            if (++hour == 24) {
                hour = 0;
            }
            offset += hourInterval;
        }
        
    }

    public void setOnTimeClickListener(OnTimeClickListener listener) {
        
        mOnTimeClickListener = listener;
        
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        // Fires on finger-up only; x 150 of 600 with 12 bins gives 900 s.
        if (event.getAction() == MotionEvent.ACTION_UP && mBins != null && mOnTimeClickListener != null) {
            float time = event.getX() / getWidth() * (mBins.length * BIN_SIZE_SECS);
            mOnTimeClickListener.onTimeClick(time);
        }
        // Returns true for every event so the view keeps receiving the gesture through ACTION_UP.
        return true;
        
    }
}
