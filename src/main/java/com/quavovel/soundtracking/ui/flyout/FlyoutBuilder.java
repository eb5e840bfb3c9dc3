/*
 * Creates the flyout menu on demand in an activity's window and opens or closes it. On the first
 * call, enablePostButton inflates R.layout.flyout_menu into the decor view, records this in the
 * shared STApplication.isMenuInflated flag, configures the menu through initFlyoutMenu and opens
 * it. Later calls only toggle the menu this builder holds. Item clicks are routed by id to static
 * handlers on STActivity.
 */
package com.quavovel.soundtracking.ui.flyout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class FlyoutBuilder {

    public static final String TAG = "FlyoutBuilder";
    public Boolean MENU_OUT = false;
    private FlyoutMenu flyout_menu;

    /**
     * Item ids that the click listener compares against; FlyoutMenu also uses them to choose each
     * clone's content description.
     */
    public final int FLYOUT_SEARCH             = 0;
    public final int FLYOUT_MUSIC_ID        = 1;
    public final int FLYOUT_NOW_PLAYING     = 2;
    public FlyoutBuilder(){}

    @SuppressLint("NewApi")
    public void enablePostButton(final Activity act){
        // Toggling needs both a menu held by this builder and the global flag. If the flag is set
        // but this builder holds no menu, neither branch acts.
        if (flyout_menu != null && (STApplication.isMenuInflated)){
            flyout_menu.toggle();
            Logger.d(TAG, "Toggling flyout menu");
        }else{
            // The menu is added to the decor view so it can be drawn over the whole window rather
            // than inside one layout.
            final ViewGroup viewgroup = (ViewGroup) act.getWindow().getDecorView();
            if (viewgroup != null && !(STApplication.isMenuInflated)){
                FlyoutMenu flyout_menu_in = (FlyoutMenu) ((LayoutInflater) act.getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.flyout_menu, viewgroup, false);

                Logger.d(TAG, "Recreating flyout menu");
                viewgroup.addView(flyout_menu_in);

                // The view is attached before configuration. The setters inside initFlyoutMenu
                // rebuild items, and addItems then inflates item views against this attached menu.
                flyout_menu = initFlyoutMenu(act, flyout_menu_in, false);
                STApplication.isMenuInflated = true;

                flyout_menu.toggle();

            }
        }
    }

    public FlyoutMenu initFlyoutMenu(final Activity act, FlyoutMenu flyout_menu, boolean outsideTabGroup){
        // Converts 105 dp to pixels; for example, density 2.0 gives 210 px. This becomes the max
        // passed to the offset functions for every item.
        float pixel = 105*act.getResources().getDisplayMetrics().density;

        // These setters run before addItems, so their resetItems calls find no items and rebuild
        // nothing.
        flyout_menu.setSatelliteDistance((int)pixel);
        flyout_menu.setExpandDuration(400);

        // Setting items to the SatelliteMenu.
        List<FlyoutMenuItem> items = new ArrayList<>();

        items.add(new FlyoutMenuItem(FLYOUT_SEARCH, R.drawable.ic_flyout_search));
        items.add(new FlyoutMenuItem(FLYOUT_MUSIC_ID,R.drawable.ic_flyout_music_id));
        items.add(new FlyoutMenuItem(FLYOUT_NOW_PLAYING, R.drawable.ic_flyout_now_playing));

        flyout_menu.addItems(items);

        // Brings the menu in front of its siblings in the decor view so its items can receive
        // touches.
        flyout_menu.bringToFront();

        // Set a click listener to the satellite that gets called when its clicked.
        flyout_menu.setOnItemClickedListener(new FlyoutMenu.SateliteClickedListener() {

            // FlyoutMenu calls this after a clone is clicked and before it closes itself. Ids
            // other than the three constants are ignored.
            public void eventOccured(int id) {
                Logger.i(TAG, "Clicked on " + id);

                if (id == FLYOUT_SEARCH){
                    STActivity.clickedSearch(act);
                }else if (id == FLYOUT_MUSIC_ID){
                    STActivity.clickedMusicID(act);
                }else if (id == FLYOUT_NOW_PLAYING){
                    STActivity.clickedNowPlaying(act);
                }
            }
        });

        return flyout_menu;
    }
}
