package com.sollavia.webui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.sollavia.webui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal histogram: one row per bin, in list order, with the label in a left column of the
 * label width and a bar whose length is the bin's share of the largest value.
 */
public class HorzHistogramView extends View {
    public static class Bin {
        public final String label;
        public final float value;

        public Bin(String label, float value) {
            this.label = label;
            this.value = value;
        }
    }

    private final ArrayList<Bin> mBins = new ArrayList<>();

    private float DP;
    private int mLabelWidthPx;
    private int mRowHeightPx;
    private int mBarHeightPx;

    private Paint mTextPaint;
    private Paint mBarPaint;

    public HorzHistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);

        DP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics());
        mLabelWidthPx = (int) (50 * DP);
        mRowHeightPx = (int) (24 * DP);
        mBarHeightPx = (int) (16 * DP);

        // The label colour comes from the WUIText style, like the other WebUI texts.
        TypedArray typedArray = context.obtainStyledAttributes(R.style.WUIText, new int [] { android.R.attr.textColor });
        int textColor = typedArray.getColor(0, Color.BLACK);
        typedArray.recycle();

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(textColor);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, getResources().getDisplayMetrics()));

        mBarPaint = new Paint();
        mBarPaint.setAntiAlias(true);
        mBarPaint.setColor(ContextCompat.getColor(context, R.color.wuiAccentColor));
    }

    public void setLabelWidthDp(int dp) {
        mLabelWidthPx = (int) (dp * DP);
        invalidate();
    }

    public void setBins(List<Bin> bins) {
        mBins.clear();
        mBins.addAll(bins);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The bars use all the width offered; only with no limit is it just the label column.
        int width = getPaddingLeft() + mLabelWidthPx + getPaddingRight();
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
            width = MeasureSpec.getSize(widthMeasureSpec);
        int height = getPaddingTop() + mBins.size() * mRowHeightPx + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float max = 0;
        for (Bin bin : mBins)
            max = Math.max(max, bin.value);

        int barLeft = getPaddingLeft() + mLabelWidthPx;
        int barSpace = getWidth() - getPaddingRight() - barLeft;
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();

        for (int i = 0; i < mBins.size(); i++) {
            Bin bin = mBins.get(i);
            float centerY = getPaddingTop() + i * mRowHeightPx + mRowHeightPx / 2f;

            // The label is cut at the bar column.
            canvas.save();
            canvas.clipRect(getPaddingLeft(), centerY - mRowHeightPx / 2f, barLeft - 4 * DP, centerY + mRowHeightPx / 2f);
            canvas.drawText(bin.label, getPaddingLeft(), centerY - (fm.ascent + fm.descent) / 2, mTextPaint);
            canvas.restore();

            // With no positive value there is nothing to scale to, and no bar is drawn.
            if (max > 0 && bin.value > 0 && barSpace > 0) {
                float barRight = barLeft + barSpace * bin.value / max;
                canvas.drawRect(barLeft, centerY - mBarHeightPx / 2f, barRight, centerY + mBarHeightPx / 2f, mBarPaint);
            }
        }
    }
}
