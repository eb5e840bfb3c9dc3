/*
 * Exercises the ways the account screens refuse input. The claim form's own checks catch empty
 * fields, bad usernames and bad emails; the tests assert these without waiting, so the message
 * must come before any request. The server refuses a taken name, a taken email or a wrong
 * password, and the app shows the server's own text in a toast. The provider tests stop the server
 * while the sign-in dialog is open, so the confirm tap reaches no backend, the screen stays open,
 * and nothing is marked as linked.
 */
package com.quavovel.soundtracking.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.ClaimYourNameActivity;
import com.quavovel.soundtracking.activities.LinkAccountsActivity;
import com.quavovel.soundtracking.activities.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The checks a user can trip on the account screens: local ones send nothing, the server's refusals show its message. */
public class AccountChecksTest extends AccountTest {
    /**
     * Reads claim_name_taken, the text view the claim form uses both for its local prompts and for
     * the server's name refusal.
     */
    private static String message(ClaimYourNameActivity c) {
        return ((TextView) c.findViewById(R.id.claim_name_taken)).getText().toString();
    }

    @Test
    public void signUpRefusesAnEmptyFieldABadNameOrABadEmailWithoutSending() {
        ClaimYourNameActivity claim = claim(4);
        claim.findViewById(R.id.claim_name_use).performClick();
        assertEquals(claim.getString(R.string.claim_name_act_enter_name), message(claim));
        assertTrue(claim.findViewById(R.id.claim_name_edit).isEnabled());

        type(claim, R.id.claim_name_edit, "zoe m!");
        claim.findViewById(R.id.claim_name_avail).performClick();
        // A name with a space and a "!" fails the local rules and opens a dialog that states them.
        // There is no waitFor, so the dialog must come from the local check.
        assertEquals(claim.getString(R.string.claim_name_act_use_valid_username_with_rules),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        type(claim, R.id.claim_name_edit, "zoe_m");
        type(claim, R.id.claim_email_edit, "zoe-at-mail");
        type(claim, R.id.claim_password_edit, "secret1");
        claim.findViewById(R.id.claim_name_use).performClick();
        // The malformed email is refused at once with a toast, even though the name and password
        // are filled in.
        assertEquals(claim.getString(R.string.claim_name_act_email_fortmat_invalid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTakenNameOrEmailIsRefusedWithTheServersWords() throws Exception {
        // signUp puts ann on the server, so both her name and her email count as taken below.
        signUp("ann");
        ClaimYourNameActivity claim = claim(4);
        type(claim, R.id.claim_name_edit, "ann");
        claim.findViewById(R.id.claim_name_avail).performClick();
        waitFor("name check", () -> claim.findViewById(R.id.claim_name_taken).isShown());
        assertEquals(claim.getString(R.string.claim_name_act_username_taken), message(claim));

        type(claim, R.id.claim_name_edit, "zoe_m");
        type(claim, R.id.claim_email_edit, "ann@mail.test");
        type(claim, R.id.claim_password_edit, "secret1");
        claim.findViewById(R.id.claim_name_use).performClick();
        // The toast joins the app's own prefix with the message the server sent back.
        waitFor("refusal", () -> "Could not create the account: An account already uses ann@mail.test".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        signUp("ann");
        ClaimYourNameActivity claim = claim(5);
        // The form lets "ann" through as the identifier; it is the server that refuses the pair,
        // with its wrong-password message.
        type(claim, R.id.claim_email_edit, "ann");
        type(claim, R.id.claim_password_edit, "guess");
        claim.findViewById(R.id.claim_name_use).performClick();
        waitFor("refusal", () -> "Could not sign in: Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        // After a refusal the claim screen stays open so that the user can try again.
        assertFalse(claim.isFinishing());
    }

    @Test
    public void resetWithAnInvalidEmailSendsNothing() {
        ClaimYourNameActivity claim = claim(6);
        type(claim, R.id.claim_email_edit, "ann");
        claim.findViewById(R.id.claim_name_use).performClick();
        // "ann" fails the reset form's email check, so the toast appears at once and no wait is
        // needed.
        assertEquals(claim.getString(R.string.claim_name_act_enter_valid_email), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProviderSignInTheServerCannotTakeShowsAToast() {
        LoginActivity login = launch();
        login.findViewById(R.id.facebook_login).performClick();
        AlertDialog facebook = signInDialog();
        // The server is stopped after the dialog is up and before it is confirmed, so only the
        // request to the backend fails.
        server.stop();
        facebook.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("toast", () -> "Could not sign in with Facebook.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void aTwitterOrFoursquareLinkTheServerCannotTakeIsNotShownAsLinked() throws Exception {
        logIn("ann");
        LinkAccountsActivity link = linkStep();
        link.findViewById(R.id.settings_row_twitter).performClick();
        AlertDialog twitter = signInDialog();
        server.stop();
        twitter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The Twitter failure is awaited before the Foursquare row is tapped, so each toast is
        // matched to its own provider.
        waitFor("toast", () -> "Could not sign in with Twitter.".equals(ShadowToast.getTextOfLatestToast()));
        link.findViewById(R.id.settings_row_foursquare).performClick();
        okSignIn();
        waitFor("toast", () -> "Could not sign in with Foursquare.".equals(ShadowToast.getTextOfLatestToast()));
        // Neither check mark may show, because neither link reached the server.
        assertFalse(link.findViewById(R.id.settings_check_twitter).isShown() || link.findViewById(R.id.settings_check_foursquare).isShown());
    }
}
