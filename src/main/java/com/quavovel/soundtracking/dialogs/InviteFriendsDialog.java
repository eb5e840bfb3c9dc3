/*
 * Offers a list of four invite channels (Facebook, Twitter, SMS, email) and starts the matching
 * invite flow when one is tapped. init prepares the choice list, the username and both invite
 * texts. It runs either from the SocialActivity constructor or, when the fragment was built
 * without one, from onCreateDialog using the host activity. Facebook and Twitter invites start at
 * once when saved account access exists, and otherwise open SettingsActivity for a result. SMS and
 * email open external apps, and their results go back to the host activity under
 * InviteFriendsActivity request codes.
 */
package com.quavovel.soundtracking.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.quavovel.soundtracking.Constants;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.InviteFriendsActivity;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.activities.SettingsActivity;
import com.quavovel.soundtracking.activities.SocialActivity;
import com.quavovel.soundtracking.auth.AuthFacebook;
import com.quavovel.soundtracking.auth.AuthProvider;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.ui.PreviewStateButton;
import com.quavovel.soundtracking.ui.TextEntryDialog;
import com.quavovel.soundtracking.util.Instrumentation;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class InviteFriendsDialog extends DialogFragment {

    static final String TAG = "InviteFriendsDialog";
    private STActivity mActivity;
    /**
     * Starts as an empty list so the field is never null, then init replaces it with
     * createChoices. List order is display order, and pos in the click handler indexes this same
     * list.
     */
    private ArrayList<InviteChoice> mChoices = new ArrayList<InviteChoice>();

    // we can hold users' custom invite text strings
    // if they exist, use them, else use our defaults.
    public String inviteSmsString;
    public String inviteTwitterString;
    /**
     * The name inserted into both default invite texts through String.format.
     */
    public String username;

    /**
     * Leaves mActivity null, and onCreateDialog detects that and calls init with the host
     * activity.
     */
    public InviteFriendsDialog() {
        super();
    }

    /**
     * The instrumentation event fires only on this path, so a dialog recreated by the framework
     * through the no-argument constructor records no second button click.
     */
    @SuppressLint("ValidFragment")
    public InviteFriendsDialog(SocialActivity act) {
        super();

        init(act);

        Instrumentation.fireSimple("clicked invite friends button");
    }

    private void init(STActivity act) {
        this.mActivity = act;
        // createChoices reads string resources through mActivity, so it must run after the
        // assignment above.
        this.mChoices = createChoices();

        this.username = Persist.getString(mActivity, "USERNAME");

        // if for some reason the user doesnt have a username set
        if (!TextUtils.isGraphic(this.username)) {
            // TextUtils.isGraphic is false for an empty or whitespace-only name, and in that case
            // the current user's name from UserSingleton is used.
            this.username = UserSingleton.getMe().name;
        }

        Resources res = act.getResources();
        // Both defaults are built every time, even when stored custom texts will replace them.
        String smsDefault = String.format(res.getString(R.string.invite_sms_default), this.username);
        String twitterDefault = String.format(res.getString(R.string.invite_twitter_default), this.username);

        // A stored text longer than zero characters wins over the default. The stored value is
        // read twice, once to test it and once to use it.
        this.inviteSmsString = (Persist.getString(mActivity, "INVITE_TEXT_SMS").length() > 0 ?
                Persist.getString(mActivity, "INVITE_TEXT_SMS") :
                smsDefault);

        this.inviteTwitterString = (Persist.getString(mActivity, "INVITE_TEXT_TWITTER").length() > 0 ?
                Persist.getString(mActivity, "INVITE_TEXT_TWITTER") :
                twitterDefault);
    }

    private enum InviteType {
        FACEBOOK, TWITTER, SMS, EMAIL
    }

    /**
     * An inner, non-static class, so each choice holds a reference to the dialog. mLabel is what
     * the list shows through toString, mInst is the instrumentation event fired on tap, and mType
     * selects the branch in the click handler.
     */
    public class InviteChoice  {
        InviteType mType;
        String mLabel;
        String mInst;
        public InviteChoice(InviteType type, String name, String inst) {
            this.mType = type;
            this.mLabel = name;
            this.mInst = inst;
        }
        @Override public String toString() {
            return mLabel;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // mActivity is null when the framework recreated the fragment through the no-argument
        // constructor.
        if (mActivity == null) {
            init((STActivity) getActivity());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setTitle(mActivity.getResources().getString(R.string.invite_dialog_title));

        LayoutInflater layout_inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The ListView R.id.lv in this layout holds the choices. No dialog buttons are set, so
        // tapping a row is the only action.
        View layout = layout_inflater.inflate(R.layout.alertdialog_custom_spinner, null);

        // simple_list_item_1 rows display each InviteChoice's toString, which is its label.
        ArrayAdapter<InviteChoice> adapter = new ArrayAdapter<InviteChoice>(mActivity,
                android.R.layout.simple_list_item_1, mChoices);


        ListView listView = (ListView) layout.findViewById(R.id.lv);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int pos, long rowId) {
                // The dialog closes before any branch runs, so any failure toast appears over the
                // host activity.
                dismiss();

                InviteChoice choice = mChoices.get(pos);
                Instrumentation.fireSimple(choice.mInst);
                Intent i;
                switch (choice.mType) {

                    case FACEBOOK:
                        // With stored Facebook access the invite starts directly. Otherwise
                        // SettingsActivity opens with FROM_PREVIEW set, and its result returns to
                        // mActivity as REQ_INVITE_FB.
                        if (Persist.hasFbAccess(mActivity)) {
                            doFacebookInvite();
                        } else {
                            i = new Intent(mActivity, SettingsActivity.class);
                            i.putExtra(PreviewStateButton.FROM_PREVIEW, true);
                            mActivity.startActivityForResult(i, InviteFriendsActivity.REQ_INVITE_FB);
                        }
                        break;
                    case TWITTER:
                        // Same pattern as Facebook, with stored Twitter access and REQ_INVITE_TW.
                        if (Persist.hasTwitterAccess(mActivity)) {
                            doTwitterInvite();
                        } else {
                            i = new Intent(mActivity, SettingsActivity.class);
                            i.putExtra(PreviewStateButton.FROM_PREVIEW, true);
                            mActivity.startActivityForResult(i, InviteFriendsActivity.REQ_INVITE_TW);
                        }
                        break;
                    case SMS:
                        try {
                            doSMSInvite();
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.device_not_support_texts),
                                    Toast.LENGTH_LONG).show();
                        }
                        break;

                    case EMAIL:
                        try {
                            // If no app can handle the contact picker, startActivityForResult
                            // throws ActivityNotFoundException, and it ends here as a toast.
                            doEmailInvite();
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.device_has_no_email_support),
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        });

        builder.setView(layout);
        return builder.create();
    }

    private void doFacebookInvite() {
        // Sends a "facebook" invite request, then builds AuthFacebook with the activity and a
        // FACEBOOK provider in INVITES mode.
        STRequest.sendInvite(mActivity, "facebook", null, null, null).execute();

        AuthProvider ap = new AuthProvider(AuthProvider.Type.FACEBOOK, AuthProvider.Mode.INVITES);
        new AuthFacebook(mActivity, ap);
    }

    private void doEmailInvite() {
        Toast.makeText(mActivity, mActivity.getString(R.string.select_contact_to_email), Toast.LENGTH_LONG).show();

        // Picks a contact from the legacy people URI. From ICE_CREAM_SANDWICH on, the data is
        // swapped for the email-address table, so the picked row is an email entry. The result
        // returns to mActivity under REQ_CONTACT_PICKER_RESULT.
        final Intent picker = new Intent(
                Intent.ACTION_PICK,
                Uri.parse("content://contacts/people"));

        if (Constants.THIS_PHONES_VERSION >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            picker.setData(ContactsContract.CommonDataKinds.Email.CONTENT_URI);

        mActivity.startActivityForResult(picker, InviteFriendsActivity.REQ_CONTACT_PICKER_RESULT);

    }

    private void doSMSInvite() {
        try {
            // ACTION_VIEW with the mms-sms type opens a messaging app with the invite text in
            // sms_body. A missing app is caught here with its own toast, and the result goes to
            // mActivity as REQ_INVITE_SMS.
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.putExtra("sms_body", inviteSmsString);
            sendIntent.setType("vnd.android-dir/mms-sms");
            mActivity.startActivityForResult(sendIntent, InviteFriendsActivity.REQ_INVITE_SMS);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, mActivity.getString(R.string.sms_app_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    private void doTwitterInvite() {
        // initialize the dialog
        TextEntryDialog shareDialog = new TextEntryDialog(
                mActivity
                , "Twitter"
                , inviteTwitterString
                , null
                , "twitter"
                , R.style.dialog
                , null
                , TextEntryDialog.Type.INVITE );
        shareDialog.show();

    }

    /**
     * Builds the four choices in display order, each with a resource label and an instrumentation
     * event name.
     */
    private ArrayList<InviteChoice> createChoices() {
        ArrayList<InviteChoice> choices = new ArrayList<InviteChoice>();

        String facebookLabel = mActivity.getResources().getString(R.string.invite_options_fb);
        String twitterLabel = mActivity.getResources().getString(R.string.invite_options_twitter);
        String smsLabel = mActivity.getResources().getString(R.string.invite_options_sms);
        String emailLabel = mActivity.getResources().getString(R.string.invite_options_email);
        choices.add(new InviteChoice(InviteType.FACEBOOK, facebookLabel, "clicked invite friends via Facebook"));
        choices.add(new InviteChoice(InviteType.TWITTER, twitterLabel, "clicked invite friends via Twitter"));
        choices.add(new InviteChoice(InviteType.SMS, smsLabel, "clicked invite friends via SMS"));
        choices.add(new InviteChoice(InviteType.EMAIL, emailLabel, "clicked invite friends via Email"));

        return choices;
    }
}
