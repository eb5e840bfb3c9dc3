/*
 * Base for screens that show a paged list of tracks. onCreate reads the title extra, runs the
 * subclass hook beforeContent, inflates the layout and calls updateUI, which each subclass
 * implements to send a request whose reply reaches onFeedFinishListener. That listener parses the
 * "tracks" array and skips tracks whose track id is already listed. It puts page 1 results at the
 * top, appends later pages, then creates or refreshes the FeedAdapter over the shared tracks list.
 * Tapping a row opens TrackActivity for that track through the parent activity group.
 */
package com.quavovel.soundtracking;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.quavovel.soundtracking.adapters.FeedAdapter;
import com.quavovel.soundtracking.io.SongCheckRequest;
import com.quavovel.soundtracking.ui.CustomListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FeedActivity extends BaseListActivity {

	static final String TAG = "FeedActivity";
	public static final String FEED_TITLE = "feed_title";
	/**
	 * Inflated in onCreate, so setLayoutId only takes effect if it is called before that, for
	 * example from beforeContent.
	 */
	private int layoutId = R.layout.feed; 
	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	TextView txtTitle;
	STApplication app;
	public String title;
	ArrayList<JSONObject> tracks;
	FeedAdapter feedAdapter;
	/**
	 * Flips on each "NET_ERR": the first failure retries and a second in a row does not; any real
	 * response resets it.
	 */
	private boolean netRetried;
	public abstract void beforeContent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the View layer
		title = this.getIntent().getStringExtra(FEED_TITLE);
		// Runs before setContentView because subclasses request window features here, which
		// Android only allows before content is set.
		beforeContent();
		setContentView(layoutId);
		listView = (CustomListView) findViewById(R.id.feed_list);
		listView.setDivider(null);
		afterUI();
		txtTitle = (TextView) findViewById(R.id.feed_title);
		if (txtTitle != null)
			txtTitle.setText(title);

		page = 1;
		// Merge each loaded page of tracks into the list
		onFeedFinishListener = new SongCheckRequest.OnFinishListener() {

			@Override
			public void onFinish(String resp) {
				// Cleared before parsing so another page can be requested even if this reply turns
				// out to be an error.
				bListLoading = false;
				stopProgress();
				if (resp != null) {

					// "NET_ERR" marks a network failure. updateUI sends the request for the same
					// page again, once per failed request.
					if (resp.equals("NET_ERR")) {
						netRetried = !netRetried;
						if (netRetried)
							updateUI();
					} else {
						netRetried = false;
						JSONArray tracksResp = parseResponse(resp);
						if (tracksResp != null) {
							if (tracks == null)
								tracks = new ArrayList<JSONObject>();
							// Example: list [A, B] and a page 1 reply [C, A, D] give [C, D, A, B],
							// with A skipped as a duplicate.
							int insertAt = 0;
							for (int i = 0; i < tracksResp.length(); i++) {
								try {
									if (!isDupeTrack(tracks,
											tracksResp.getJSONObject(i))) {
										// On page 1, new tracks go in after the new tracks added
										// before them, so a refresh puts them at the top in response
										// order. Later pages are appended at the end.
										if (page == 1)
											tracks.add(insertAt++,
													tracksResp.getJSONObject(i));
										else
											tracks.add(tracksResp
													.getJSONObject(i));
									}
								} catch (JSONException e) {
									Log.d(TAG, e.getMessage(), e);
								}
							}
							if (feedAdapter == null) {
								Log.d(TAG, "new feedadapter");
								feedAdapter = new FeedAdapter(
										FeedActivity.this, 0, tracks);
								feedAdapter.init(
										FeedActivity.this,
										FeedActivity.this);
								listView.setAdapter(feedAdapter);
							} else {
								feedAdapter.tracks = tracks;
								feedAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
		};
		// The listener must be assigned first, since updateUI hands it to the request.
		updateUI();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View view,
					int position, long id) {
				try {
					// Each row is expected to hold a "track" object with an "id"; otherwise the
					// exception is logged and nothing opens.
					String id2 = tracks.get(position)
							.getJSONObject("track").getString("id");
					Intent ti = new Intent(getParent(),TrackActivity.class);
					ti.putExtra("track_id", id2);
					getParentActivity().startChildActivity(
							"TrackActivity", ti);
				} catch (JSONException e) {
					Log.d(TAG, e.getMessage(), e);
				}
			}
		});

	}

	public static boolean isDupeTrack(ArrayList<JSONObject> tracks,
			JSONObject toCheck) {
		try {
			// Returns false if toCheck or any scanned entry lacks track.id, because the exception
			// ends the scan early.
			String toCheckId = toCheck.getJSONObject("track").getString("id");
			for (JSONObject jo : tracks) {
				String id = jo.getJSONObject("track").getString("id");
				if (id.equals(toCheckId))
					return true;
			}
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage(), e);
		}
		return false;
	}

	public JSONArray parseResponse(String resp) {
		try {
			// A reply with no "tracks" array or no "next_page" key throws here and yields null,
			// leaving the list as it was; a null next_page clears hasNextPage.
			JSONObject tracksHold = new JSONObject(resp);
			JSONArray tracks = tracksHold.getJSONArray("tracks");
			if (tracks == null) {
				tracks = new JSONArray();
			} else {
				hasNextPage = tracksHold.get("next_page") != JSONObject.NULL;
			}
			return tracks;
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage(), e);
		}
		return null;
	}

}
