/*
 * Button whose typeface requests are swapped for the shared typeface of the requested style,
 * except in the layout editor, where the passed typeface is kept.
 */
package com.quavovel.soundtracking.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class STButton extends Button {
    static String TAG = "Button";

    public STButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public STButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public STButton(Context context) {
        super(context);
    }

    public void setTypeface(Typeface tf, int style) {
    	// The passed Typeface is ignored outside edit mode; only the style picks the shared
    	// typeface.
    	if (!isInEditMode())
    		setTypeface(TypefaceSingleton.get(getContext()).getTypeface(style));
    	else 
    		super.setTypeface(tf, style);
    }
}
