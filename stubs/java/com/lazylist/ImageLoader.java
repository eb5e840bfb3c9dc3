// Replacement of the LazyList ImageLoader: shows the default image, then loads the URL into the ImageView in the background through Universal Image Loader.
package com.lazylist;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavovel.soundtracking.R;

public class ImageLoader {

	private static final DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.default_avatar).showImageForEmptyUri(R.drawable.default_avatar)
			.showImageOnFail(R.drawable.default_avatar).cacheInMemory().cacheOnDisc().build();

	public ImageLoader(Context context) {
	}

	// Universal Image Loader scales the image to the view's own size, so size is not needed here.
	public void DisplayImage(String url, Context context, ImageView imageView, int size) {
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, imageView, OPTIONS);
	}
}
