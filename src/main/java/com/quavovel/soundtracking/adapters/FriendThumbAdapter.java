/*
 * Shows one avatar thumbnail per User in mSelectedFriends, loaded through the shared ImageLoader.
 * The count comes from that list and is 0 when it is null. setList only swaps the list, so callers
 * must call notifyDataSetChanged for the change to appear.
 */
package com.quavovel.soundtracking.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.models.v2.user.User;

import java.util.ArrayList;

import org.json.JSONObject;

 public class FriendThumbAdapter extends ArrayAdapter<JSONObject> {
		
	private ImageLoader mImageLoader;
	static final int IMAGE_NOT_FOUND = R.drawable.trans;
	private ArrayList<User> mSelectedFriends;
	
	public FriendThumbAdapter(Context context, int textViewResourceId, ArrayList<User> selectedFriends) {
        super(context, textViewResourceId);
        mSelectedFriends = selectedFriends;
        mImageLoader = ImageLoader.getInstance();
    }
	
	 public void setList(ArrayList<User> list) {
			mSelectedFriends = list;
	}

    @Override
    public int getCount() {
        return mSelectedFriends != null ? mSelectedFriends.size() : 0; 
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh ImageView is built on every call; convertView is not reused.
		View imageView = new ImageView(getContext());
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		User user = mSelectedFriends.get(position);
		if(user == null){
			return null;
		}
		mImageLoader.displayImage(user.profile_image_urls.small, (ImageView)imageView);
		imageView.setTag("user");
	
		return imageView;
	}
}
