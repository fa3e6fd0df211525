/*
 * A seek bar that draws a list of values as vertical bars and splits them at the current position
 * into a filled part and an empty part, each tinted differently. The values go into setData, and
 * mData decides the drawing mode. The DATA_LOADING array switches to an endlessly repeating
 * animation of two sliding rectangles. Any other array is turned into a white bar bitmap, which is
 * rebuilt lazily in onDraw whenever mForcePrepareBarBitmap is set. Touches only record a target
 * fraction, and a handler runnable applies it with setPosition and notifies the listener at most
 * every 100 ms while the finger is down.
 */
package com.sollavia.sleep.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class MediaBarView extends View
{
    /**
     * Two equal points give a flat bar at 20% of the view height. It is used whenever setData gets
     * null or fewer than two values.
     */
    private static final float[] DATA_DEFAULT = new float[] {0.2f, 0.2f};
    /**
     * A sentinel that is compared by identity, not by contents. Any other empty array falls into
     * the default branch of setData and shows DATA_DEFAULT.
     */
    public static final float[] DATA_LOADING = new float[0];

    private float[]   mData = DATA_DEFAULT;
    private Bitmap    mBarBitmap;
    private Paint     mBarPaint;
    private Paint     mEmptyPaint;
    private Paint     mFilledPaint;
    private Paint     mLoadingPaint;
    private Rect      mRect             = new Rect();
    private double    mPosition         = 0.5;
    /**
     * The raw touch fraction, which is not clamped. setPosition clamps it only when the runnable
     * applies it.
     */
    private double    mTargetPosition;
    /**
     * Set by setData and onSizeChanged and cleared by prepareBarBitmap, so the bitmap is rebuilt
     * only during the next onDraw.
     */
    private boolean   mForcePrepareBarBitmap;
    private final float DP;

    private ValueAnimator mProgressAnimator = null;

    private Handler mHandler = new Handler();
    /**
     * While a finger is down, this applies the latest touch target at most every 100 ms, so
     * dragging produces throttled position callbacks. It reschedules itself until ACTION_UP,
     * ACTION_CANCEL or a detach removes it.
     */
    private final Runnable mUpdatePositionRunnable = new Runnable() {
        @Override
        public void run()
        {
            // The listener is called only when the target differs from the applied position, so a
            // finger held still makes no repeated callbacks.
            if ( mPosition != mTargetPosition )
            {
                setPosition ( mTargetPosition );
                if ( mOnPositionUpdatedListener != null )
                    mOnPositionUpdatedListener.onPositionUpdated ( mPosition );
            }
            // Rescheduling here keeps the loop going for as long as the finger stays down.
            mHandler.postDelayed ( this, 100 );
        }
    };

    public interface OnPositionUpdatedListener
    {
        void onPositionUpdated ( double position );
    }

    private OnPositionUpdatedListener mOnPositionUpdatedListener;

    public MediaBarView ( Context context, @Nullable AttributeSet attrs )
    {
        super ( context, attrs );
        DP = TypedValue.applyDimension ( TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics() );
        mBarPaint = new Paint();
        mBarPaint.setColor ( 0xffffffff );
        mEmptyPaint = new Paint();
        // LightingColorFilter multiplies each channel of the white bar pixels by the given color
        // and adds nothing. The same white bitmap is therefore drawn in the empty tint and, below,
        // in the filled tint.
        mEmptyPaint.setColorFilter ( new LightingColorFilter ( 0xff999999, 0x00000000 ) );
        mFilledPaint = new Paint();
        mFilledPaint.setColorFilter ( new LightingColorFilter ( 0xff009878, 0x00000000 ) );
        mLoadingPaint = new Paint();
        mLoadingPaint.setColor ( 0xff009878 );
    }

    public void setData ( float[] data )
    {
        if ( data == DATA_LOADING )
        {
            // Already loading: keep the running animation instead of restarting it. A detach
            // cancels the animation, so it starts again here.
            if ( mData == DATA_LOADING && mProgressAnimator != null )
                return;
            mData = DATA_LOADING;
            if ( mProgressAnimator != null )
                mProgressAnimator.cancel();
            // The animator runs linearly from 0 to 1 over 2 seconds and repeats forever. Its
            // listener only invalidates, and onDraw reads the animated value itself.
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
        else
        {
            // Leaving the loading mode stops the animation so that it no longer invalidates every
            // frame.
            if ( mProgressAnimator != null )
                mProgressAnimator.cancel();
            mProgressAnimator = null;

            if ( data == null || data.length < 2 )
                mData = DATA_DEFAULT;
            else
                mData = data;

            mForcePrepareBarBitmap = true;
            invalidate();
        }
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
        mHandler.removeCallbacks ( mUpdatePositionRunnable );
    }

    public void setPosition ( double position )
    {
        // Clamps to the range 0 to 1. For example, 1.3 becomes 1.0 and -0.2 becomes 0.
        mPosition = Math.max ( 0.0, Math.min ( 1.0, position ) );
        invalidate();
    }

    public double getPosition()
    {
        return mPosition;
    }

    private void prepareBarBitmap ( int width, int height )
    {
        mForcePrepareBarBitmap = false;

        // The bitmap is reused while the new size fits in its allocation.
        if ( mBarBitmap == null || width * height * 4 > mBarBitmap.getAllocationByteCount() )
            mBarBitmap = Bitmap.createBitmap ( width, height, Bitmap.Config.ARGB_8888 );
        else
            mBarBitmap.reconfigure ( width, height, Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas ( mBarBitmap );
        // Clears the reused or reconfigured bitmap so that no bars from earlier data remain.
        canvas.drawColor ( 0, PorterDuff.Mode.CLEAR );
        // Draw one vertical line per pixel, interpolating linearly between consecutive data points
        for ( int i = 1, prevX = 0; i < mData.length; ++i )
        {
            // Segment ends are spread evenly across the width. With 3 values and a width of 100
            // they fall at 50 and 100, and segmentWidth counts both end columns, so each segment
            // spans 51 columns.
            int endX = i * width / ( mData.length - 1 );
            int segmentWidth = endX - prevX + 1;
            for ( int x = 0; x < segmentWidth; ++x )
            {
                // Because x / segmentWidth never reaches 1, each column moves from mData[i-1]
                // toward mData[i]. For example, going from 0.2 to 0.6 over 51 columns, x = 25
                // gives about 0.396.
                float value = mData[i - 1] + ( mData[i] - mData[i - 1] ) * x / segmentWidth;
                // The 2 px minimum keeps values of zero visible as a thin line.
                float lineHeight = Math.max ( value * height, 2 );
                canvas.drawLine ( prevX + x, ( height - lineHeight ) / 2, prevX + x, (
                                      height + lineHeight ) / 2, mBarPaint );
            }
            prevX = endX;
        }
    }

    @Override
    protected void onSizeChanged ( int width, int height, int oldWidth, int oldHeight )
    {
        mForcePrepareBarBitmap = true;
    }

    @Override
    protected void onDraw ( Canvas canvas )
    {
        int w = getWidth();
        int h = getHeight();

        if ( mData == DATA_LOADING )
        {
            Float animatedValue = (Float) mProgressAnimator.getAnimatedValue();
            if ( animatedValue != null )
            {
                // The loading track is 6 dp tall and centred vertically.
                float top = h / 2 - 3 * DP;
                float bottom = h / 2 + 3 * DP;
                // The first rectangle spans (v-0.1)*2.5w to 4vw, so it is empty at v = 0 and
                // reaches the right edge at v = 0.25. The second spans (v-0.75)*4w to
                // (v-0.45)*2.5w and starts at w when v = 1, which makes the restart seamless.
                canvas.drawRect ( ( animatedValue - 0.1f ) * 2.5f * w, top, animatedValue * 4.0f
                                  * w, bottom,
                                  mLoadingPaint );
                canvas.drawRect ( ( animatedValue - 0.75f ) * 4.0f * w, top, ( animatedValue
                                  - 0.45f ) * 2.5f * w, bottom,
                                  mLoadingPaint );
            }
        }
        else
        {
            if ( mBarBitmap == null || mForcePrepareBarBitmap )
                prepareBarBitmap ( w, h );
            mRect.top = 0;
            mRect.bottom = h;
            // The split happens at column position*w. With a position of 0.25 and a width of 400,
            // columns 100 to 400 are drawn empty and columns 0 to 100 are drawn filled. The same
            // rect serves as source and destination, so the bitmap maps 1:1, and the checks skip a
            // zero-width part at either end.
            if ( mPosition < 1 )
            {
                mRect.left = (int) ( mPosition * w );
                mRect.right = w;
                canvas.drawBitmap ( mBarBitmap, mRect, mRect, mEmptyPaint );
            }
            if ( mPosition > 0 )
            {
                mRect.left = 0;
                mRect.right = (int) ( mPosition * w );
                canvas.drawBitmap ( mBarBitmap, mRect, mRect, mFilledPaint );
            }
        }
    }

    public void setOnPositionUpdatedListener ( OnPositionUpdatedListener onPositionUpdatedListener )
    {
        mOnPositionUpdatedListener = onPositionUpdatedListener;
    }

    @Override
    public boolean onTouchEvent ( MotionEvent event )
    {
        switch ( event.getAction() )
        {
            case MotionEvent.ACTION_DOWN:
                // Posting runs the first update on the next turn of the looper instead of waiting
                // 100 ms.
                mTargetPosition = (double) event.getX() / getWidth();
                mHandler.post ( mUpdatePositionRunnable );
                // Returning true for ACTION_DOWN is what lets the later MOVE, UP and CANCEL events
                // reach this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                mTargetPosition = (double) event.getX() / getWidth();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mHandler.removeCallbacks ( mUpdatePositionRunnable );
                break;
        }

        return false;
    }
}
