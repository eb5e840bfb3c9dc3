/*
 * Identifies music heard by the microphone using the GNOperations fingerprint SDK. onCreate
 * configures the SDK, and initUI starts a RecognizeFromMic whose status callbacks show listening
 * progress. Its result callback shows either the matched artist, title and cover art with a button
 * that opens CreateTrackActivity, or a no-match image; in both cases a retry control starts a
 * fresh recognition. onPause cancels the running recognition, and onResume starts a new one if the
 * listening layout is still visible. AnimTask restarts the listening animation on each resume.
 */
package com.quavovel.soundtracking;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdavan.mmid.MobileSDK.GNConfig;
import com.ixdavan.mmid.MobileSDK.GNOperationStatusChanged;
import com.ixdavan.mmid.MobileSDK.GNOperations;
import com.ixdavan.mmid.MobileSDK.GNSearchResponse;
import com.ixdavan.mmid.MobileSDK.GNSearchResult;
import com.ixdavan.mmid.MobileSDK.GNSearchResultReady;
import com.ixdavan.mmid.MobileSDK.GNStatus;
import com.ixdavan.mmid.MobileSDK.GNStatusEnum;
import com.quavovel.soundtracking.util.IxdavanHelper;

import java.io.ByteArrayInputStream;

public class ListenActivity extends BaseSoundTrackingActivity {

	private static final String TAG = "Main";


	private TextView statusText;

	ViewGroup btnRetry;
	Button btnSoundTrack;

	final int IMAGE_SIZE = 200;
	ImageView imgMatch;
	ImageView animImg;
	AnimationDrawable anim;

	ViewGroup layoutMatch;
	ViewGroup layoutMain;
	private TextView txtArtist;
	private TextView txtTitle;
	ViewGroup layoutListen;
	ImageView imgNoMatch;

	/**
	 * Current recognition; onPause sets it to null only while listening, which onResume reads as
	 * the cue to start again.
	 */
	public RecognizeFromMic recMicTask;

	public GNConfig config;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.listen_old);
		// Must be built before initUI, since doFingerprint passes config to the SDK; the three
		// properties ask for contributor images, reviews and biographies in results.
		config = GNConfig.init(getC("IXDAVAN_CLIENT_ID"),
				getApplicationContext());
		config.setProperty("Content.contributor.images", "1");
		config.setProperty("Content.review", "1");
		config.setProperty("Content.contributor.biography", "1");
		initUI();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		new AnimTask(this).execute();
		// A recognition that onPause cancelled while listening starts again.
		if (recMicTask == null && layoutListen.getVisibility() == View.VISIBLE) {
			recMicTask = new RecognizeFromMic();
			recMicTask.doFingerprint();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		GNOperations.cancel(recMicTask);
		// After a result the listening layout is hidden, so the finished task is kept and onResume
		// does not record again.
		if (layoutListen.getVisibility() == View.VISIBLE)
			recMicTask = null;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	public void initUI() {
		findViewById(R.id.title_img_soundtrack_it).setVisibility(View.GONE);
		findViewById(R.id.title_divider).setVisibility(View.GONE);

		statusText = (TextView) findViewById(R.id.listen_status);
		layoutMatch = (ViewGroup) findViewById(R.id.layout_listen_match);
		imgMatch = (ImageView) findViewById(R.id.listen_img);
		txtArtist = (TextView) findViewById(R.id.listen_artist);
		txtTitle = (TextView) findViewById(R.id.listen_title);
		btnSoundTrack = (Button) findViewById(R.id.listen_btn_soundtrack);
		layoutListen = (ViewGroup) findViewById(R.id.listen_layout_listen);
		imgNoMatch = (ImageView) findViewById(R.id.listen_nomatch);
		// Recording starts as soon as the screen is created.
		recMicTask = new RecognizeFromMic();
		recMicTask.doFingerprint();
	}

	/**
	 * With clear set, the message replaces the text; otherwise it goes on a new line, so
	 * "Searching" followed by an error reads "Searching" then "[code] message" below it.
	 */
	public void updateStatus(String statusMsg, boolean clear) {
		statusText.setVisibility(View.VISIBLE);
		if (clear)
			statusText.setText(statusMsg); // Updates status text with the
											// current operation status
		else
			statusText.setText(statusText.getText() + "\n" + statusMsg);
	}

	/**
	 * Updates all metadata fields (artist, album cover, etc...)
	 * 
	 * @param bestResponse
	 *            GNSearchResponse object containing all metadata and
	 *            album-cover image.
	 * @param displayNoCoverArtAvailable
	 */
	public void updateMetaDataFields(final GNSearchResponse bestResponse,
			boolean displayNoCoverArtAvailable, boolean fromTxtOrLyricSearch) {

		// A null response, as sent for no match, leaves the match fields untouched.
		if (bestResponse != null) {
			Log.d(TAG, IxdavanHelper.printIxdavanResponse(bestResponse));
			layoutMatch.setVisibility(View.VISIBLE);
			txtArtist.setText(bestResponse.getArtist()); // Get the artist name
			txtTitle.setText(bestResponse.getTrackTitle());
			// Cover art arrives as raw image bytes and is decoded below into a Drawable.
			if (bestResponse.getCoverArt() != null) {
				// Load the cover art image from its bytes into the imageview
				Drawable drawable = Drawable.createFromStream(
						new ByteArrayInputStream(bestResponse.getCoverArt().getData()), "src");

				imgMatch.setImageDrawable(drawable);

			}
			// Rebound on every match so the button uses the latest response.
			btnSoundTrack.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					Intent i = new Intent(ListenActivity.this, CreateTrackActivity.class);
					i.setAction("ACTION_FINDSONG");
					i.putExtra("artist_name", bestResponse.getArtist());
					i.putExtra("track_name", bestResponse.getTrackTitle());
					if (bestResponse.getCoverArt() != null
							&& bestResponse.getCoverArt().getData() != null)
						i.putExtra("image",bestResponse.getCoverArt().getData());
					startActivity(i);
					// Result code 1 reaches the caller if this activity was started for a result;
					// then this screen closes.
					setResult(1);
					finish();
				}
				
			});
		}
	}

	/**
	 * Holds a track's title, artist, image URL and ASIN; toBundle writes the same four keys the
	 * Intent constructor reads back, so a bundle passed as Intent extras round-trips.
	 */
	static class MusicItem {
		public String title;
		public String artist;
		public String imageUrl;
		public String ASIN;

		MusicItem() {

		}

		MusicItem(Intent i) {
			Bundle b = i.getExtras();
			title = b.getString("title");
			artist = b.getString("artist");
			imageUrl = b.getString("imageUrl");
			ASIN = b.getString("ASIN");
		}

		public Bundle toBundle() {
			Bundle b = new Bundle();
			b.putString("artist", artist);
			b.putString("ASIN", ASIN);
			b.putString("imageUrl", imageUrl);
			b.putString("title", title);
			return b;
		}
	}

	/**
	 * One instance per attempt: the SDK calls GNStatusChanged while recording and searching, then
	 * GNResultReady with the outcome.
	 */
	class RecognizeFromMic implements GNSearchResultReady,
			GNOperationStatusChanged {

		void doFingerprint() {
			GNOperations.recognizeMIDStreamFromMic(this, config);
		}

		public void GNResultReady(GNSearchResult result) {
			findViewById(R.id.title_img_retry).setVisibility(View.VISIBLE);
			findViewById(R.id.title_divider).setVisibility(View.VISIBLE);
			
			btnRetry = (ViewGroup) findViewById(R.id.title_soundtrack);
			// Retry resets the screen to the listening state and starts a new instance, so onPause
			// and onResume again treat it as in progress.
			btnRetry.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					btnRetry.setVisibility(View.GONE);
					findViewById(R.id.title_divider).setVisibility(View.GONE);
					imgNoMatch.setVisibility(View.GONE);
					layoutListen.setVisibility(View.VISIBLE);
					layoutMatch.setVisibility(View.GONE);
					recMicTask = new RecognizeFromMic();
					recMicTask.doFingerprint();

				}
			});
			// Hiding this marks recognition as finished for onPause and onResume.
			layoutListen.setVisibility(View.GONE);
			if (result.isFailure()) {
				// HANDLE ERRORS
				imgNoMatch.setVisibility(View.VISIBLE);
				btnRetry.setVisibility(View.VISIBLE);
				findViewById(R.id.title_img_retry).setVisibility(View.VISIBLE);
				findViewById(R.id.title_divider).setVisibility(View.VISIBLE);
				String statusStr = String.format("[%d] %s", result.getErrCode(),
						result.getErrMessage());
				// Appended rather than replacing, so the last status line stays above the error.
				updateStatus(statusStr, false);
			} else {
				if (result.isFingerprintSearchNoMatchStatus()) {
					updateMetaDataFields(null, true, false);
					imgNoMatch.setVisibility(View.VISIBLE);
					btnRetry.setVisibility(View.VISIBLE);
					findViewById(R.id.title_img_retry).setVisibility(View.VISIBLE);
					findViewById(R.id.title_divider).setVisibility(View.VISIBLE);
				} else {
					GNSearchResponse bestResponse = result.getBestResponse();
					updateMetaDataFields(bestResponse, true, false);
					btnRetry.setVisibility(View.VISIBLE);
				}
				// Clears the "Searching" text once a match or no-match is shown.
				updateStatus("", true);
			}

		}

		public void GNStatusChanged(GNStatus status) {
			// Update Status with data from GNStatus object
			if (status.getStatus() == GNStatusEnum.RECORDING) {
				// For example, 40 percent done gives "Listening 40%".
				String recordingStatusStr = String.format("%s %d%s",
						"Listening", status.getPercentDone(), "%");
				statusText.setText(recordingStatusStr);
			} else {
				statusText.setText("Searching");
			}

		}

	}
	
	/**
	 * doInBackground only posts the setup to the UI thread, where the view and AnimationDrawable
	 * must be touched; it runs again on each onResume.
	 */
	class AnimTask extends AsyncTask<String,String,String> {

		Activity act;
		
		AnimTask(Activity act) {
			this.act = act;
		}
	
		@Override
		protected String doInBackground(String... params) {
			act.runOnUiThread(new Runnable() {
				public void run() {
					animImg = (ImageView) findViewById(R.id.listen_anim);
					animImg.setBackgroundResource(R.drawable.listening);
					anim = (AnimationDrawable) animImg.getBackground();
					anim.start();
				}
			});
			
			return null;
		}
		
	}

	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {
		
	}
}
