package com.quavovel.soundtracking.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ImageButton that never takes focus, so a list row holding it still gets its own clicks.
 */
public class ImageButton extends android.widget.ImageButton {

    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
    }
}
