/*
 * Shows one image full screen over a dark background, loaded from the URL passed in the arguments,
 * and closes the hosting activity when dismissed. onCreate reads the URL, onCreateView finds the
 * root, background and image views, and onActivityCreated places and animates the image, starts
 * the load and makes a background tap dismiss. A background tap and the back key both go through
 * dismiss. On ICE_CREAM_SANDWICH and later, dismiss zooms and fades the root before finishing the
 * activity; on older versions it finishes at once.
 */
package com.quavovel.soundtracking.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.util.STUtils;

@SuppressLint("NewApi")
public class PhotoViewerFragment extends BaseFragment {

	// constants
	static final String TAG = "PhotoViewerFragment";

	// external properties
	private String mImageUrl;

	// views
	private View mLayout;
	private View mRoot;
	private View mBackground;
	private ImageView mImage;

	// image loader util class
	private ImageLoader mImageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mImageLoader = ImageLoader.getInstance();
		// The fragment must be created with an arguments bundle; with none, getArguments() returns
		// null and this line throws.
		mImageUrl = getArguments().getString(
				"com.quavovel.soundtracking.actions.IMAGE_URL");
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayout = inflater.inflate(R.layout.photo_viewer, container, false);
		mRoot = mLayout.findViewById(R.id.root);
		mBackground = mLayout.findViewById(R.id.bg_black);
		mImage = (ImageView) mLayout.findViewById(R.id.image);
		return mLayout;
	}

	private void dismiss() {

		// Below ICE_CREAM_SANDWICH there is no exit animation and the activity closes immediately.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getActivity().finish();
		} else {

			// scaleX and scaleY grow, from 1 to 2, while the root fades from 0.95 to 0.
			ObjectAnimator zoom_animator = ObjectAnimator.ofFloat(mRoot,
					"scaleX", 1, 2);

			ObjectAnimator zoom_animator_y = ObjectAnimator.ofFloat(mRoot,
					"scaleY", 1, 2);

			ObjectAnimator fade_animator = ObjectAnimator.ofFloat(mRoot,
					"alpha", 0.95f, 0.0f);

			// The two scales and the fade run together for 300 ms, easing in and out.
			AnimatorSet animator_set = new AnimatorSet();
			animator_set.play(zoom_animator).with(zoom_animator_y).with(fade_animator);
			animator_set.setDuration(300);
			animator_set.setInterpolator(new AccelerateDecelerateInterpolator());
			animator_set.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Finishing waits for the animation to end so the zoom is seen. The null check
					// covers the fragment losing its activity during those 300 ms.
					if (getActivity() != null) {
						getActivity().finish();
					}
				}
			});

			animator_set.start();

		}

	}

	/**
	 * Places the image half a width left of screen center and one and a half widths above it, with
	 * the avatar circle size as the width. For example, a 1080x1920 screen with width 200 gives x
	 * = 540 - 100 = 440 and y = 960 - 300 = 660.
	 */
	private void delayViewAppear() {
		int width = getResources().getDimensionPixelSize(
				R.dimen.profile_avatar_circle_size);
		Point window_size = STUtils.getScreenSize(getActivity());
		int x = window_size.x / 2 - width / 2;
		int y = window_size.y / 2 - width * 3 / 2;
		// On older versions the image keeps its layout position, and only the visibility change
		// below applies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mImage.setX(x);
			mImage.setY(y);

			// scale up
			ObjectAnimator scale_animator_x = ObjectAnimator.ofFloat(mImage,
					"scaleX", 1, 3);

			ObjectAnimator scale_animator_y = ObjectAnimator.ofFloat(mImage,
					"scaleY", 1, 3);

			// fade in
			ObjectAnimator alpha_animator = ObjectAnimator.ofFloat(mBackground,
					"alpha", 0.00f, 0.95f);

			// fade in
			ObjectAnimator alpha_animator_image = ObjectAnimator.ofFloat(mImage,
					"alpha", 0.00f, 1.0f);

			AnimatorSet scale_animator_set = new AnimatorSet();
			scale_animator_set.play(scale_animator_x).with(scale_animator_y)
					.with(alpha_animator).with(alpha_animator_image);
			scale_animator_set.setDuration(300);

			scale_animator_set.start();

		}

		// The root is made visible on every version, after the animations have been started.
		mRoot.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// Positioning and animation are set up before the image load is requested.
		delayViewAppear();

		mImageLoader.displayImage(mImageUrl, mImage);

		mBackground.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		// The back key goes through dismiss so it plays the same exit as a background tap.
		dismiss();
	}

}
