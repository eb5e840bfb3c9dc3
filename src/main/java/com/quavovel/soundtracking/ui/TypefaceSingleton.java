/*
 * Loads three Roboto fonts from the app assets once, on the first get call, and returns them by a
 * numeric style code. They live in static fields, so contexts passed in later calls are ignored.
 */
package com.quavovel.soundtracking.ui;

import android.content.Context;
import android.graphics.Typeface;

public class TypefaceSingleton {

	private static TypefaceSingleton mTypefaceSingleton;
	private static Typeface mFontRegular;
	private static Typeface mFontBold;
	private static Typeface mFontLightItalic;

	public static TypefaceSingleton get(Context context) {
		if (mTypefaceSingleton == null) {
			mTypefaceSingleton = new TypefaceSingleton();
			mFontRegular = Typeface.createFromAsset(context.getResources()
					.getAssets(), "font/roboto-regular.ttf");
			mFontBold = Typeface.createFromAsset(context.getResources()
					.getAssets(), "font/roboto-bold.ttf");
			mFontLightItalic = Typeface.createFromAsset(context.getResources()
					.getAssets(), "font/roboto-light.ttf");
		}
		return mTypefaceSingleton;
	}

	public Typeface getTypeface(int style) {
		switch (style) {
		// Any code other than 1 or 2 falls through to the regular font; code 2 gives the font
		// loaded from roboto-light.ttf.
		default:
		case 0:
			return mFontRegular;

		case 1:
			return mFontBold;

		case 2:
			return mFontLightItalic;
		}
	}
}
