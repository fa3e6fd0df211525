/*
 * A vertical scroll wheel for picking an integer from mMin to mMax inclusive. The position is held
 * as a pixel offset, mOffset: 0 centres mMin, and each further value lies one row height,
 * mOffsetPerValuePx, further on. getValue rounds the offset to the nearest row, and with wrap on
 * the rows repeat modulo the range. Dragging moves the offset directly, and a sampler posted every
 * 100 ms keeps an older touch sample for measuring fling speed. On release, a ValueAnimator
 * settles on a row; a new touch, setValue or setBounds cancels a running animation first.
 */
package com.sollavia.webui.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.sollavia.webui.R;

public class MyPickerView extends View {
    public enum Alignment {
        LEFT,
        CENTER,
    }

    public interface OnFormatListener {
        public String format(int value);
    }

    /**
     * Row height in pixels, which is also the offset change that moves the wheel by one value.
     */
    private int mOffsetPerValuePx;

    private int mMin = 0;
    private int mMax = 100;

    private float mOffset = 0f;

    private Paint mBorderPaint;
    private float mBaseTextSizeDp = 20f;
    private Paint mTextPaint;

    private boolean mWrap;
    private String mUnitText = null;
    private Alignment mAlignment = Alignment.LEFT;

    private float DP;

    private float mTouchY;
    private ValueAnimator mValueAnimator;

    /**
     * The default listener prints the plain number; it is also used when null is passed to
     * setOnFormatListener.
     */
    private OnFormatListener mDefaultFormatListener = new MyPickerView.OnFormatListener() {
        @Override
        public String format(int value) {
            return Integer.toString(value);
        }
    };

    private OnFormatListener mOnFormatListener = mDefaultFormatListener;

    /**
     * Three touch samples: slot 2 holds the latest move, and slot 0 lags it by one to two sampler
     * ticks and serves as the fling reference.
     */
    private float[] mRecentY = new float[3];
    private long[] mRecentTime = new long[3];

    private Handler mEventRecorderHandler;

    public MyPickerView(Context context) {
        super(context);
        init();
    }

    public MyPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        DP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics());

        TypedValue colorAccentValue = new TypedValue();

        TypedArray ta = getContext().obtainStyledAttributes(colorAccentValue.data, new int[] { R.attr.colorAccent });

        // With the default 20 dp text, rows are 45 dp apart.
        mOffsetPerValuePx = (int) (mBaseTextSizeDp * 2.25 * DP);

        mBorderPaint = new Paint();
        mBorderPaint.setColor(ta.getColor(0, 0));

        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(18 * DP);
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // The sampler runs on the looper of the thread that built the view.
        mEventRecorderHandler = new Handler(Looper.myLooper());

        ta.recycle();
    }

    /**
     * Set border color.
     * The border is drawn at top/bottom boundaries around the current selected value
     */
    public void setBorderColor(int color)
    {
        mBorderPaint.setColor(color);
        invalidate();
    }

    /**
     * Set text color and size.
     * Text color is the color for "current" value, and is partially transparent for "inactive" values.
     */
    public void setFont(float baseTextSizeDp, int color)
    {
        mBaseTextSizeDp = baseTextSizeDp;
        int oldOffsetPerValuePx = mOffsetPerValuePx;
        mOffsetPerValuePx = (int) (mBaseTextSizeDp * 2.25 * DP);
        // The offset is rescaled to the new row height, so the value shown stays the same.
        mOffset = mOffset / oldOffsetPerValuePx * mOffsetPerValuePx;
        mTextPaint.setColor(color);

        invalidate();
    }

    public void setUnitText(String text)
    {
        mUnitText = text;
        invalidate();
    }

    public void setWrap(boolean wrap)
    {
        mWrap = wrap;
        // Leaving wrap mode folds the offset into one lap of the range, so it no longer counts
        // extra turns.
        if (!wrap)
            wrapOffset();
        invalidate();
    }

    public void setOnFormatListener(OnFormatListener listener)
    {
        if (listener != null)
            mOnFormatListener = listener;
        else
            mOnFormatListener = mDefaultFormatListener;
    }

    /**
     * @param min min value for the picker, included
     * @param max max value for the picker, included
     */
    public void setBounds(int min, int max)
    {
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator = null;
        }

        mMin = min;
        mMax = max;

        // Clamping keeps the old offset inside the new range, so the shown value can change: with
        // min 0, an offset at value 50 and a new max of 30, the wheel lands on 30.
        constrainOffset();

        invalidate();
    }

    public void setAlignment(Alignment alignment)
    {
        mAlignment = alignment;
        invalidate();
    }

    public void setValue(int value)
    {
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator = null;
        }

        // Values outside the bounds are clamped: with min 10, max 20 and 45 px rows, setValue(25)
        // gives 675, which is clamped to 450 and reads back as 20.
        mOffset = (value - mMin) * mOffsetPerValuePx;

        constrainOffset();

        invalidate();
    }

    private int calcIndexFromOffset(float offset)
    {
        return Math.round(offset / mOffsetPerValuePx);
    }

    public int getValue()
    {
        // The row is wrapped in either mode; with min 0, max 9, 45 px rows and offset -50, the row
        // is round(-1.11) = -1, which wraps to 9.
        return mMin + wrapValue(calcIndexFromOffset(mOffset), mMax - mMin);
    }

    private static int wrapValue(int value, int valueRange)
    {
        // The number of distinct values is the range plus one. Adding it back turns Java's
        // negative remainder positive: -1 % 10 = -1 becomes 9.
        int range = valueRange + 1;
        int result = value % range;
        if (result < 0)
            result += range;
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();
        final int hh = h / 2;

        // Rows drawn per side equal half the height integer-divided by the row height; a 300 px
        // view with 45 px rows gives 3 above and 3 below the centre row.
        int linesPerSide = (int)Math.ceil((hh / mOffsetPerValuePx));

        final int initialIndex = calcIndexFromOffset(mOffset);

        for (int i = initialIndex - linesPerSide; i <= initialIndex + linesPerSide; i++) {

            int index;

            if (mWrap)
                index = wrapValue(i, mMax - mMin);
            else {
                // Without wrap, rows before mMin are skipped and the loop ends after mMax.
                if (i < 0)
                    continue;
                if (i > mMax - mMin)
                    break;

                index = i;
            }

            // This row's distance in pixels from the centre line; negative values lie above it.
            float pointerOffset = i * mOffsetPerValuePx - mOffset;

            // blurRatio falls from 1 at the centre to 0 at the top or bottom edge and drives both
            // size and fade. A row 90 px off centre in a 300 px view gives 0.4, which means text
            // at 0.85 of full size and alpha 80. The centre row always stays at alpha 255.
            float blurRatio = 1f - Math.abs(pointerOffset) / hh;

            float textScaleRatio = 0.75f + 0.25f * blurRatio;

            float scaledTextSize = mBaseTextSizeDp * DP * textScaleRatio;

            int alpha = (i == initialIndex ? 255 : (int)(200 * blurRatio));

            if (alpha <= 0 || scaledTextSize <= 0)
                continue;

            String text = mOnFormatListener.format(mMin + index);

            // Width is measured at full size first, so the LEFT case can centre the shrunken text
            // on where the full-size text would sit, 8 dp from the left edge.
            mTextPaint.setTextSize(mBaseTextSizeDp * DP);
            float textFullWidth = mTextPaint.measureText(text);
            mTextPaint.setTextSize(scaledTextSize);
            float scaledTextWidth = mTextPaint.measureText(text);
            mTextPaint.setAlpha(alpha);

            float textX = 0;
            switch (mAlignment)
            {
                case CENTER:
                    textX = (getWidth() - scaledTextWidth) / 2;
                    break;

                case LEFT:
                    textX = DP * 8 + (textFullWidth - scaledTextWidth) / 2;
                    break;
            }

            // The baseline centres the text box vertically (ascent is negative) and is then
            // shifted by the row's distance from the centre.
            canvas.drawText(text,
                textX,
                (h - mTextPaint.descent() + mTextPaint.ascent()) / 2 - mTextPaint.ascent() + pointerOffset,
                mTextPaint);
        }

        // The unit label does not scroll; it is drawn right-aligned 8 dp from the right edge at
        // full size and full opacity.
        if (mUnitText != null)
        {
            mTextPaint.setAlpha(255);
            mTextPaint.setTextSize(mBaseTextSizeDp * DP);
            float textWidth = mTextPaint.measureText(mUnitText);
            canvas.drawText(mUnitText,
                w - DP * 8 - textWidth,
                (h - mTextPaint.descent() + mTextPaint.ascent()) / 2 - mTextPaint.ascent(),
                mTextPaint);
        }

        // Two 3 dp bars, half a row above and half a row below the centre, frame the selected row.
        canvas.drawRect(0, (h - mOffsetPerValuePx) / 2 - DP * 1.5f, w, (h - mOffsetPerValuePx) / 2 + DP * 1.5f, mBorderPaint);
        canvas.drawRect(0, (h + mOffsetPerValuePx) / 2 - DP * 1.5f, w, (h + mOffsetPerValuePx) / 2 + DP * 1.5f, mBorderPaint);
    }

    private void wrapOffset()
    {
        // The pixel length of one lap through all values; 10 values of 45 px make 450, and the
        // offset is brought into the range from 0 up to, but not including, 450.
        float size = mOffsetPerValuePx * (mMax - mMin + 1);
        while (mOffset < 0)
            mOffset += size;
        while (mOffset >= size)
            mOffset -= size;
    }

    /**
     * @return return true if offset is constrained (not within bounds), so animation can be stopped
     */
    private boolean constrainOffset()
    {
        if (mOffset < 0) {
            mOffset = 0;
            return true;
        }

        float max = (mMax - mMin) * mOffsetPerValuePx;

        if (mOffset > max) {
            mOffset = max;
            return true;
        }

        return false;
    }

    /**
     * Every 100 ms the samples shift down one slot, so slot 0 trails the newest move. The runnable
     * reposts itself until release or cancel clears the handler.
     */
    private Runnable mEventRecorderRunnable = new Runnable() {
        @Override
        public void run() {
            mRecentY[0] = mRecentY[1];
            mRecentY[1] = mRecentY[2];
            mRecentTime[0] = mRecentTime[1];
            mRecentTime[1] = mRecentTime[2];

            mEventRecorderHandler.postDelayed(this, 100);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                if (mValueAnimator != null) {
                    mValueAnimator.cancel();
                    mValueAnimator = null;
                }

                // Storing offset plus touch Y lets each move set offset = mTouchY - y; dragging
                // the finger down 30 px lowers the offset by 30 px and brings smaller values
                // toward the centre.
                mTouchY = mOffset + event.getY();

                // All three slots start at the touch-down point, so the fling reference is set
                // before the first sampler tick.
                mRecentY[2] = mRecentY[1] = mRecentY[0] = event.getY();
                mRecentTime[2] = mRecentTime[1] = mRecentTime[0] = event.getEventTime();

                mEventRecorderHandler.postDelayed(mEventRecorderRunnable, 100);
                return true;

            case MotionEvent.ACTION_MOVE:

                mOffset = mTouchY - event.getY();

                // With wrap on, the offset may run past either bound; getValue folds it back into
                // the range.
                if (!mWrap)
                    constrainOffset();

                mRecentY[2] = event.getY();
                mRecentTime[2] = event.getEventTime();

                invalidate();
                return true;

            case MotionEvent.ACTION_UP:

                mEventRecorderHandler.removeCallbacksAndMessages(null);

                // Speed is in px per ms, measured from the older sample. The signed, squared throw
                // distance makes faster flings travel further: 0.63 px/ms at DP 1 gives 0.63 *
                // 0.63 / 0.0063 = 63 px.
                float speed = (event.getY() - mRecentY[0]) / (event.getEventTime() - mRecentTime[0]);
                float rawOffset = Math.abs(speed) * speed / (0.0063f * DP);

                // Subtracting moves the target in the direction the finger went, and the result is
                // rounded to a whole row. The target may lie outside the bounds, in which case the
                // animator stops at the edge.
                int index = calcIndexFromOffset(mOffset - rawOffset);

                animateToOffset(index * mOffsetPerValuePx);

                return true;

            case MotionEvent.ACTION_CANCEL:

                // A cancelled gesture stops the sampler too, and the wheel settles on the nearest
                // row without a fling.
                mEventRecorderHandler.removeCallbacksAndMessages(null);
                animateToOffset(calcIndexFromOffset(mOffset) * mOffsetPerValuePx);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void animateToOffset(float offset)
    {
        // Kept in a field so that a new touch, setValue or setBounds can cancel it.
        mValueAnimator = ValueAnimator.ofFloat(mOffset, offset);
        mValueAnimator.setDuration(500);
        mValueAnimator.setInterpolator(new DecelerateInterpolator());
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mOffset = (Float) animation.getAnimatedValue();
                if (!mWrap) {
                    // Without wrap, reaching a bound clamps the offset and cancels the rest of the
                    // animation.
                    if (constrainOffset())
                        animation.cancel();
                }
                invalidate();
            }
        });
        mValueAnimator.start();
    }

}
