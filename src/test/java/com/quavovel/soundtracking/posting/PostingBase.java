package com.quavovel.soundtracking.posting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.musicid.ListenInstance;
import com.quavovel.soundtracking.testutil.AppTest;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/** Helpers of the posting tests: the options menu as the window builds it, the flyout, screen results. */
public abstract class PostingBase extends AppTest {
    @Before
    public void setUpPosting() {
        STApplication.isMenuInflated = false;
        ReflectionHelpers.setStaticField(ListenInstance.class, "sListenInstance", null);
    }

    @After
    public void stopListening() {
        ListenInstance.get(app).lockRecording(false);
        ListenInstance.get(app).stopRecording();
        ShadowAudioRecord.clearSource();
    }

    /** The options menu, created and prepared through the window callbacks. */
    static Menu menu(Activity act) throws Exception {
        Menu m = (Menu) Class.forName("com.android.internal.view.menu.MenuBuilder").getConstructor(Context.class).newInstance(act);
        act.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
        act.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
        return m;
    }

    /** Taps the action view of a menu item (the post and done buttons, the flyout's button). */
    static void tapAction(Activity act, int itemId) throws Exception {
        menu(act).findItem(itemId).getActionView().performClick();
    }

    /** Opens the create-post flyout of the action bar and taps one of its items. */
    static void flyout(Activity act, String item) throws Exception {
        tapAction(act, com.quavovel.soundtracking.R.id.item_flyout_post);
        runFor(1000);
        ArrayList<View> found = new ArrayList<>();
        act.getWindow().getDecorView().findViewsWithText(found, item, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(View.VISIBLE, found.get(0).getVisibility());
        found.get(0).performClick();
    }

    /** A share from another app, sent to the screen whose intent filter takes it. */
    Intent shared(Intent send) {
        return send.setComponent(new ComponentName(app, app.getPackageManager().resolveActivity(send, 0).activityInfo.name));
    }

    /** Hands a finished screen's result back to the screen that started it for a result. */
    static void back(Activity caller, Activity sub) {
        assertTrue(sub.isFinishing());
        shadowOf(caller).receiveResult(sub.getIntent(), shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
    }

    /** Answers the caller's last request for a result from another app. */
    void answer(Activity caller, int code, Intent data) {
        shadowOf(caller).receiveResult(shadowOf(app).getNextStartedActivity(), code, data);
    }
}
