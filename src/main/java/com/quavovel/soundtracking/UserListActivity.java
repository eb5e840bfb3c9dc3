/*
 * Abstract base for screens that list users. onCreate reads the title and user_id extras and runs
 * the subclass's beforeContent before inflating the layout. It then builds a finish listener that
 * merges the response's users array into the list without duplicates, and calls updateUI to start
 * the request. Tapping a row opens ProfileActivity for that entry inside the parent activity
 * group.
 */
package com.quavovel.soundtracking;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavovel.soundtracking.adapters.UserListAdapter;
import com.quavovel.soundtracking.io.SongCheckRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UserListActivity extends BaseSoundTrackingActivity {
	static final String TAG = "UserListActivity";
	static final String FEED_TITLE = "feed_title";
	public String title;

	String userId;
	int page;

	ListView listView;
	UserListAdapter ulAdapter;
	TextView txtTitle;
	ArrayList<JSONObject> users;

	SongCheckRequest.OnFinishListener onFeedFinishListener;
	private int layoutId = R.layout.userlist;

	public void setLayoutId(int lid) {
		layoutId = lid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		title = getIntent().getStringExtra(FEED_TITLE);
		userId = getIntent().getStringExtra("user_id");

		// Must run before setContentView so a subclass's setLayoutId call and window feature
		// requests take effect.
		beforeContent();

		setContentView(layoutId);

		listView = (ListView) findViewById(R.id.user_list);
		txtTitle = (TextView) findViewById(R.id.feed_title);
		txtTitle.setText(title);
		// The merge below inserts at the front only while page is 1.
		page = 1;

		onFeedFinishListener = new SongCheckRequest.OnFinishListener() {

			@Override
			public void onFinish(String resp) {
				stopProgress();
				if (resp != null) {
					JSONArray usersResp = parseResponse(resp);
					// unparseable response
					if (usersResp == null)
						return;
					if (users == null)
						users = new ArrayList<JSONObject>();

					// Example: held [A,B] and page-1 response [C,A,D]. C goes to index 0, A is a
					// duplicate, D goes to index 1, giving [C,D,A,B].
					int insertAt = 0;
					for (int i = 0; i < usersResp.length(); i++) {
						try {
							if (!isDupeUser(users, usersResp.getJSONObject(i))) {
								// On page 1 each new user is inserted after the new users added
								// before it, ahead of users already held; later pages append.
								if (page == 1)
									users.add(insertAt++, usersResp.getJSONObject(i));
								else
									users.add(usersResp.getJSONObject(i));
							}

						} catch (JSONException e) {
							Log.d(TAG, e.getMessage(), e);
						}
					}

					// The adapter is created once; later responses hand it the same list and
					// notify it.
					if (ulAdapter == null) {
						ulAdapter = new UserListAdapter(UserListActivity.this, null, users, false);
						listView.setAdapter(ulAdapter);

					} else {
						ulAdapter.users = users;
						ulAdapter.notifyDataSetChanged();
					}
				}
			}
		};

		updateUI();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				try {
					// The profile id comes from the nested user object, while isDupeUser compares
					// the entry's top-level id.
					String fUserId = users.get(pos).getJSONObject("user").getString("id");
					Intent userDetailIntent = new Intent(UserListActivity.this, ProfileActivity.class);
					userDetailIntent.putExtra("user_id", fUserId);
					getParentActivity().startChildActivity("", userDetailIntent);
				} catch (JSONException e) {
					Log.d(TAG, e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Linear scan comparing top-level id strings. A JSON error, such as a missing id, is logged
	 * and the entry counts as not a duplicate.
	 */
	public static boolean isDupeUser(ArrayList<JSONObject> users, JSONObject toCheck) {
		try {
			String checkId = toCheck.getString("id");
			for (JSONObject u : users) {
				String userId = u.getString("id");

				if (userId.equals(checkId))
					return true;
			}

		} catch (JSONException e) {
			Log.d(TAG, e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Returns the root object's users array, or null when the text is not valid JSON or users is
	 * missing or not an array; onFinish then drops the response.
	 */
	public JSONArray parseResponse(String resp) {
		JSONArray jsonArray = null;
		try {
			JSONObject jsonRoot = new JSONObject(resp);
			jsonArray = jsonRoot.getJSONArray("users");

			if (jsonArray == null)
				jsonArray = new JSONArray();
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage(), e);
		}
		return jsonArray;
	}

	/**
	 * Runs before the layout is inflated, so it is the place to call setLayoutId or request window
	 * features.
	 */
	public abstract void beforeContent();

	/**
	 * Called once from onCreate; it is expected to start a request whose result reaches
	 * onFeedFinishListener.
	 */
	public abstract void updateUI();

}
