/*
 * Draws a pill shape in one color with a blurred glow around it. The shape is rendered into a
 * bitmap once per size, and onDraw copies that bitmap to the screen. The color and spacing come
 * from layout attributes.
 */
package com.sollavia.sleep.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.sollavia.sleep.R;

public class GlowView extends View {

    private int mColor;
    private int mSpacing;
    private Bitmap mBitmap;


    public GlowView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.getTheme().obtainStyledAttributes( attrs, R.styleable.GlowView, 0, 0);

        mColor=a.getColor(0,Color.WHITE);
        mSpacing=a.getDimensionPixelOffset(1,0);

        a.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bitmap matches the view size, and a new one is made on each size change.
        mBitmap=Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);

        Canvas canvas=new Canvas(mBitmap);
        Paint p=new Paint();
        p.setColor(mColor);
        // SOLID keeps the shape opaque and adds the glow outside it; mSpacing is both blur radius
        // and inset, so the glow stays inside the bitmap. A blur needs a radius above 0.
        if (mSpacing > 0)
            p.setMaskFilter(new BlurMaskFilter(mSpacing, BlurMaskFilter.Blur.SOLID));
        // The radius is half the height of the inset rectangle, which gives fully round ends. For
        // example, h=40 and spacing 8 give a shape 24 px tall with radius 12.
        final float r=h/2.f- mSpacing;
        canvas.drawRoundRect( mSpacing, mSpacing, w - mSpacing, h - mSpacing, r,r,p);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // If no size change has built the bitmap yet, it is built from the current size before
        // drawing.
        if(mBitmap==null) onSizeChanged(getWidth(),getHeight(),0,0);

        canvas.drawBitmap(mBitmap, 0, 0, null);
    }
}
