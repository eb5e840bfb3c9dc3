package com.quavovel.soundtracking.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quavovel.soundtracking.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class takes in a View object, and processes it into a Bitmap. It then
 * saves it to external storage as a PNG file, so that a view can be turned
 * into an actual image that can be shared.
 * 
 */
public class ImageProcessor {
	/** Constant for logging */
	public static final String TAG = "ImageProcessor";

	/** The view that is turned into an image */
	private View mView;
	/** The imagePath is the returned path of if the image processing was successful */
	private String mImagePath;

	public static final int TMP_VIEW_ID = 1044735;

	public static final int TAG_TEXT_SIZE = R.id.track_artist;

	/** Logo that is drawn onto the view while it is captured */
	private ImageView mLogo;

	/** This listener allows certain classes to implement a callback,
	 * telling them if the image was sucessfully processed or not */
	public static interface OnImageProcessedListener {
		public void onImageProcessingSuccess(String imagePath);
		public void onImageProcessingFailed();
	}
	
	/** This listener will be called when the image processing finishes */
	private OnImageProcessedListener mOnImageProcessedListener;
	
	/**
	 * Creates an image processor for the given View object.
	 */
	public ImageProcessor(View layout, OnImageProcessedListener listener) {
		mView = layout;
		mOnImageProcessedListener = listener;
	}
	
	/**
	 * Captures the view as it stands on a background thread, then reports on the UI thread. The
	 * listener gets success only when mImagePath is non-null.
	 */
	public void processView() {
		AsyncTask<Void, Void, Void> async_task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// short pauses around capturing and saving the image
					Thread.sleep(300);
					Bitmap bitmap = getBitmapFromView();
					Thread.sleep(500);
					saveBitmapAsPng(bitmap);
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// Interruption is printed and swallowed. onPostExecute still runs and reports
					// from whatever mImagePath holds.
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				if (mImagePath != null) {
					mOnImageProcessedListener.onImageProcessingSuccess(mImagePath);
				} else {
					mOnImageProcessedListener.onImageProcessingFailed();
				}
				super.onPostExecute(result);
			}
		};
		async_task.execute();
	}
	
	/**
	 * Like processView, but hides the controls and overlays the logo during capture. mView must be
	 * a RelativeLayout holding the ids used by changeUIVisibility, or the cast or lookups fail.
	 */
	public void processPostView() {
		AsyncTask<Void, Void, Void> async_task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				// onPreExecute runs on the UI thread before doInBackground, so the controls are
				// hidden and the logo added before the capture starts.
				changeUIVisibility(false);
				addSoundTrackingLogo();
				super.onPreExecute();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				try { 
					Thread.sleep(200);
					Bitmap bitmap = getBitmapFromView();
					Thread.sleep(350);
					saveBitmapAsPng(bitmap);
					Thread.sleep(350);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// The controls are restored and the logo removed whether or not saving succeeded.
				changeUIVisibility(true);
				if (mImagePath != null) {
					mOnImageProcessedListener.onImageProcessingSuccess(mImagePath);
				} else {
					mOnImageProcessedListener.onImageProcessingFailed();
				}
				((RelativeLayout) mView).removeView(mLogo);
				super.onPostExecute(result);
			}
		};
		async_task.execute();
	}
	
	/**
	 * Adds a small SoundTracking logo image to the bottom right corner of the view. 
	 */
	private void addSoundTrackingLogo() {
		Context context = mView.getContext();
		mLogo = new ImageView(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mLogo.setImageResource(R.drawable.title_soundtracking);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// the logo is a third of the view's width
		lp.width = mView.getWidth() / 3;
		int base_margin = context.getResources().getDimensionPixelSize(
				R.dimen.base_margin);
		lp.rightMargin = base_margin;
		// A 720 px wide view gets a 240 px wide logo, placed bottom-right and inset from the right
		// by base_margin.
		mLogo.setLayoutParams(lp);
		((RelativeLayout) mView).addView(mLogo);
	}
	
	/**
	 * Draws the view onto a fresh Canvas backed by a bitmap of the view's size.
	 */
	private synchronized Bitmap getBitmapFromView() {		
		// The bitmap takes the view's current size. A view with zero width or height makes
		// createBitmap throw IllegalArgumentException.
		Bitmap b = Bitmap.createBitmap(mView.getWidth(),
				mView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		mView.draw(c);
		return b;
	}

	/**
	 * Saves the bitmap as a PNG in the SoundTracking folder on external
	 * storage and keeps its path in mImagePath; the path is null if the file
	 * could not be opened.
	 */
	private synchronized void saveBitmapAsPng(Bitmap bitmap) {
		FileOutputStream out = null;
		try {
			// Make sure the directory that we save the image to actually
			// exists.
			File folder = new File(Environment.getExternalStorageDirectory()
					+ "/SoundTracking");
			if (!folder.exists()) {
				// The result of mkdir is ignored. If the folder is still missing, opening the
				// stream throws FileNotFoundException and the path is cleared.
				folder.mkdir();
			}
			// The millisecond timestamp gives each save its own file name.
			mImagePath = Environment.getExternalStorageDirectory()
					+ "/SoundTracking/SoundTrack-"
					+ System.currentTimeMillis() + ".png";
			out = new FileOutputStream(mImagePath);
			// PNG is lossless, so the quality value 90 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
		} catch (FileNotFoundException e) {
			mImagePath = null;
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					mImagePath = null;
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A Utility method to either hide or show the playback controls and extra
	 * content while the view is turned into an image.
	 */
	private void changeUIVisibility(boolean visible) {
		// Each id must exist inside mView. A missing one makes findViewById return null and this
		// throws NullPointerException.
		mView.findViewById(R.id.img_btn_smart_play).setVisibility(
				visible ? View.VISIBLE : View.GONE);
		mView.findViewById(R.id.layout_tagged_friends).setVisibility(
				visible ? View.VISIBLE : View.GONE);
		mView.findViewById(R.id.btn_media).setVisibility(
				visible ? View.VISIBLE : View.GONE);
		mView.findViewById(R.id.fl_more_content).setVisibility(
				visible ? View.VISIBLE : View.GONE);
	}	
}
