package com.quavovel.soundtracking.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.ClaimYourNameActivity;
import com.quavovel.soundtracking.activities.LinkAccountsActivity;
import com.quavovel.soundtracking.activities.LoginActivity;
import com.quavovel.soundtracking.activities.Main;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.testutil.AppTest;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Steps shared by the account tests: the login screen, the email screens, the sign-in stand-ins' dialogs. */
public abstract class AccountTest extends AppTest {
    LoginActivity launch() {
        Robolectric.buildActivity(Main.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        runFor(2500);
        return next(LoginActivity.class);
    }

    /** The email screen of the given type, reached from the login screen's links. */
    ClaimYourNameActivity claim(int type) {
        launch().findViewById(R.id.email_signup_button).performClick();
        ClaimYourNameActivity c = next(ClaimYourNameActivity.class);
        if (type >= 5) c.findViewById(R.id.login_with_email).performClick();
        if (type >= 5) c = next(ClaimYourNameActivity.class);
        if (type == 6) c.findViewById(R.id.forgot_password_text).performClick();
        return type == 6 ? next(ClaimYourNameActivity.class) : c;
    }

    static void type(Activity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }

    static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            View f = withText(((ViewGroup) v).getChildAt(k), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Taps the action bar's Next button of the sign-up steps. */
    static void tapNext(Activity a) { withText(a.getWindow().getDecorView(), "Next").performClick(); }

    /** The sign-in stand-in's dialog (Facebook, Twitter or Foursquare), once it shows. */
    static AlertDialog signInDialog() {
        waitFor("sign-in dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void okSignIn() {
        signInDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The screen the app asked for last, checked without starting it (the tabs and user lists start the player). */
    void started(Class<?> screen) {
        assertEquals(screen.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The signed-in account as the server holds it (name, email, linked providers). */
    String account() {
        try {
            return call("GET", "/v2/users/self/account", Persist.getAccessToken(app)).toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    LinkAccountsActivity linkStep() {
        return Robolectric.buildActivity(LinkAccountsActivity.class,
                new Intent(app, LinkAccountsActivity.class).setAction("ACTION_LOGIN").putExtra("LOGIN_FLOW", true)).setup().get();
    }
}
