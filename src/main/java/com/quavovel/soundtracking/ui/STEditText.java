/*
 * EditText that uses the shared typeface, can strip spaces as text changes, and reports the back
 * key before the keyboard handles it. The space rule comes from the STEditText styled attribute
 * read in init, which only the attribute-taking constructors run. The single-argument constructor
 * therefore always allows spaces. KeyboardCloseListener is also used by STAutoCompleteTextView.
 */
package com.quavovel.soundtracking.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.quavovel.soundtracking.R;

public class STEditText extends EditText {

	public static final String TAG = "EditText";
	private boolean DISABLE_SPACE = false;
	private KeyboardCloseListener mOnKeyboardCloseListener;

	public STEditText(Context context) {
		super(context);
	}

	public STEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public STEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public void init(Context context, AttributeSet attrs) {
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.STEditText, 0, 0);		
		// Index 0 is the first attribute of the STEditText styleable, and it defaults to false
		// when unset.
		DISABLE_SPACE = ta.getBoolean(0, false);
		ta.recycle();
	}

	@Override
	public void setTypeface(Typeface tf, int style) {
		setTypeface(TypefaceSingleton.get(getContext()).getTypeface(style));
	}

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {

		if (DISABLE_SPACE) {
			String noSpaceString = text.toString().replaceAll(" ", "");

			if (!text.toString().equals(noSpaceString)) {
				// setText fires onTextChanged again, but the new text has no spaces, so the check
				// stops there. Typing a space after "ab" yields "ab" with the cursor at 2.
				setText(noSpaceString);
				setSelection(noSpaceString.length());
			}

		}
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mOnKeyboardCloseListener != null) {
			mOnKeyboardCloseListener.keyboardClose();
		}
		return super.onKeyPreIme(keyCode, event);
	}

	public void setKeyboardCloseListener(KeyboardCloseListener keyboardCloseListener) {
		this.mOnKeyboardCloseListener = keyboardCloseListener;
	}

	public interface KeyboardCloseListener {
		public void keyboardClose();
	}
}
