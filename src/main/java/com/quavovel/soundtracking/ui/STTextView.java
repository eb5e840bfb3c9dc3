/*
 * TextView whose typeface requests are swapped for the shared typeface of the requested style,
 * except in the layout editor, where the passed typeface is kept.
 */
package com.quavovel.soundtracking.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class STTextView extends TextView
{

    public STTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public STTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public STTextView(Context context)
    {
        super(context);
    }

    @Override
	public void setTypeface(Typeface tf, int style) {
    	// Outside edit mode the passed Typeface is ignored; only the style picks the shared
    	// typeface.
    	if (!isInEditMode())
    		setTypeface(TypefaceSingleton.get(getContext()).getTypeface(style));
    	else
    		super.setTypeface(tf, style);
	}
}
