package com.quavovel.soundtracking.ui.flyout;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;

/**
 * One flyout entry: its id and image, and the views, animations and end offsets that
 * FlyoutMenu.addItems gives it.
 */
public class FlyoutMenuItem {
    private int id;
    private int imgResourceId;
    private Drawable imgDrawable;
    private View view;
    private View cloneView;
    private Animation openingAnimation;
    private Animation closingAnimation;
    private int finalX;
    private int finalY;

    public FlyoutMenuItem(int id, int imgResourceId) {
        this.id = id;
        this.imgResourceId = imgResourceId;
    }

    public int getId() {
        return id;
    }

    public int getImgResourceId() {
        return imgResourceId;
    }

    public Drawable getImgDrawable() {
        return imgDrawable;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public View getCloneView() {
        return cloneView;
    }

    public void setCloneView(View cloneView) {
        this.cloneView = cloneView;
    }

    public Animation getOpeningAnimation() {
        return openingAnimation;
    }

    public void setOpeningAnimation(Animation openingAnimation) {
        this.openingAnimation = openingAnimation;
    }

    public Animation getClosingAnimation() {
        return closingAnimation;
    }

    public void setClosingAnimation(Animation closingAnimation) {
        this.closingAnimation = closingAnimation;
    }

    public void setFinalX(int finalX) {
        this.finalX = finalX;
    }

    public void setFinalY(int finalY) {
        this.finalY = finalY;
    }
}
