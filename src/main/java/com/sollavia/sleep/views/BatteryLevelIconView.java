/*
 * Draws a battery icon tinted in a foreground color, with a bar inside whose height follows a
 * charge level. The icon and the bar share the largest centred square that fits the view. setLevel
 * clamps the level and setFgColor recolors, and both trigger a redraw.
 */
package com.sollavia.sleep.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.AttributeSet;
import android.view.View;

import com.sollavia.sleep.R;

public class BatteryLevelIconView extends View {

    Paint mFgPaint;
    int mFgColor;
    /**
     * Fill fraction; setLevel keeps it in [0,1].
     */
    float mLevel;
    VectorDrawableCompat mBatteryBaseImage;

    public BatteryLevelIconView(Context context, AttributeSet attrs ) {
        super(context,attrs);

        final TypedArray a = context.getTheme().obtainStyledAttributes( attrs, R.styleable.BatteryLevelIconView, 0, 0);

        mFgColor=a.getColor(0,Color.BLACK);
        mLevel=a.getFloat(1,0f);

        mFgPaint=new Paint();
        mFgPaint.setColor(mFgColor);
        mFgPaint.setAntiAlias(true);

        mBatteryBaseImage=VectorDrawableCompat.create(getResources(),R.drawable.ic_battery,getContext().getTheme());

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

    public void setFgColor(int color){
        mFgColor=color;
        mFgPaint.setColor(color);
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {

        int size=Math.min(getWidth(),getHeight());
        int left=(getWidth()-size)/2;
        int top=(getHeight()-size)/2;

        // SRC_IN keeps the drawable's shape but replaces its colors with the foreground color.
        mBatteryBaseImage.setColorFilter(mFgColor, PorterDuff.Mode.SRC_IN);
        mBatteryBaseImage.setBounds(0,0,size,size);

        canvas.save();
        // The bounds start at 0, so the canvas is shifted to centre the square. restore undoes the
        // shift before the bar is drawn with explicit offsets.
        canvas.translate(left,top);
        mBatteryBaseImage.draw(canvas);
        canvas.restore();
        // The bar spans 30% to 70% of the square's width and grows up from 88% of its height by up
        // to 67% of it. With size 100 and level 0.5 it covers y 54.5 to 88 below the square's top.
        canvas.drawRect(left+ .30f*size, top+ (.88f - (mLevel)*.67f)*size, left+ .70f*size, top+ .88f*size,mFgPaint);



    }
}
