/*
 * Shows a notification as a small dialog with the sender's avatar, a description and one action
 * button, all read from intent extras. On creation it sets the application's UPDATE_REQUESTS flag.
 * It closes itself when the USER extra or that user's image URLs are missing, and it also closes
 * on a tap outside the dialog. The button opens the post for "request_reply" and "dedication"
 * actions, and otherwise opens song search to answer a nudge request. Either path finishes this
 * activity.
 */
package com.quavovel.soundtracking.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.fragments.PostFragment;
import com.quavovel.soundtracking.models.v2.user.User;
import com.quavovel.soundtracking.ui.STTextView;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.callbacks.OnLoadCircleImage;

public class NotificationDialogActivity extends Activity {

    public static final String TAG = "NotificationDialogActivity";
    private STTextView mTxtDescription;
    private ImageView mImgProfile;
    private Button mBtnAction;
    private String mDialogText;
    private User mUser;
    private String mAction;

    /**
     * Forwards the incoming POST_ID or NUDGE_REQUEST_ID extra unchanged, so the target screen gets
     * whatever id the notification carried.
     */
    View.OnClickListener actionButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAction.equals("request_reply") || mAction.equals("dedication")) {
                Intent intent = new Intent(NotificationDialogActivity.this, SubPagesActivity.class);
                intent.putExtra("class", PostFragment.class);
                intent.putExtra("com.quavovel.soundtracking.POST_ID", getIntent().getStringExtra("com.quavovel.soundtracking.POST_ID"));
                startActivity(intent);
                finish();
            }
            else {
                Intent intent = new Intent(NotificationDialogActivity.this, SongSearchActivity.class);
                intent.putExtra("com.quavovel.soundtracking.nudge_USER", mUser);
                intent.putExtra("com.quavovel.soundtracking.action.NUDGE_TYPE_REQUEST", true);
                intent.putExtra("com.quavovel.soundtracking.NUDGE_REQUEST_ID", getIntent().getStringExtra("com.quavovel.soundtracking.NUDGE_REQUEST_ID"));
                startActivity(intent);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.e(TAG, "onCreate");
        setContentView(R.layout.dialog_notification);

        ((STApplication)getApplication()).UPDATE_REQUESTS = true;

        mUser = getIntent().getParcelableExtra("com.quavovel.soundtracking.models.USER");
        mDialogText = getIntent().getStringExtra("com.quavovel.soundtracking.DESCRIPTION");
        mAction = getIntent().getStringExtra("com.quavovel.soundtracking.ACTION");

        // The avatar needs profile_image_urls, so a user without them gets no dialog.
        if ((mUser == null) || (mUser.profile_image_urls == null)) {
            finish();
            return;
        }

        mTxtDescription = (STTextView) findViewById(R.id.txt_description);
        mImgProfile = (ImageView) findViewById(R.id.img_notif_action_profile);
        mBtnAction = (Button) findViewById(R.id.btn_action);

        mTxtDescription.setText(mDialogText);

        ImageLoader.getInstance().displayImage(mUser.profile_image_urls.small, mImgProfile, new OnLoadCircleImage());

        mBtnAction.setOnClickListener(actionButtonClickListener);

        findViewById(R.id.layout_outside).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only the "request" action relabels the button to reply. Other actions keep the label
        // from the layout.
        if (mAction.equals("request")) {
            mBtnAction.setText(R.string.reply);
        }

    }


}
