/*
 * A horizontal stripe, solid or dashed, spanning the view's width at the measured height. Color,
 * stroke width and dash length come from styled attributes, read either from the layout or from a
 * style resource passed to applyStyle. The stroke width becomes the preferred height in onMeasure.
 */
package com.sollavia.webui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.sollavia.webui.R;

public class StripeView extends View {
    private Paint mPaint;
    private Rect mRect;

    private int mHeight;
    private int mDashWidth = 0;

    public StripeView(Context context) {
        super(context);
        mPaint = new Paint();
        mRect = new Rect();
    }

    public StripeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mRect = new Rect();

        TypedArray values = context.obtainStyledAttributes(
                attrs, R.styleable.StripeView);

        applyStyleValues(values);

        values.recycle();
    }

    public void applyStyle(int resId) {
        TypedArray values = getContext().obtainStyledAttributes(
                resId, R.styleable.StripeView);

        applyStyleValues(values);

        values.recycle();
    }

    private void applyStyleValues(TypedArray values) {
        mPaint.setColor(values.getColor(R.styleable.StripeView_wuiStrokeColor, 0xFF000000));
        // Defaults are a black color, a 1 px height and a dash of 0, which draws solid.
        mHeight = values.getDimensionPixelSize(R.styleable.StripeView_wuiStrokeWidth, 1);
        mDashWidth = values.getDimensionPixelOffset(R.styleable.StripeView_wuiDashWidth, 0);

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int wValue = View.MeasureSpec.getSize(widthMeasureSpec);
        int hMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int hValue = View.MeasureSpec.getSize(heightMeasureSpec);

        int height = mHeight;
        // Width stays 0 unless the parent passes an exact size, so the stripe needs a fixed or
        // match-parent width to show.
        int width = 0;

        if (wMode == View.MeasureSpec.EXACTLY) {
            width = wValue;
        }

        if (hMode == View.MeasureSpec.EXACTLY) {
            height = hValue;
        } else if (hMode == View.MeasureSpec.AT_MOST) {
            // Under AT_MOST the stroke height is kept but capped at the limit; a 4 px stroke with
            // 2 px allowed gives 2.
            height = Math.min(height, hValue);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        mRect.left = 0;
        mRect.top = 0;
        mRect.bottom = getHeight();

        if (mDashWidth <= 0) {
            mRect.right = width;
            canvas.drawRect(mRect, mPaint);
        } else {
            // Dashes and gaps both use mDashWidth. A width of 10 with a dash of 3 draws 0 to 3 and
            // 6 to 9, then stops at 12. The last dash may reach past the width.
            while (mRect.left < width) {
                mRect.right = mRect.left + mDashWidth;
                canvas.drawRect(mRect, mPaint);
                mRect.left = mRect.right + mDashWidth;
            }
        }
    }

    /**
     * Sets the shared dash-and-gap length; 0 or less makes the stripe solid.
     */
    public void setDashSpacing(int dashSpacing) {
        mDashWidth = dashSpacing;
        invalidate();
    }

    public void setLineColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }
}
