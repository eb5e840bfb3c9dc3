/*
 * ImageView that shifts its drawing vertically by a scroll offset to give a parallax effect.
 * setParallaxZoomLevel turns scrollY into a fraction of the view height and requests a redraw.
 * onDraw turns that fraction into a translation, scaled by a multiplier read from resources.
 */
package com.quavovel.soundtracking.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quavovel.soundtracking.R;

public class STParallaxImageView extends ImageView
{
    public STParallaxImageView(Context context)
    {
        super(context);
        init();
    }

    public STParallaxImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public STParallaxImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    static final String TAG = "ParallaxImageView";

    private int mMultiplier = 1;
    private float mZoomLevel = 1;
    private void init()
    {
        mMultiplier = getResources().getInteger(R.integer.parallax_multiplier);
    }

    public void setParallaxZoomLevel(int scrollY)
    {
        // Height 400 and scrollY 100 give 300/400 = 0.75; on releases before HONEYCOMB_MR1 no
        // redraw is requested here.
        float diff = getHeight() - scrollY;
        mZoomLevel =  diff/getHeight();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // With ratio 0.75 and multiplier 1: 0.5625 × 50 − 50 = −21.875, so the image moves up.
        // Ratio 1 with multiplier 1 gives no shift.
        float translation = mZoomLevel * mZoomLevel * mMultiplier * 50 - 50;
        canvas.translate(0, translation);
        super.onDraw(canvas);
    }
}
