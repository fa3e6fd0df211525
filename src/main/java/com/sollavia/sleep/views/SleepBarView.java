/*
 * A pill-shaped bar that shows either a row of equal-width coloured blocks, one per character of
 * the preview string, or, once setProgress has started its animator, a faint background with two
 * sliding rectangles. Each frame is drawn into an offscreen bitmap. The rounded path is then
 * filled with a BitmapShader over that bitmap, which clips the content to the pill with
 * anti-aliased edges. onSizeChanged creates the path, bitmap and canvas, so it must run before
 * onDraw. setPreview stops the animation and returns the view to block mode.
 */
package com.sollavia.sleep.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class SleepBarView
    extends View
{
    private String mPreview;

    private Path          mClipPath;
    private Bitmap        mBufferBitmap;
    private Canvas        mBufferCanvas;
    private Paint         mPreviewBlockPaint;
    private Paint         mClipPaint;

    /**
     * A non-null value selects the progress drawing in onDraw.
     */
    private ValueAnimator mProgressAnimator = null;

    public SleepBarView ( Context context, AttributeSet attrs )
    {
        super ( context, attrs );
        mPreviewBlockPaint = new Paint();
        mClipPaint = new Paint();
        mClipPaint.setAntiAlias ( true );
    }

    public void setPreview ( String preview )
    {
        // Stops the animation so that the new preview is drawn as blocks.
        if ( mProgressAnimator != null )
        {
            mProgressAnimator.cancel();
            mProgressAnimator = null;
        }

        mPreview = preview;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if ( mProgressAnimator != null )
        {
            mProgressAnimator.cancel();
            mProgressAnimator = null;
        }
    }

    public void setProgress()
    {
        // Keeps an already running animation instead of starting a second one.
        if ( mProgressAnimator != null )
            return;

        mProgressAnimator = ValueAnimator
                                .ofFloat ( 0, 1.0f )
                                .setDuration ( 2000 );
        mProgressAnimator.setInterpolator ( new LinearInterpolator() );
        mProgressAnimator.setRepeatMode ( ValueAnimator.RESTART );
        mProgressAnimator.setRepeatCount ( ValueAnimator.INFINITE );
        mProgressAnimator.addUpdateListener ( new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate ( ValueAnimator animation )
            {
                invalidate();
            }
        } );
        mProgressAnimator.start();
    }

    /**
     * Indexed by the digit value 0 to 9.
     */
    private static final int[] PREVIEW_COLORS = {
        0xff83c443,
        0xff99c443,
        0xffafc443,
        0xffc4c443,
        0xffc4af43,
        0xffc49943,
        0xffc48443,
        0xffc46e43,
        0xffc45943,
        0xffc44343,
    };
    private int getPreviewColor ( char state )
    {
        // Character.digit returns -1 for non-digits. For example, '3' picks PREVIEW_COLORS[3] and
        // 'x' picks the translucent 0x40ffffff.
        int n = Character.digit ( state, 10 );
        return n == -1 ? 0x40ffffff : PREVIEW_COLORS[n];
    }

    @Override
    protected void onSizeChanged ( int w, int h, int oldw, int oldh )
    {
        super.onSizeChanged ( w, h, oldw, oldh );
        mClipPath = new Path();
        // The outline is a left half-circle of diameter h swept from the bottom through the left
        // to the top, then a right half-circle back down, and close joins the straight edges. With
        // w = 200 and h = 40, the arc boxes are 0 to 40 and 160 to 200.
        mClipPath.arcTo ( 0, 0, h, h, 90, 180, true );
        mClipPath.arcTo ( w - h, 0, w, h, 270, 180, false );
        mClipPath.close();
        // The bitmap is reused while the new size fits in its allocation.
        if ( mBufferBitmap == null || w * h * 4 > mBufferBitmap.getAllocationByteCount() )
        {
            // A new bitmap needs a new canvas and shader, because both are bound to the bitmap
            // object.
            mBufferBitmap = Bitmap.createBitmap ( w, h, Bitmap.Config.ARGB_8888 );
            mBufferCanvas = new Canvas ( mBufferBitmap );
            mClipPaint.setShader ( new BitmapShader ( mBufferBitmap,
                                   Shader.TileMode.CLAMP, Shader.TileMode.CLAMP ) );
        }
        else
        {
            // Reconfiguring keeps the same object, so the existing canvas and shader still draw
            // from it.
            mBufferBitmap.reconfigure ( w, h, Bitmap.Config.ARGB_8888 );
        }
    }

    @Override
    protected void onDraw ( Canvas canvas )
    {
        int w = getWidth();
        int h = getHeight();

        String preview = mPreview;
        // A null or empty preview draws one full-width block in the non-digit colour.
        if ( preview == null || preview.isEmpty() )
            preview = "x";

        mBufferCanvas.drawColor ( 0, PorterDuff.Mode.CLEAR );
        if ( mProgressAnimator == null )
        {
            for ( int i = 0, length = preview.length(); i < length; ++i )
            {
                mPreviewBlockPaint.setColor ( getPreviewColor ( preview.charAt ( i ) ) );
                // Block edges fall at i/length of the width. For example, "012" at a width of 300
                // gives blocks at 0 to 100, 100 to 200 and 200 to 300.
                mBufferCanvas.drawRect ( (float) i / length * w, 0, (float) ( i + 1 ) / length
                                         * w, h, mPreviewBlockPaint );
            }
        }
        else
        {
            mPreviewBlockPaint.setColor ( 0x40ffffff );
            mBufferCanvas.drawRect ( 0, 0, w, h, mPreviewBlockPaint );

            Float animatedValue = (Float) mProgressAnimator.getAnimatedValue();
            if ( animatedValue != null )
            {
                mPreviewBlockPaint.setColor ( 0xff009877 );
                mBufferCanvas.drawRect ( ( animatedValue - 0.1f ) * 2.5f * w, 0, animatedValue
                                         * 4.0f * w, h, mPreviewBlockPaint );
                // This is the same sweep as MediaBarView's loading rectangles, but at full height.
                mBufferCanvas.drawRect ( ( animatedValue - 0.75f ) * 4.0f * w, 0, ( animatedValue
                                         - 0.45f ) * 2.5f * w, h, mPreviewBlockPaint );
            }
        }
        // The shader has no local matrix, so each pixel inside the path shows the bitmap pixel at
        // the same position.
        canvas.drawPath ( mClipPath, mClipPaint );
    }
}
