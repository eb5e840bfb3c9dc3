/*
 * Shares two static listeners. One tints an ImageView while it is pressed, and the other shows a
 * short toast naming a post action button on long press.
 */
package com.quavovel.soundtracking.util.callbacks;

import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.quavovel.soundtracking.R;

public class Listeners {
    public static final String TAG = "Listeners";

    /**
     * Holds no per-view state, so one instance can serve many ImageViews.
     */
    public static View.OnTouchListener colorOverlayListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!(v instanceof ImageView)) {
                // Attaching this to anything other than an ImageView throws on the first touch.
                throw new ClassCastException("colorOverlayListener only works with ImageView");
            }
            // The overlay is set on press and cleared on release or cancel, so the tint lasts only
            // while the view is pressed.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                ((ImageView) v).setColorFilter((102 << 24) | (0x0033B5E5), PorterDuff.Mode.SRC_OVER);
            } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_UP) {
                ((ImageView) v).setColorFilter(null);
            }
            // Returning false leaves the event to the view's own click handling.
            return false;
        }
    };

    public static View.OnLongClickListener longClickTipsListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            String text = "";
            switch (v.getId()) {
                case R.id.button_like:
                    text = "Like Post";
                    break;
                case R.id.button_love:
                    text = "Love Post";
                    break;
                case R.id.button_comment:
                    text = "Comments";
                    break;
                case R.id.button_share:
                    text = "Share";
                    break;
            }

            Toast.makeText(v.getContext(), text, Toast.LENGTH_SHORT).show();

            // Returning true consumes the long press.
            return true;
        }
    };
}
