/*
 * Draws the outline of a speech balloon: a rounded rectangle with a small triangular pointer
 * rising from its top edge near the right side. The outline path is rebuilt in onSizeChanged from
 * the new width and height, and onDraw only strokes it. setColor changes the stroke color and asks
 * for a redraw.
 */
package com.sollavia.sleep.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.sollavia.sleep.R;

public class BalloonView extends FrameLayout {

    private Paint mPaint;
    private Path mPath;
    /**
     * Pixels per dp, used to scale every dp constant below.
     */
    private final float DP;
    private static final int HALF_THICKNESS=1;
    private static final float BORDER_RADIUS=4f;
    private static final float DX =10f;
    private static final float DY=8f;
    private static final float RIGHT=30f;

    public BalloonView(Context context, AttributeSet attrs ) {
        super(context,attrs);
        // A FrameLayout skips onDraw by default, so without this call the outline would never be
        // painted.
        setWillNotDraw(false);

        DP=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1f,context.getResources().getDisplayMetrics());

        final TypedArray a = context.getTheme().obtainStyledAttributes( attrs, R.styleable.BalloonView, 0, 0);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(a.getColor(0, Color.WHITE));
        mPaint.setStyle(Paint.Style.STROKE);
        // The stroke is two half-thicknesses wide. The path runs t in from each edge, so the whole
        // stroke stays inside the view.
        mPaint.setStrokeWidth(HALF_THICKNESS*2*DP);

        a.recycle();

    }


    public void setColor(int color){
        mPaint.setColor(color);
        invalidate();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mPath=new Path();
        final float t=HALF_THICKNESS*DP;
        final float r2=2*BORDER_RADIUS*DP;
        // The body starts DY dp down, which leaves room above it for the pointer, whose tip
        // reaches y=t.
        final float top=DY*DP;

        // top-left corner of the body
        mPath.arcTo(t, top, t+r2, top+r2, 180f, 90f, true);

        // pointer on the top edge, RIGHT dp away from the right border
        mPath.lineTo(w-(RIGHT+DX)*DP, top);
        // The pointer base is 2*DX dp wide and is centred RIGHT dp in from the right edge. With
        // w=200 px and 2 px per dp, the base spans x 120 to 160 and the tip is at x 140.
        mPath.lineTo(w-RIGHT*DP, t);
        mPath.lineTo(w-(RIGHT-DX)*DP, top);

        mPath.lineTo(w-t-BORDER_RADIUS*DP, top);
        // Each corner arc sits in a square of side r2, so every corner has a radius of
        // BORDER_RADIUS dp, and each arc continues from the straight edge before it.
        mPath.arcTo(w-t-r2, top, w-t, top+r2, -90f, 90f, false);

        mPath.lineTo(w-t, h-t-BORDER_RADIUS*DP);
        mPath.arcTo(w-t-r2, h-t-r2, w-t, h-t, 0f, 90f, false);

        mPath.lineTo(t+BORDER_RADIUS*DP, h-t);
        mPath.arcTo(t, h-t-r2, t+r2, h-t, 90f, 90f, false);

        // close() adds the left edge back up to the first arc.
        mPath.close();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(mPath, mPaint);
    }
}
