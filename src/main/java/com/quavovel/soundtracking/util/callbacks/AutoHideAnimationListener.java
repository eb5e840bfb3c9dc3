package com.quavovel.soundtracking.util.callbacks;

import android.view.View;

import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorListenerAdapter;
import com.quavovel.soundtracking.R;

/**
 * Animator listener for a fade-out: at the end the view is set to {@link View#GONE}, unless its
 * R.id.abs__icon tag was set back to true (shown again) meanwhile.
 */
public class AutoHideAnimationListener extends AnimatorListenerAdapter {
    private View mView;

    public AutoHideAnimationListener(View view) {
        mView = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!Boolean.TRUE.equals(mView.getTag(R.id.abs__icon)))
            mView.setVisibility(View.GONE);
    }
}
