package com.quavovel.soundtracking.ui.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout width to a target width, from its current width or, with fromZero,
 * from 0.
 */
public class WidthResizeAnimation extends Animation {
    private final View mView;
    private final int mStartWidth;
    private final int mTargetWidth;

    public WidthResizeAnimation(View view, int targetWidth, boolean fromZero) {
        mView = view;
        mStartWidth = fromZero ? 0 : view.getWidth();
        mTargetWidth = targetWidth;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        mView.getLayoutParams().width = (int) (mStartWidth + (mTargetWidth - mStartWidth) * interpolatedTime);
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
