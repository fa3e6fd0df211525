/*
 * Draws a full-height bar split left to right into colored slices whose widths are proportional to
 * their weights. setSlices replaces the array and redraws.
 */
package com.sollavia.sleep.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal bar split into colored slices proportional to their weights.
 */
public class HorizontalBarView extends View {


    private Paint mPaint;
    private String mPreview;
    private Slice[] mSlices;


    public HorizontalBarView(Context context, AttributeSet attrs ) {

        super(context,attrs);


        mPaint =new Paint();
        mPaint.setAntiAlias(true);

    }

    public void setSlices(Slice[] slices){
        mSlices=slices;
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {

        if(mSlices==null) return;

        int w=getWidth();
        int h=getHeight();
        float totalWeight=0;
        // Each slice's width is its weight over this total, times the view width.
        for(Slice s:mSlices) totalWeight+=s.weight;
        float left=0f;
        for(Slice s:mSlices){
            mPaint.setColor(s.color);
            // A running sum of raw weights. With weights 1 and 3 on a 200 px view, the slices span
            // 0 to 50 and 50 to 200.
            float right=left+s.weight;
            canvas.drawRect(left/totalWeight*w,0,right/totalWeight*w,h,mPaint);
            left=right;
        }



    }

    public static class Slice{
        public int color;
        public float weight;

        public Slice(int color,float weight){
            this.color=color;
            this.weight=weight;
        }
    }
}
