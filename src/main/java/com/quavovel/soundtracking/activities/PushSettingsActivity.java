/*
 * Settings screen for push notifications, vibration, quiet hours, the notification sound, a
 * music-player status notification and an optional downloadable identification bundle. initUI
 * restores each toggle from Persist before attaching its listener, so restoring state triggers no
 * side effects. Each listener then writes the new value back to Persist and mirrors it into
 * PushPreferences, MusicStatusService or GNBundleDownloader. Quiet hours are kept as four Persist
 * ints, edited through time-picker dialog fragments whose listeners save the time, refresh the
 * label and call setQuiet to push the interval. The ringtone row launches the system picker, and
 * onActivityResult stores the chosen URI.
 */
package com.quavovel.soundtracking.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.io.MusicStatusService;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.musicid.GNBundleDownloader;
import com.quavovel.soundtracking.musicid.ListenInstance;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.viewutils.ViewUtils;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.util.Date;

public class PushSettingsActivity extends STActivity {

    /**
     * Fetched in onCreate before initUI, because the vibrate and quiet-time listeners and setQuiet
     * write to it.
     */
    private PushPreferences prefs;
    private ToggleButton btnEnabled;
    private ToggleButton btnPlayerNotifications;
    /**
     * btnQuietFull lives in the expanded times layout and btnQuiet in the collapsed quiet row;
     * their listeners keep the two in step and swap which layout is visible.
     */
    private ToggleButton btnQuietFull;
    private ToggleButton btnQuiet;
    private ToggleButton btnVibrate;
    private ViewGroup layoutTimes;
    private ViewGroup layoutTo;
    private ViewGroup layoutFrom;
    private ViewGroup layoutRingtone;
    private ViewGroup layoutQuiet;
    private TextView txtTo, txtFrom, subTxtRingtone;
    private ToggleButton btnImprovedID;

    /**
     * Ids for onCreateDialog: 0 selects the "to" picker, and any other id, including
     * TIME_DIALOG_FROM, selects "from".
     */
    public static final int TIME_DIALOG_TO = 0;
    public static final int TIME_DIALOG_FROM = 1;
    /**
     * Request code for the ringtone picker, checked again in onActivityResult.
     */
    public static final int RINGTONE_RESULT = 42;

    /**
     * Starting times for the pickers. They stay 0, which opens as 12:00 AM, until initUI loads a
     * saved time or a picker sets one.
     */
    private int mToHour;
    private int mToMinute;
    private int mFromHour;
    private int mFromMinute;

    /** Notification ID for when service is listening/notifying */
    public static final int MUSIC_STATE_CHANGED_NOTIF = 1;

    /**
     * Assigned after initUI has run; only the player-notification listener reads it, and that
     * listener runs on a later user tap.
     */
    private NotificationManager mNotificationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stopProgress();
        setContentView(R.layout.push_settings);
        prefs = PushManager.shared().getPreferences();

        initUI();

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        initViewUtils();
    }

    @Override
    protected void onResume() {
        // The title is set again on every resume.
        getSupportActionBar().setTitle(getString(R.string.notifications));

        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        int sel = item.getItemId();

        switch (sel) {
            // The action-bar home button closes the screen.
            case android.R.id.home:
                finish();
                break;

            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    public void initUI() {
        layoutTimes = (ViewGroup) findViewById(R.id.push_layout_quiet_full);
        layoutQuiet = (ViewGroup) findViewById(R.id.push_row_quiet);
        layoutRingtone = (ViewGroup) findViewById(R.id.push_row_ringtone);

        btnQuietFull = (ToggleButton) findViewById(R.id.push_toggle_quiet_full);
        btnQuiet = (ToggleButton) findViewById(R.id.push_toggle_quiet);
        btnPlayerNotifications = (ToggleButton) findViewById(R.id.player_toggle_enable);
        btnVibrate = (ToggleButton) findViewById(R.id.vibrate_toggle_enable);
        btnEnabled = (ToggleButton) findViewById(R.id.push_toggle_enable);
        btnImprovedID = (ToggleButton) findViewById(R.id.toggle_improved_music_id);
        subTxtRingtone = (TextView) findViewById(R.id.sub_txt_ringtone);

        // Without cache support, the whole improved-identification row is hidden and its toggle
        // gets no listener.
        if (!ListenInstance.get(this).isCacheSupported()) {
            findViewById(R.id.layout_improved_music_id).setVisibility(View.GONE);
        } else {
            // The state is restored before the listener is attached, so reopening the screen with
            // the setting on does not show the download prompt again.
            btnImprovedID.setChecked(Persist.getBoolean(this, "SETTING_GN_BUNDLE_ENABLED"));
            btnImprovedID.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning the toggle on does not save anything yet: the flag becomes true only
                    // on Yes, which also asks GNBundleDownloader to check for a new version.
                    if (isChecked) {
                        final AlertDialog.Builder alert_dialog = new AlertDialog.Builder(
                                PushSettingsActivity.this);

                        alert_dialog
                                .setMessage("SoundTracking needs to download additional files (~21mb) on WiFi to provide a faster music identification. Do you confirm ?");
                        alert_dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Persist.setBoolean(PushSettingsActivity.this,
                                        "SETTING_GN_BUNDLE_ENABLED", true);
                                new GNBundleDownloader(PushSettingsActivity.this).checkForNewVersion();
                            }
                        });
                        alert_dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Persist.setBoolean(PushSettingsActivity.this,
                                        "SETTING_GN_BUNDLE_ENABLED", false);
                                // Unchecking here re-enters this listener with false, which saves
                                // false again and calls deleteBundle.
                                btnImprovedID.setChecked(false);
                            }
                        });
                        // Dismissing the dialog without choosing is handled the same way as No.
                        alert_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Persist.setBoolean(PushSettingsActivity.this,
                                        "SETTING_GN_BUNDLE_ENABLED", false);
                                btnImprovedID.setChecked(false);
                            }
                        });
                        alert_dialog.show();
                    } else {
                        Persist.setBoolean(PushSettingsActivity.this,
                                "SETTING_GN_BUNDLE_ENABLED", false);

                        // Turning the toggle off clears the flag and also deletes the downloaded
                        // bundle.
                        GNBundleDownloader.deleteBundle(PushSettingsActivity.this);
                    }
                }
            });
        }

        // Restored before the listener is attached, so opening the screen does not call enablePush
        // or disablePush again.
        if (Persist.getBoolean(this, "PUSH_ENABLED")) {
            btnEnabled.setChecked(true);
        }

        btnEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Instrumentation.fireSimple("enabled push notifications");
                    Logger.v("STActivity", "onCheckedChanged: push enabled");

                    Persist.setBoolean(PushSettingsActivity.this, "PUSH_ENABLED", true);

                    mApp.enablePush();
                } else {
                    Instrumentation.fireSimple("disable push notifications");
                    Logger.v("STActivity", "onCheckedChanged: push disabled");

                    Persist.setBoolean(PushSettingsActivity.this, "PUSH_ENABLED", false);
                    PushManager.disablePush();
                }
            }

        });

        // Vibration is stored both in Persist, which drives this toggle, and in PushPreferences,
        // which the push library reads.
        if (Persist.getBoolean(this, "PUSH_VIBRATE")) {
            btnVibrate.setChecked(true);
        }
        btnVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Persist.setBoolean(PushSettingsActivity.this, "PUSH_VIBRATE", true);
                    prefs.setVibrateEnabled(true);
                } else {
                    Persist.setBoolean(PushSettingsActivity.this, "PUSH_VIBRATE", false);
                    prefs.setVibrateEnabled(false);
                }

                Logger.e("STActivity", "isVibrateEnabled=" + prefs.isVibrateEnabled());
            }

        });

        // When quiet time was saved as on, the screen opens expanded: times shown, collapsed row
        // hidden and both quiet toggles checked.
        if (Persist.getBoolean(this, "PUSH_QUIET")) {
            btnQuiet.setChecked(true);
            layoutTimes.setVisibility(View.VISIBLE);
            layoutQuiet.setVisibility(View.GONE);
            btnQuietFull.setChecked(true);
        }
        btnQuiet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the on transition is handled here; quiet time is turned off through
                // btnQuietFull. Checking btnQuietFull re-enters its listener with true, which it
                // ignores, and setQuiet then applies the saved interval if both bounds exist.
                if (isChecked) {
                    layoutTimes.setVisibility(View.VISIBLE);
                    layoutQuiet.setVisibility(View.GONE);
                    btnQuietFull.setChecked(true);

                    Instrumentation.fireSimple("enabled quiet time");

                    Persist.setBoolean(PushSettingsActivity.this, "PUSH_QUIET", true);
                    setQuiet();
                }
            }

        });

        btnQuietFull.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the off transition matters. Unchecking btnQuiet re-enters its listener with
                // false, which that listener ignores, so the pair cannot loop.
                if (!isChecked) {
                    layoutTimes.setVisibility(View.GONE);
                    layoutQuiet.setVisibility(View.VISIBLE);
                    btnQuiet.setChecked(false);

                    Instrumentation.fireSimple("disabled quiet time");

                    Persist.setBoolean(PushSettingsActivity.this, "PUSH_QUIET", false);
                    prefs.setQuietTimeEnabled(false);
                }
            }

        });

        if (Persist.getBoolean(this, "NOTIFY_TRACK")) {
            btnPlayerNotifications.setChecked(true);
        }
        btnPlayerNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    btnPlayerNotifications.setChecked(true);

                    Instrumentation.fireSimple("enabled music player notifications");

                    Persist.setBoolean(PushSettingsActivity.this, "NOTIFY_TRACK", true);

                    // An existing service instance is restarted in place; otherwise the service is
                    // started with an intent.
                    if (MusicStatusService.getInstance() != null) {
                        Logger.d("STActivity",
                                "MusicStatusService.getInstance() returned not null");
                        ((MusicStatusService) MusicStatusService.getInstance()).restartService();
                    } else {
                        Logger.d("STActivity",
                                "MusicStatusService.getInstance() returned null; starting service");
                        startService(new Intent(PushSettingsActivity.this,
                                MusicStatusService.class));
                    }
                } else {
                    // Turning off cancels the notification posted under MUSIC_STATE_CHANGED_NOTIF,
                    // then stops the service.
                    Logger.d("STActivity", "Attempting to stop service & kill notification");

                    Instrumentation.fireSimple("disabled music player notifications");

                    btnPlayerNotifications.setChecked(false);
                    Persist.setBoolean(PushSettingsActivity.this, "NOTIFY_TRACK", false);

                    mNotificationManager.cancel(MUSIC_STATE_CHANGED_NOTIF);
                    stopService(new Intent(PushSettingsActivity.this, MusicStatusService.class));
                }
            }

        });

        layoutTo = (ViewGroup) findViewById(R.id.push_row_to_time);
        layoutTo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showTimeDialogTo();
            }
        });

        layoutFrom = (ViewGroup) findViewById(R.id.push_row_from_time);
        layoutFrom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showTimeDialogFrom();
            }
        });

        txtTo = (TextView) findViewById(R.id.push_txt_to);
        txtFrom = (TextView) findViewById(R.id.push_txt_from);

        // A stored hour of -1 is treated as no time saved. The label then keeps its layout text
        // and the fields stay 0. The minute keys have no check of their own; only the hour gates
        // them.
        if (Persist.getInt(this, "PUSH_QUIET_FROM_HOUR") != -1) {
            int h = Persist.getInt(this, "PUSH_QUIET_FROM_HOUR");
            int m = Persist.getInt(this, "PUSH_QUIET_FROM_MIN");
            txtFrom.setText(timeToStr(h, m));
            mFromHour = h; mFromMinute = m;
        }
        if (Persist.getInt(this, "PUSH_QUIET_TO_HOUR") != -1) {
            int h = Persist.getInt(this, "PUSH_QUIET_TO_HOUR");
            int m = Persist.getInt(this, "PUSH_QUIET_TO_MIN");
            txtTo.setText(timeToStr(h, m));
            mToHour = h; mToMinute = m;
        }

        // With no URI saved, or an empty one, the subtitle keeps its layout text.
        final String ringtoneUri = Persist.getString(this, "RINGTONE_URI");
        if (ringtoneUri != null && ringtoneUri.length() > 0)
            subTxtRingtone.setText(getRingtoneNameFromURI(ringtoneUri));

        layoutRingtone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker lists notification sounds and offers a Silent entry. It preselects
                // the saved URI, or the system default notification sound when none is saved.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                        RingtoneManager.TYPE_NOTIFICATION);

                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Chose a Ringtone");

                String savedUri = Persist.getString(PushSettingsActivity.this, "RINGTONE_URI");
                if (savedUri != null && savedUri.length() > 0) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                            Uri.parse(savedUri));
                } else {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                }

                startActivityForResult(intent, RINGTONE_RESULT);
            }
        });
    }

    /**
     * Resolves the URI through RingtoneManager and returns the ringtone's title, showing the title
     * "Unknown ringtone" as "None".
     */
    private String getRingtoneNameFromURI(String uri) {
        String name;

        Uri ringtoneUri = Uri.parse(uri);
        Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);

        name = ringtone.getTitle(this);

        // if the URI returns unknown Ringtone, set the name to None
        if (name.equals("Unknown ringtone")) {
            name = "None";
        }

        return name;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only OK results for RINGTONE_RESULT, so a cancelled picker leaves the saved URI
        // as it was. When the picker returns no URI, as it does for Silent, an empty string is
        // saved, and initUI skips the subtitle on the next launch.
        if (resultCode == RESULT_OK && requestCode == RINGTONE_RESULT) {
            String ringtone_string = "";

            Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (ringtoneUri != null) {
                ringtone_string = ringtoneUri.toString();
            }

            Persist.setString(this, "RINGTONE_URI", ringtone_string);

            subTxtRingtone.setText(getRingtoneNameFromURI(ringtone_string));
        }
    }

    /**
     * The fragment builds its picker from the activity's from-fields and mFromTimeSetListener when
     * it is shown.
     */
    public void showTimeDialogFrom() {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment timeDialogFrom = new TimeDialogFrom();

        timeDialogFrom.show(fm, "TIME_DIALOG_FROM");
    }

    public void showTimeDialogTo() {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment timeDialogTo = new TimeDialogTo();

        timeDialogTo.show(fm, "TIME_DIALOG_TO");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        TimePickerDialog fd;

        // The false argument selects the 12-hour picker layout, which matches timeToStr's AM/PM
        // labels.
        if (id == 0) {
            fd = new TimePickerDialog(this, mToTimeSetListener, mToHour, mToMinute, false);
            fd.setTitle(getString(R.string.to_dialog));
        } else {
            fd = new TimePickerDialog(this, mFromTimeSetListener, mFromHour, mFromMinute, false);
            fd.setTitle(getString(R.string.from_dialog));
        }

        return fd;
    }

    /**
     * Saves the end of quiet time, updates the label and fields, then calls setQuiet, which
     * returns early if no start time has been saved yet.
     */
    private final TimePickerDialog.OnTimeSetListener mToTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Persist.setInt(PushSettingsActivity.this, "PUSH_QUIET_TO_HOUR", hourOfDay);
            Persist.setInt(PushSettingsActivity.this, "PUSH_QUIET_TO_MIN", minute);

            txtTo.setText(timeToStr(hourOfDay, minute));
            mToHour = hourOfDay; mToMinute = minute;

            setQuiet();
        }
    };

    /**
     * Mirrors mToTimeSetListener for the start of quiet time; whichever bound is set second is the
     * one that first makes setQuiet push an interval.
     */
    private final TimePickerDialog.OnTimeSetListener mFromTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Persist.setInt(PushSettingsActivity.this, "PUSH_QUIET_FROM_HOUR", hourOfDay);
            Persist.setInt(PushSettingsActivity.this, "PUSH_QUIET_FROM_MIN", minute);

            txtFrom.setText(timeToStr(hourOfDay, minute));
            mFromHour = hourOfDay; mFromMinute = minute;

            setQuiet();
        }
    };

    /**
     * Converts a 24-hour time to 12-hour text with a zero-padded minute and an unpadded hour.
     * Examples: (0, 5) gives "12:05 AM", (12, 0) gives "12:00 PM" and (13, 30) gives "1:30 PM".
     */
    public String timeToStr(int h, int m) {
        String retval;
        String min;
        min = "" + m;

        if (m < 10) {
            min = "0" + m;
        }

        if (h >= 12) {
            if (h == 12) {
                retval = "12:" + min + " PM";
            } else {
                retval = (h - 12) + ":" + min + " PM";
            }
        } else {
            if (h == 0) {
                retval = "12:" + min + " AM";
            } else {
                retval = h + ":" + min + " AM";
            }
        }

        return retval;
    }

    /**
     * Does nothing unless both hours are saved (not -1). Each bound becomes a Date on today's date
     * with the saved hour and minute, keeping the current seconds; for example, 22:00 to 7:00.
     * Quiet time is then enabled in prefs and the interval set.
     */
    public void setQuiet() {
        if (Persist.getInt(this, "PUSH_QUIET_FROM_HOUR") == -1
                || Persist.getInt(this, "PUSH_QUIET_TO_HOUR") == -1) {
            return;
        }

        int to_h = Persist.getInt(this, "PUSH_QUIET_TO_HOUR");
        int to_m = Persist.getInt(this, "PUSH_QUIET_TO_MIN");

        int from_h = Persist.getInt(this, "PUSH_QUIET_FROM_HOUR");
        int from_m = Persist.getInt(this, "PUSH_QUIET_FROM_MIN");

        Date fromD = new Date();
        fromD.setHours(from_h);
        fromD.setMinutes(from_m);

        Date toD = new Date();
        toD.setHours(to_h);
        toD.setMinutes(to_m);

        prefs.setQuietTimeEnabled(true);
        prefs.setQuietTimeInterval(fromD, toD);
    }

    /**
     * This is a static nested class so the framework can re-create it. It reaches the activity's
     * listeners through getActivity().
     */
    @SuppressLint("ValidFragment")
    public static class TimeDialogTo extends DialogFragment {
        /**
         * Takes the current "to" fields and listener from the hosting activity, so this fragment
         * must be hosted by PushSettingsActivity or the cast fails.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            PushSettingsActivity a = (PushSettingsActivity) getActivity();
            TimePickerDialog td = new TimePickerDialog(a, a.mToTimeSetListener,
                    a.mToHour, a.mToMinute, false);
            td.setTitle(getActivity().getString(R.string.to_dialog));
            return td;
        }
    }

    /**
     * Counterpart of TimeDialogTo for the start of quiet time, using mFromHour, mFromMinute and
     * mFromTimeSetListener.
     */
    @SuppressLint("ValidFragment")
    public static class TimeDialogFrom extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            PushSettingsActivity a = (PushSettingsActivity) getActivity();
            TimePickerDialog fd = new TimePickerDialog(a, a.mFromTimeSetListener,
                    a.mFromHour, a.mFromMinute, false);
            fd.setTitle(getActivity().getString(R.string.from_dialog));
            return fd;
        }
    }

    /**
     * Runs at the end of onCreate, after setContentView, because it looks up the scroll view; it
     * applies ViewUtils' action-bar and soft-button-bar fitting to the layout.
     */
    @Override
    public void initViewUtils() {
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview);

        ViewUtils viewUtils = new ViewUtils(this);

        viewUtils.fitLayoutBelowActionBar();
        viewUtils.fitLayoutBelowSoftButtonBar(scrollView);
    }
}
