/*
 * Draws a gray 225-degree arc as the dial and a red needle from the center, turned about the
 * center by the angle last given to setRotateDegree; each call stores the angle and invalidates,
 * so onDraw repaints with it.
 */
package com.zalvora.extremebooster;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dial and a needle turned by the rotate degree. At 0 the needle points right; the dial runs
 * from 135 to 360 degrees, so -225 puts the needle at its lower-left start.
 */
public class GaugeView extends View
{
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float rotateDegree;

    public GaugeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
    }

    public void setRotateDegree(float degree)
    {
        rotateDegree = degree;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Insets by the full stroke width so the 8-pixel stroke stays inside the view; a 200 by
        // 100 view gives cx 100, cy 50, radius 42.
        float radius = Math.min(cx, cy) - paint.getStrokeWidth();
        paint.setColor(Color.GRAY);
        canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, 135, 225, false, paint);
        paint.setColor(Color.RED);
        // Save and restore keep the rotation from turning anything drawn later on this canvas.
        canvas.save();
        canvas.rotate(rotateDegree, cx, cy);
        canvas.drawLine(cx, cy, cx + radius, cy, paint);
        canvas.restore();
    }
}
