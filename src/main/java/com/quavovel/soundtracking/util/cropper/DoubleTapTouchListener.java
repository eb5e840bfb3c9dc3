/*
 * Turns quick successive presses into double-tap and triple-tap events delivered to a wrapped
 * touch listener. Each ACTION_DOWN is copied and timed by tap(), which keeps up to three recent
 * times. checkTap counts the gaps shorter than 300 ms, postpones a count of two by 250 ms in case
 * a third press arrives, and then rewrites the saved event's action before forwarding it.
 */
package com.quavovel.soundtracking.util.cropper;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DoubleTapTouchListener implements View.OnTouchListener {

    public final static int ACTION_DOUBLE_TAP = 124076833;
    public final static int ACTION_TRIPLE_TAP = 124076834;
    private View.OnTouchListener mParentTouchListener;
    private  MotionEvent mEvent;
    private  View mView;
    /**
     * This delayed recount treats a surviving pair as a double tap.
     */
    private Runnable checkForThirdTap = new Runnable() {
        @Override
        public void run() {
            checkTap(true);
        }
    };
    private ArrayList<Long> mLastTaps = new ArrayList<Long>();
    /**
     * Uses the Looper of the constructing thread.
     */
    private Handler mHandler = new Handler();

    private DoubleTapTouchListener(View.OnTouchListener otl){
        mParentTouchListener = otl;
    }

    public static DoubleTapTouchListener create(View.OnTouchListener otl){
        return new DoubleTapTouchListener(otl);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            if(mEvent!=null){
                mEvent.recycle();
            }
            // The copy outlives the framework's event. The old copy is recycled first.
            mEvent = MotionEvent.obtain(event);
            mView = v;
            tap();
        }
        // The event is never consumed.
        return false;
    }

    private void tap(){
        long current_time = System.currentTimeMillis();
        if(mLastTaps.size()<3) {
            mLastTaps.add(current_time);
        } else if(mLastTaps.size()==3) {
            // The window shifts left, keeping only the three newest times.
            mLastTaps.set(0, mLastTaps.get(1));
            mLastTaps.set(1, mLastTaps.get(2));
            mLastTaps.set(2, current_time);
        }
            checkTap(false);
    }

    private void checkTap(boolean isFromRunnable){
        mHandler.removeCallbacks(checkForThirdTap);
        int tap_count = 1;
        // Example: presses at 0, 250 and 500 ms give a count of 3. Presses at 0 and 500 ms give 1,
        // so nothing fires.
        for(int i = 0; i+1 < mLastTaps.size(); i++){
            if((mLastTaps.get(i+1) - mLastTaps.get(i)) < 300) {
                tap_count++;
            }
        }

        // When the pair is first seen, the result is deferred. A later press cancels this post.
        if(tap_count == 2 && !isFromRunnable){
            mHandler.postDelayed(checkForThirdTap, 250);
        } else if(tap_count == 2){
            doubleTap();
        } else if(tap_count == 3){
            tripleTap();
        }
    }

    private void doubleTap(){
        mEvent.setAction(ACTION_DOUBLE_TAP);
        mParentTouchListener.onTouch(mView, mEvent);
        // Resets the history so these presses are not reused.
        mLastTaps.clear();
    }

    private void tripleTap(){
        mEvent.setAction(ACTION_TRIPLE_TAP);
        mParentTouchListener.onTouch(mView, mEvent);
        mLastTaps.clear();
    }
}
