/*
 * Shows discover tiles as fixed-height rows, each with a background image, header, title and
 * subtitle. Tapping a tile spins it around the X axis, while every other visible tile slides off
 * screen; when the spin ends, the tile's target opens. URLs beginning with http open in
 * WebViewActivity, anything else goes to an ACTION_VIEW intent. A click sets mSelectedPosition and
 * mIsAnimationRunning, then calls notifyDataSetChanged so getView rebinds the visible rows and
 * starts their slide-out. The end of the spin clears the flag and redraws again.
 */
package com.quavovel.soundtracking.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.activities.WebViewActivity;
import com.quavovel.soundtracking.models.v2.DiscoverTile;
import com.quavovel.soundtracking.models.v2.api_response.DiscoverTilesResponse;

public class DiscoverTilesAdapter extends BaseAdapter {

   static final String TAG = "DiscoverTilesAdapter";
   static final int IMAGE_NOT_FOUND = R.drawable.trans;

   /**
    * Total length of the selection spin, and the time by which every slide-out is timed to finish.
    */
   private int ANIMATION_DURATION = 800;
   /**
    * Extra start delay per row counted back from the list's end, so tiles leave in a staggered
    * wave.
    */
   private int ANIMATION_OFFSET_DURATION = 100;

   private int mTileHeight;
   private boolean mIsAnimationRunning;
   private int mSelectedPosition;

   private LayoutInflater mInflater;
   private ImageLoader mImageLoader;

   private DiscoverTilesResponse mDiscoverTilesResponse;
   private STActivity mActivity;


   public DiscoverTilesAdapter(STActivity act, DiscoverTilesResponse discoverTileResponse, int minimumTileHeight) {
      mInflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mImageLoader  = ImageLoader.getInstance();
      mActivity = act;
      mDiscoverTilesResponse = discoverTileResponse;
      // Used as the row height of every inflated tile, set once when the view is created.
      mTileHeight = minimumTileHeight;
   }

   public static class ViewHolder {
      public View layout;
      public ImageView imgHeader;
      public TextView txtHeader;
      public TextView txtTitle;
      public TextView txtSubtitle;
      public View layoutShade;
   }

   @Override
   public View getView(final int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      if (convertView == null) {
         holder = new ViewHolder();
         convertView = mInflater.inflate(R.layout.discovery_tile, null);
         convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mTileHeight));
         holder.layout = convertView.findViewById(R.id.root);
         holder.imgHeader = (ImageView) convertView.findViewById(R.id.img_bg_tile);
         holder.txtHeader = (TextView) convertView.findViewById(R.id.txt_header);
         holder.txtTitle = (TextView) convertView.findViewById(R.id.txt_title);
         holder.txtSubtitle = (TextView) convertView.findViewById(R.id.txt_subtitle);
         holder.layoutShade = convertView.findViewById(R.id.layout_shade);
         convertView.setTag(holder);
      } else {
         holder = (ViewHolder) convertView.getTag();
      }

      final DiscoverTile tile = mDiscoverTilesResponse.get(position);
      final ViewHolder tileHolder = holder;
      // Rows already showing this tile's header are not rebound. This keeps the
      // notifyDataSetChanged passes during the animation from reloading images or replacing click
      // listeners.
      if (!holder.txtHeader.getText().equals(tile.header)) {
         mImageLoader.displayImage(tile.image_urls.large, holder.imgHeader);
         holder.txtHeader.setText(tile.header);
         holder.txtTitle.setText(tile.title);
         holder.txtSubtitle.setText(tile.subtitle);

         // The shade overlay is hidden for nearby and trending targets and below API 15; it is
         // shown for every other tile.
         if (tile.target_url.contains("/nearby") || tile.target_url.contains("/trending") || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            holder.layoutShade.setVisibility(View.GONE);
         }
         else {
            holder.layoutShade.setVisibility(View.VISIBLE);
         }

         convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
               // Taps are ignored while a selection animation runs, so only one tile can start at
               // a time.
               if (!mIsAnimationRunning) {
                  Intent intent;
                  if (tile.target_url.startsWith("http")) {
                     intent = new Intent(mActivity, WebViewActivity.class);
                     intent.putExtra(WebViewActivity.WEBVIEW_URL, tile.target_url);
                  } else {
                     intent = new Intent(Intent.ACTION_VIEW);
                     intent.setData(Uri.parse(tile.target_url));
                  }
                  mSelectedPosition = position;

                  selectAnimation(tileHolder, intent);

                  // Redraws the visible rows so that, with the running flag now set, getView
                  // starts dismissAnimation on each of the other tiles.
                  notifyDataSetChanged();
               }
            }
         });
      }

      // Runs on every bind while a selection is active; the selected row itself is skipped inside
      // dismissAnimation.
      if (mIsAnimationRunning) {
         dismissAnimation(holder, position);
      }
      return convertView;
   }

   private void dismissAnimation(ViewHolder holder, int position) {
      if (position != mSelectedPosition && mIsAnimationRunning) {
         // Tiles after the selected one slide down 1000 px and tiles before it slide up. For
         // example, with the selection at 3, row 5 goes to +1000 and row 1 to -1000.
         final ObjectAnimator animator = ObjectAnimator.ofFloat(holder.layout, "translationY", 0.0f, (mSelectedPosition < position ? 1 : -1) * 1000f);
         animator.setInterpolator(new DecelerateInterpolator());
         animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
               animator.removeAllListeners();
               animator.setDuration(0);
               animator.setStartDelay(500);
               animator.reverse();
            }
         });
         // The delay grows toward the top of the list and is capped at 700, and the duration is
         // 800 minus the delay, so every slide ends at 800 ms. With 10 tiles, row 8 gives a delay
         // of 200 and a duration of 600; row 0 gives min(1000, 700) = 700 and a duration of 100.
         int reversePos = mDiscoverTilesResponse.size() - position;
         int startDelay = Math.min(ANIMATION_OFFSET_DURATION * reversePos, ANIMATION_DURATION - ANIMATION_OFFSET_DURATION);
         animator.setStartDelay(startDelay);
         animator.setDuration(ANIMATION_DURATION - startDelay);
         animator.start();
      }
   }

   private void selectAnimation(final ViewHolder holder, final Intent launchIntent) {
      // Set before the spin starts so the click guard and the getView check see it during the
      // following redraw.
      mIsAnimationRunning = true;
      final ObjectAnimator animator = ObjectAnimator.ofFloat(holder.layout, "rotationX", 0f, 360f);
      animator.setDuration(ANIMATION_DURATION);
      animator.addListener(new Animator.AnimatorListener() {
         @Override
         public void onAnimationStart(Animator animation) {
         }

         @Override
         public void onAnimationRepeat(Animator animation) {
         }

         @Override
         public void onAnimationCancel(Animator animation) {
         }

         @Override
         public void onAnimationEnd(Animator animation) {
            animator.removeAllListeners();
            // An ACTION_VIEW URI with no matching activity is caught and printed. The running flag
            // is still cleared afterwards, so the tiles become tappable again.
            try {
               mActivity.startActivity(launchIntent);
            } catch (ActivityNotFoundException e) {
               e.printStackTrace();
            }
            mIsAnimationRunning = false;
            // Rebinds with the flag off, so no further slide-outs start.
            notifyDataSetChanged();
         }
      });
      animator.start();
   }

   @Override
   public int getCount() {
      return mDiscoverTilesResponse.size();
   }

   @Override
   public Object getItem(int position) {
      return mDiscoverTilesResponse.get(position);
   }

   @Override
   public long getItemId(int position) {
      return position;
   }
}
