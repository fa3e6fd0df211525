/*
 * Fills the view with a vertical three-stop gradient. onLayout reads the view's top on screen and
 * mixes the start and end colors at the top, at a middle point and at the bottom, each weighted by
 * its fraction of the screen height. It then applies per-stop alpha and installs the shader, and
 * onDraw only paints the rectangle. The shader is rebuilt only when the screen top or the height
 * changes.
 */
package com.sollavia.sleep.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.sollavia.sleep.ColorMixer;
import com.sollavia.sleep.R;

/**
 * derived class of view that sets the background of the view as a linear gradient.
 * the gradient displayed depends on the actual position on screen of the view.
 */
public class GradientBackground extends View {

    private int[] mBuf=new int[2];
    private int mPrvAbsTop;
    /**
     * The screen top and height last used to build the shader; both start at 0.
     */
    private int mPrvHeight;
    private final int mScreenHeight;
    private final Paint mPaint=new Paint();
    private final int mColorStart;
    private final int mColorEnd;
    private final int mAlphaStart;
    private final int mAlphaMiddle;
    private final int mAlphaEnd;
    private final float mMiddleRatio;

    /**
     * Converts an alpha in [0,1] into the top byte of a color, clamped to 0..255. For example, 0.5
     * gives round(127.5)=128, which is 0x80000000.
     */
    private static int getAlpha(float alpha) {
        int a= Math.round(alpha*255f);
        a=Math.min(255,Math.max(0,a));
        return a<<24;
    }

    public GradientBackground(Context context, AttributeSet attrs ) {
        super(context,attrs);
        // The paint stays black until onLayout installs the gradient shader.
        mPaint.setColor(Color.BLACK);

        mScreenHeight=getResources().getDisplayMetrics().heightPixels;

        final TypedArray a = context.getTheme().obtainStyledAttributes( attrs, R.styleable.GradientBackground, 0, 0);
        mColorStart=a.getColor(4,Color.BLACK);
        mColorEnd=a.getColor(3,Color.BLACK);
        mAlphaStart=getAlpha(a.getFloat(2,1f));
        mAlphaMiddle=getAlpha(a.getFloat(1,1f));
        mAlphaEnd=getAlpha(a.getFloat(0,1f));
        mMiddleRatio=a.getFloat(5,0.5f);


        a.recycle();

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // mBuf[1] receives the view's y position on screen.
        getLocationOnScreen(mBuf);
        int absTop=mBuf[1];
        int height=bottom-top;
        if(mPrvAbsTop==absTop && mPrvHeight==height){
            return;
        }

        // & binds tighter than |, so the mixed color's alpha is dropped and replaced by the stop's
        // alpha. The mix weight is the stop's screen y over the screen height; a top at 600 on a
        // 2400 px screen gives 0.25.
        int color1=ColorMixer.mix(mColorStart,mColorEnd,absTop/(float)mScreenHeight) & 0xffffff |mAlphaStart;
        int color2=ColorMixer.mix(mColorStart,mColorEnd,(absTop+height*mMiddleRatio)/(float)mScreenHeight) & 0xffffff |mAlphaMiddle;
        int color3=ColorMixer.mix(mColorStart,mColorEnd,(absTop+height)/(float)mScreenHeight) & 0xffffff |mAlphaEnd;

        // The gradient runs in local coordinates from 0 to the view height. Its middle stop sits
        // at mMiddleRatio, where color2 was sampled.
        LinearGradient gradient = new LinearGradient(0f,0f,0f,height, new int[]{color1,color2,color3}, new float[]{0f,mMiddleRatio,1f}, Shader.TileMode.CLAMP);
        mPaint.setShader(gradient);

        mPrvAbsTop=absTop;
        mPrvHeight=height;

    }


    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawRect(0f,0f,getWidth(),getHeight(),mPaint);

    }
}
