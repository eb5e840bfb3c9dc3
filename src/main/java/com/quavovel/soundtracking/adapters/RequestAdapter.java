/*
 * Shows song requests as notification rows from one RequestResponse, which holds the request list
 * and maps of users and posts keyed by id. A request that has a post id is shown as a reply from
 * its user_id, with the post thumbnail, and opens that post. A request without one is shown as a
 * request from requester_id, opens song search, and offers to ignore the request on long press.
 * Every row gets the nudge icon, a short timestamp and an avatar that opens the user's profile;
 * the last row can show a loading indicator while more pages may follow. hasNextPage and
 * mRequestResponse are public so callers can update them when paging.
 */
package com.quavovel.soundtracking.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.activities.SongSearchActivity;
import com.quavovel.soundtracking.fragments.PostFragment;
import com.quavovel.soundtracking.fragments.ProfileFragment;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.models.v2.Request;
import com.quavovel.soundtracking.models.v2.api_response.RequestResponse;
import com.quavovel.soundtracking.models.v2.user.User;
import com.quavovel.soundtracking.util.STUtils;
import com.quavovel.soundtracking.util.callbacks.OnLoadCircleImage;

public class RequestAdapter extends BaseAdapter {
    private static final String TAG = "RequestAdapter";
    /**
     * Placeholder drawable shown when a post thumbnail can't be resolved.
     */
    static final int IMAGE_NOT_FOUND = R.drawable.trans;

    /**
     * Cleared by the caller when there are no more pages; while it is true and the list is long
     * enough, the last row shows the loading indicator.
     */
    public boolean hasNextPage = true;
    private final LayoutInflater inflater;
    private final ImageLoader mImageLoader;
    private final STActivity act;

    public RequestResponse mRequestResponse;

    public RequestAdapter(STActivity act, RequestResponse request_response) {
        this.act = act;
        this.mRequestResponse = request_response;
        this.inflater = (LayoutInflater) act
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.mImageLoader = ImageLoader.getInstance();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        // Views are inflated and looked up only for a new row; a recycled row reuses the holder
        // from its tag, so each view's state is set again below.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.notif_item, null);
            holder = new ViewHolder();

            holder.imgProfile = (ImageView) vi
                    .findViewById(R.id.img_notif_user);
            holder.imgAction = (ImageView) vi
                    .findViewById(R.id.img_notif_action);
            holder.txt = (TextView) vi
                    .findViewById(R.id.txt_notification_text);
            holder.layout = (ViewGroup) vi.findViewById(R.id.notiflist_layout);
            holder.imgTrack = (ImageView) vi.findViewById(R.id.img_post);
            holder.loading_more = (LinearLayout) vi
                    .findViewById(R.id.loading_more);
            holder.txtTimeStamp = (TextView) vi
                    .findViewById(R.id.txt_notification_time);
            holder.layout_clickable = (ViewGroup) vi
                    .findViewById(R.id.notiflist_clickable);
            holder.userImage = (ImageView) vi
                    .findViewById(R.id.img_notif_action_profile);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        // Rows follow the order of the requests list; the matching user and post are looked up by
        // id in the response's maps.
        final Request request = mRequestResponse.requests.get(position);
        User user;
        // A post id marks a request that has been answered with a post.
        if (request.post_id != null) {
            user = mRequestResponse.users.get(request.user_id);
            holder.txt.setText(String.format(act.getString(R.string.user_responded_to_your_request), user.username));
            holder.imgTrack.setVisibility(View.VISIBLE);
            // A null anywhere in the post lookup, image_urls or thumb throws here. The catch
            // cancels any load still pending for the reused view and shows the placeholder
            // instead.
            try {
                mImageLoader.displayImage(mRequestResponse.posts.get(request.post_id).image_urls.thumb, holder.imgTrack);
            } catch(NullPointerException npe) {
                npe.printStackTrace();
                mImageLoader.cancelDisplayTask(holder.imgTrack);
                holder.imgTrack.setImageResource(IMAGE_NOT_FOUND);
            }
            View.OnClickListener o = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    b.putString("com.quavovel.soundtracking.POST_ID", request.post_id);
                    act.startFragment(PostFragment.class, b);
                }
            };

            holder.layout_clickable.setOnClickListener(o);
            // Clears any long-click listener a recycled request row may carry, so answered rows do
            // not offer to ignore the request.
            holder.layout_clickable.setOnLongClickListener(null);
        } else {
            // An open request is shown from the requester's side, and the track image is hidden.
            user = mRequestResponse.users.get(request.requester_id);
            holder.txt.setText(String.format(act.getString(R.string.user_requested_a_song_from_you), user.username));
            holder.imgTrack.setVisibility(View.GONE);
            // Final copy of the requester for the click listener.
            final User finalUser = user;
            holder.layout_clickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // start the SongSearchActivity from here
                    Intent i = new Intent(act, SongSearchActivity.class);
                    // SongSearchActivity receives the requester, the request id and a flag marking
                    // this as a reply to a request.
                    i.putExtra("com.quavovel.soundtracking.nudge_USER", finalUser);
                    i.putExtra("com.quavovel.soundtracking.NUDGE_REQUEST_ID", request.id);
                    i.putExtra("com.quavovel.soundtracking.action.NUDGE_TYPE_REQUEST", true);
                    act.startActivity(i);
                }
            });

            holder.layout_clickable.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    boolean ret = true;
                    if (request.post_id != null)
                        ret = false;
                    else {
                        // allow delete request
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                                act);
                        dialogBuilder
                                .setMessage(R.string.do_you_want_to_ignore_this_request);
                        dialogBuilder.setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Deletes on the server with no callback. The row is then
                                        // removed from the local list at the position captured
                                        // when the row was bound, and the list is redrawn.
                                        STRequest.deleteRequests(act, request.id, null).execute();
                                        mRequestResponse.requests.remove(position);
                                        notifyDataSetChanged();
                                    }
                                });
                        // No only closes the dialog.
                        dialogBuilder.setNegativeButton(R.string.no, null);
                        AlertDialog alerd = dialogBuilder.create();
                        alerd.show();
                    }
                    // Returning true consumes the long press, so no click is fired after it.
                    return ret;
                }
            });

        }//end else

        // The user chosen by the branch above, the responder or the requester, is the one whose
        // profile the avatar opens.
        final User finalUser = user;
        holder.imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putString("user_id", finalUser.id);
                act
                        .startFragment(ProfileFragment.class,
                                bundle);
            }
        });


        holder.imgAction.setVisibility(View.VISIBLE);
        holder.imgAction.setImageResource(R.drawable.notes_type_icon_nudge);

        holder.txtTimeStamp.setText(STUtils
                .fuzzyDateShort(request.updated_at, true));

        // user must be non-null here, with profile image urls, because small is read without a
        // check.
        mImageLoader.displayImage(user.profile_image_urls.small,
                holder.imgProfile, new OnLoadCircleImage());

        // The indicator shows only on the last row, and only when at least 14 rows are loaded and
        // hasNextPage is true. Example: with 20 rows and hasNextPage true it shows on row 19; with
        // 10 rows it stays hidden whatever hasNextPage is.
        if (position == getCount() - 1) {
            if (getCount() < 14 || !hasNextPage) {
                holder.loading_more.setVisibility(View.GONE);
            } else {
                holder.loading_more.setVisibility(View.VISIBLE);
            }

        } else {
            // Other rows hide it, since a recycled former last row may still show it.
            holder.loading_more.setVisibility(View.GONE);
        }

        return vi;
    }

    @Override
    public int getCount() {
        // Count is the live size of the response's request list, which shrinks when a request is
        // ignored.
        return mRequestResponse.requests.size();
    }

    @Override
    public Request getItem(int position) {
        return mRequestResponse.requests.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolder {
        ImageView imgProfile;
        ImageView imgTrack;
        TextView txt;
        ImageView imgAction;
        TextView txtTimeStamp;
        ImageView userImage;
        ViewGroup layout;
        LinearLayout loading_more;
        ViewGroup layout_clickable;
    }

}
