/*
 * Shows the settings screen and wires each row to its action: logging out, toggling the stored
 * auto-location flag, opening notification management, release notes and terms pages in
 * WebViewActivity, opening push settings, clearing recent search suggestions and, outside release
 * builds, opening a debug screen. onCreate reacts to the launching Intent, which can log out at
 * once, start a Foursquare sign-in or hide the block of extra setting buttons. initUI inflates the
 * layout, binds every listener and ends with updateUI. initViewUtils reads layoutRoot, so it can
 * only run after the layout has been inflated.
 */
package com.quavovel.soundtracking.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.MenuItem;
import com.quavovel.soundtracking.Constants;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.auth.AuthFoursquare;
import com.quavovel.soundtracking.auth.AuthProvider;
import com.quavovel.soundtracking.auth.LinkAccountsBase;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.ui.PreviewStateButton;
import com.quavovel.soundtracking.ui.STTextView;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.STUtils;
import com.quavovel.soundtracking.util.viewutils.ViewUtils;

public class SettingsActivity extends LinkAccountsBase {

    public static final String TAG = "SettingsActivity";

    /**
     * Intent action that makes onCreate call logoutAll as soon as the screen is created.
     */
    public static final String ACTION_LOGOUT = "ACTION_LOGOUT";
    public static final String ACTION_FROM_TRACK_PREVIEW = "ACTION_FROM_TRACK_PREVIEW";
    private ViewGroup layoutRoot;
    private ToggleButton autoLoc;
    private ViewGroup btnLogout;
    private ViewGroup layoutManage;
    private ViewGroup layoutClearHistory;
    private ViewGroup layoutReleaseNote;
    private ViewGroup layoutDebug;
    private ViewGroup layoutTos;
    private ViewGroup layoutPush;
    private ViewGroup settingsButtons;
    private LinearLayout extraButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check to see if we should automatically log out
        if (getIntent() != null
                && getIntent().getAction() != null
                && getIntent().getAction().equals(ACTION_LOGOUT)) {
            logoutAll();
        }

        // When this extra is present, a Foursquare provider in sign-in mode is stored in
        // mAuthProvider before the auth flow starts, so the inherited linking code can see which
        // provider and mode the result belongs to.
        if (getIntent() != null
                && getIntent().hasExtra("com.quavovel.soundtracking.LAUNCH_FOURSQUARE_AUTH")) {
            mAuthProvider = new AuthProvider(AuthProvider.Type.FOURSQUARE, AuthProvider.Mode.SIGN_IN);
            AuthFoursquare.doAuth(mAuthProvider.mode, this);
        }

        // opened from a track preview: hide the extra settings buttons
        if (getIntent() != null &&
                getIntent().hasExtra(PreviewStateButton.FROM_PREVIEW)) {
            // findViewById only finds settings_buttons once the content view has been set, which
            // in this class happens in initUI.
            removeExtraneousButtons();
        }
    }

    @Override
    protected void onResume() {
        // The title is set before super.onResume on every resume, not only on creation.
        getSupportActionBar().setTitle(getString(R.string.settings));
        super.onResume();
    }

    @Override
    public void initUI() {

        isLinkAccounts = false;
        setContentView(R.layout.settings);
        layoutRoot = (ViewGroup)findViewById(R.id.scrollview);
        // Must follow the layoutRoot lookup above, because initViewUtils passes layoutRoot on to
        // ViewUtils.
        initViewUtils();

        RelativeLayout versionRL = (RelativeLayout) findViewById(R.id.settings_layout_version);
        versionRL.setVisibility(View.VISIBLE);
        STTextView versionTV = (STTextView) findViewById(R.id.build_number);
        versionTV.setText(STUtils.getBuildNumber(this));

        // Hides the same settings_buttons view as removeExtraneousButtons, but is triggered by a
        // different extra.
        if (getIntent() != null && getIntent().hasExtra("HIDE_EXTRA_SETTINGS")) {
            settingsButtons = (ViewGroup)findViewById(R.id.settings_buttons);
            settingsButtons.setVisibility(View.GONE);
        }

        autoLoc = (ToggleButton) findViewById(R.id.settings_toggle_auto_loc);
        // The toggle starts unchecked and is only checked when the stored flag is true.
        if (Persist.getBoolean(this, "auto_location")) {
            autoLoc.setChecked(true);
        }

        // On this device model the toggle is disabled, but the stored value is still shown and
        // kept.
        if ("Kindle Fire".equals(Build.MODEL)){
        	autoLoc.setEnabled(false);
        }

        // The listener is attached after the restoring setChecked call, so loading the saved state
        // does not write it back. After that, every change of the toggle is stored at once under
        // auto_location.
        autoLoc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Persist.setBoolean(SettingsActivity.this, "auto_location", true);
                } else {
                    Persist.setBoolean(SettingsActivity.this, "auto_location", false);
                }
            }
        });

        btnLogout = (ViewGroup) findViewById(R.id.settings_layout_logout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutAll();
            }
        });

        layoutManage = (ViewGroup) findViewById(R.id.settings_layout_manage);
        layoutManage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(SettingsActivity.this,
                        WebViewActivity.class);
                String authToken = Persist.getAccessToken(SettingsActivity.this);
                // The configured base URL gets the notification_settings path and the stored
                // access token as a query parameter. For a base B and a token T this gives
                // B/notification_settings?access_token=T.
                String url = getC("STURL_MANAGE_NOTIFICATIONS")
                        + "/notification_settings?access_token="
                        + authToken;
                // Only the base URL and path are logged, so the access token is not written to the
                // log.
                Logger.d("SettingsActivity", getC("STURL_MANAGE_NOTIFICATIONS")
                        + "/notification_settings");
                i.putExtra(WebViewActivity.WEBVIEW_URL, url);
                i.putExtra(WebViewActivity.WINDOW_TITLE,
                        getString(R.string.manage_notifications));
                startActivity(i);
            }
        });

        layoutPush = (ViewGroup) findViewById(R.id.settings_layout_push);
        layoutPush.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                Intent i = new Intent(SettingsActivity.this,
                        PushSettingsActivity.class);
                startActivity(i);
            }
        });

        layoutClearHistory = (ViewGroup) findViewById(R.id.settings_layout_clear_history);
        layoutClearHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The authority string and mode 1 (DATABASE_MODE_QUERIES) identify the suggestions
                // provider's store, and clearHistory removes every saved recent query from it.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(SettingsActivity.this,
                        "com.quavovel.soundtracking.search.STSuggestionProvider", 1);
                suggestions.clearHistory();
                Toast.makeText(SettingsActivity.this, R.string.search_history_cleared, Toast.LENGTH_SHORT).show();
            }
        });

        layoutReleaseNote = (ViewGroup) findViewById(R.id.settings_layout_release_notes);
        layoutReleaseNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);

                // The release-notes URL adds the app name and the installed version name as query
                // parameters, so the page can match this build.
                String url = Constants.getC(SettingsActivity.this, "STURL_WHATSNEW")+"/?app=SoundTracking-Android&version="+STUtils.getAppVersionName(SettingsActivity.this);
                intent.putExtra(WebViewActivity.WINDOW_TITLE, getString(R.string.release_notes));
                intent.putExtra(WebViewActivity.WEBVIEW_URL, url);
                intent.putExtra("com.quavovel.soundtracking.actions.LAUNCH_SLIDESHOW", true);
                startActivity(intent);
            }
        });

        layoutTos = (ViewGroup) findViewById(R.id.settings_layout_tos);
        layoutTos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);
                intent.putExtra(WebViewActivity.WINDOW_TITLE, getString(R.string.terms_of_service));
                intent.putExtra(WebViewActivity.WEBVIEW_URL, getC("STURL_TOS"));
                startActivity(intent);
            }
        });

        // The debug row and its separator are hidden unless this is not a release build, and then
        // both are shown together.
        if (!STApplication.IS_RELEASE) {
            layoutDebug = (ViewGroup) findViewById(R.id.settings_layout_debug);
            layoutDebug.setVisibility(View.VISIBLE);
            findViewById(R.id.separator_debug).setVisibility(View.VISIBLE);
            layoutDebug.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent_debug = new Intent(SettingsActivity.this, DebugActivity.class);
                    startActivity(intent_debug);
                }
            });
        }

        // Called last so that it runs after all views and listeners above have been set up.
        updateUI();
    }

    /**
     * Hides the whole settings_buttons group when the screen is opened from a track preview.
     */
    private void removeExtraneousButtons() {
        extraButtons = (LinearLayout)findViewById(R.id.settings_buttons);
        extraButtons.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int sel = item.getItemId();

        switch (sel) {
            // The action bar home button closes this screen; any other item is handled by the base
            // class.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Moves the content below the action bar and keeps the scroll view above the on-screen button
     * bar.
     */
    @Override
    public void initViewUtils() {

        ViewUtils viewUtils = new ViewUtils(this);
        viewUtils.fitLayoutBelowActionBar();
        viewUtils.fitLayoutBelowSoftButtonBar(layoutRoot);
    }
}
