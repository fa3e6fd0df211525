/*
 * Lays out a row of icons, each 18 dp square with 4 dp gaps, centred horizontally and vertically.
 * onMeasure sizes the view from the icon count, and onDraw places each drawable in turn.
 */
package com.sollavia.sleep.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class IconView extends View {

    private Drawable[] mIcons;



    private final float DP=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1, getResources().getDisplayMetrics());

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void setIcons(Drawable[] icons){
        mIcons=icons;
        // The measured width depends on the icon count, so a new layout is requested as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
        int wSpecMode=MeasureSpec.getMode(widthMeasureSpec);
        int wSpecSize=MeasureSpec.getSize(widthMeasureSpec);
        int hSpecMode=MeasureSpec.getMode(heightMeasureSpec);
        int hSpecSize=MeasureSpec.getSize(heightMeasureSpec);


        // n icons plus n-1 gaps take 22n-4 dp; for example, 3 icons give 62 dp. With no icons this
        // is -4, which is raised to 0.
        int contentWidth=Math.max(0,(int)((((mIcons!=null)?mIcons.length:0)*22f-4f)*DP));
        int contentHeight=(int)(18*DP);

        int width;
        int height;

        if (wSpecMode == MeasureSpec.EXACTLY) {
            width = wSpecSize;
        } else {
            // Width takes the content width in every mode except EXACTLY, including AT_MOST.
            width = contentWidth;
        }

        if (hSpecMode == MeasureSpec.EXACTLY) {
            height = hSpecSize;
        } else {
            if (hSpecMode == MeasureSpec.AT_MOST) {
                // Height is the content height, shrunk if needed to fit an AT_MOST limit.
                height=Math.min(contentHeight,hSpecSize);
            } else {
                height = contentHeight;
            }
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if(mIcons==null) return;

        float w=18*DP;
        float s=4*DP;
        // The left offset that centres the row: half of the width left over after the icons and
        // gaps.
        float sw=((getWidth()-mIcons.length*w-(mIcons.length-1)*s))/2f;

        for(int i=0;i<mIcons.length;i++){

            float dx=sw+(w+s)*i;
            canvas.save();
            canvas.translate(dx,(getHeight()-w)/2f);
            // Bounds start at the origin because the canvas has already been translated to this
            // icon's position.
            mIcons[i].setBounds(0,0,(int)w,(int)w);
            mIcons[i].draw(canvas);
            canvas.restore();

        }

    }
}
