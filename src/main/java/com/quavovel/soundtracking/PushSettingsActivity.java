/*
 * Edits push-notification settings: a master on/off switch and a quiet period with From and To
 * times. Each choice is written to Persist keys (PUSH_ENABLED, PUSH_QUIET and hour and minute keys
 * for each end) and applied to the push service's preferences. initUI attaches every toggle
 * listener before restoring saved states, so restoring a saved toggle fires its listener and
 * applies that setting again. Time pickers store the chosen time and call setQuiet, which applies
 * the interval only once both ends have a stored hour.
 */
package com.quavovel.soundtracking;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.quavovel.soundtracking.io.Persist;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.util.Date;

public class PushSettingsActivity extends BaseSoundTrackingActivity {

    PushPreferences prefs;
    ToggleButton btnEnabled;
    ToggleButton btnQuiet;
    ToggleButton btnQuietFull;
    ViewGroup    layoutTimes;
    ViewGroup      layoutQuiet;
    ViewGroup      layoutTo;
    ViewGroup      layoutFrom;
    TextView  txtTo;
    TextView txtFrom;
    
    public static final int TIME_DIALOG_TO = 0;
    public static final int TIME_DIALOG_FROM = 1;
    /**
     * Starting hour and minute passed to the pickers; as int fields they begin at 0, which is
     * 12:00 AM.
     */
    int mToHour;
    int mToMinute;
    int mFromHour;
    int mFromMinute;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.push_settings);
        // the toggle listeners fired from initUI use prefs
        prefs = PushManager.shared().getPreferences();
        initUI();
    }
    
    public void initUI() {
        layoutTimes = (ViewGroup) findViewById(R.id.push_layout_quiet_full);
        layoutQuiet = (ViewGroup) findViewById(R.id.push_row_quiet);
        btnQuietFull = (ToggleButton) findViewById(R.id.push_toggle_quiet_full);
        btnEnabled = (ToggleButton) findViewById(R.id.push_toggle_enable);
        
        // The listener is attached before the saved state is restored, so restoring "PUSH_ENABLED"
        // also calls myApp.enablePush again.
        btnEnabled.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (isChecked) {
                    Persist.setBoolean(PushSettingsActivity.this, "PUSH_ENABLED", true);
                    myApp.enablePush();
                } else {
                    Persist.setBoolean(PushSettingsActivity.this, "PUSH_ENABLED", false);
                    PushManager.disablePush(); 
                }
            }
        });
        if (Persist.getBoolean(this, "PUSH_ENABLED")) {
            btnEnabled.setChecked(true);
        }
        
        btnQuiet = (ToggleButton) findViewById(R.id.push_toggle_quiet);
        btnQuiet.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Only the checked case is handled here; quiet time is turned off through
                // btnQuietFull.
                if (isChecked) {
                    layoutTimes.setVisibility(View.VISIBLE);
                    layoutQuiet.setVisibility(View.GONE);
                    // Checking btnQuietFull fires its listener, which ignores the checked state,
                    // so the two toggles do not trigger each other in a loop.
                    btnQuietFull.setChecked(true);
                    Persist.setBoolean(PushSettingsActivity.this, "PUSH_QUIET", true);
                    setQuiet();
                } 
            }
        });
        btnQuietFull.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Unchecking resets btnQuiet to false, which that listener ignores in turn, and it
                // disables quiet time in the push preferences.
                if (!isChecked) {
                    layoutTimes.setVisibility(View.GONE);
                    layoutQuiet.setVisibility(View.VISIBLE);
                    btnQuiet.setChecked(false);
                    Persist.setBoolean(PushSettingsActivity.this, "PUSH_QUIET", false);
                    prefs.setQuietTimeEnabled(false);
                }
            }
        });
        // Restoring the checked state fires the listener above, which shows the time rows and
        // reapplies the stored interval.
        if (Persist.getBoolean(this, "PUSH_QUIET")) {
            btnQuiet.setChecked(true);
        }
        layoutTo = (ViewGroup) findViewById(R.id.push_row_to_time);
        layoutTo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showDialog(TIME_DIALOG_TO);
            }
        });
        layoutFrom = (ViewGroup) findViewById(R.id.push_row_from_time);
        layoutFrom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showDialog(TIME_DIALOG_FROM);
            }
        });
        txtTo = (TextView) findViewById(R.id.push_txt_to);
        txtFrom = (TextView) findViewById(R.id.push_txt_from);
        
        // -1 counts as no stored time; the label then keeps its layout text.
        if (Persist.getInt(this, "PUSH_QUIET_FROM_HOUR") != -1) {
            int  h = Persist.getInt(this, "PUSH_QUIET_FROM_HOUR");
            int m = Persist.getInt(this, "PUSH_QUIET_FROM_MIN");
            txtFrom.setText(timeToStr(h, m));
        }
        if (Persist.getInt(this, "PUSH_QUIET_TO_HOUR") != -1) {
            int  h = Persist.getInt(this, "PUSH_QUIET_TO_HOUR");
            int m = Persist.getInt(this, "PUSH_QUIET_TO_MIN");
            txtTo.setText(timeToStr(h, m));
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
       TimePickerDialog fd;
       if (id == TIME_DIALOG_TO) {
         fd = new TimePickerDialog(PushSettingsActivity.this.getParent(),
               mToTimeSetListener, mToHour, mToMinute, false);
         fd.setTitle("To");
       } else {
           fd = new TimePickerDialog(PushSettingsActivity.this.getParent(),
               mFromTimeSetListener, mToHour, mToMinute, false);
            fd.setTitle("From");
       }
       return fd;
    }
    
    /**
     * Saves the end time, updates its label and reapplies the interval, which takes effect only if
     * a start time is also stored.
     */
    private TimePickerDialog.OnTimeSetListener mToTimeSetListener =
    new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Persist.setInt(PushSettingsActivity.this, "PUSH_QUIET_TO_HOUR", hourOfDay);
            Persist.setInt(PushSettingsActivity.this, "PUSH_QUIET_TO_MIN", minute);
            txtTo.setText(timeToStr(hourOfDay, minute));
            setQuiet();
        }
    };
    
    private TimePickerDialog.OnTimeSetListener mFromTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Persist.setInt(PushSettingsActivity.this, "PUSH_QUIET_FROM_HOUR", hourOfDay);
                Persist.setInt(PushSettingsActivity.this, "PUSH_QUIET_FROM_MIN", minute);
                txtFrom.setText(timeToStr(hourOfDay, minute));
                setQuiet();
            }
        };
        
    /**
     * Converts a 24-hour time into a 12-hour label: (0,5) gives "12:05 AM", (12,0) gives "12:00
     * PM" and (13,30) gives "1:30 PM".
     */
    public String timeToStr(int h, int m) {
        String res = "";
        String min = "" + m;
        // Minutes are padded to two digits, while hours are not padded.
        if (m < 10) {
            min = "0" + m;
        }
        if (h >= 12) {
            if (h == 12) {
                res = "12:" + min + " PM";
            } else {
                res = (h - 12) + ":" + min + " PM";
            }
        } else {
            if (h == 0) {
                res = "12:" + min + " AM";
            } else {
                res = h + ":" + min + " AM";
            }
        }
        return res;
    }
    
    /**
     * Does nothing until both a From and a To hour are stored. Each end is today's date with its
     * hour and minute replaced, and seconds are kept from the current time. An interval such as
     * 22:00 to 07:00 is passed unchanged, so the end can fall earlier in the day than the start.
     */
    public void setQuiet() {
        if (Persist.getInt(this, "PUSH_QUIET_FROM_HOUR") != -1 &&
        		Persist.getInt(this, "PUSH_QUIET_TO_HOUR") != -1) {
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
            // Quiet time is switched on before the interval is set, so both calls reach the same
            // preferences object.
            prefs.setQuietTimeEnabled(true);
            prefs.setQuietTimeInterval(fromD, toD);
        }
    }

	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {
	}
}
