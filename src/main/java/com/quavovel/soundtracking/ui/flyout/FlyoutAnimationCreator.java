/*
 * Builds the per-item open and close animations for the flyout menu and computes where each item
 * lands. FlyoutMenu.addItems calls getTranslateX and getTranslateY for each list position and
 * passes the results to both animation builders. It also uses their absolute values as the clone's
 * margins, so the clone sits where the opening animation ends. Both offset functions read
 * Constants.DEVICE_WIDTH to pick a smaller extra offset on narrow screens.
 */
package com.quavovel.soundtracking.ui.flyout;

import android.content.Context;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import com.quavovel.soundtracking.Constants;
import com.quavovel.soundtracking.R;

public class FlyoutAnimationCreator {

    /**
     * Fades in over 200 ms while sliding from the item's origin to (translateX, translateY) over
     * 250 ms with the overshoot interpolator resource, so the slide ends 50 ms after the fade.
     */
    public static Animation createItemOpenAnimation(
            Context context,
            int idx,
            long duration,
            int translateX,
            int translateY) {
        long			durationMills			= 200;

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(durationMills);

        TranslateAnimation translateAnimation = new TranslateAnimation(
                0,
                translateX,
                0,
                translateY);
        translateAnimation.setDuration(250);
        translateAnimation.setInterpolator(context, R.anim.sat_item_overshoot_interpolator);

        // Without a shared interpolator, the fade keeps the default interpolator and only the
        // slide overshoots; the fill flags then hold the item at its end offset after the set
        // finishes.
        AnimationSet animationSet = new AnimationSet(/*shareInterpolator*/false);

        animationSet.setFillAfter(true);
        animationSet.setFillBefore(true);
        animationSet.setFillEnabled(true);


        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(translateAnimation);

        return animationSet;
    }

    /**
     * Slides from (fromX, fromY) back to roughly the origin over 400 ms with the anticipate
     * interpolator. The fade-out starts at 250 ms and lasts 150 ms, so both end together at 400
     * ms.
     */
    public static Animation createItemCloseAnimation(
            Context context,
            int idx,
            long duration,
            int fromX,
            int fromY) {
        long anticipateDuration	= 400;

        TranslateAnimation translateItemAnimation = new TranslateAnimation(
                fromX,
                -0.5f,
                fromY,
                0);

        translateItemAnimation.setDuration(anticipateDuration);
        translateItemAnimation.setInterpolator(context, R.anim.sat_item_anticipate_interpolator);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);

        alphaAnimation.setDuration(150);
        alphaAnimation.setStartOffset(250);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());

        AnimationSet animationSet = new AnimationSet(/*shareInterpolator*/false);

        animationSet.setFillAfter(true);
        animationSet.setFillBefore(true);
        animationSet.setFillEnabled(true);

        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(translateItemAnimation);

        return animationSet;
    }

    public static Animation createItemClickAnimation(Context context) {
        return AnimationUtils.loadAnimation(context, R.anim.sat_item_anim_click);

    }

    /**
     * Horizontal end offset for list position idx. The extra offset is 15 below a device width of
     * 360 and 33 otherwise. For example, with max 210 on a wide screen, idx 0 gives -210, idx 1
     * gives -105-33 = -138, idx 2 gives 0, and any later position gives 210.
     */
    public static int getTranslateX(int idx, int max) {
        int offset = 0;
        if (Constants.DEVICE_WIDTH < 360) {
            offset = 15;
        } else {
            offset = 33;
        }
        if (idx == 0) {
            return -max;
        } else if (idx == 1) {
            return -(max / 2) - offset;
        } else if (idx == 2) {
            return 0;
        } else {
            return max;
        }
    }

    /**
     * Vertical partner of getTranslateX. With max 210 on a wide screen, idx 0 gives 0, idx 1 gives
     * 105+33 = 138, and idx 2 and later give 210.
     */
    public static int getTranslateY(int idx, int max) {
        int offset = 0;
        if (Constants.DEVICE_WIDTH < 360) {
            offset = 15;
        } else {
            offset = 33;
        }
        if (idx == 0) {
            return 0;
        } else if (idx == 1) {
            return (max / 2) + offset;
        } else if (idx == 2) {
            return 0 + max;
        } else {
            return max;
        }
    }
}
