/*
 * Renders each ResolveInfo in the share list as a row with a label and an icon, reusing inflated
 * rows through a holder stored as the view tag. It reads the same list object ShareHelper passes
 * in, so rows follow that list's order and contents.
 */
package com.quavovel.soundtracking.util.sharedialog;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavovel.soundtracking.R;

import java.util.List;

public class ShareIntentListAdapter extends BaseAdapter {
	public static final String TAG = "ShareIntentListAdapter";
	
	private List<ResolveInfo> items;
	private Activity context;
	
	
	public ShareIntentListAdapter(Activity context, List<ResolveInfo> items) 
	{
	    this.context = context;
	    this.items = items;
	}

	
	@Override
	public int getCount() 
	{
		return items.size();
	}
	
	
	@Override
	public Object getItem(int position) 
	{
		// The dialog's click handler reads the list by position itself, so no item or id is
		// supplied here.
		return null;
	}

	
	@Override
	public long getItemId(int position) 
	{
		return 0;
	}

	
	public View getView(int pos, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		if ( convertView == null ) 
		{
			holder = new ViewHolder();

			convertView = context.getLayoutInflater().inflate(R.layout.share_dialog_item, null);

			holder.txtTitle = (TextView) convertView.findViewById(R.id.txt_share_text);
			holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_share_logo);

			convertView.setBackgroundResource(R.drawable.lightbg_pressed);
			// Storing the holder as the tag lets recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder) convertView.getTag();
		}

		ResolveInfo info = items.get(pos);
		// For the app-drawn rows, loadLabel returns the nonLocalizedLabel set in ShareHelper.
		holder.txtTitle.setText(info.activityInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
		// Rows tagged with a bundled drawable id show that drawable; all others load their
		// application's icon from the package manager.
		if (info.activityInfo.icon == R.drawable.facebook_on)
		{
			holder.imgIcon.setImageResource(R.drawable.facebook_on);
		}
		else if (info.activityInfo.icon == R.drawable.instagram_on)
		{
			holder.imgIcon.setImageResource(R.drawable.instagram_on);
		}
		else
		{
			holder.imgIcon.setImageDrawable(info.activityInfo.applicationInfo.loadIcon(context.getPackageManager()));
		}

		return convertView;
	}

	public static class ViewHolder 
	{
		public TextView txtTitle;
		public ImageView imgIcon;
	}
}
