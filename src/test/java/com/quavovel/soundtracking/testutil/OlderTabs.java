package com.quavovel.soundtracking.testutil;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shadows under which the older tabs start their activity groups and the groups their screens, as on a phone; a test
 * gives all six through {@code @Config(shadows = ...)} (see OlderLaunchTest). Robolectric's own TabHost, TabSpec,
 * TabActivity and ActivityGroup shadows never start a tab's activity and its Activity shadow drops the parent that
 * the framework attaches to a tab's child: these let the framework's code run instead.
 */
public final class OlderTabs {
    /** A child keeps the parent the framework attached, and its finish goes to that parent, as Activity.finish does. */
    @Implements(Activity.class)
    public static class Child extends ShadowActivity {
        @Implementation
        protected Activity getParent() {
            return ReflectionHelpers.getField(realActivity, "mParent");
        }

        @Implementation
        protected void finish() {
            if (getParent() != null) getParent().finishFromChild(realActivity);
            else super.finish();
        }
    }

    /** The groups and the tab host keep Robolectric's Activity shadow, under Child (a shadow extends its class's superclass's shadow). */
    @Implements(ActivityGroup.class)
    public static class Group extends Child {}

    @Implements(TabActivity.class)
    public static class Tabs extends Group {}

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class Spec {}

    /** No tab's intent is an SDK-sandbox activity (the framework's check reads a system context that the host lacks). */
    @Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
    public static class NoSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
