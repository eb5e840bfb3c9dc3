/*
 * Shows a titled dialog with a paged slideshow and a circle page indicator. When it is dismissed
 * on an early launch, it opens the invite-friends screen. The page count and title are kept in the
 * fragment arguments, so they survive re-creation. onCreateDialog reads them back, hides the
 * indicator row for a single page, and gives the count to SlideshowAdapter.
 */
package com.quavovel.soundtracking.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.InviteFriendsActivity;
import com.quavovel.soundtracking.adapters.SlideshowAdapter;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.ui.CirclePageIndicator;

@SuppressLint("ValidFragment")
public class SlideshowDialog extends DialogFragment {
	static final String TAG = "EditProfileDialog";
	private String mTitle;
	private Context mContext;
    private ViewPager mViewPager;
    private CirclePageIndicator mIndicator;
	private int mPages;

    public SlideshowDialog() {
		super();
	}

	/**
	 * The values go into the arguments Bundle under "pages" and "title", the keys onCreateDialog
	 * reads back.
	 */
	public SlideshowDialog(int pages, String title) {
		super();
		Bundle args = new Bundle();
		args.putInt("pages", pages);
		args.putString("title", title);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// mContext is assigned here and used again in onDismiss, so onDismiss depends on
		// onCreateDialog having run first.
		mContext = getActivity();
		mPages = getArguments().getInt("pages");
		mTitle = getArguments().getString("title");
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setTitle(mTitle);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_slideshow, null);

		mViewPager = (ViewPager) layout.findViewById(R.id.viewPager);
        mIndicator = (CirclePageIndicator) layout.findViewById(R.id.indicator);
        ViewGroup ll = (ViewGroup) layout.findViewById(R.id.ll_indicator);
        // With one page there is nothing to page between, so the whole indicator container is
        // hidden.
        if(mPages == 1) {
        	ll.setVisibility(View.GONE);
        }

        SlideshowAdapter adapter = new SlideshowAdapter(this, mContext, mPages);
        mViewPager.setAdapter(adapter);
        mIndicator.setViewPager(mViewPager);
		builder.setView(layout);

		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// A stored launch_count of 0 or 1 opens InviteFriendsActivity with the ANIMATE extra. With
		// a count of 1, closing the slideshow leads to the invite screen; with 2 or more, nothing
		// further happens.
		int launch_count = Persist.getInt(mContext, "launch_count");
		
		//show invite friends activity
		if(launch_count <= 1) {
			Intent intent = new Intent(mContext, InviteFriendsActivity.class);
			intent.putExtra("com.quavovel.soundtracking.ANIMATE", true);
			mContext.startActivity(intent);
		}
	}
}
