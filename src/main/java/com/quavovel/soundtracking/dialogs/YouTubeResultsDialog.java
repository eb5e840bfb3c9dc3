/*
 * Lists playable YouTube search results and plays the one the user taps. Each constructor turns
 * the JSON result array into labelled rows and ties the dialog to one host, either a player
 * fragment on a post screen or a row in the visual feed adapter. A tap closes the dialog and logs
 * the play. It then hands the clip id, the full result array and the tapped row index to that
 * host's playYouTubeClip.
 */
package com.quavovel.soundtracking.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.adapters.VisualFeedAdapter;
import com.quavovel.soundtracking.fragments.PostFragment;
import com.quavovel.soundtracking.fragments.STPlayerFragment;
import com.quavovel.soundtracking.fragments.VisualFeedFragment;
import com.quavovel.soundtracking.io.YouTubeSearchRequest;
import com.quavovel.soundtracking.util.Instrumentation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeResultsDialog extends DialogFragment {
	static final String TAG = "YouTubeResultsDialog";
	public static final int REQ_CODE_EMAIL = 0;
	public static final int REQ_CODE_SMS = 1;
	public static final int REQ_SHARE_FB = 2;
	public static final int REQ_SHARE_TW = 3;

	private STPlayerFragment mFragment;
	private VisualFeedFragment mVisualFragment;
	private JSONArray mVideos;
	private Context mContext;

	private ArrayList<YouTubeChoice> mChoices = new ArrayList<YouTubeChoice>();

	private VisualFeedAdapter mAdapter;

	private int mAdaperPos;

	private PostFragment.PostHolder mPostHolder;

	public YouTubeResultsDialog() {

	}

	@SuppressLint("ValidFragment")
	public YouTubeResultsDialog(STPlayerFragment frag, JSONArray playableVideosList) {
		mFragment = frag;
		mVideos = playableVideosList;
		mContext = mFragment.getActivity();
		mChoices = createChoices(mVideos);
		Instrumentation.fireSimple("clicked youtube list");
	}

	@SuppressLint("ValidFragment")
	public YouTubeResultsDialog(VisualFeedAdapter adap, JSONArray playableVideosList, int pos,
			PostFragment.PostHolder ph) {
		mAdapter = adap;
		mAdaperPos = pos;
		mVisualFragment = (VisualFeedFragment) adap.mFragment;
		mContext = mVisualFragment.getActivity();
		mVideos = playableVideosList;
		mChoices = createChoices(mVideos);
		mPostHolder = ph;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setTitle(mContext.getResources().getString(R.string.yt_dialog_title));

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.alertdialog_custom_spinner, null);

		ArrayAdapter<YouTubeChoice> adapter = new ArrayAdapter<YouTubeChoice>(mContext,
				android.R.layout.simple_list_item_1, mChoices);

		ListView listView = (ListView) layout.findViewById(R.id.lv);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int pos,

			long rowId) {
				YouTubeResultsDialog.this.dismiss();
				YouTubeChoice choice = mChoices.get(pos);

				Instrumentation.fireSimple("played youtube clip from list");

				// With no adapter the post-screen constructor was used, so the player fragment is
				// a PostFragment. Otherwise the feed adapter plays the clip in its row.
				if (mAdapter == null && mFragment != null) {
					((PostFragment) mFragment).playYouTubeClip(choice.mId, mVideos, pos);
				} else {
					mAdapter.playYouTubeClip(choice.mId, mAdaperPos, mVideos, mPostHolder, pos);
					// Scrolls the feed so the row playing the clip comes into view.
					if (mVisualFragment != null) {
						mVisualFragment.mListView.smoothScrollToPosition(mAdaperPos);
					}
				}
			}
		});
		builder.setView(layout);
		return builder.create();
	}

	/**
	 * Reads each entry's id through YouTubeSearchRequest and its label from the "$t" field of its
	 * "title" object. An entry whose JSON can't be read is skipped, so the list can be shorter
	 * than the array, and an empty array gives an empty list.
	 */
	private ArrayList<YouTubeChoice> createChoices(JSONArray videos) {

		ArrayList<YouTubeChoice> ut = new ArrayList<YouTubeChoice>();
		for (int i = 0; i < videos.length(); i++) {
			try {
				JSONObject vid = videos.getJSONObject(i);

				String id = YouTubeSearchRequest.getVideoIdFromJson(vid);
				String label = vid.getJSONObject("title").getString("$t");

				YouTubeChoice choice = new YouTubeChoice(id, label);
				ut.add(choice);
			} catch (JSONException e) {
				/* skip entries that can't be parsed */
			}
		}
		return ut;
	}

	/**
	 * A list row whose toString gives the video title, with the id kept for playback.
	 */
	public class YouTubeChoice {

		String mLabel;
		String mId;

		public YouTubeChoice(String id, String label) {
			mLabel = label;
			mId = id;
		}

		@Override
		public String toString() {
			return mLabel;
		}
	}
}
