/*
 * Shows a screen of rows that send the user to a friend list for a linked service (foursquare,
 * Facebook or Twitter) or to a user search; an unlinked service gets a toast and a trip to
 * settings instead. onActivityResult handles two returned flows. A contact-picker result is turned
 * into an email address, either from a "data1" column or by looking up a "primary_email" id in the
 * contact-methods table, and opens an invite dialog. A Facebook auth result caches any returned
 * token and opens the app-request dialog when fbInviteAuth is set.
 */
package com.quavovel.soundtracking.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.quavovel.soundtracking.Constants;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.ui.TextEntryDialog;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.STUtils;

/**
 * Activity to load screen allowing user to choose what sort of friends to find
 */
public class FindFriendsActivity extends STActivity {

   protected static final int DIALOG_INVITE_FRIENDS = 0;
   /**
    * Request code that onActivityResult matches for Facebook login results.
    */
   private static final int FB_DEFAULT_AUTH_ACTIVITY_CODE = 32665;
   private static final String INVITE_FACEBOOK = "Invite via Facebook";
   private static final String INVITE_TWITTER = "Invite via Twitter";
   private static final String INVITE_SMS = "Invite via SMS";
   private static final String INVITE_EMAIL = "Invite via Email";
   /**
    * Code onActivityResult checks for a picked contact; it stays distinct from the REQ_INVITE_
    * codes 1 to 3.
    */
   public static final int REQ_CONTACT_PICKER_RESULT = 4;
   /**
    * Gates the Facebook auth branch of onActivityResult: a successful auth result opens the invite
    * dialog only while this is true.
    */
   public boolean fbInviteAuth = false;
   private TextEntryDialog shareDialog;
   final CharSequence[] INVITE_OPTIONS = {INVITE_FACEBOOK, INVITE_TWITTER, INVITE_SMS, INVITE_EMAIL};
   public static final int REQ_INVITE_SMS = 1;
   public static final int REQ_INVITE_FB = 2;
   public static final int REQ_INVITE_TW = 3;
   public static final String TAG = "FindFriendsActivity";
   private ViewGroup layout4sq;
   private ViewGroup layoutFacebook;
   private ViewGroup layoutTwitter;
   private ViewGroup layoutSearch;
   private Facebook mFb;
   
   /**
    * Names only "data1", the same column onActivityResult reads as the picked contact's email.
    */
   String[] PROJECTION =
      new String[] {
         "data1",
      };

   /** Called when the activity is first created. */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.find_friends);
      stopProgress();
      
      // The three service rows share one pattern: check persisted access, then open
      // FindFriendsListActivity with "feed_title" and "provider" extras. The list screen reads
      // "provider" to fetch friends and builds its title from it.
      layout4sq = (ViewGroup) findViewById(R.id.find_layout_foursquare);
      layout4sq.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (Persist.has4SqAccess(FindFriendsActivity.this)) {
               Intent i = new Intent(FindFriendsActivity.this, FindFriendsListActivity.class);
               i.putExtra("feed_title", getResources().getString(R.string.ffa_title_four));
               i.putExtra("provider", "foursquare");
               startActivity(i);
            } else {
               Toast.makeText(FindFriendsActivity.this, getString(R.string.link_that_account_first), Toast.LENGTH_LONG).show();
               Intent i = new Intent(FindFriendsActivity.this, SettingsActivity.class);
               startActivity(i);
            }
         }
      });
      
      layoutFacebook = (ViewGroup) findViewById(R.id.find_layout_fb);
      layoutFacebook.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (Persist.hasFbAccess(FindFriendsActivity.this)) {
               Intent i = new Intent(FindFriendsActivity.this, FindFriendsListActivity.class);
               i.putExtra("feed_title", getResources().getString(R.string.ffa_title_fb));
               i.putExtra("provider", "facebook");
               startActivity(i);
               return;
            } else {
               Toast.makeText(FindFriendsActivity.this, R.string.link_that_account_first, Toast.LENGTH_LONG).show();
               Intent i = new Intent(FindFriendsActivity.this, SettingsActivity.class);
               startActivity(i);
            }
         }
      });
      
      layoutTwitter = (ViewGroup) findViewById(R.id.find_layout_twitter);
      layoutTwitter.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (Persist.hasTwitterAccess(FindFriendsActivity.this)) {
               Intent i = new Intent(FindFriendsActivity.this, FindFriendsListActivity.class);
               i.putExtra("feed_title", getResources().getString(R.string.ffa_title_twitt));
               i.putExtra("provider", "twitter");
               startActivity(i);
            } else {
               Toast.makeText(FindFriendsActivity.this, R.string.link_that_account_first, Toast.LENGTH_LONG).show();
               Intent i = new Intent(FindFriendsActivity.this, SettingsActivity.class);
               startActivity(i);
            }
         }
      });

      // Search needs no linked account and passes no extras.
      layoutSearch = (ViewGroup) findViewById(R.id.find_friends_search);
      layoutSearch.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent i = new Intent(FindFriendsActivity.this, SearchUsersActivity.class);
            startActivity(i);
         }
      });
      
      initViewUtils();
   }

   @Override
   protected void onResume() {
      getSupportActionBar().setTitle(getString(R.string.find_friends));
      super.onResume();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      Logger.d(TAG, "onActivityResult: req " + requestCode + ", res: " + resultCode);
      super.onActivityResult(requestCode, resultCode, data);
      
      // Any active Facebook Session sees every result first, whatever the request code, so its own
      // login flow can complete before the branches below run.
      Session session = Session.getActiveSession();
      if (session != null) {
         session.onActivityResult(this, requestCode, resultCode, data);
      }
      
      if (requestCode == REQ_CONTACT_PICKER_RESULT) {
         // -1 is Activity.RESULT_OK.
         if (resultCode == -1) {
            ContentResolver cr = getContentResolver();
            String email = "";
            String primaryEmail = "";
            // getColumnIndex returns -1 for a column the cursor does not have.
            final int NOT_FOUND = -1;
            int id = 0;
            Cursor c = null;
            // Any exception in this block ends with a toast and a return, such as a null result
            // intent, a null cursor, or reading from an empty cursor. The cursor is closed first
            // if it was opened.
            try {
               Uri result = data.getData();
               Logger.v(TAG, "Got a contact result: " + result.toString());

               c = cr.query(result, null, null, null, null);
               c.moveToFirst();
               
               // Logs every column and its value of the picked row, to show which columns this
               // contact provider returns.
               String [] cnames = c.getColumnNames();
               for (int i = 0; i < cnames.length; i++) {
                  Logger.d(TAG, "Found column name = " + cnames[i] + " with value: " + c.getString(c.getColumnIndex(cnames[i])));
               }
               // The id is read only for the log line below.
               if (c.getColumnIndex(Contacts.People._ID) != NOT_FOUND) {
                  id = c.getInt(c.getColumnIndex(Contacts.People._ID));
               }
               // "data1" is taken as the email, but it is accepted further down only if it
               // contains "@". Any other value falls through to the primary_email lookup.
               if (c.getColumnIndex("data1") != NOT_FOUND) { 
                  email = c.getString(c.getColumnIndex("data1"));
               }
               if (c.getColumnIndex("primary_email") != NOT_FOUND) {
                  primaryEmail = c.getString(c.getColumnIndex("primary_email"));
               }
               // Closed before any dialog opens; the catch closes it on the failure path.
               c.close();
               
               Logger.d(TAG, "lookup uri:" + result + " found data1: " + email + " and id: " + id + " and primary email: " + primaryEmail);
            } catch (Exception e) {
               Logger.e(TAG, "Failed to get email data", e);
               if (c != null) {
                  c.close();
               }
               
               Toast.makeText(this, getString(R.string.cant_find_email), Toast.LENGTH_LONG).show();
               return;
            }

            if (email != null && email.length() > 0 && email.contains("@")) {
               displayShareDialog(email);
               return;
            }

            // primaryEmail holds a row _id, not an address; the query fetches the DATA column of
            // that contact-methods row.
            if (primaryEmail != null && primaryEmail.length() > 0) {
               Cursor emailCur = cr.query(Contacts.ContactMethods.CONTENT_EMAIL_URI,
                     new String[] { Contacts.ContactMethodsColumns.DATA, },
                     "contact_methods._id=?", new String[]{primaryEmail}, null);
               try {
               // No matching row gives a toast and a return.
               if (emailCur.moveToFirst()) {
                  if (emailCur.getColumnIndex(Contacts.ContactMethodsColumns.DATA) != NOT_FOUND) {
                     email = emailCur.getString(emailCur.getColumnIndex(Contacts.ContactMethodsColumns.DATA));
                     displayShareDialog(email);
                     return;
                  } else {
                     String [] cnames = emailCur.getColumnNames();
                     for (int i = 0; i < cnames.length; i++) {
                        Logger.v(TAG, "Found column name = " + cnames[i] + " with value: " + emailCur.getString(emailCur.getColumnIndex(cnames[i])));
                     }
                  }
               } else {
                  Toast.makeText(FindFriendsActivity.this, R.string.cant_find_email, Toast.LENGTH_LONG).show();
                  return;
               }
               } finally {
                  // Runs on every path, including the returns inside the try.
                  emailCur.close();
               }
            } else {
               Logger.e(TAG, "Failed to get email data");
               Toast.makeText(this, R.string.cant_find_email, Toast.LENGTH_LONG).show();
               return;
            }
         } else {
            // A cancelled or failed pick is logged and then reaches the toast below.
            Logger.d(TAG, "Didn't get result OK");
         }
         // Reached when the pick was not OK, or when the primary_email row had no DATA column.
         Toast.makeText(FindFriendsActivity.this, R.string.cant_find_email, Toast.LENGTH_LONG).show();
      } else if (requestCode == FB_DEFAULT_AUTH_ACTIVITY_CODE){
         if (data!=null){
            STUtils.logIntentExtras(data);
         }
         // Both a successful result and fbInviteAuth are needed. The token is cached only when the
         // intent carries one, but the dialog opens either way with whatever token Persist holds.
         if (resultCode == RESULT_OK && fbInviteAuth){
            if (data !=null && data.hasExtra("access_token")){
               String token = data.getExtras().getString("access_token");
               Persist.cacheCredentials(FindFriendsActivity.this, "facebook", token, "");
               Logger.d(TAG, "Stored new access token");
            }
            doFBInviteDialog();
         }
      }
   }
   
   /**
    * Uses the persisted "INVITE_TEXT_EMAIL" text when it is non-empty, else the default string
    * resource. The dialog is kept in shareDialog, replacing any earlier one.
    */
   private void displayShareDialog(final String email) {
      String inviteBody = getResources().getString(R.string.invite_email_default);
      inviteBody = (Persist.getString(FindFriendsActivity.this, "INVITE_TEXT_EMAIL").length() > 0) ?
            Persist.getString(FindFriendsActivity.this, "INVITE_TEXT_EMAIL") : inviteBody;

      shareDialog = new TextEntryDialog(FindFriendsActivity.this,
            "To: " + email,
            inviteBody,
            null, "email", R.style.dialog, null, TextEntryDialog.Type.INVITE);
      // The header line only shows the address; addEmails registers it as the recipient.
      shareDialog.addEmails(email);
      shareDialog.show();
   }

   public void onResult (Intent i, int requestCode, int resultCode){
   }

   /**
    * Builds a fresh Facebook object on each call from the app key in Constants and the persisted
    * access token, then opens the "apprequests" dialog. The listener reports the outcome by toast:
    * an empty bundle shows nothing, an "error" key or an SDK error shows the Facebook error, and
    * anything else counts as sent.
    */
   public void doFBInviteDialog(){
      mFb = new Facebook(Constants.getC(this, "FACEBOOK_APP_KEY"));
      Logger.d(TAG, "inside doFBInviteDialog()");
      mFb.setAccessToken(Persist.getFbAccess(this));
      Bundle fbParams = new Bundle();
      fbParams.putString("title", "Invite Friends");
      fbParams.putString("message", " ");
      mFb.dialog(this, "apprequests", fbParams, new Facebook.DialogListener(){

         @Override
         public void onComplete(Bundle values) {
            // An empty bundle returns silently, with no toast.
            if(values.size() == 0){
               return;
            }else if(values.get("error") != null){
               Toast.makeText(FindFriendsActivity.this, getString(R.string.facebook_error), Toast.LENGTH_LONG).show();
            }else {
               Toast.makeText(FindFriendsActivity.this, getString(R.string.invitations_sent), Toast.LENGTH_LONG).show();   
            }      
         }

         @Override
         public void onFacebookError(FacebookError e) {
            Toast.makeText(FindFriendsActivity.this, getString(R.string.facebook_error), Toast.LENGTH_LONG).show();         
         }

         @Override
         public void onError(DialogError e) {
            Toast.makeText(FindFriendsActivity.this, getString(R.string.facebook_error), Toast.LENGTH_LONG).show();         
         }

         @Override
         public void onCancel() {
         }
      });
   }
   
   //--------------------------- MENU BUTTONS -----------------------------------//

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Cleared after super, so no items added by the base class appear; returning true still
      // shows the (empty) menu.
      super.onCreateOptionsMenu(menu);
      menu.clear();
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result;
      int sel = item.getItemId();
      switch (sel) {
      // The home/up button simply finishes this screen.
      case android.R.id.home:
         finish();
         result = true;
         break;
      default:
         result = super.onOptionsItemSelected(item);
         break;
      }
      return result;
   }
}
