/*
 * Shows a post's comments in a dialog with a text field for adding one. onCreateDialog inflates
 * the layout and keeps its views in fields, which onActivityCreated then wires to a
 * CommentAdapter, so onCreateDialog must run first. When the post's comment count is higher than
 * the number of comments held locally, the full list is fetched. Both that fetch and a posted
 * comment pass their JSON body to finishComments. It fills the shared FeedResponse and Post,
 * refreshes this list and the feed adapter, and hides the loading header.
 */
package com.quavovel.soundtracking.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Toast;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.adapters.CommentAdapter;
import com.quavovel.soundtracking.adapters.VisualFeedAdapter;
import com.quavovel.soundtracking.fragments.STPlayerFragment;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.models.v2.Comment;
import com.quavovel.soundtracking.models.v2.api_response.FeedResponse;
import com.quavovel.soundtracking.models.v2.post.Post;
import com.quavovel.soundtracking.ui.STAutoCompleteTextView;
import com.quavovel.soundtracking.ui.STButton;
import com.quavovel.soundtracking.util.Instrumentation;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog bound to one Post and FeedResponse that it reads and updates in place, so the feed
 * adapter passed in sees the same changes.
 */
@SuppressLint("ValidFragment")
public class CommentListDialog extends DialogFragment {
	public static final String	TAG	= "CommentListDialog";
	private CommentAdapter		mCommentAdapter;
	private Context				mContext;
	private VisualFeedAdapter	mAdapter;
	private STPlayerFragment	mFragment;
	private Post				mPost;
	private FeedResponse		mFeedResponse;
	private View				mLayout;
	private STButton			mPostButton;
	private View				mHeaderLoadingView;
	public ListView				mListView;
	private STAutoCompleteTextView mEditText;

	/** Needed for #ValidFragment */
	public CommentListDialog() {
	}

	/**
	 * frag must already be attached, since its activity becomes mContext for every later resource
	 * and toast call.
	 */
	public CommentListDialog(STPlayerFragment frag, VisualFeedAdapter adap, FeedResponse fr, Post post) {
		this.mFragment = frag;
		this.mContext = this.mFragment.getActivity();
		this.mAdapter = adap;
		this.mPost = post;
		this.mFeedResponse = fr;
		Instrumentation.fireSimple("user clicked share button");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
		builder.setTitle(this.mContext.getResources().getString(R.string.dialog_comments));
		// Inflated with no parent; the AlertDialog supplies the container through setView.
		this.mLayout = ((LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.comment_list, null);
		this.mListView = (ListView) this.mLayout.findViewById(R.id.comment_list);
		mEditText = (STAutoCompleteTextView)mLayout.findViewById(R.id.et_comment);
		this.mPostButton = (STButton) this.mLayout.findViewById(R.id.btn_send_comment);
		this.mHeaderLoadingView = this.mLayout.findViewById(R.id.loading_view);
		builder.setView(this.mLayout);
		return builder.create();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		getDialog().setTitle(this.mContext.getString(R.string.comments));
		// Always-scroll transcript mode plus stacking from the bottom keeps the newest comments,
		// at the end of the list, in view as items are added.
		this.mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		this.mListView.setStackFromBottom(true);
		final CopyOnWriteArrayList<Comment> comments = this.mPost.comments;
		int comment_count = this.mPost.count.comments;
		this.mCommentAdapter = new CommentAdapter((STActivity) getActivity(), this.mFeedResponse, this.mPost, this.mAdapter);

		// A count of 12 with 3 comments held locally triggers a fetch. An equal or lower count
		// shows only the local list and makes no request.
		if (comment_count > comments.size()) {
			this.mFragment.initProgress();
			mHeaderLoadingView.setVisibility(View.VISIBLE);
			STRequest.getPostComments(getActivity(), this.mPost.id, new STRequest.OnFinishListener() {
				@Override
				public void onFinish(STResponse resp) {
					mFragment.stopProgress();
					finishComments(resp.body);
				}
			}).execute();
		}
		this.mListView.setAdapter(this.mCommentAdapter);
		// Starts the list at the last comment held locally, before any fetched comments arrive.
		this.mListView.setSelection(comments.size() - 1);
		this.mPostButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The request is asynchronous and the dialog is dismissed right away, so the
				// response is handled after the dialog has closed. finishComments still updates
				// the Post and the feed adapter.
				submitComment(CommentListDialog.this);
				Instrumentation.fireSimple("user commented on a post from visual feed");
				CommentListDialog.this.dismiss();
			}

		});
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		// Pausing closes the dialog, so it never outlives the screen it was opened from.
		dismiss();
		super.onPause();
	}

	private void submitComment(CommentListDialog commFrag) {
		String text = mEditText.getEditableText().toString();
		// A request is sent only for non-empty text, but the field is cleared and the keyboard
		// closed in every case.
		if (!text.equals("") && text.length() > 0) {
			this.mFragment.initProgress();
			STRequest.comment(this.mFragment.getActivity(), mPost.id, text, new STRequest.OnFinishListener() {
				@Override
				public void onFinish(STResponse resp) {
					mFragment.stopProgress();
					boolean notFound = false;
					// A 404 means the post no longer exists, so the feed is refreshed and a
					// specific toast shown. notFound then suppresses the generic error toast
					// below.
					if (404 == resp.code) {
						notFound = true;
						mFragment.onRefresh();
						Toast.makeText(mContext, mContext.getString(R.string.post_is_deleted), Toast.LENGTH_SHORT)
								.show();
					}
					// Codes listed in ErrorCodes only show a toast. Any other response is parsed
					// as the new comment.
					if ((resp != null && STResponse.ErrorCodes.contains(resp.code))) {
						if (!notFound) {
							Toast.makeText(mContext, mContext.getString(R.string.cant_comment), Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						finishComments(resp.body);
					}
				}
			}).execute();
		}
		mEditText.setText("");
		closeKeyboard();
	}

	private void finishComments(String resp) {
		try {
			JSONObject json = new JSONObject(resp);

			if (json.has("users")) {
				JSONArray json_users_array = json.getJSONArray("users");
				this.mFeedResponse.parseUsers(json_users_array);
			}

			if (json.has("at_mentions")) {
				JSONObject json_at_mentions_dict = json.getJSONObject("at_mentions");
				this.mFeedResponse.parseAtMentions(json_at_mentions_dict);
			}

			// A "comments" array, as from the fetch, replaces the whole list. A single "comment",
			// as from posting, is appended.
			if (json.has("comments")) {
				JSONArray json_comment_array = json.getJSONArray("comments");
				this.mPost.comments = Comment.getArrayFromJson(json_comment_array);
			} else if (json.has("comment")) {
				JSONObject json_comment = json.getJSONObject("comment");
				this.mPost.comments.add(Comment.getFromJson(json_comment));
			}

			this.mCommentAdapter.updateComments(this.mPost.comments);
			// The stored count follows the list size, so the next open does not fetch again. For
			// example, 12 fetched gives a count of 12, and 12 > 12 is false.
			this.mPost.count.comments = this.mPost.comments.size();
			if (this.mAdapter != null)
				this.mAdapter.notifyDataSetChanged();

		} catch (JSONException e) {
			// A malformed body leaves the data unchanged, but the loading header below is still
			// hidden.
			e.printStackTrace();
		}
		if (mHeaderLoadingView != null)
			mHeaderLoadingView.setVisibility(View.GONE);
	}

	private void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.mEditText.getWindowToken(), 0);
	}

}
