/*
 * Draws a horizontal battery gauge: a solid outline with a terminal nub on the right, an interior
 * split at the charge level, and an optional percentage label. The filled part of the interior
 * takes the text color and the empty part takes the background color. The label is drawn twice
 * through complementary clips, so its color flips across the split. The setters change the level,
 * label visibility or outline color and then redraw.
 */
package com.sollavia.sleep.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.sollavia.sleep.R;

import java.util.Locale;

public class BatteryLevelView extends View {

    Paint mFgPaint;
    Paint mBgPaint;
    Paint mTextPaint;
    int mFgColor;
    int mBgColor;
    int mTextColor;
    float mLevel;
    boolean mShowText;
    RectF mBattBodyRect;
    /**
     * Outline thickness in pixels. It is also the corner radius and the width of the nub.
     */
    float mThicknessPx;

    public BatteryLevelView(Context context, AttributeSet attrs ) {
        super(context,attrs);

        final TypedArray a = context.getTheme().obtainStyledAttributes( attrs, R.styleable.BatteryLevelView, 0, 0);

        mFgColor=a.getColor(1,Color.BLACK);
        mBgColor=a.getColor(0,Color.WHITE);
        mTextColor=a.getColor(4,Color.BLACK);
        mFgPaint =new Paint();
        mFgPaint.setColor(mFgColor);
        mFgPaint.setAntiAlias(true);

        mTextPaint =new Paint();
        mTextPaint.setColor(mTextColor);
        mTextPaint.setAntiAlias(true);
        // The text size defaults to 14 px when the attribute is absent.
        mTextPaint.setTextSize(a.getDimensionPixelSize(5,14));

        mBgPaint=new Paint();
        mBgPaint.setColor(mBgColor);
        mBgPaint.setAntiAlias(true);
        // The background paint also draws the label over the filled part, so it needs the same
        // text size as mTextPaint.
        mBgPaint.setTextSize(a.getDimensionPixelSize(5,14));

        mThicknessPx=a.getDimensionPixelSize(6,1);
        mShowText=a.getBoolean(3,true);
        mLevel=a.getFloat(2,.5f);

        mBattBodyRect=new RectF();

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

    public void setShowText(boolean show){
        mShowText=show;
        invalidate();
    }

    public void setFgColor(int color){
        mFgColor=color;
        mFgPaint.setColor(color);
        invalidate();
    }



    @Override
    protected void onDraw(Canvas canvas) {

        mBattBodyRect.left=0;
        mBattBodyRect.top=0;
        mBattBodyRect.right=getWidth()-mThicknessPx;
        mBattBodyRect.bottom=getHeight();
        canvas.drawRoundRect(mBattBodyRect,mThicknessPx,mThicknessPx,mFgPaint);
        // The nub fills the rightmost thickness column and is inset two thicknesses from the top
        // and bottom.
        canvas.drawRect(getWidth()-mThicknessPx,2* mThicknessPx,getWidth(),getHeight()-2*mThicknessPx,mFgPaint);

        // A level of 0.5 gives "50%". Locale.US keeps the digits ASCII whatever the device locale.
        String str= String.format(Locale.US,"%d%%",Math.round(mLevel*100));
        float tw=mTextPaint.measureText(str);

        canvas.save();
        // The interior runs from t to w-2t, a width of w-3t, and the filled part takes the level's
        // share of it. With w=100, t=2 and level 0.5, the split falls at x = 2 + 94*0.5 = 49.
        canvas.clipRect(mThicknessPx,mThicknessPx,mThicknessPx +(getWidth()-3*mThicknessPx)*mLevel,getHeight()-mThicknessPx);
        // Filling the clip paints over the outline color inside, which leaves a border of
        // thickness t.
        canvas.drawColor(mTextColor);
        // The baseline is placed so the text's ascent-to-descent box is vertically centred. Ascent
        // is negative, so subtracting it moves the baseline down from the top of the box.
        if(mShowText) canvas.drawText(str,(getWidth()-tw)/2f,(getHeight()+mTextPaint.ascent()-mTextPaint.descent())/2f-mTextPaint.ascent(), mBgPaint);
        canvas.restore();

        canvas.save();
        // The complementary clip runs from the split to the interior's right edge, where the label
        // uses the text color over the background.
        canvas.clipRect(mThicknessPx +(getWidth()-3*mThicknessPx)*mLevel,mThicknessPx,getWidth()-2*mThicknessPx,getHeight()-mThicknessPx);
        canvas.drawColor(mBgColor);
        if(mShowText) canvas.drawText(str,(getWidth()-tw)/2f,(getHeight()+mTextPaint.ascent()-mTextPaint.descent())/2f-mTextPaint.ascent(), mTextPaint);
        canvas.restore();

    }
}
