/*
 * Draws a round level gauge as two ring bands that share one start point. The background band
 * covers a fixed 280 degrees, leaving a gap at the bottom. The foreground band covers the level's
 * fraction of those 280 degrees. Both bands are closed paths with rounded ends. They are rebuilt
 * when the size or the level changes and are only painted in onDraw. Colors, the starting level
 * and the band thickness come from styled attributes, and setLevel and setFgColor change them at
 * run time.
 */
package com.sollavia.webui.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.sollavia.webui.R;

public class LevelMeterView extends View {
    private int mThickness;

    private Paint mOuterPathPaint;
    private Path mOuterPath;

    private Paint mInnerPathPaint;
    private Path mInnerPath;

    /**
     * Fraction from 0 to 1 of the 280-degree sweep that the foreground fills; NaN draws no
     * foreground.
     */
    private float mLevel;

    public LevelMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final Resources.Theme theme = context.getTheme();
        final TypedArray values = theme.obtainStyledAttributes(attrs, R.styleable.LevelMeterView, 0, 0);

        mOuterPathPaint = new Paint();
        mOuterPathPaint.setColor(values.getColor(R.styleable.LevelMeterView_wuiBgColor, 0x40FFFFFF));
        mOuterPathPaint.setAntiAlias(true);

        mInnerPathPaint = new Paint();
        mInnerPathPaint.setColor(values.getColor(R.styleable.LevelMeterView_wuiFgColor, 0xFF00FF00));
        mInnerPathPaint.setAntiAlias(true);

        mLevel = values.getFloat(R.styleable.LevelMeterView_wuiLevel, 0.3f);
        // The default of 5 is in pixels, not dp.
        mThickness = values.getDimensionPixelSize(R.styleable.LevelMeterView_wuiThickness, 5);
        values.recycle();
    }

    /**
     * Builds one closed band between two circles around (cx, cy). Angles here count clockwise from
     * straight down, and adding 90 converts them to Canvas arc angles, which count from the right.
     * The cap centres use the same convention: angle 0 puts a centre at (cx, cy + mid radius).
     */
    private Path getArcPath(float cx, float cy, float radius, float innerRadius, float startAngle, float sweep)
    {
        Path path = new Path();
        float bandWidth = radius - innerRadius;
        float capRadius = bandWidth / 2;

        // forceMoveTo true starts a new contour at the outer arc's start instead of joining a line
        // from the path origin.
        path.arcTo(cx - radius, cy - radius, cx + radius, cy + radius, startAngle + 90, sweep, true);

        float endAngle = startAngle + sweep;
        float ex = cx - (float) Math.sin(Math.toRadians(endAngle)) * (radius + innerRadius) / 2;
        float ey = cy + (float) Math.cos(Math.toRadians(endAngle)) * (radius + innerRadius) / 2;
        // A half circle of diameter bandWidth, centred midway between the two radii at the end
        // angle, links the outer edge to the inner edge as a rounded end.
        path.arcTo(ex - capRadius, ey - capRadius, ex + capRadius, ey + capRadius, endAngle + 90, 180, false);

        // The negative sweep walks the inner circle back from the end angle to the start angle,
        // and the next half circle rounds the start.
        path.arcTo(cx - innerRadius, cy - innerRadius, cx + innerRadius, cy + innerRadius, startAngle + 90 + sweep, -sweep, false);

        float sx = cx - (float) Math.sin(Math.toRadians(startAngle)) * (radius + innerRadius) / 2;
        float sy = cy + (float) Math.cos(Math.toRadians(startAngle)) * (radius + innerRadius) / 2;
        path.arcTo(sx - capRadius, sy - capRadius, sx + capRadius, sy + capRadius, startAngle + -90, 180, false);

        path.close();

        return path;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        rebuildPaths(w, h);
    }

    private void rebuildPaths(int w, int h)
    {
        final int minSize = Math.min(w, h);
        final int radius = minSize / 2;

        // A start of 40 and a sweep of 280 leave an 80-degree gap centred at the bottom; level 0.5
        // gives a 140-degree sweep that ends at 180, straight up.
        mOuterPath = getArcPath(w / 2, h / 2, radius, radius - mThickness, 40, 280);

        if (!Float.isNaN(mLevel))
            mInnerPath = getArcPath(w / 2, h / 2, radius, radius - mThickness, 40, mLevel * 280);
        else
            mInnerPath = null;
    }

    private void rebuildPaths()
    {
        rebuildPaths(getWidth(), getHeight());
    }

    public void setLevel(float level)
    {
        // NaN fails both comparisons, so it passes through unchanged and hides the foreground
        // band.
        if (level < 0.0f)
            level = 0.0f;

        if (level > 1.0f)
            level = 1.0f;

        mLevel = level;

        // The paths depend on the level, so they are rebuilt before the redraw is requested.
        rebuildPaths();
        invalidate();
    }

    public void setFgColor(int color)
    {
        mInnerPathPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background is painted first so the foreground band lies on top of it.
        canvas.drawPath(mOuterPath, mOuterPathPaint);

        if (mInnerPath != null)
            canvas.drawPath(mInnerPath, mInnerPathPaint);

        super.onDraw(canvas);
    }
}
