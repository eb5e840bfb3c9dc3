package com.quavovel.soundtracking.util.callbacks;

import android.view.View;
import android.view.animation.Animation;

/**
 * OnAnimationListener for an animation. Call {@link Animation#setAnimationListener(Animation.AnimationListener)}.
 * Make sure the same animation isn't to have multiple listeners as they will overwrite each other.
 * <p/>
 * This listener sets a view to be {@link View#GONE}, to dismiss it from view
 */
public class DismissViewAnimationListener implements Animation.AnimationListener {
    private View mViewToDismiss;

    /**
     * Constructs a listener with a reference
     *
     * @param viewToDismiss
     */
    public DismissViewAnimationListener(View viewToDismiss) {
        // The view must not be null; it is hidden once the animation ends.
        mViewToDismiss = viewToDismiss;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE also frees the view's layout space, and nothing here makes it visible again.
        mViewToDismiss.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
