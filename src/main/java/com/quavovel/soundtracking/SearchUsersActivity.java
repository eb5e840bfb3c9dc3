/*
 * Searches users by the text in a search field and shows results through the list handling of
 * UserListActivity. beforeContent picks the layout, and updateUI wires the field and the button.
 * Both the button and the keyboard's search action call doSearch, which restarts at page 1 and
 * hands the response to the inherited onFeedFinishListener.
 */
package com.quavovel.soundtracking;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quavovel.soundtracking.io.SongCheckRequest;

public class SearchUsersActivity extends UserListActivity {
	
	EditText txtSearch;
	Button btnSearch;
		
	final static String TAG = "SearchUsersActivity";
	
	@Override
	public void updateUI() {
        btnSearch = (Button)findViewById(R.id.search_user_btn_search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				doSearch();
			}
		});
        txtSearch = (EditText)findViewById(R.id.search_user_txt);
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action triggers a query; returning false keeps
                    // the default handling.
                    if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    	 doSearch();
                     }
                    return false;
            }
        });

        txtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View view, boolean isFocused) {
                        // The button is visible only while the field has focus.
                        if (isFocused) {
                               btnSearch.setVisibility(View.VISIBLE);
                        } else {
                                btnSearch.setVisibility(View.GONE);
                        }
                }
        });

        txtSearch.addTextChangedListener(new TextWatcher() {

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    
                    // Any edit re-enables the button; nothing here disables it.
                    btnSearch.setEnabled(true);
                }

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
				}

				public void afterTextChanged(Editable s) {
					
				}

        });
		
	}
	
	/**
	 * Sends the field's current text, which may be empty, as a new search from page 1.
	 */
	public void doSearch() {
		page = 1;
		// Resetting page and users together makes each query start from scratch.
		users = null;
		initProgress();
    	SongCheckRequest.searchUsers(this, txtSearch.getEditableText().toString(), page, onFeedFinishListener).execute(new String[]{});
	}

	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {
		
	}

	@Override
	public void beforeContent() {
		setLayoutId(R.layout.search_user);
		// requestWindowFeature only works before the content view is set, so it is called during
		// setup rather than in updateUI.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
	}
	

	
}
