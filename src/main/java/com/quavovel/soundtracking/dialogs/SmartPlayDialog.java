/*
 * Offers a song's playback options in a list dialog: an in-app YOUTUBE choice always, plus SPOTIFY
 * and RDIO choices that open other apps through VIEW intents when the song carries their links.
 * Either constructor takes the host player and uses its activity as the context, then builds the
 * choices at once, so the fragment must be attached when the dialog is made. A tap closes the
 * dialog, stops the player and logs the choice both locally and to the server. It then plays
 * YouTube in the post screen or feed row, or launches the app intent, falling back to a store page
 * when no app handles it.
 */
package com.quavovel.soundtracking.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.adapters.VisualFeedAdapter;
import com.quavovel.soundtracking.fragments.PostFragment;
import com.quavovel.soundtracking.fragments.STPlayerFragment;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.models.v2.Song;
import com.quavovel.soundtracking.models.v2.post.Post;
import com.quavovel.soundtracking.ui.flyout.FlyoutMenu;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Logger;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class SmartPlayDialog extends DialogFragment {
	static final String TAG = "SmartPlayDialog";
	
	private STPlayerFragment mFragment;
	private Context mContext;
	private Song mSong;
	/**
	 * Rows shown in the list, in the order the YOUTUBE choice, then SPOTIFY and RDIO when present;
	 * a tapped row's position is its index here.
	 */
	private ArrayList<SmartPlayChoice> mChoices = new ArrayList<SmartPlayChoice>();
	private Post mPost;

	/**
	 * Set only by the feed constructor; null means the dialog came from a PostFragment, which then
	 * plays the YouTube clip itself.
	 */
	private VisualFeedAdapter mAdapter;

	/**
	 * Row of the post in the feed adapter, passed back so the clip plays in that same row.
	 */
	private int mAdaperPos;

	private PostFragment.PostHolder mPostHolder;

	/**
	 * Provider behind a choice; YOUTUBE plays inside the app, while the others go through an
	 * intent.
	 */
	public enum Type {
		YOUTUBE, RDIO, ITUNES, SPOTIFY;
	}

	public SmartPlayDialog() {

	}

	@SuppressLint("ValidFragment")
	public SmartPlayDialog(VisualFeedAdapter adap, Song song, Post post, int pos, PostFragment.PostHolder ph) {
		mPost = post;
		mSong = song;
		mAdapter = adap;
		mAdaperPos = pos;
		mFragment = adap.mFragment;
		mContext = mFragment.getActivity();

		mChoices = createChoices(mSong);

		mPostHolder = ph;
	}

	@SuppressLint("ValidFragment")
	public SmartPlayDialog(PostFragment frag, Song song, Post post) {
		mPost = post;
		mSong = song;
		mFragment = frag;
		mContext = mFragment.getActivity();
		mChoices = createChoices(mSong);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rebuilt by the system without the post and player it was made for, the dialog closes.
		if (mContext == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setTitle(mContext.getResources().getString(R.string.partner_dialog_title));

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.alertdialog_custom_spinner, null);

		ArrayAdapter<SmartPlayChoice> adapter = new ArrayAdapter<SmartPlayChoice>(mContext,
				android.R.layout.simple_list_item_1, mChoices);

		ListView listView = (ListView) layout.findViewById(R.id.lv);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int pos,

			long rowId) {
				// The dialog is closed and the player stopped before anything else, so the current
				// track does not keep playing over the chosen source.
				SmartPlayDialog.this.dismiss();
				mFragment.stop();
				SmartPlayChoice choice = mChoices.get(pos);
				Instrumentation.fireKeyValue("smart play menu selected", "smart play provider", choice.mName);
				choice.fireServerInstrumentation();
				if (choice.mType == Type.YOUTUBE) {
					// YouTube plays inside the app, so the flyout menu is removed and its inflated
					// flag is cleared to match.
					FlyoutMenu.removeFlyoutLayout((Activity) mContext);
					STApplication.isMenuInflated = false;

					// A null adapter means the post-screen constructor was used, so mFragment is a
					// PostFragment and the cast holds.
					if (mAdapter == null) {
						((PostFragment) mFragment).playYouTubeClip(mSong);
					} else {
						mAdapter.playYouTubeClip(mSong, mAdaperPos, mPostHolder);
					}
				} else {
					try {
						// SPOTIFY and RDIO choices carry a VIEW intent; if no installed app
						// accepts it, the store fallback runs instead of the exception escaping.
						mContext.startActivity(choice.mIntent);
					} catch (ActivityNotFoundException e) {
						catchActivityNotFound(choice);
					}
				}
			}
		});
		builder.setView(layout);
		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		Instrumentation.fireSimple("smart play menu dismissed");
	}

	/**
	 * Builds the rows from the song's provider links. A provider is added only when both its
	 * object and its link are non-null, so a song with neither gives a one-row list holding just
	 * YOUTUBE.
	 */
	private ArrayList<SmartPlayChoice> createChoices(Song song) {
		ArrayList<SmartPlayChoice> choices = new ArrayList<SmartPlayChoice>();
		String rdioLabel = mContext.getResources().getString(R.string.partner_rdio);
		String spotifyLabel = mContext.getResources().getString(R.string.partner_spotify);
		String youTubeLabel = mContext.getResources().getString(R.string.partner_youtube);

		SmartPlayChoice yc = new SmartPlayChoice(Type.YOUTUBE, youTubeLabel, "clicked YouTube", "youtube");
		choices.add(yc);

		if (song.spotify != null && song.spotify.href != null) {// Spotify URI :
																// check for
																// nullity to
																// prevent crash
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(song.spotify.href));
			SmartPlayChoice sc = new SmartPlayChoice(Type.SPOTIFY, spotifyLabel, i,
					"user clicked listen in spotify", "spotify");
			choices.add(sc);
		}

		if (song.rdio != null && song.rdio.embed_url != null) {// Rdio URI :
																// check for
																// nullity to
																// prevent crash
			String rdioUrl = song.rdio.embed_url;
			// Rewrite the web embed URL into an rdio:// app URI
			if (rdioUrl != null) {
				if (rdioUrl.contains("https://rd.io/e")) {
					String pre = "http://rd.io/e";
					rdioUrl = "rdio://www.cyvonix.com/" + rdioUrl.substring(pre.length());
				}
			}

			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(rdioUrl));
			SmartPlayChoice rc = new SmartPlayChoice(Type.RDIO, rdioLabel, i, "user clicked listen in rdio", "rdio");
			choices.add(rc);
		}

		return choices;
	}

	private void catchActivityNotFound(SmartPlayChoice choice) {
		Intent reRoute = null;
		if (choice.mType == Type.SPOTIFY) {
			Toast.makeText(mContext, getString(R.string.install_spotify), Toast.LENGTH_LONG).show();
			reRoute = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.spotify.mobile.android.ui"));
		} else if (choice.mType == Type.RDIO) {
			Toast.makeText(mContext, getString(R.string.install_rdio), Toast.LENGTH_LONG).show();
			reRoute = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.cyvonix.android.ui"));
		}

		if (reRoute != null) {
			mContext.startActivity(reRoute);
		}
	}

	/**
	 * One list row. ArrayAdapter shows it through toString, so the label is what the user sees,
	 * and mName is the provider key sent with both instrumentation events.
	 */
	public class SmartPlayChoice {

		Type mType;
		String mLabel;
		Intent mIntent;
		String mInst;
		String mName;

		public SmartPlayChoice(Type type, String label, Intent i, String inst, String name) {
			mType = type;
			mLabel = label;
			mIntent = i;
			mInst = inst;
			mName = name;
		}

		/**
		 * Used for YOUTUBE, which plays in-app, so mIntent stays null.
		 */
		public SmartPlayChoice(Type type, String label, String inst, String name) {
			mType = type;
			mLabel = label;
			mInst = inst;
			mName = name;
		}

		public void fireServerInstrumentation() {
			// The post-screen constructor sets mFragment; this fallback reads it from the adapter,
			// which only the feed constructor sets.
			if (SmartPlayDialog.this.mFragment == null) {
				SmartPlayDialog.this.mFragment = SmartPlayDialog.this.mAdapter.mFragment;
			}
			// Reports the chosen provider for this post's id to the server, so mPost must be
			// non-null; the response is only logged.
			STRequest.smartPlayInstrumentation((Activity) mContext, mPost.id, mName,
					new STRequest.OnFinishListener() {

						@Override
						public void onFinish(STResponse resp) {
							Logger.d(TAG, "response: " + resp);
						}
					}).execute();
		}

		@Override
		public String toString() {
			return mLabel;
		}
	}
}
