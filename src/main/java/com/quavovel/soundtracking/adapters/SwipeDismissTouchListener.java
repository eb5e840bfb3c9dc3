package com.quavovel.soundtracking.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Lets a row be swiped sideways to dismiss it. A swipe past half the row's width, or a fling in the
 * swipe's direction, slides the row out, collapses it to zero height and then calls
 * OnDismissCallback.onDismiss with the view and the token. The caller restores the row's layout
 * params; alpha and translation are reset here.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

	public interface OnDismissCallback {
		void onDismiss(View view, Object token);
	}

	private final int mSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;
	private final long mAnimationTime;

	private final View mView;
	private final Object mToken;
	private final OnDismissCallback mCallback;

	private int mViewWidth = 1;
	private float mDownX;
	private boolean mSwiping;
	private VelocityTracker mVelocityTracker;

	public SwipeDismissTouchListener(Context context, View view, Object token, OnDismissCallback callback) {
		ViewConfiguration vc = ViewConfiguration.get(context);
		mSlop = vc.getScaledTouchSlop();
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		mAnimationTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
		mView = view;
		mToken = token;
		mCallback = callback;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Raw coordinates are used because the view itself moves during the swipe.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mViewWidth = Math.max(mView.getWidth(), 1);
			mDownX = event.getRawX();
			mVelocityTracker = VelocityTracker.obtain();
			mVelocityTracker.addMovement(event);
			// Not consumed, so taps on the row still reach its own click handling.
			return false;

		case MotionEvent.ACTION_MOVE:
			if (mVelocityTracker == null) {
				break;
			}
			mVelocityTracker.addMovement(event);
			float deltaX = event.getRawX() - mDownX;
			if (!mSwiping && Math.abs(deltaX) > mSlop) {
				mSwiping = true;
				mView.getParent().requestDisallowInterceptTouchEvent(true);
				// Cancels the row's pressed state so the swipe does not end in a click.
				MotionEvent cancelEvent = MotionEvent.obtain(event);
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
				mView.onTouchEvent(cancelEvent);
				cancelEvent.recycle();
			}
			if (mSwiping) {
				mView.setTranslationX(deltaX);
				mView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(deltaX) / mViewWidth));
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mVelocityTracker == null) {
				break;
			}
			float totalX = event.getRawX() - mDownX;
			mVelocityTracker.addMovement(event);
			mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
			float velocityX = mVelocityTracker.getXVelocity();
			boolean dismiss = mSwiping && event.getActionMasked() == MotionEvent.ACTION_UP
					&& (Math.abs(totalX) > mViewWidth / 2
						|| (Math.abs(velocityX) >= mMinFlingVelocity && velocityX * totalX > 0));

			if (dismiss) {
				mView.animate().translationX(totalX > 0 ? mViewWidth : -mViewWidth).alpha(0f)
						.setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								// Cleared so later animations of this view don't collapse it again.
								mView.animate().setListener(null);
								collapse();
							}
						});
			} else if (mSwiping) {
				mView.animate().translationX(0f).alpha(1f).setDuration(mAnimationTime).setListener(null);
			}

			boolean wasSwiping = mSwiping;
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mSwiping = false;
			return wasSwiping;
		}
		return false;
	}

	private void collapse() {
		final ViewGroup.LayoutParams lp = mView.getLayoutParams();
		ValueAnimator animator = ValueAnimator.ofInt(mView.getHeight(), 0).setDuration(mAnimationTime);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				lp.height = (Integer) animation.getAnimatedValue();
				mView.setLayoutParams(lp);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mCallback.onDismiss(mView, mToken);
				mView.setAlpha(1f);
				mView.setTranslationX(0f);
			}
		});
		animator.start();
	}
}
