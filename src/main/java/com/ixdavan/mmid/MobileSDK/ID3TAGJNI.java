/*
 * Reads title, artist, album, genre and an ID from a media file path through a native library
 * loaded once, when the class initialises. Each public getter passes the path straight to its
 * native method and returns the result unchanged.
 */
package com.ixdavan.mmid.MobileSDK;

import android.util.Log;

class ID3TAGJNI {
	// ------------------------------------------------------------------------
	// static
	// ------------------------------------------------------------------------
	static {
		try {
			String libraryName = "gnmc_id3tag";
			// The version literal is non-empty, so the dotted version is always appended to the
			// library name.
			if ("3.2.0.144".length() != 0)
				libraryName += "." + "3.2.0.144";

			System.loadLibrary(libraryName);
		}
		catch (java.lang.UnsatisfiedLinkError e) {
			// A load failure is only logged; the class still initialises, and each native call
			// then throws UnsatisfiedLinkError.
			Log.e("JNI", "WARNING: Could not load libgnmc_id3tag.so");
		}
	}

	// ------------------------------------------------------------------------
	// native
	// ------------------------------------------------------------------------
	public native String nativeGetGNID(String filePath);
	public native String nativeGetTitle(String filePath);
	public native String nativeGetGenre(String filePath);
	public native String nativeGetArtist(String filePath);
	public native String nativeGetAlbum(String filePath);

	// ------------------------------------------------------------------------
	// public
	// ------------------------------------------------------------------------
	public String GetGNID(String filePath)   { return nativeGetGNID(filePath); }
	public String GetArtist(String filePath) { return nativeGetArtist(filePath); }
	public String GetAlbum(String filePath)  { return nativeGetAlbum(filePath); }
	public String GetTitle(String filePath)  { return nativeGetTitle(filePath); }
	public String GetGenre(String filePath)  { return nativeGetGenre(filePath); }
}
