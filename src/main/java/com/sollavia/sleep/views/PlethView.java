/*
 * Scrolling trace of a sampled signal, kept in a 250-slot circular buffer that is overwritten at
 * mBufferIndex. addSamples normalises each sample by subtracting a running mean (DC) and dividing
 * by a running mean of absolute sample-to-sample change (AC). A steep drop relative to AC fires
 * the heartbeat listener, with a sample-count debounce between beats. onDraw draws an optional
 * grid and then a path through the buffer, breaking it at NaN slots and just after the newest
 * point. The path is coloured by a gradient shifted to match the write index. reset and
 * dropSamples fill slots with NaN to mark gaps.
 */
package com.sollavia.sleep.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.sollavia.sleep.R;

import java.util.Arrays;

public class PlethView
    extends View
{
    /**
     * The history length: one slot per point, spaced width/249 apart on screen.
     */
    private static final int  NB_POINTS         = 250;
    private static final int  GRID_NONE         = 0;
    private static final int  GRID_GRID         = 1;
    private static final int  GRID_HORZ_LINE    = 2;
    /**
     * The gradient runs from the old colour at the oldest point to the new colour at the newest
     * point.
     */
    private        int        mPlethColorNew    = 0xff000000;
    private        int        mPlethColorOld    = 0xffffffff;
    private        int        mGridType         = GRID_GRID;
    private        float      mPlethWidthPx     = 1;
    private float[]           mBuffer;
    private int               mBufferIndex;
    private Path              mPlethPath;
    private LinearGradient    mPlethShader;
    private Paint             mPlethPaint;
    /**
     * Both DC and AC are exponential averages that weight the newest value by 0.05.
     */
    private float             mPlethDC;
    private float             mPlethAC;
    private OnHeartBeatListener mOnHeartBeatListener;
    private int               mHeartBeatDebounce;
    private float             mLastPlethSignal;
    private Paint             mGridPaint;
    private Matrix            mMatrix = new Matrix();
    private float             DP;

    public interface OnHeartBeatListener
    {
        void onHeartBeat();
    }

    public PlethView ( Context context )
    {
        super ( context );
        init();
    }

    public PlethView ( Context context, AttributeSet attrs )
    {
        super ( context, attrs );

        TypedArray stylings = context.getTheme().obtainStyledAttributes (
                                  attrs,
                                  R.styleable.PlethView,
                                  0,
                                  0 );
        // The attributes are read before init() because init builds the paint and gradient from
        // these fields.
        mPlethColorNew = stylings.getColor ( 1, mPlethColorNew );
        mPlethColorOld = stylings.getColor ( 2, mPlethColorOld );
        mPlethWidthPx = stylings.getDimension ( 3, mPlethWidthPx );
        mGridType = stylings.getInt ( 0, mGridType );

        init();

        stylings.recycle();
    }

    private void init()
    {
        DP = TypedValue.applyDimension ( TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics() );

        mPlethPath = new Path();

        mBuffer = new float[NB_POINTS];

        // The gradient is one unit long and holds two old-to-new ramps, over 0 to 0.5 and 0.5 to
        // 1. onDraw's matrix sets the scale and offset.
        mPlethShader = new LinearGradient ( 0, 0, 1, 0,
                                            new int[] {mPlethColorOld, mPlethColorNew, mPlethColorOld, mPlethColorNew},
                                            new float[] {0, 0.5f, 0.5f, 1},
                                            Shader.TileMode.CLAMP );

        mPlethPaint = new Paint();
        mPlethPaint.setStyle ( Paint.Style.STROKE );
        mPlethPaint.setStrokeWidth ( mPlethWidthPx );
        mPlethPaint.setStrokeCap ( Paint.Cap.ROUND );
        mPlethPaint.setStrokeJoin ( Paint.Join.ROUND );
        mPlethPaint.setShader ( mPlethShader );
        mPlethPaint.setAntiAlias ( true );

        mGridPaint = new Paint();
        mGridPaint.setStyle ( Paint.Style.STROKE );
        mGridPaint.setARGB ( 100, 255, 255, 255 );
        mGridPaint.setStrokeWidth ( 1 * DP );

        reset();
    }

    public void reset()
    {
        // NaN marks empty slots, and onDraw skips them.
        Arrays.fill ( mBuffer, Float.NaN );
        mBufferIndex = 0;
        // A small nonzero start keeps the first normalisation from dividing by zero.
        mPlethAC = 0.01f;
        mPlethDC = Float.NaN;
        // A starting count of 50 means the first 50 samples after a reset can never fire a beat.
        mHeartBeatDebounce = 50;
        mLastPlethSignal = Float.NaN;

        invalidate();
    }

    public void addSamples ( float[] samples )
    {
        for ( int i = 0; i < samples.length; ++i )
        {
            // The first sample seeds the mean directly.
            if ( Float.isNaN ( mPlethDC ) )
                mPlethDC = samples[i];
            else
                mPlethDC = 0.95f * mPlethDC + 0.05f * samples[i];

            if ( !Float.isNaN ( mLastPlethSignal ) )
            {
                float signalDelta = samples[i] - mLastPlethSignal;
                // For example, with AC = 0.01 and a step of 0.2, the new AC is 0.0095 + 0.01 =
                // 0.0195.
                mPlethAC = 0.95f * mPlethAC + 0.05f * Math.abs ( signalDelta );

                // For example, with AC = 1.0 the sample must drop by more than 1.7. Setting the
                // debounce to 17, which is then decremented below, keeps beats at least 17 samples
                // apart.
                if ( signalDelta < -1.7f * mPlethAC && mHeartBeatDebounce == 0 && mOnHeartBeatListener != null )
                {
                    mOnHeartBeatListener.onHeartBeat();
                    mHeartBeatDebounce = 17;
                }
            }
            mLastPlethSignal = samples[i];

            if ( mHeartBeatDebounce != 0 )
                mHeartBeatDebounce--;

            // For example, a sample of 5 with DC = 4 and AC = 0.5 is stored as 2.
            if ( mPlethAC != 0 )
                mBuffer[mBufferIndex] = ( samples[i] - mPlethDC ) / mPlethAC;
            else
                mBuffer[mBufferIndex] = Float.NaN;

            mBufferIndex++;

            if ( mBufferIndex == NB_POINTS )
                mBufferIndex = 0;
        }
        invalidate();
    }

    public void dropSamples ( int samplesCount )
    {
        // At most one full buffer of slots can be cleared.
        int samples = Math.min ( samplesCount, NB_POINTS );

        for ( int i = 0; i < samples; ++i )
        {
            mBuffer[mBufferIndex] = Float.NaN;
            mBufferIndex++;

            if ( mBufferIndex == NB_POINTS )
                mBufferIndex = 0;
        }

        // Samples beyond the buffer size only move the index. For example, dropping 600 from index
        // 10 clears all 250 slots, returns to 10, and then sets the index to (10 + 350) % 250 =
        // 110.
        mBufferIndex = ( mBufferIndex + samplesCount - samples ) % NB_POINTS;

        invalidate();
    }

    @Override
    protected void onDraw ( Canvas canvas )
    {
        int width = getWidth();
        int height = getHeight();

        switch ( mGridType )
        {
            case GRID_NONE:
                break;
            case GRID_GRID:
                // Draws a border with 5 columns and 4 rows.
                canvas.drawRect ( 0, 0, width, height, mGridPaint );
                for ( int i = 1; i < 5; ++i )
                    canvas.drawLine ( i * width / 5.0f, 0, i * width / 5.0f, height, mGridPaint );
                for ( int i = 1; i < 4; ++i )
                    canvas.drawLine ( 0, i * height / 4.0f, width, i * height / 4.0f, mGridPaint );
                break;
            case GRID_HORZ_LINE:
                canvas.drawLine ( 0, height / 2, width, height / 2, mGridPaint );
                break;
        }

        // Set gradient
        mMatrix.reset();
        // Scaling by 2*width makes each ramp span the full width.
        mMatrix.postScale ( 2 * width, height ); // Make a 0.5 long pattern
        // For example, at index 125 the shift is about -0.498w, so the first ramp reaches the new
        // colour just before x = 0.5w and the next ramp restarts at the old colour there.
        mMatrix.postTranslate ( ( (float) mBufferIndex / ( NB_POINTS - 1 ) - 1 ) * width, 0 ); // Shift the
        // pattern to align with the newest point
        mPlethShader.setLocalMatrix ( mMatrix );

        mPlethPath.rewind();
        // Restarts the path after NaN samples and leaves a gap right after the newest point
        int discontinuity = 1;

        for ( int i = 0; i < NB_POINTS; ++i )
        {
            if ( discontinuity > 1 )
            {
                discontinuity--;
                continue;
            }
            if ( Float.isNaN ( mBuffer[i] ) )
            {
                discontinuity = 1;
                continue;
            }
            float x = i * (float) width / ( NB_POINTS - 1 );
            // A normalised value of 0 sits at mid-height, and each unit moves the point by 2% of
            // the height. For example, a value of 10 is drawn at 0.7h, which is lower on screen.
            float y = height * 0.5f * ( 1 + mBuffer[i] * 0.04f );
            if ( discontinuity > 0 )
            {
                mPlethPath.moveTo ( x, y );
                discontinuity--;
            }
            else
            {
                mPlethPath.lineTo ( x, y );
                if ( i + 1 == mBufferIndex )
                    discontinuity = 3;
            }
        }

        canvas.drawPath ( mPlethPath, mPlethPaint );
    }

    public void setOnHeartBeatListener ( OnHeartBeatListener onHeartBeatListener )
    {
        mOnHeartBeatListener = onHeartBeatListener;
    }
}
