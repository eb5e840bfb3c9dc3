/*
 * Shows the social hub screen, where each row opens a related feature: inviting friends, the
 * featured and newbie suggested-user lists, finding friends, and promoting the profile through a
 * dialog or on Twitter. The Twitter text is prepared once in onCreate from a stored invite text or
 * a default built from the stored username. A Twitter tap then fetches extra copy from the server
 * while a progress dialog is shown, and opens an editable share dialog with the combined text. The
 * options menu is cleared, so the action bar shows no menu items here.
 */
package com.quavovel.soundtracking.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.dialogs.PromoteProfileDialog;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.ui.TextEntryDialog;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Logger;

public class SocialActivity extends STActivity {

    public static final String TAG = "SocialActivity";

    String[] PROJECTION = new String[] {
        ContactsContract.CommonDataKinds.Phone.NUMBER,
    };

    private ViewGroup layoutInvite;
    /**
     * The field names do not match the rows they hold: this field holds the suggested_users view,
     * which opens the featured list.
     */
    private ViewGroup layoutPopular;
    /**
     * This field holds the promoted_users view, which opens the newbies list.
     */
    private ViewGroup layoutSuggested;
    private ViewGroup layoutPromoteTwitter;
    private ViewGroup layoutFindFriends;
    private ViewGroup layoutPromoteInstagram;
    /**
     * Text that opens every Twitter share. It is set in onCreate and read later in the request
     * callback.
     */
    private String mTwitterUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social);
        stopProgress();

        layoutInvite = (ViewGroup) findViewById(R.id.invite_friends);
        layoutInvite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(SocialActivity.this, InviteFriendsActivity.class);
                startActivity(i);
            }
        });

        layoutPopular = (ViewGroup) findViewById(R.id.suggested_users);
        layoutPopular.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(SocialActivity.this, SuggestedUsersListActivity.class);
                // Both user-list rows open the same activity, and only this SUL_TYPE extra selects
                // which list it shows.
                i.putExtra("com.quavovel.soundtracking.SUL_TYPE","featured");
                startActivity(i);
            }
        });

        layoutSuggested = (ViewGroup) findViewById(R.id.promoted_users);
        layoutSuggested.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(SocialActivity.this, SuggestedUsersListActivity.class);
                i.putExtra("com.quavovel.soundtracking.SUL_TYPE","newbies");
                startActivity(i);
            }
        });

        layoutPromoteInstagram = (ViewGroup) findViewById(R.id.promote_instagram);
        layoutPromoteInstagram.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both promote rows log this same event name, so the two channels are not told
                // apart in the instrumentation.
                Instrumentation.fireSimple("user clicked promote profile");
                PromoteProfileDialog ppd = new PromoteProfileDialog(SocialActivity.this);
                ppd.show(getSupportFragmentManager(), PromoteProfileDialog.class.getCanonicalName());
            }
        });

        layoutFindFriends = (ViewGroup) findViewById(R.id.find_friends);
        layoutFindFriends.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(SocialActivity.this, FindFriendsActivity.class);
                startActivity(i);
            }
        });

        // Prepare Twitter text
        String s = String.format(
                getResources().getString(
                        R.string.invite_twitter_default),
                Persist.getString(this, "USERNAME"));
        // A stored invite text of length zero counts as absent, so the default built from the
        // username is used instead.
        mTwitterUrl = (Persist.getString(this, "INVITE_TEXT_TWITTER").length() > 0) ? Persist
                .getString(this, "INVITE_TEXT_TWITTER") : s;

        layoutPromoteTwitter = (ViewGroup) findViewById(R.id.promote_twitter);
        layoutPromoteTwitter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Instrumentation.fireSimple("user clicked promote profile");
                shareProfileOnTwitter();
            }
        });

        initViewUtils();
    }

    @Override
    protected void onResume() {
        getSupportActionBar().setTitle(getString(R.string.social));
        super.onResume();
    }

    private void shareProfileOnTwitter() {
        // The dialog can be cancelled by the user, and it is dismissed in the request callback
        // whether or not it is still showing.
        final ProgressDialog mPD = new ProgressDialog(this);
        mPD.setCancelable(true);
        mPD.setTitle(null);
        mPD.setMessage(getString(R.string.loading_data));
        mPD.show();


        // The server copy is requested only when the Twitter row is tapped, so every tap sends a
        // new request.
        STRequest.getSMSCopy(this,
                new STRequest.OnFinishListener() {

                    @Override
                    public void onFinish(STResponse resp) {
                        mPD.dismiss();
                        // The response body is appended after a single space. For stored text A
                        // and a body B, the dialog shows "A B".
                        String twitterString = mTwitterUrl + " " + resp.body;

                        TextEntryDialog shareDialog = new TextEntryDialog(
                                SocialActivity.this, "Twitter", twitterString, null,
                                "twitter", R.style.dialog, null,
                                TextEntryDialog.Type.PROMOTE_TWITTER);
                        shareDialog.show();
                    }
                }).execute();
    }

    /**
     * The menu built by the superclass is cleared, and returning true keeps the now empty menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.e(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu);
        menu.clear();
        return true;
    }

    public void onResult(Intent i, int requestCode, int resultCode) {
    }
}
