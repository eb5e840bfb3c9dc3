/*
 * Lets the user pick up to eight users to tag, then hands them back to the caller as a parcelable
 * list under the USERLIST extra. Typing the first character of a name starts a follower search.
 * Its callback rebuilds mUserList. Every keystroke then narrows that list locally into
 * mUserListFiltered, sorted by name, which feeds the list adapter. Tagging a row moves the user
 * from the search list into mSelectedFriends, which is shown as thumbnails. Untagging leaves a
 * null slot that the next tag reuses, and those nulls are stripped only when Done or Back sends
 * the result.
 */
package com.quavovel.soundtracking.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.adapters.FriendThumbAdapter;
import com.quavovel.soundtracking.adapters.UserTagAdapter;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.models.v2.user.User;
import com.quavovel.soundtracking.ui.TagFriendListener;
import com.quavovel.soundtracking.ui.ThumbList;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.viewutils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NameTaggingActivity extends STListActivity implements AdapterView.OnItemClickListener, TagFriendListener, TextWatcher {

    String TAG = "FriendTaggingActivity";

    /**
     * Tagged users in thumbnail order. May hold null slots after an untag, and new entries are
     * appended only while its size is below eight.
     */
    private ArrayList<User> mSelectedFriends = new ArrayList<User>();
    /**
     * Users from the latest search response, minus anyone tagged through removeFromListView, plus
     * anyone untagged through addToListView.
     */
    private ArrayList<User> mUserList = new ArrayList<User>();
    /**
     * Sorted, filtered copy of mUserList that the list adapter shows. filterUserList rebuilds it
     * from scratch instead of editing it in place.
     */
    private ArrayList<User> mUserListFiltered = new ArrayList<User>();
    /**
     * Followed ids from the latest response; an empty array when the response has no current_user.
     */
    private JSONArray mFollowed_user_ids;

    private ThumbList mThumbList;
    private EditText mEditTextNameFilter;
    private TextView mTxtInfo;

    private UserTagAdapter mUserListAdapter;
    private FriendThumbAdapter mThumbAdapter;

    /**
     * Last text typed in the name field. Null or empty means no filtering.
     */
    private String mFilterString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_tagging);

        mSelectedFriends = new ArrayList<User>();

        // Users preselected by the caller replace the empty list before the thumb adapter is built
        // on it.
        if (getIntent() != null
                && getIntent().hasExtra("com.quavovel.soundtracking.models.USERLIST")
                && getIntent().hasExtra("com.quavovel.soundtracking.models.USERLIST")) {
            mSelectedFriends = getIntent().getParcelableArrayListExtra("com.quavovel.soundtracking.models.USERLIST");
        }

        mThumbList = (ThumbList) findViewById(R.id.thumb_list);
        mListView = (ListView) findViewById(R.id.list_name_search);
        mEditTextNameFilter = (EditText) findViewById(R.id.et_search_name);
        mTxtInfo = (TextView) findViewById(R.id.txt_info);

        mUserList = new ArrayList<User>();
        mUserListFiltered = new ArrayList<User>();

        mThumbAdapter = new FriendThumbAdapter(this, 0, mSelectedFriends);
        mThumbList.setOnItemClickListener(this);
        mThumbList.setAdapter(mThumbAdapter);
        mEditTextNameFilter.addTextChangedListener(this);

        mUserListAdapter = new UserTagAdapter(this, mUserListFiltered, hasNextPage, mFollowed_user_ids);
        mUserListAdapter.setTagFriendListener(this);
        mListView.setAdapter(mUserListAdapter);
        // The adapter gets its own fresh array here, and the response handler appends followed ids
        // into it.
        mUserListAdapter.followed_user_ids = new JSONArray();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Positions map straight into mUserListFiltered, so the tapped user is whatever
                // that list currently holds at pos.
                onTagFriend(mUserListFiltered.get(pos));
            }
        });

        mPage = 1;
        onFeedFinishListener = new STRequest.OnFinishListener() {
            public void onFinish(final STResponse resp) {

                // Each response replaces the search results instead of adding to them, because
                // mUserList is reset before parsing.
                bListLoading = false;
                mUserList = new ArrayList<User>();

                stopProgress();
                if (resp != null) {
                    if (resp.body == "NET_ERR") {
                        Toast.makeText(NameTaggingActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    }
                    else {

                        try {
                            JSONObject jo = new JSONObject(resp.body);
                            if (jo.has("error")) {
                                return;
                            }
                            // The users key is read only so that a body without it throws and the
                            // handler ends with a toast. Followed ids default to an empty array
                            // when current_user is absent.
                            jo.getJSONArray("users");
                            mFollowed_user_ids = jo.has("current_user")
                                    ? jo.getJSONObject("current_user").getJSONArray("followed_user_ids") : new JSONArray();
                        } catch (JSONException e) {
                            Toast.makeText(NameTaggingActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Logger.v(TAG, "parsing");
                        // Reads the same "users" key that was checked above, so on this path the
                        // result is not null.
                        JSONArray usersResp = parseResponseV2(resp.body);

                        if ((mUserList == null) || (usersResp.length() == 0)) {
                            mUserList = new ArrayList<User>();
                        }

                        for (int i = 0; i < usersResp.length(); i++) {
                            try {
                                // mUserList was just reset, so on page one insertion at i lands at
                                // its end, the same as the other branch. If an earlier element
                                // failed to parse, size drops below i and the else branch appends
                                // instead.
                                if (mPage == 1) {
                                    if (i <= mUserList.size()) {
                                        mUserList.add(i, User.getFromJson(usersResp.getJSONObject(i)));
                                    }
                                    else {
                                        mUserList.add(User.getFromJson(usersResp.getJSONObject(i)));
                                    }
                                }
                                else {
                                    mUserList.add(User.getFromJson(usersResp.getJSONObject(i)));
                                }
                            } catch (JSONException e) {
                                Logger.v(TAG, e.getMessage(), e);
                            }
                        }

                        try {
                            // Ids from each response are appended to the adapter's array, which is
                            // created once in onCreate and not cleared here.
                            if ((mUserListAdapter != null) && (mFollowed_user_ids.length() > 0)) {
                                for (int i = 0; i < mFollowed_user_ids.length(); i++) {
                                    mUserListAdapter.followed_user_ids.put(mFollowed_user_ids.getString(i));
                                }
                            }
                        }
                        catch (JSONException je) {}

                        // refresh adapter
                        mUserListFiltered = (ArrayList<User>) mUserList.clone();
                        if (mUserListAdapter == null ) {
                            mUserListAdapter = new UserTagAdapter(NameTaggingActivity.this, mUserListFiltered, hasNextPage, mFollowed_user_ids);
                            mUserListAdapter.setTagFriendListener(NameTaggingActivity.this);
                            mListView.setAdapter(mUserListAdapter);
                        }
                        else {
                            // Points the adapter at the unfiltered copy; filterUserList below
                            // replaces it again through setList.
                            mUserListAdapter.users = mUserListFiltered;
                        }

                        // The copy above is unfiltered, so the current filter text is applied
                        // again here.
                        filterUserList();

                        mListView.postInvalidate();
                    }
                }
            }
        };
        initViewUtils();
        // updateUI has an empty body in this class.
        updateUI();
    }

    @Override
    protected void onResume() {
        getSupportActionBar().setTitle(getString(R.string.tag_your_friends));
        super.onResume();
    }

    @Override
    public void updateUI() {

    }

    private void searchUser(String search_string) {
        // Results arrive on onFeedFinishListener, which replaces mUserList and reapplies the
        // current filter.
        STRequest.searchFollowers(this, search_string, onFeedFinishListener).execute();
    }

    /**
     * Returns the users array of a JSON body, or null when the body does not parse or lacks that
     * array.
     */
    public JSONArray parseResponseV2(String resp) {
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONObject(resp).getJSONArray("users");
            if (jsonArray == null) {
                jsonArray = new JSONArray();
            }
        } catch (JSONException e) {
            Logger.v(TAG, e.getMessage(), e);
        }
        return jsonArray;
    }

    private void displayInfoText(boolean doDisplay) {
        // The default text is the dedication prompt.
        displayInfoText(doDisplay, getString(R.string.friend_tagging_dedicate_your_music_moment));
    }
    /**
     * The info text and the results list are exclusive: one is visible and the other is gone. A
     * null text keeps the text already shown.
     */
    private void displayInfoText(boolean doDisplay, String text) {
        mTxtInfo.setVisibility(doDisplay ? View.VISIBLE : View.GONE);
        mListView.setVisibility(!doDisplay ? View.VISIBLE : View.GONE);
        if (doDisplay && (text != null)) {
            mTxtInfo.setText(text);
        }
    }

    /**
     * Case-insensitive substring match on username. For example, filter "an" keeps "Dana" and
     * "Anna" and drops "Bob". The i-- after a removal stops the element that shifts into slot i
     * from being skipped.
     */
    private void filterUserList() {
        mUserListFiltered = (ArrayList<User>) mUserList.clone();
        if ((mFilterString != null) && (mFilterString.length() > 0)){
            for (int i = 0; i < mUserListFiltered.size(); i++) {
                if (!mUserListFiltered.get(i).username.toUpperCase().contains(mFilterString.toUpperCase())){
                    mUserListFiltered.remove(i);
                    i--;
                }
            }
        }
        refreshUserList();
    }

    private void refreshUserList() {
        // Negating the comparison of rName with lName gives ascending order by username, ignoring
        // case. For lhs "bob" and rhs "Alice", "Alice".compareToIgnoreCase("bob") is negative, and
        // times -1 it becomes positive, so Alice sorts first.
        Collections.sort(mUserListFiltered, new Comparator<User>() {
            @Override
            public int compare(User lhs, User rhs) {
                String lName = lhs.username;
                String rName = rhs.username;
                return rName.compareToIgnoreCase(lName) * -1;
            }
        });
        if (mUserListAdapter != null)
            mUserListAdapter.setList(mUserListFiltered);
    }

    /**
     * Matches by id rather than by object identity and skips null slots. The object must be
     * non-null, because its id is read.
     */
    private boolean listContainsObjectString(ArrayList<User> list, User object) {
        boolean result = false;
        for(int i=0; i < list.size(); i++) {
            User current_user = (User) list.get(i);
            if (current_user != null) {
                if (current_user.id.equals(object.id)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private void addToListView(User friend) {
        // The id check keeps an untagged user who is still in the results from being listed twice.
        if (!listContainsObjectString(mUserList, friend)) {
            mUserList.add(friend);
            filterUserList();
        }
    }

    /**
     * Matches with equals, unlike the id comparison used by listContainsObjectString.
     */
    private void removeFromListView(User friend) {
        for(int i = 0; i < mUserList.size(); i++) {
            if (mUserList.get(i) != null) {
                if (mUserList.get(i).equals(friend))
                    mUserList.remove(i);
            }
        }
        filterUserList();
    }

    @Override
    public void onTagFriend(final User friend) {
        // The first null slot left by an untag is reused before the list grows, so the new tag
        // takes the freed thumbnail position.
        if (!listContainsObjectString(mSelectedFriends, friend)) {
            for (int i = 0; i < mSelectedFriends.size(); i++) {
                if (mSelectedFriends.get(i) == null) {
                    mSelectedFriends.set(i, friend);
                    removeFromListView(friend);
                    mThumbAdapter.notifyDataSetChanged();
                    return;
                }
            }
            // When the list already holds eight entries and has no null slot, the tap does
            // nothing. Adding the eighth user swaps the results list for the limit message until
            // an untag or a text change hides it.
            if (mSelectedFriends.size() < 8) {
                mSelectedFriends.add(friend);
                removeFromListView(friend);
                mThumbAdapter.notifyDataSetChanged();
                // if 8 users reached
                if (mSelectedFriends.size() >= 8) {
                    displayInfoText(true, getString(R.string.max_of_8_users_reached));
                }
            }
        }
        else {
            Toast.makeText(this, getString(R.string.friend_already_tagged), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A thumbnail whose view tag is "user" opens an untag confirmation. Any other item, the plus
     * button, brings up the keyboard on the name field.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int pos, long id) {
        // if friend thumb clicked
        if (view.getTag() != null && view.getTag().equals("user")) {
            final User friend = mSelectedFriends.get(pos);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage("Untag " + friend.username +" ?");
            dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    addToListView(friend);
                    Logger.d(TAG, "mSelectedFriends.size() = " + mSelectedFriends.size() + " setting " + pos + " to null");
                    // The slot is set to null instead of removed, so later thumbnails keep their
                    // indices. onTagFriend refills the slot and addFriendsAndReturn strips it.
                    mSelectedFriends.set(pos, null);
                    mThumbAdapter.notifyDataSetChanged();
                    mThumbList.postInvalidate();
                    displayInfoText(false);
                }
            });
            dialogBuilder.setNegativeButton("No", null);
            dialogBuilder.create().show();

        }
        // if plus button clicked
        else {
            // show keyboard
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEditTextNameFilter, InputMethodManager.SHOW_FORCED);
            // Clearing the text fires onTextChanged with empty text, which resets the filter and
            // may show the info prompt.
            mEditTextNameFilter.setText("");
        }
    }

    protected void addFriendsAndReturn() {
        // removeAll drops every null, not only the first, because it removes all elements equal to
        // any element of the given collection.
        mSelectedFriends.removeAll(Collections.singletonList(null));
        Intent i = new Intent();
        i.putExtra("com.quavovel.soundtracking.models.USERLIST", mSelectedFriends);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only non-null tags count toward the limit of eight. Empty text with room left shows the
        // prompt instead of the list.
        if (s.length() == 0 && (mSelectedFriends.size() - Collections.frequency(mSelectedFriends, null) < 8))
            displayInfoText(true);
        else
            displayInfoText(false);

        // Only the first character reaches the network. For example, typing "jo" searches for "j"
        // and then filters those results on "jo", including when the response arrives late.
        if (s.length() == 1)
            searchUser(s.toString());

        mFilterString = s.toString();
        if (mUserListAdapter != null) {
            filterUserList();
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set and the activity finishes before the default back handling runs.
        addFriendsAndReturn();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        getSupportMenuInflater().inflate(R.menu.post_done_menu_action_bar, menu);

        final MenuItem done = (MenuItem) menu.getItem(0);
        final Button doneButton = (Button)done.getActionView();

        done.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling both the menu item and its button means a second tap does not send the
                // result again.
                done.setEnabled(false);
                doneButton.setEnabled(false);
                addFriendsAndReturn();
            }
        });

        return true;
    }

    @Override
    public void initViewUtils() {
        ViewUtils viewUtils = new ViewUtils(this);
        viewUtils.fitLayoutBelowActionBar();
        viewUtils.fitLayoutBelowSoftButtonBar(mListView);
    }
}
