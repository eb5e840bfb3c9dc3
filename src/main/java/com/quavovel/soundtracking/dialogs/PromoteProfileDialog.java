/*
 * Shows the user's profile card (name, post and follower counts, avatar and cover) in a dialog,
 * renders the card into an image and shares it to Instagram. The data comes either from the long
 * constructor or, when mUserName is still null at onCreateDialog, from a "self" profile request
 * whose callback fills the fields and calls onDataReady. onDataReady binds the text, starts both
 * image downloads with one shared listener and wires the share button. Image generation starts
 * from equalizeHeight's layout listener once the card is square and both images have arrived.
 * Shared flags let a tap made before the file exists wait under a modal progress while
 * generateImage finishes the share.
 */
package com.quavovel.soundtracking.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.models.v2.user.User;
import com.quavovel.soundtracking.ui.STTextView;
import com.quavovel.soundtracking.ui.roundedimages.CircleDrawable;
import com.quavovel.soundtracking.util.ImageProcessor;
import com.quavovel.soundtracking.util.InstagramUtils;
import com.quavovel.soundtracking.util.Instrumentation;

@SuppressLint("ValidFragment")
public class PromoteProfileDialog extends DialogFragment {

    public static final String TAG = "PromoteProfileDialog";

    private STActivity mActivity;
    private View mContent;
    /**
     * mLayout is the whole inflated dialog view, where onDataReady looks up its widgets. mContent
     * is the inner card that is made square and rendered.
     */
    private View mLayout;
    private String mUserName;
    private int mCountPosts;
    private int mCountFollowers;
    private String mImgUser;
    private String mImgCover;
    private String mImageUri;

    /**
     * Set by a tap made before the image file exists. Any download or generation failure clears
     * it, so the error toast appears only once for that tap.
     */
    private boolean mIsSharingInstagramWaiting = false;
    /**
     * Both image flags and mIsImagePreProcessed must be true before generation starts.
     */
    private boolean mIsUserImageLoaded = false;
    private boolean mIsCoverImageLoaded = false;
    private boolean mIsImagePreProcessed = false;
    private boolean mIsImageFailed = false;

    private ImageLoader mImageLoader;

    /**
     * Used when the framework recreates the fragment. mActivity is then null, so onCreateDialog
     * calls init, and mUserName is null, so the profile is fetched.
     */
    public PromoteProfileDialog() {
    }

    public PromoteProfileDialog(STActivity activity) {
        init(activity);
    }

    /**
     * Supplying the data here lets onCreateDialog skip the network request whenever user_name is
     * non-null.
     */
    public PromoteProfileDialog(STActivity activity, String user_name, int count_posts, int count_followers, String img_user, String img_cover) {
        init(activity);
        mUserName = user_name;
        mCountPosts = count_posts;
        mCountFollowers = count_followers;
        mImgUser = img_user;
        mImgCover = img_cover;
    }

    public void init(STActivity activity) {
        mImageLoader = ImageLoader.getInstance();
        mActivity = activity;
    }

    private void loadProfile() {
        // Requests the "self" profile. If the body does not parse into a User, nothing is bound
        // and the dialog shows only its unfilled layout.
        STRequest.getUserProfile(mActivity, "self", new STRequest.OnFinishListener() {
            @Override
            public void onFinish(STResponse resp) {
                User user = User.getFromJson(resp.body);
                if (user != null) {
                    mUserName = user.username;
                    mCountPosts = user.counts.posts;
                    mCountFollowers = user.counts.followers;
                    // The small profile image URL and the large cover URL are what the loading
                    // listener later compares returned URLs against.
                    mImgUser = user.profile_image_urls.small;
                    mImgCover = user.cover_image_urls.large;
                    onDataReady();
                }
            }
        }).execute();
    }

    public void onDataReady() {
        // The request may finish after the dialog has gone. isAdded guards the fragment's
        // getString calls and the view lookups below.
        if (mActivity != null && isAdded()) {
            final STTextView txtUserName             = (STTextView) mLayout.findViewById(R.id.username);
            final STTextView txtCountPosts           = (STTextView) mLayout.findViewById(R.id.txt_music_count);
            final STTextView txtCountFollowers       = (STTextView) mLayout.findViewById(R.id.txt_followers);
            final ImageView imgUser                  = (ImageView) mLayout.findViewById(R.id.img_user);
            final ImageView imgCover                 = (ImageView) mLayout.findViewById(R.id.img_cover);
            final Button btnInstagramShare           = (Button) mLayout.findViewById(R.id.btn_instagram_share);

            txtUserName.setText(mUserName);
            // Counts are passed as strings into the format resources, so 12 posts fills the
            // template with "12".
            txtCountPosts.setText(String.format(getString(R.string.music_moments), String.valueOf(mCountPosts)));
            txtCountFollowers.setText(String.format(getString(R.string.num_followers), String.valueOf(mCountFollowers)));
            // One listener serves both downloads and tells them apart by comparing the returned
            // URL with mImgUser and mImgCover.
            ImageLoadingListener ill = new ImageLoadingListener() {
                @Override public void onLoadingStarted(String imageUri, View view) {}
                @Override public void onLoadingCancelled(String imageUri, View view) {}
                // Either image failing marks the whole share as failed, reports it to a waiting
                // tap and closes any progress.
                @Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    mIsImageFailed = true;
                    if (mIsSharingInstagramWaiting)
                        Toast.makeText(mActivity, R.string.sorry_an_error_occured_generating_instagram_picture, Toast.LENGTH_LONG).show();
                    mIsSharingInstagramWaiting = false;
                    mActivity.hideModalProgress();
                }
                @Override public void onLoadingComplete(String url, View v, Bitmap bitmap) {

                    // one of them came back
                    if (url.equals(mImgUser)) {
                        imgUser.setImageDrawable(new CircleDrawable(bitmap));
                        mIsUserImageLoaded = true;
                    } else if (url.equals(mImgCover)) {
                        imgCover.setImageBitmap(bitmap);
                        mIsCoverImageLoaded = true;
                    }
                }
            };

            // Only onLoadingComplete puts the bitmaps into the ImageViews, and it is also what
            // sets the two loaded flags.
            mImageLoader.loadImage(mImgCover, ill);
            mImageLoader.loadImage(mImgUser, ill);

            // Without Instagram installed, the button gets InstagramUtils' install listener
            // instead of the share logic.
            if (InstagramUtils.isInstagramInstalled(mActivity)) {
                btnInstagramShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Instrumentation.fireSimple("user promoted his profile to Instagram");
                        // Same wait-or-share choice as the generation success path. With a file
                        // ready, the dialog closes, Instagram starts with it and an "instagram"
                        // invite request is sent.
                        if (mImageUri == null) {
                            if (mIsImageFailed) {
                                Toast.makeText(mActivity, R.string.sorry_an_error_occured_generating_instagram_picture, Toast.LENGTH_LONG).show();
                                return;
                            }
                            mActivity.showModalProgress();
                            mIsSharingInstagramWaiting = true;
                        } else {
                            dismiss();
                            InstagramUtils.startInstagram(getActivity(), mImageUri);
                            STRequest.sendInvite(getActivity(),"instagram",null, null, null).execute();
                        }
                    }
                });
            } else {
                btnInstagramShare.setOnClickListener(InstagramUtils.oclInstagramInstallDialog);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // mActivity is null after framework recreation through the no-argument constructor.
        if (mActivity == null) {
            init((STActivity) getActivity());
        }
        Dialog dialog = new Dialog(mActivity);
        dialog.setTitle(mActivity.getResources().getString(R.string.promote_profile));

        LayoutInflater layout_inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayout       = layout_inflater.inflate(R.layout.instagram_profile, null);
        mContent      = mLayout.findViewById(R.id.content);

        // Registered before the layout is set on the dialog, so the pre-draw listener catches the
        // first draw.
        equalizeHeight(mContent);

        dialog.setContentView(mLayout);

        // A non-null name means the data came from the constructor. Otherwise the profile is
        // fetched and onDataReady runs from the callback.
        if (mUserName != null) {
            onDataReady();
        } else {
            loadProfile();
        }

        return dialog;
    }

    private void generateImage(View layout) {
        ImageProcessor.OnImageProcessedListener onImageProcessedListener = new ImageProcessor.OnImageProcessedListener() {
            @Override
            public void onImageProcessingSuccess(String filename) {
                // The file is kept on success. A waiting tap is completed immediately, and
                // otherwise the next tap shares it.
                mImageUri = filename;
                mActivity.hideModalProgress();

                if (mIsSharingInstagramWaiting) {
                    dismiss();
                    InstagramUtils.startInstagram(getActivity(), mImageUri);
                    STRequest.sendInvite(getActivity(),"instagram",null, null, null).execute();
                }
            }

            @Override
            public void onImageProcessingFailed() {
                mIsImageFailed = true;
                if (mIsSharingInstagramWaiting)
                    Toast.makeText(mActivity, R.string.sorry_an_error_occured_generating_instagram_picture, Toast.LENGTH_LONG).show();
                mIsSharingInstagramWaiting = false;
                mActivity.hideModalProgress();
            }
        };

        ImageProcessor image_processor = new ImageProcessor(layout, onImageProcessedListener);
        image_processor.processView();
    }

    /**
     * Makes v square on its first draw and triggers generation once, when the layout, cover and
     * avatar are all ready.
     */
    public void equalizeHeight(final View v) {
        ViewTreeObserver vto = v.getViewTreeObserver();
        if (vto != null) {
            vto.addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override public boolean onPreDraw() {
                            ViewGroup.LayoutParams params = v.getLayoutParams();
                            // A 600-pixel-wide card is set to 600 tall. Returning false skips this
                            // draw so the next one uses the square size, and the listener removes
                            // itself after one run.
                            params.height = v.getWidth();
                            v.setLayoutParams(params);
                            v.getViewTreeObserver().removeOnPreDrawListener(this);
                            mIsImagePreProcessed = true;
                            return false;
                        }
                    }
            );

            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Checked on every layout pass. The first pass with all three flags set starts
                    // generation and unregisters, so the file is made only once.
                    if (mIsImagePreProcessed && mIsCoverImageLoaded && mIsUserImageLoaded) {
                        generateImage(v);

                        v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }
}
