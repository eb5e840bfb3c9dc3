// Stand-in for the older Facebook SDK's AsyncFacebookRunner: no Graph API is reached; the stand-in's user owns
// nothing, so every path answers, off the UI thread, with an empty data list.
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook facebook) {
	}

	public void request(String graphPath, final RequestListener listener) {
		new Thread() {
			public void run() {
				listener.onComplete("{\"data\":[]}", null);
			}
		}.start();
	}
}
