/*
 * ListView that only forwards its three constructors and adds a TAG constant.
 */
package com.quavovel.soundtracking.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class STListView extends ListView {
    public static final String TAG = "STListView";

    public STListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public STListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public STListView(Context context) {
        super(context);
    }
}
