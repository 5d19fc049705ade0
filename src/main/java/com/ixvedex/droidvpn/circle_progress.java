/*
 * Draws a purple arc 30 pixels thick that starts at 90 degrees, the bottom on Android's clockwise
 * canvas, and sweeps angle degrees. Its bounds run from 30 to 180 density-independent units,
 * converted to pixels once in the constructor.
 */
package com.ixvedex.droidvpn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

public class circle_progress extends View {
    private final Paint paint = new Paint();
    private final RectF arcBounds;
    private float angle;

    public circle_progress(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(30f);
        paint.setColor(ContextCompat.getColor(context, R.color.color_purple));

        float left = 30 * getResources().getDisplayMetrics().density;
        float top = 30 * getResources().getDisplayMetrics().density;
        float right = 180 * getResources().getDisplayMetrics().density;
        float bottom = 180 * getResources().getDisplayMetrics().density;
        arcBounds = new RectF(left, top, right, bottom);

        angle = 0;
    }
    public float getAngle() {
        return angle;
    }
    /**
     * Only stores the sweep; the view redraws after invalidate(). E.g. 180 draws a half circle
     * from the bottom through the left to the top.
     */
    public void setAngle(float angle) {
        this.angle = angle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(arcBounds, 90, angle, false, paint);
    }
}
