/*
 * Shows a track's title, artist and artwork in a dialog, renders that card into an image file, and
 * hands the file to Instagram through a send intent. Three asynchronous events must meet: the
 * artwork download, the first pre-draw pass that makes the card square, and the user's tap on
 * share. Flags shared by the callbacks record which of these has happened. Once the card is square
 * and the artwork is in, a global-layout callback starts image generation. A tap before the file
 * exists shows a modal progress and sets a waiting flag, so the generation callback can finish the
 * share; download or generation failures are remembered so later taps show an error instead.
 */
package com.quavovel.soundtracking.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.quavovel.soundtracking.ui.STTextView;
import com.quavovel.soundtracking.util.ImageProcessor;
import com.quavovel.soundtracking.util.InstagramUtils;

import java.io.File;

public class InstagramShareDialog extends DialogFragment {

    public static final String TAG = "InstagramShareDialog";

    private STActivity mActivity;
    private String mSongName;
    private String mSongArtist;
    private String mImageUrl;
    private String mImageUri;
    private View mContent;

    /**
     * Set when the user tapped share before the image file existed, so the generation callback
     * completes the share without a second tap.
     */
    private boolean mIsSharingWaiting = false;
    /**
     * mIsImageLoaded and mIsImagePreProcessed are the two conditions the layout listener in
     * equalizeHeight waits for. mIsImageFailed is set by a failed download or a failed generation,
     * and it makes later taps show an error instead of waiting.
     */
    private boolean mIsImageLoaded = false;
    private boolean mIsImagePreProcessed = false;
    private boolean mIsImageFailed = false;

    private ImageLoader mImageLoader;

    /**
     * The framework recreates fragments through a public no-argument constructor, and
     * onCreateDialog then gets the values from the saved arguments.
     */
    public InstagramShareDialog() {
    }

    /**
     * The song data goes into the arguments Bundle rather than into fields, because onCreateDialog
     * reads everything from getArguments() and arguments survive recreation.
     */
    public InstagramShareDialog(String song_name, String song_artist, String song_image) {
        Bundle args = new Bundle();
        args.putString("song_name", song_name);
        args.putString("song_artist", song_artist);
        args.putString("song_image", song_image);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must be an STActivity or this cast throws, and the callbacks rely on its modal
        // progress methods.
        mActivity = (STActivity) getActivity();
        mSongName = getArguments().getString("song_name");
        mSongArtist = getArguments().getString("song_artist");
        mImageUrl = getArguments().getString("song_image");
        mImageLoader = ImageLoader.getInstance();
        Dialog dialog = new Dialog(mActivity);
        dialog.setTitle(mActivity.getResources().getString(R.string.share_on_instagram));

        LayoutInflater layout_inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout                    = layout_inflater.inflate(R.layout.instagram_post, null);
        // mContent, the track card, is both the view that equalizeHeight makes square and the view
        // rendered into the share image.
        mContent                       = layout.findViewById(R.id.layout_track);

        final STTextView txtSongName   = (STTextView) layout.findViewById(R.id.track_title);
        final STTextView txtSongArtist = (STTextView) layout.findViewById(R.id.track_artist);
        final ImageView imgSong        = (ImageView) layout.findViewById(R.id.track_image);
        final Button btnShare          = (Button) layout.findViewById(R.id.btn_instagram_share);

        txtSongName.setText(mSongName);
        txtSongArtist.setText(mSongArtist);

        // Only this listener's completion sets mIsImageLoaded. displayImage below loads the same
        // URL into the view with no listener, so it touches no flag.
        mImageLoader.loadImage(mImageUrl, new ImageLoadingListener() {
            @Override public void onLoadingStarted(String imageUri, View view) {}
            // If a tap is already waiting, the progress is closed and an error is shown. Otherwise
            // the failure only blocks later taps.
            @Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                mIsImageFailed = true;
                if (mIsSharingWaiting) {
                    mActivity.hideModalProgress();
                    Toast.makeText(mActivity, R.string.sorry_an_error_occured_generating_instagram_picture, Toast.LENGTH_LONG).show();
                }
            }
            @Override public void onLoadingCancelled(String imageUri, View view) {}
            @Override public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                imgSong.setImageBitmap(bitmap);
                mIsImageLoaded = true;
            }
        });
        mImageLoader.displayImage(mImageUrl, imgSong);

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no file yet, a tap either reports an earlier failure or waits with the
                // progress shown until the generation callback hides it.
                if (mImageUri == null) {
                    if (mIsImageFailed) {
                        Toast.makeText(mActivity, R.string.sorry_an_error_occured_generating_instagram_picture, Toast.LENGTH_LONG).show();
                        return;
                    }
                    mActivity.showModalProgress();
                    mIsSharingWaiting = true;
                } else {
                    sharePostOnInstagram();
                }
            }
        });

        // Without Instagram installed the share button is hidden and the flow above cannot start,
        // though equalizeHeight still runs below.
        if (!InstagramUtils.isInstagramInstalled(mActivity)) {
            ((Button) layout.findViewById(R.id.btn_instagram_share)).setVisibility(View.GONE);
        }

        // Registered before the layout is set on the dialog, so the pre-draw listener sees the
        // first draw pass.
        equalizeHeight(mContent);

        dialog.setContentView(layout);

        return dialog;
    }

    private void sharePostOnInstagram() {
        dismiss();
        Toast.makeText(mActivity, mActivity.getString(R.string.opening_instagram), Toast.LENGTH_SHORT).show();

        String type = "image/jpeg";
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType(type);
        // mImageUri holds a filesystem path, which is wrapped as a file Uri for EXTRA_STREAM.
        // setClassName sends the intent straight to Instagram's activity rather than through a
        // chooser.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mImageUri)));
        intent.setClassName("com.instagram.android", "com.instagram.android.activity.MainTabActivity");
        mActivity.startActivity(intent);

        // Sends an "instagram" invite request once the Instagram activity has been started.
        STRequest.sendInvite(getActivity(), "instagram", null, null, null).execute();
    }

    private void generateImage(View layout) {
        // On success the generated file becomes mImageUri, and a waiting tap is completed at once.
        // On failure the flag makes future taps show an error.
        ImageProcessor.OnImageProcessedListener onImageProcessedListener = new ImageProcessor.OnImageProcessedListener() {
            @Override
            public void onImageProcessingSuccess(String filename) {
                mImageUri = filename;
                mActivity.hideModalProgress();

                if (mIsSharingWaiting) {
                    sharePostOnInstagram();
                }
            }

            @Override
            public void onImageProcessingFailed() {
                mIsImageFailed = true;
                mActivity.hideModalProgress();
            }
        };

        ImageProcessor image_processor = new ImageProcessor(layout, onImageProcessedListener);
        image_processor.processView();
    }

    /**
     * Makes v square once it has a width, then starts image generation when both the square layout
     * and the artwork are ready.
     */
    public void equalizeHeight(final View v) {
        ViewTreeObserver vto = v.getViewTreeObserver();
        if (vto != null) {
            vto.addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        // Sets the height to the measured width, so a 480-pixel-wide card becomes
                        // 480 tall. The listener removes itself so it runs once, and returning
                        // false cancels this draw so the next pass uses the new height.
                        @Override public boolean onPreDraw() {
                            ViewGroup.LayoutParams params = v.getLayoutParams();
                            params.height = v.getWidth();
                            v.setLayoutParams(params);
                            v.getViewTreeObserver().removeOnPreDrawListener(this);
                            mIsImagePreProcessed = true;
                            return false;
                        }
                    }
            );

            // Runs on every layout pass until both flags are set, then starts generation and
            // unregisters, so the file is made only once.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mIsImagePreProcessed && mIsImageLoaded) {
                        generateImage(v);

                        v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }
}
