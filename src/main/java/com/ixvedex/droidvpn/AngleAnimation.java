/*
 * Animates a circle_progress view's angle from the value it had at construction toward a target,
 * pushing each frame's angle into the view.
 */
package com.ixvedex.droidvpn;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AngleAnimation extends Animation {
    private float startAngle;
    private float targetAngle;
    private circle_progress circleView;

    public AngleAnimation(circle_progress p, int targetAngle) {
        this.startAngle = p.getAngle();
        this.targetAngle = targetAngle;
        this.circleView = p;

    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // Linear blend: start 90, target 270, time 0.5 gives 180.
        float angle = startAngle + ((targetAngle - startAngle) * interpolatedTime);

        circleView.setAngle(angle);
        circleView.requestLayout();
    }
}
