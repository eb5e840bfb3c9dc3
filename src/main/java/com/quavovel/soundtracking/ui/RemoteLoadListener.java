/*
 * Callback pair reporting whether loading a bitmap for a URL succeeded or failed.
 */
package com.quavovel.soundtracking.ui;

import android.graphics.Bitmap;

public interface RemoteLoadListener
{
	public void onLoadSuccess(String url, Bitmap theCachedBitmap);
	public void onLoadFail(String url);
}
