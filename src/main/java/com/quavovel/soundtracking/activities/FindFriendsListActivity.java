/*
 * Shows a paged list of the user's friends on one service, chosen by the "provider" extra that
 * FindFriendsActivity sets. updateUI starts a findFriends request for the current page, with
 * results going to the base class's listener, and titles the bar from the provider.
 */
package com.quavovel.soundtracking.activities;

import android.content.Intent;
import android.os.Bundle;

import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.util.viewutils.ViewUtils;

public class FindFriendsListActivity extends UserListActivity {
   static final String TAG = "FindFriendsListActivity";
   
   // ---------- START MAIN --------------------------------------//
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      initViewUtils();
   }

   @Override
   public void updateUI() {
      initProgress();
      
      // get list of friends by provider
      String service = getIntent().getStringExtra("provider");
      STRequest.findFriends(this, service, mPage, onFeedFinishListenerV2).execute();
      // Capitalises the first letter, e.g. "twitter" becomes "Twitter Friends". An empty provider
      // string makes substring(0, 1) throw.
      getSupportActionBar().setTitle(service.substring(0, 1).toUpperCase() + service.substring(1) + " " + "Friends");
   }
      
   @Override
   public void beforeContent(){
      
   }
   
   public void onResult (Intent i, int requestCode, int resultCode){
   }

   // ---------------------------------------//
   // ---------- UTILITIES -----------------//
   
   @Override
   public void initViewUtils() {
      ViewUtils viewUtils = new ViewUtils(this);
      viewUtils.fitLayoutBelowActionBar();
      viewUtils.fitLayoutBelowSoftButtonBar(mListView);
   }

}
