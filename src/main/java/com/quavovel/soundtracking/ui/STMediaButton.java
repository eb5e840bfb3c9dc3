/*
 * Compound play/pause control that inflates a normal or small layout and shows a Song.SongState
 * through an icon, a buffering spinner and, when small, a progress circle. changeState records the
 * state and picks the icon, while showBuffer swaps the visibility of the image and spinner. Taps
 * on the inner image are re-raised as clicks on this view, so callers listen on STMediaButton
 * itself.
 */
package com.quavovel.soundtracking.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.models.v2.Song;

public class STMediaButton extends RelativeLayout {
	static String TAG = "MediaButton";

	private final ImageView mBtnMedia;
	private final ProgressBar mBuffering;
	
	final private ProgressCircle mProgressCircle;
		
	private Song.SongState mCurrentState = Song.SongState.NULL;
	private boolean mIsSmall = false;

	public STMediaButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.STMediaButton, 0, 0);		
		// The small flag is read before inflating because it chooses the layout, and it also gates
		// the progress circle.
		mIsSmall = ta.getBoolean(0, false);
		ta.recycle();
		
		if (!mIsSmall)
			View.inflate(context, R.layout.media_button, this);
		else 
			View.inflate(context, R.layout.media_button_small, this);		
		
		mBtnMedia = (ImageView) findViewById(R.id.media_button);
		mBuffering = (ProgressBar) findViewById(R.id.media_buffering);
		mProgressCircle = (ProgressCircle) findViewById(R.id.playback_progress_indicator);		

		mBtnMedia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the large button, while idle, plays the press animation; its end listener
				// then calls performClick, so that click waits for the animation to finish.
				if (mCurrentState == Song.SongState.NULL && !mIsSmall) {
					Animation playAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.press_animation);
					playAnimation.setAnimationListener(STMediaButton.this.playAnimation);
					mBtnMedia.startAnimation(playAnimation);
				} else {
					performClick();					
				}
			}
		});	
	}

	private void setButtonStatePlay() {
		showBuffer(false);
		mBtnMedia.setImageResource(R.drawable.play_button_new_selector);
	}

	private void setButtonStatePause() {
		showBuffer(false);
		mBtnMedia.setImageResource(R.drawable.pause_button_new_selector);		
	}

	private void setButtonStateBuffering() {
		showBuffer(true);
	}

	private void setButtonStateError() {
		showBuffer(false);
		mBtnMedia.setImageBitmap(null);
	}

	private void showBuffer(boolean showBuffer) {
		mBuffering.setVisibility(showBuffer ? View.VISIBLE : View.INVISIBLE);
		mBtnMedia.setVisibility(showBuffer ? View.INVISIBLE : View.VISIBLE);
		if (mIsSmall) {
			// Reads mCurrentState, which changeState sets before calling the state methods; the
			// circle is visible only while PLAYING.
			mProgressCircle.setVisibility((mCurrentState != Song.SongState.PLAYING) ? View.INVISIBLE : View.VISIBLE);
		}		
	}

	public void changeState(Song.SongState song_state) {
		mCurrentState = song_state;
		// NULL and PAUSED both show the play icon, while BUFFERING only hides the image and so
		// keeps the previous icon underneath.
		switch (song_state) {
			case NULL:
			case PAUSED:
				setButtonStatePlay();
				break;
			case PLAYING:
				setButtonStatePause();
				break;
			case BUFFERING:
				setButtonStateBuffering();
				break;
			case ERROR:
				setButtonStateError();
				break;
		}
	}
	
	private final Animation.AnimationListener playAnimation = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation arg0) {			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {			
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			mBtnMedia.clearAnimation();
			performClick();
		}
	};
	
	
	public void setProgress(int progress) {
		// The full-size layout ignores progress updates.
		if (mIsSmall && mProgressCircle != null) {
			mProgressCircle.setProgress(progress);
		}		
	}
		
}
