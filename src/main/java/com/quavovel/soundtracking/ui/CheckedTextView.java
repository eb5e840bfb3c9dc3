package com.quavovel.soundtracking.ui;

import android.content.Context;
import android.graphics.Typeface;

/**
 * CheckedTextView whose typeface always comes from the shared TypefaceSingleton.
 */
public class CheckedTextView extends android.widget.CheckedTextView {

    public CheckedTextView(Context context) {
        super(context);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        if (!isInEditMode())
            setTypeface(TypefaceSingleton.get(getContext()).getTypeface(style));
        else
            super.setTypeface(tf, style);
    }
}
