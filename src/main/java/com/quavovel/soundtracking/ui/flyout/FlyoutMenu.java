/*
 * A FrameLayout that holds a main image and, for each item, an animated view plus a static clone
 * that takes clicks. addItems builds those views and animations and places each clone at its
 * item's opening end point. toggle, expand and close drive openItems and closeItems, which start
 * or stop recording through ListenInstance and start each item's animation.
 * SatelliteAnimationListener swaps visibility between an item's animated view and its clone. When
 * a closing animation ends, it hides the whole flyout in the host activity through
 * toggleFlyoutLayout. Items must be added before toggling, and the distance and duration setters
 * rebuild all items.
 */
package com.quavovel.soundtracking.ui.flyout;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.musicid.ListenInstance;
import com.quavovel.soundtracking.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is the main satellite view which will act as the parent and will contain our satellite
 * items as children. Its size will be always automatically recalculated to contain all of its
 * children.
 */
public class FlyoutMenu extends FrameLayout {
    private static final String TAG = "FlyoutMenu";

    /**
     * These layout params are shared by every call that shows the flyout: full size, with right
     * gravity.
     */
    private static FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT, Gravity.RIGHT);

    private static final int		DEFAULT_SATELLITE_DISTANCE		= 200;
    private static final int		DEFAULT_EXPAND_DURATION			= 400;
    private static final boolean	DEFAULT_CLOSE_ON_CLICK			= true;

    /**
     * The state callers asked for, set by expand, close and the touch listener. Unlike rotated, it
     * changes even when no animation starts.
     */
    public Boolean OPEN = false;

    // items
    private List<FlyoutMenuItem> menuItems = new ArrayList<FlyoutMenuItem>();

    // click listener
    private InternalSatelliteOnClickListener internalItemClickListener;
    /**
     * Set when this FlyoutMenu is built from an Activity context. The closing animation
     * listener hides the flyout in this activity.
     */
    private Activity mAct;
    /**
     * Must be set before any clone is clicked, because the internal click listener calls it
     * directly.
     */
    private SateliteClickedListener itemClickedListener;

    // view elements
    private ImageView imgMain;
    /**
     * openItems starts recording through this and closeItems stops it, but only on Ice Cream
     * Sandwich and later.
     */
    private ListenInstance mListenInstance;

    // view to item map
    private Map<View, FlyoutMenuItem> viewToItemMap = new HashMap<View, FlyoutMenuItem>();

    // variables to contain temporal values
    private AtomicBoolean	plusAnimationActive		= new AtomicBoolean(false);
    /**
     * Guards open and close via plusAnimationActive. It flips only when the items animate.
     */
    private boolean			rotated					= false;
    /**
     * Extra size added in onMeasure: 20% of satelliteDistance plus the first item view's width.
     */
    private int				measureDiff				= 0;
    /**
     * In pixels; passed as max to FlyoutAnimationCreator.getTranslateX and getTranslateY.
     */
    private int				satelliteDistance		= DEFAULT_SATELLITE_DISTANCE;
    private int				expandDuration			= DEFAULT_EXPAND_DURATION;



    /**
     * Click listener
     */
    public interface SateliteClickedListener {
        void eventOccured(int id);
    }
    public FlyoutMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    public FlyoutMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }
    public FlyoutMenu(Context context) {
        super(context);
        init(context, null, 0);
    }


    /**
     * creation of view
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        mListenInstance = ListenInstance.get(this.getContext());
        // Inflating flyout_main into this view must come first, because sat_main is looked up from
        // it on the next line.
        LayoutInflater.from(context).inflate(R.layout.flyout_main, this, true);
        imgMain = (ImageView) findViewById(R.id.sat_main);
        // mAct stays null for a non-Activity context. toggleFlyoutLayout then only logs, so the
        // flyout is never shown or hidden this way.
        if (context instanceof Activity) {
            mAct = (Activity) context;
        }
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SatelliteMenu, defStyle, 0);
            // Reads styleable index 3 as a pixel size and index 0 as an integer, falling back to
            // the defaults; recycle must follow.
            satelliteDistance = a.getDimensionPixelSize(3,
                    DEFAULT_SATELLITE_DISTANCE);
            expandDuration = a.getInt(0, DEFAULT_EXPAND_DURATION);

            a.recycle();
        }

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the menu is open, a down or up touch on the menu's own area closes it and
                // consumes the event. Otherwise, false lets the touch pass on.
                if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN)) {
                    if (OPEN) {
                        close();
                        OPEN = false;
                        return true;
                    } else {
                        return false;
                    }
                } else
                    return false;
            }
        });
        // One listener instance is shared by every clone view that addItems creates.
        internalItemClickListener = new InternalSatelliteOnClickListener(this);
    }
    /**
     * Finds the item for the clicked clone, reports its id to itemClickedListener, then closes the
     * menu. The weak reference lets clones keep the listener without keeping the menu reachable
     * through it.
     */
    private static class InternalSatelliteOnClickListener implements View.OnClickListener {
        private WeakReference<FlyoutMenu> menuRef;

        public InternalSatelliteOnClickListener(FlyoutMenu menu) {
            menuRef = new WeakReference<>(menu);
        }
        public void onClick(final View v) {
            FlyoutMenu menu = menuRef.get();
            if (menu != null) {
                final FlyoutMenuItem menuItem = menu.getViewToItemMap().get(v);
                Logger.d(TAG, "Clicked item " + menuItem.getId());
                menu.itemClickedListener.eventOccured(menuItem.getId());

                menu.close();
            } else {
                Logger.d(TAG, "Flyout is null");
            }

        }
    }
    /**
     * Recording starts on every call, even when the gate or the rotated check stops the animation.
     * A second call while items are out animates nothing.
     */
    private void openItems() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            mListenInstance.startRecording();
        // Items animate out only when they are not already out. rotated flips only when they
        // animate.
        if (plusAnimationActive.compareAndSet(false, true)) {
            if (!rotated) {
                Logger.w(TAG, "openItems");
                plusAnimationActive.set(false);
                for (FlyoutMenuItem item : menuItems) {
                    item.getCloneView().setEnabled(true);
                    item.getView().startAnimation(item.getOpeningAnimation());
                }
                rotated = !rotated;
            }
            plusAnimationActive.set(false);
        }
    }
    private void closeItems() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            mListenInstance.stopRecording();
        // Clones are disabled before the items animate back, so their click listener does not fire
        // during or after closing.
        if (plusAnimationActive.compareAndSet(false, true)) {
            if (rotated) {
                Logger.w(TAG, "closeItems");
                plusAnimationActive.set(false);
                for (FlyoutMenuItem item : menuItems) {
                    item.getCloneView().setEnabled(false);
                    item.getView().startAnimation(item.getClosingAnimation());
                }
                rotated = !rotated;
            }
            plusAnimationActive.set(false);
        }
    }
    /**
     * One instance is made per animation and keyed on the item's animated view. At start, in both
     * directions, it shows the moving view and hides the clone.
     */
    private static class SatelliteAnimationListener implements Animation.AnimationListener {
        private WeakReference<View> viewRef;
        private boolean isClosingAnimation;
        private Map<View, FlyoutMenuItem> viewToItemMap;
        private WeakReference<FlyoutMenu> menuRef;

        public SatelliteAnimationListener(View view, boolean isClosingAnimation, Map<View, FlyoutMenuItem>
                viewToItemMap, FlyoutMenu menu) {
            viewRef = new WeakReference<View>(view);
            this.isClosingAnimation = isClosingAnimation;
            this.viewToItemMap = viewToItemMap;
            menuRef = new WeakReference<FlyoutMenu>(menu);
        }
        public void onAnimationStart(Animation animation) {
            if (viewRef != null) {
                View view = viewRef.get();
                if (view != null) {
                    FlyoutMenuItem menuItem = viewToItemMap.get(view);
                    if (isClosingAnimation) {
                        menuItem.getView().setVisibility(View.VISIBLE);
                        menuItem.getCloneView().setVisibility(View.GONE);
                    } else {
                        menuItem.getCloneView().setVisibility(View.GONE);
                        menuItem.getView().setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        public void onAnimationRepeat(Animation animation) {
        }
        /**
         * After opening, the clone appears at the end point while the filled animated view stays
         * visible beneath it. After closing, each item's listener hides the whole flyout, so with
         * three items the layout is hidden three times.
         */
        public void onAnimationEnd(Animation animation) {
            View view = viewRef.get();
            FlyoutMenuItem menuItem = viewToItemMap.get(view);
            if (isClosingAnimation) {
                menuItem.getCloneView().setVisibility(View.GONE);
                FlyoutMenu menu = menuRef.get();
                FlyoutMenu.toggleFlyoutLayout(menu != null ? menu.mAct : null, false);
            } else {
                menuItem.getCloneView().setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Hides each item's animated view; clone views keep their visibility.
     */
    public void clearAllClones() {
        for (FlyoutMenuItem item : menuItems) {
            item.getView().setVisibility(View.GONE);
        }
    }
    /**
     * Rebuilds views for menuItems after appending items. The list is not cleared here, so items
     * already held are rebuilt along with the new ones; resetItems clears it first.
     */
    public void addItems(List<FlyoutMenuItem> items) {
        for (FlyoutMenuItem oldItem : menuItems) {
            removeView(oldItem.getView());
            removeView(oldItem.getCloneView());
        }
        viewToItemMap.clear();
        menuItems.addAll(items);
        // The main image is removed here and added back at the end, so it is always the last
        // child, drawn above the items.
        removeView(imgMain);
        int idx = 0;

        TextView tmpView = new TextView(getContext());
        tmpView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        for (FlyoutMenuItem menuItem : menuItems) {
            // idx is the list position, not the item id, so list order decides where each item
            // lands.
            int finalX = FlyoutAnimationCreator.getTranslateX(idx, satelliteDistance);
            int finalY = FlyoutAnimationCreator.getTranslateY(idx, satelliteDistance);

            ImageView itemView = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.flyout_item_cr,
                    this, false);
            ImageView cloneView = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.flyout_item_cr_clone,
                    this, false);
            itemView.setTag(menuItem.getId());
            if(menuItem.getId() == 0) {
                cloneView.setContentDescription("flyout_search");
            }
            else if(menuItem.getId() == 1) {
                cloneView.setContentDescription("flyout_musicid");
            }
            else if(menuItem.getId() == 2) {
                cloneView.setContentDescription("flyout_musicscan");
            }

            cloneView.setOnClickListener(internalItemClickListener);
            cloneView.setTag(menuItem.getId());

            FrameLayout.LayoutParams cloneParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            cloneParams.gravity = Gravity.TOP | Gravity.RIGHT;
            // The clone is placed from the top-right corner by the absolute offsets. For example,
            // position 1 with a distance of 210 on a wide screen gets 138 px top and right
            // margins.
            cloneParams.topMargin = Math.abs(finalY);
            cloneParams.rightMargin = Math.abs(finalX);

            cloneView.setLayoutParams(cloneParams);
            // Only the animated view gets the item's image here. A resource id above zero takes
            // precedence over a drawable.
            if (menuItem.getImgResourceId() > 0) {
                itemView.setImageResource(menuItem.getImgResourceId());
            } else if (menuItem.getImgDrawable() != null) {
                itemView.setImageDrawable(menuItem.getImgDrawable());
            }

            // creating animations
            Animation openingAnimation = FlyoutAnimationCreator.createItemOpenAnimation(getContext(), idx, expandDuration,
                    finalX, finalY);
            Animation closeAnimation = FlyoutAnimationCreator.createItemCloseAnimation(getContext(), idx, expandDuration,
                    finalX, finalY);

            menuItem.setView(itemView);
            menuItem.setCloneView(cloneView);
            menuItem.setClosingAnimation(closeAnimation);
            menuItem.setOpeningAnimation(openingAnimation);
            menuItem.setFinalX(finalX);
            menuItem.setFinalY(finalY);

            // Both listeners are keyed on itemView, which viewToItemMap resolves back to this
            // item.
            closeAnimation.setAnimationListener(new SatelliteAnimationListener(itemView, true, viewToItemMap,
                    this));
            openingAnimation.setAnimationListener(new SatelliteAnimationListener(itemView, false, viewToItemMap,
                    this));

            // The animated view starts hidden. The clone is added first so the animated view draws
            // above it.
            itemView.setVisibility(View.GONE);
            addView(cloneView);
            addView(itemView);
            viewToItemMap.put(itemView, menuItem);
            viewToItemMap.put(cloneView, menuItem);

            idx++;
        }

        addView(imgMain);
    }
    /**
     * Item width is 0 before the first layout pass. For example, with a distance of 210, that
     * gives measureDiff = 42 + 0 = 42.
     */
    private void recalculateMeasureDiff() {
        int itemSize = 0;

        if (menuItems.size() > 0) {
            itemSize = menuItems.get(0).getView().getWidth();
        }
        measureDiff = Float.valueOf(satelliteDistance * 0.2f).intValue() + itemSize;
    }
    /**
     * Does nothing when there are no items. Otherwise it copies the list, clears it and removes
     * every child, including the main image, then rebuilds through addItems.
     */
    private void resetItems() {
        if (menuItems.size() > 0) {
            List<FlyoutMenuItem> tmpItemList = new ArrayList<FlyoutMenuItem>(menuItems);
            menuItems.clear();
            removeAllViews();
            addItems(tmpItemList);
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // we need to recalculte the measure diff because we've created the views
        // inside this class and we do not know their characteristics.
        recalculateMeasureDiff();
        // Overrides the measured size using the main image's size from its last layout. For
        // example, a 100 px image, a distance of 210 and a diff of 42 give 352 by 352.
        int totalHeight = imgMain.getHeight() + satelliteDistance + measureDiff;
        int totalWidth = imgMain.getWidth() + satelliteDistance + measureDiff;
        setMeasuredDimension(totalWidth, totalHeight);
    }
    public Map<View, FlyoutMenuItem> getViewToItemMap(){
        return viewToItemMap;
    }

    /**
     * Acts on whichever FlyoutMenu has id title_img_soundtrack_it in the activity's decor view,
     * not necessarily this instance. Showing applies the shared params and top padding; hiding
     * collapses the view to zero size and sets it to gone.
     */
    public static void toggleFlyoutLayout(Activity ctx, Boolean show){
        final ViewGroup viewgroup;

        if (ctx == null) {
            Logger.d(TAG, "Did not remove flyout, activity was null");
            return;
        } else {
            viewgroup = (ViewGroup) ctx.getWindow().getDecorView();
        }

        if(viewgroup != null) {
            FlyoutMenu fly = (FlyoutMenu) viewgroup.findViewById(R.id.title_img_soundtrack_it);

            if (show) {
                fly.setLayoutParams(lp);

                int paddingpx = ctx.getResources().getDimensionPixelSize(R.dimen.flyoutpaddingtop);
                Logger.d(TAG, "flyout padding in pixels: " + paddingpx);
                fly.setPadding(0, paddingpx, 0, 0);

                fly.setVisibility(View.VISIBLE);
                Logger.d(TAG, "Showing flyout!!!");
            }else {
                fly.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                fly.setVisibility(View.GONE);
                Logger.d(TAG, "Hid flyout!!!");
            }
        }
    }
    /**
     * Detaches the flyout found by the same id from the decor view and schedules a redraw.
     */
    public static void removeFlyoutLayout(Activity ctx){
        final ViewGroup viewgroup;

        if (ctx == null) {
            Logger.d(TAG, "Did not remove flyout, activity was null");
            return;
        } else {
            viewgroup = (ViewGroup) ctx.getWindow().getDecorView();
        }

        if(viewgroup != null){
            FlyoutMenu fly = (FlyoutMenu)viewgroup.findViewById(R.id.title_img_soundtrack_it);
            viewgroup.removeView(fly);
            viewgroup.postInvalidate();
            Logger.d(TAG, "Removed flyout!!!");
        }
    }
    public void setOnItemClickedListener(SateliteClickedListener itemClickedListener) {
        this.itemClickedListener = itemClickedListener;
    }

    /**
     * Rebuilds all items so their offsets and clone margins use the new distance.
     */
    public void setSatelliteDistance(int satelliteDistance) {
        this.satelliteDistance = satelliteDistance;
        resetItems();
    }
    /**
     * Rebuilds all items with the new duration.
     */
    public void setExpandDuration(int expandDuration) {
        this.expandDuration = expandDuration;
        resetItems();
    }
    public void setMainImage(int id) {
        imgMain.setImageResource(id);
    }
    public void setMainImage(Drawable drawable) {
        imgMain.setImageDrawable(drawable);
    }
    /**
     * Opening shows the layout before animating. Closing relies on the closing animation's end
     * listener to hide it.
     */
    public void toggle () {
        if (OPEN) {
            close();
        } else {
            toggleFlyoutLayout(mAct, true);
            expand();
        }
    }
    /**
     * OPEN is set before openItems, so it reads true even if the animation gate lets nothing run.
     */
    public void expand () {
        OPEN = true;
        openItems();
    }
    public void close () {
        OPEN = false;
        closeItems();
    }
}
