/*
 * Screen where the user searches for other users by text, with results shown in the list inherited
 * from UserListActivity. A search runs from the button or from the keyboard's search action.
 * doSearch sends STRequest.searchUsers for the current page to the inherited
 * onFeedFinishListenerV2 and then hides the keyboard. The search button is shown only while the
 * text field has focus. updateUI also searches again when more pages exist or when the application
 * asks for fresh results.
 */
package com.quavovel.soundtracking.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.util.viewutils.ViewUtils;

public class SearchUsersActivity extends UserListActivity {

	static final String TAG = "SearchUsersActivity";
	private EditText txtSearch;
	private Button btnSearch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		mListView.setVerticalFadingEdgeEnabled(true);
		// No request is made when the screen opens, so the progress indicator is stopped right
		// away.
		stopProgress();
	}

	@Override
	public void beforeContent() {
		this.setLayoutId(R.layout.search_user);
	}

	@Override
	public void updateUI() {
        final STApplication app = (STApplication) getApplicationContext();

		btnSearch = (Button) findViewById(R.id.search_user_btn_search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doSearch(true);
            }
        });

		txtSearch = (EditText) findViewById(R.id.search_user_txt);
		txtSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// SHOW_FORCED opens the keyboard on every tap, even when the field already has
				// focus.
				mgr.showSoftInput(v, InputMethodManager.SHOW_FORCED);
			}
		});
		
		txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Stays false even after a search, so the action is not reported as consumed.
				boolean ret = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH){
					doSearch(true);
				}
				return ret;				
			}
		});

		txtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnSearch.setVisibility(View.VISIBLE);
                } else {
                    btnSearch.setVisibility(View.GONE);
                }
            }
        });
		
		txtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit enables the button again.
				btnSearch.setEnabled(true);
			}
			
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) {}
		});

        if (hasNextPage) {
            // With newSearch false, mPage keeps its current value and needsRefresh becomes false.
            doSearch(false);
        }

        if (app.UPDATE_SEARCH_RESULTS) {
            // The flag is cleared before searching, so later updateUI calls do not repeat this
            // refresh.
            app.UPDATE_SEARCH_RESULTS = false;
            needsRefresh = true;
            doSearch(true);
        }

        initViewUtils();
    }

    /**
     * With newSearch true, mPage resets to 1 and needsRefresh becomes true; after viewing page 3,
     * doSearch(true) requests page 1, while doSearch(false) requests page 3 again.
     */
    public void doSearch(Boolean newSearch) {
        initProgress();
        if (newSearch) {
            mPage = 1;
        }
        needsRefresh = newSearch;

		STRequest.searchUsers(this, txtSearch.getEditableText().toString(), mPage, onFeedFinishListenerV2).execute();
		
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(txtSearch.getWindowToken(),0);
        txtSearch.clearFocus();
        // Makes the button match the field's focus after clearFocus, the same rule the focus
        // listener applies.
        btnSearch.setVisibility(txtSearch.hasFocus() ? View.VISIBLE : View.GONE);
	}

    public void onResult(Intent data, int requestCode, int resultCode) {

    }

    @Override
	public void onResume() {
		getSupportActionBar().setTitle(getString(R.string.search_user));

        // simulate a tap on the search field to bring up the keyboard
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EditText txtSearch = (EditText) findViewById(R.id.search_user_txt);
                // This down/up pair at position 0,0 makes the field handle a click, which reaches
                // the click listener from updateUI that forces the keyboard open.
                txtSearch.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                txtSearch.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 200);

        super.onResume();
	}

    @Override
    public void initViewUtils() {
        ViewUtils viewUtils = new ViewUtils(this);
        viewUtils.fitLayoutBelowActionBar();
        viewUtils.fitLayoutBelowSoftButtonBar(mListView);
    }

    public interface SearchableCallback {}
}
