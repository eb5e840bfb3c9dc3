/*
 * Loads notifications from the server page by page and merges them into notifs with no repeated
 * ids. It marks each notification as viewed while the user scrolls. onCreate sets page 1 and calls
 * updateUI, whose callback parses the JSON, refreshes notifResponse for the adapter, and updates
 * notifs for the duplicate checks and viewed marking. Viewed state is one stored boolean per id,
 * and each resume zeroes the stored unread count.
 */
package com.quavovel.soundtracking;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;

import com.quavovel.soundtracking.adapters.NotificationAdapter;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.SongCheckRequest;
import com.quavovel.soundtracking.models.v2.api_response.NotificationResponse;
import com.quavovel.soundtracking.ui.CustomListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends BaseListActivity {
	
	static final String TAG = "NotificationActivity";

	public static final String NOTIF_PREF = "NOTIF";

	public static final int MENU_PROFILE = 0;
	public static final int MENU_SETTINGS = 1;
	
	/**
	 * Kept across refreshes and never cleared. Duplicate checks run against it, and
	 * updateViewedNotifs indexes it by list position.
	 */
	ArrayList<JSONObject> notifs;
	NotificationAdapter ulAdapter;
	NotificationResponse notifResponse;
	/**
	 * Flips on every "NET_ERR", and any parsed reply sets it back to false.
	 */
	private boolean netRetried;
	public String title;
	private int layoutId = R.layout.notif;
	
	/**
	 * Takes effect only if called before onCreate runs setContentView.
	 */
	public void setLayoutId(int lid) {
		layoutId = lid;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutId);
		listView = (CustomListView)findViewById(R.id.notif_list);
		listView.setDivider(null);
		
		afterUI();
		page = 1;
		updateUI();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	    
	    // Each time the screen comes back to the foreground, the stored unread count is reset to
	    // zero.
	    Persist.setInt(NotificationActivity.this, "NOTIF_UNREAD_COUNT", 0);
	}

	@Override
	public void updateUI() {
		initProgress();
		SongCheckRequest.notifications(this, page, new SongCheckRequest.OnFinishListener() {
			
			@Override
			public void onFinish(String resp) {
				bListLoading = false;
				stopProgress();
				if(resp != null) {
					// "NET_ERR" resends the request for the same page, once per failed request.
					if (resp.equals("NET_ERR")) {
						// Trace: a first "NET_ERR" sets true and retries. A second one in a row
						// sets false and stops. A later success resets it, so the next failure
						// gets one retry again.
						netRetried = !netRetried;
						if (netRetried)
							updateUI();
					}
					else
					{
						netRetried = false;
						// A null result means parsing failed, so the page is dropped and nothing
						// else changes.
						JSONArray notifsResp = parseResponse(resp);

						if (notifsResp != null) {
							if (notifs == null) {
								notifs = new ArrayList<JSONObject>();
							}
							// Page 1 starts a new NotificationResponse, and later pages call
							// getFromJson on the existing one.
							if (page == 1) notifResponse = new NotificationResponse();
							notifResponse.getFromJson(resp);

							int insertAt = 0;
							for (int i = 0; i < notifsResp.length(); i++)
							{
								try
								{
									if (!NotificationActivity.isDupeNotif(notifs, notifsResp.getJSONObject(i)))
									{
										// On page 1 each item is inserted after the new items added
										// before it, so fresh notifications land at the top in server
										// order. Later pages append at the end.
										if (page == 1) {
											notifs.add(insertAt++, notifsResp.getJSONObject(i));
										}
										else {
											notifs.add(notifsResp.getJSONObject(i));
										}
									}
								}
								catch (JSONException e)
								{
									Log.d(TAG, e.getMessage(), e);
								}
							}

							// The listener is replaced after every successful load. Every scroll
							// callback marks all rows currently visible as viewed.
							listView.setOnScrollListener(new AbsListView.OnScrollListener()
							{

								public void onScrollStateChanged(AbsListView view, int scrollState) {}


								public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
								                     int totalItemCount)
								{
									try
									{
										updateViewedNotifs(listView, notifs);
									}
									catch (JSONException e)
									{
										Log.d(TAG, e.getMessage(), e);
									}

								}
							});

							// The first successful load creates the adapter, and later loads hand
							// it the new response and refresh it.
							if (ulAdapter == null) {
								ulAdapter = new NotificationAdapter(NotificationActivity.this, notifResponse);
								listView.setAdapter(ulAdapter);
							} else
							{
								ulAdapter.setData(notifResponse);
								ulAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
		}).execute(new String[0]);
	}
	/**
	 * A note is viewed when it is actually displayed within list boundaries
	 * @throws JSONException 
	 */
	public void updateViewedNotifs(ListView lv, ArrayList<JSONObject> jo) throws JSONException {
		    // These visible positions are the range the loop below marks.
		    int first = lv.getFirstVisiblePosition();
		    int last = lv.getLastVisiblePosition();
		    
		    // Marks positions first through last. Positions index jo directly. The stored key is
		    // NOTIF_PREF plus the id, e.g. id "17" gives "NOTIF17".
		    for (int i = first; i <= last; i++)
		    {
		            String nId = jo.get(i).getString("id");
		            String prefNid = NOTIF_PREF + nId;
		            Persist.setBoolean(this,prefNid, true);
		    }
	}
	
	/**
	 * Scans the whole list comparing "id" strings. If toCheck or any stored object lacks "id", the
	 * error is logged and false is returned, so the item counts as new.
	 */
	public static boolean isDupeNotif(ArrayList<JSONObject> notifs, JSONObject toCheck) {
		try {
			String checkId = toCheck.getString("id");
			for(JSONObject jo : notifs) {
				String notifId = jo.getString("id");
				if(notifId.equals(checkId)) {
					return true;
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Returns the "notifications" array and sets hasNextPage when "next_page" is present and not
	 * JSON null. A missing "notifications" or "next_page" throws, so null is returned and updateUI
	 * skips the page. Because "notifications" is read first, a missing array leaves hasNextPage as
	 * it was.
	 */
	public JSONArray parseResponse(String resp) {
		JSONObject notifsHold = null;
		JSONArray jsonArray = null;
		try {
			notifsHold = new JSONObject(resp);

			jsonArray = notifsHold.getJSONArray("notifications");

			hasNextPage = notifsHold.get("next_page") != JSONObject.NULL;

			if (jsonArray == null) {
				jsonArray = new JSONArray();
			}

		} catch (JSONException e) {
			Log.d(TAG, e.getMessage(), e);
			jsonArray = null;
		}
        return jsonArray;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Clearing first stops the two items from piling up each time the menu is prepared again.
	    menu.clear();
	    super.onPrepareOptionsMenu(menu);

	    menu.add(Menu.NONE, MENU_PROFILE, 0, "Profile")
		.setIcon(R.drawable.options_profile);
	    
	    menu.add(Menu.NONE, MENU_SETTINGS, 0, "Settings")
	    .setIcon(R.drawable.options_settings);

	    return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, final MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		int sel = item.getItemId();
		if(sel == MENU_PROFILE) {
				Intent intent = new Intent(this, ProfileActivity.class);
				getParentActivity().startChildActivity("", intent);
		} else if(sel == MENU_SETTINGS) {
			// Settings switches the shared tab host to tab index 3 instead of starting an
			// activity.
			myApp.tabHost.setCurrentTab(3);
		}
		
	    return true;
	}
	
	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {

	}

}
