/*
 * Downloads a URL to a file as an AsyncTask. doInBackground streams the bytes into a temporary
 * file beside the target and then renames it over the target, so a partial download never replaces
 * the existing file. On any IOException the temporary file is deleted and null is returned.
 */
package com.quavovel.soundtracking.io;

import android.os.AsyncTask;

import com.quavovel.soundtracking.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads the image at url into the file at path, replacing it. onPostExecute gets the path, or
 * null when the download failed; callers override it.
 */
public class ImageGetter extends AsyncTask<String, Void, String> {
	static final String TAG = "ImageGetter";

	private String url;
	private String path;

	public ImageGetter(String url, String path) {
		this.url = url;
		this.path = path;
	}

	@Override
	protected String doInBackground(String... args) {
		File file = new File(path);
		// Writing to path + ".tmp" first keeps the old file until the new copy is complete.
		File tmp = new File(path + ".tmp");
		file.getParentFile().mkdirs();

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new URL(url).openStream();
			out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			// Closed before the rename so all bytes have reached the file it replaces.
			out.close();
			if (!tmp.renameTo(file)) throw new IOException("Could not replace " + path);
			return path;
		} catch (IOException e) {
			Logger.e(TAG, "Could not download " + url, e);
			tmp.delete();
			return null;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				Logger.e(TAG, e.getMessage(), e);
			}
		}
	}
}
