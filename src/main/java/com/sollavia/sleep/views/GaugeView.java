/*
 * Draws a horizontal gauge of equally wide rounded steps separated by gaps. The first steps, as
 * many as the level gives, use the foreground paint and the rest use the background paint.
 * Spacing, step count, colors and the initial level come from layout attributes, and setLevel
 * clamps the level to [0,1].
 */
package com.sollavia.sleep.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.sollavia.sleep.R;

/**
 * Gauge drawn as a row of rounded steps.
 * call invalidate() whenever values are changed
 */
public class GaugeView extends View {

    /**
     * 0-1 range.
     */
    private float mLevel;
    private Paint mFgPaint;
    private Paint mBgPaint;
    /**
     * spacing between two consecutive steps in pixels.
     * The exact width of a step is ((getWidth()+mSpacingPx)/mNbSteps)-mSpacingPx
     */
    private float mSpacingPx;
    /**
     * Number of steps; the default is 5.
     */
    private int mNbSteps;
    private RectF mStepRect;

    public GaugeView(Context context, AttributeSet attrs ) {
        super(context,attrs);

        final TypedArray a = context.getTheme().obtainStyledAttributes( attrs, R.styleable.GaugeView, 0, 0);

        mSpacingPx =a.getDimension(4,4);
        mNbSteps=a.getInt(3,5);
        mFgPaint =new Paint();
        mFgPaint.setColor(a.getColor(1,Color.BLACK));
        mFgPaint.setStyle(Paint.Style.FILL);
        mFgPaint.setAntiAlias(true);

        mBgPaint=new Paint();
        mBgPaint.setColor(a.getColor(0,Color.BLACK));
        mBgPaint.setStyle(Paint.Style.FILL);
        mBgPaint.setAntiAlias(true);

        mLevel=a.getFloat(2,.5f);

        mStepRect=new RectF();

        a.recycle();

    }

    /**
     * @param level should be in the range [0,1]
     */
    public void setLevel(float level){
        mLevel=level;
        if(mLevel<0) mLevel=0;
        if(mLevel>1) mLevel=1;
        invalidate();
    }

    public void setColor(int color){
        mFgPaint.setColor(color);
        // Both paints get the same color here, so filled and empty steps are drawn alike.
        mBgPaint.setColor(color);
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {

        // A 2 dp corner radius, converted to pixels on every draw.
        final float CORNER_RADIUS =TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,2,getContext().getResources().getDisplayMetrics());

        // Pitch of one step plus one gap. The last step ends at n*w - spacing, which equals the
        // width. For example, width 100, spacing 4 and 5 steps give a pitch of 20.8 and steps 16.8
        // wide.
        float w=(getWidth()+ mSpacingPx)/mNbSteps;
        // Number of filled steps, rounded: level 0.5 with 5 steps gives round(2.5)=3.
        int limit=Math.round(mNbSteps*mLevel);

        for(int i=0;i<mNbSteps;i++){

            mStepRect.left=i*w;
            mStepRect.top=0;
            mStepRect.right=(i+1)*w - mSpacingPx;
            mStepRect.bottom=getHeight();
            // Steps with an index below limit are drawn as filled.
            canvas.drawRoundRect(mStepRect, CORNER_RADIUS, CORNER_RADIUS, (i<limit)?mFgPaint:mBgPaint);

        }

    }
}
