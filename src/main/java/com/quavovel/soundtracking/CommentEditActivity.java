/*
 * Screen for writing a comment on the track whose id arrives in the "trackId" extra. It opens with
 * the soft keyboard forced up. Either the Done button or the keyboard's done action sends the text
 * through SongCheckRequest.comment, and when that request finishes the screen closes with result
 * COMMENT_SUCCESS.
 */
package com.quavovel.soundtracking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.quavovel.soundtracking.io.SongCheckRequest;

public class CommentEditActivity extends BaseSoundTrackingActivity {
	/**
	 * Result code set when the comment request finishes; its value equals RESULT_FIRST_USER.
	 */
	public static final int COMMENT_SUCCESS = 1;
	
	EditText commentEdit;
	Button btnCommentDone;
	String trackId;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comment_edit);
		trackId = getIntent().getStringExtra("trackId");

        InputMethodManager imm = (InputMethodManager)getSystemService(
        	      Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which submitComment
            // does before sending.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
        }	

        btnCommentDone = (Button)findViewById(R.id.comment_btn_done);
        btnCommentDone.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				submitComment();
			}
        });
        commentEdit = (EditText) findViewById(R.id.comment_comment_edit);
        commentEdit.setVisibility(View.VISIBLE);
        commentEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit enables the button and nothing here disables it again, so submitComment
				// still has to reject empty text.
				btnCommentDone.setEnabled(true);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void afterTextChanged(Editable arg0) { }
        });
    	commentEdit.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
				if( actionId == EditorInfo.IME_ACTION_DONE ) {
					submitComment();
				}
				// Returning false leaves the event to the editor's default handling as well.
				return false;
			}
		});
	}
	
	public void submitComment() {
		// Empty text is ignored: nothing is sent and the screen stays open. Text of only spaces is
		// not empty, so it is sent.
		if(! commentEdit.getEditableText().toString().equals("")) {
            InputMethodManager imm = (InputMethodManager)getSystemService(
              Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        	showModalProgress();
        	SongCheckRequest.comment(this,
        			trackId, commentEdit.getEditableText().toString(), new SongCheckRequest.OnFinishListener() {
				// The reply is not inspected; any finish hides the dialog and closes the screen
				// with COMMENT_SUCCESS.
				public void onFinish(String result) {
                    hideModalProgress();
					setResult(COMMENT_SUCCESS);
					finish();
				}
			}).execute();
		}		
	}
	
	public void onResult( Intent i, int requestCode, int resultCode ) {
	}

}
