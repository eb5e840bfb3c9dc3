/*
 * Auto-complete field that spots an @-mention at the cursor and fills its suggestions from a
 * server search. Each text change, through the TextWatcher, and each cursor move runs
 * updateMentionDetection. A first pass only records where the '@' starts; later passes search for
 * the text from there to the cursor. onUsersLoaded installs a fresh adapter with the results, and
 * replaceText splices the picked name over the mention range. The completion flag and positions
 * are state shared by these methods and are cleared by resetCompletion.
 */
package com.quavovel.soundtracking.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class STAutoCompleteTextView extends AutoCompleteTextView {

	public static final String TAG = "STAutoCompleteTextView";

	private ArrayList<String> mUsers;

	private TextWatcher mTextWatcher;

	boolean mIsCompletionOn = false;
	private int mPosCompletionBegins = 0;
	private int mPosCompletionEnds = 0;
	private STEditText.KeyboardCloseListener mOnKeyboardCloseListener;

	public STAutoCompleteTextView(Context context) {
		super(context);
		init();
	}

	public STAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public STAutoCompleteTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mUsers = new ArrayList<String>();
		mTextWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				updateMentionDetection(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
		addTextChangedListener(mTextWatcher);
	}

	public void resetCompletion() {
		mIsCompletionOn = false;
		mPosCompletionBegins = 0;
		mPosCompletionEnds = 0;
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		updateMentionDetection(getText().toString());
	}

	private void updateMentionDetection(String s) {

		try {
			int selection = getSelectionStart();
			int textLenght = s.length();

			// Empty text or a cursor at the start leaves nothing before the cursor to inspect.
			if (textLenght < 1 || selection == 0)
				return;

			char charAt = s.charAt(selection - 1);
			if (!mIsCompletionOn) {
				// Scans backward from the cursor over letters and '_'. In "hi @jo" with the cursor
				// at 6 it meets 'o', 'j', then '@' and records start 3. In "hi jo" the space stops
				// the scan with no mention.
				for (int i = selection - 1; i >= 0; i--) {
					char character = s.charAt(i);
					if (!Character.isLetter(character) && character != '@'
							&& character != '_') {
						return; // if our string contains invalid chars
					}
					if (character == '@') {
						mIsCompletionOn = true;
						mPosCompletionBegins = i;
						return;
					}
				}
			} else {
				// In "hi @jo" with start 3 and the cursor at 6, the search text is "@jo" and the
				// end becomes 6. A space or other character ends the mention instead.
				if (Character.isLetter(charAt) || charAt == '_') {
					mPosCompletionEnds = selection;
					String mentionString = s.subSequence(mPosCompletionBegins,
							selection).toString();
					if (!TextUtils.isEmpty(mentionString)) {
						STRequest.searchMention(getContext(), mentionString,
								onUsersLoaded).execute();
					}
				} else {
					resetCompletion();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			resetCompletion();
		}

	}

	@Override
	public void setTypeface(Typeface tf, int style) {
		setTypeface(TypefaceSingleton.get(getContext()).getTypeface(style));
	}

	/**
	 * The list is cleared before parsing, so on a parse failure the catch installs an empty
	 * adapter and stale suggestions disappear.
	 */
	STRequest.OnFinishListener onUsersLoaded = new STRequest.OnFinishListener() {
		@Override
		public void onFinish(STResponse response) {
			mUsers.clear();

			try {
				JSONArray usernames = new JSONObject(response.body)
						.getJSONArray("users");

				for (int i = 0; i < usernames.length(); i++) {
					// The '@' prefix and trailing space become part of the text that replaceText
					// inserts.
					mUsers.add("@" + usernames.getString(i) + " ");
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						getContext(), android.R.layout.simple_list_item_1,
						mUsers);
				setAdapter(adapter);
				adapter.setNotifyOnChange(true);
				adapter.notifyDataSetChanged();

			} catch (Exception e) {
				e.printStackTrace();
				setAdapter(new ArrayAdapter<String>(getContext(),
						android.R.layout.simple_list_item_1, mUsers));
			}
		}
	};
	
	@Override
	public boolean onKeyPreIme(int keyCode, android.view.KeyEvent event) {

		// The back key is reported before the keyboard consumes it, and the event still goes to
		// the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mOnKeyboardCloseListener != null) {
			mOnKeyboardCloseListener.keyboardClose();
		}
		return super.onKeyPreIme(keyCode, event);
	};

	public void setKeyboardCloseListener(STEditText.KeyboardCloseListener keyboardCloseListener) {
		this.mOnKeyboardCloseListener = keyboardCloseListener;
	}

	@Override
	protected void replaceText(CharSequence text) {
		try {
			String str = getText().toString();
			String finalStr = str.substring(0, mPosCompletionBegins);
			finalStr += text.toString();
			finalStr += str.substring(mPosCompletionEnds, str.length());
			setText(finalStr);
			setSelection(mPosCompletionBegins + text.length());

			resetCompletion();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
