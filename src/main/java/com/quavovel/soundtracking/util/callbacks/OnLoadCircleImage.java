package com.quavovel.soundtracking.util.callbacks;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.quavovel.soundtracking.ui.roundedimages.CircleDrawable;

/**
 * Image-loader callback that wraps each loaded bitmap in a CircleDrawable and sets it on the
 * target view. The view is cast to ImageView. A NullPointerException here is logged, not rethrown.
 */
public class OnLoadCircleImage extends SimpleImageLoadingListener{
    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        try {
            CircleDrawable roundedDrawable = new CircleDrawable(loadedImage);
            ((ImageView) view).setImageDrawable(roundedDrawable);
        } catch(NullPointerException e){
            e.printStackTrace();
        }
    }
}
