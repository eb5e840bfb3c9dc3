/*
 * Static helpers for the rest of the app: email and number checks, bitmap loading and conversion,
 * fuzzy string matching, time-ago and date formatting, app and device info, media scanning,
 * notifications, and URL building. The classes keep no state between calls apart from the
 * second-based duration constants, which the fuzzy date formatters use for their thresholds.
 * fuzzyStringCompare expects the bigram lists that bigram produces. authURL and accessURL read the
 * stored access token through Persist on each call. MediaScannerWrapper must connect before it can
 * scan, so the scan starts in its connection callback and not in scan().
 */
package com.quavovel.soundtracking.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.Patterns;
import android.view.Display;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovel.soundtracking.Constants;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.io.Persist;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class STUtils {

    public static final String TAG = "STUtils";

    /**
     * Durations in seconds, each built from the one before, so fuzzyDateStr and fuzzyDateShort can
     * compare a second delta against them directly; MONTH is a flat 30 days and YEAR a flat 365
     * days.
     */
    public static int SECOND = 1;
    public static int MINUTE = SECOND * 60;
    public static int HOUR = MINUTE * 60;
    public static int DAY = HOUR * 24;
    public static int MONTH = DAY * 30;
    public static int YEAR = DAY * 365;

    // check whether a given email is a valid email
    public final static boolean isValidEmail(CharSequence target) {
        // A null target returns false before the matcher runs; any exception from matching is
        // logged and also yields false.
        boolean result = false;
        if (target == null) {
            return false;
        }
        try {
            result = Patterns.EMAIL_ADDRESS.matcher(target).matches();

        } catch (Exception e) {
            Logger.e("EMAIL VALIDATION", "ERROR VALIDATING EMAIL: " + e.getMessage());
        }
        return result;
    }

    /**
     * Returns null on any failure, whether opening the URI, reading the stream or decoding,
     * because the catch covers everything. BitmapFactory also returns null for data it cannot
     * decode.
     */
    public static Bitmap getRemoteBitmap(Context c, String uri) {
        try {
            InputStream is;
            if (uri.startsWith("content://com.google.android.gallery3d")
                    || uri.startsWith("content://com.android.sec.gallery3d")) {
                // Gallery content URIs are read through the content resolver
                is = c.getContentResolver().openInputStream(Uri.parse(uri));
            } else {
                is = (InputStream) new URL(uri).openStream();
            }
            // The finally closes the stream even when decoding throws, and the outer catch still
            // turns that exception into a null result.
            Bitmap bit;
            try {
                bit = BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
            return bit;
        } catch (Exception ex) {
            Logger.d(TAG, "Exception getting remote bitmap: " + uri + ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Requests a garbage collection and empties the in-memory cache of the shared image loader;
     * the disk cache is left alone.
     */
    public static void clearMemory(Context context) {
        System.gc();
        ImageLoader.getInstance().clearMemoryCache();
    }

    /**
     * Gives a power-independent BitmapFactory sample factor from the bounds already read into
     * options. When the image is larger than the request in either dimension, the factor is the
     * rounded ratio of the image's shorter side to the matching requested side. For example, a
     * 4000x3000 image with a 1000x750 request takes the width > height branch: 3000/750 = 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Computes a Dice-style similarity between two bigram lists: each bigram in bigram1 consumes
     * at most one equal bigram from a copy of bigram2, every match counts twice, and the total is
     * divided by the combined list sizes. The result runs from 0 (no shared pairs) to 1 (the same
     * multiset). For example, "night" {ni,ig,gh,ht} against "nacht" {na,ac,ch,ht} shares only ht,
     * giving 2 / (4+4) = 0.25. If both lists are empty, the double division 0/0 gives NaN.
     */
    public static double fuzzyStringCompare(List<char[]> bigram1, final List<char[]> bigram2) {
        List<char[]> copy = new ArrayList<char[]>(bigram2); //Creates a new copy of "bigram2" to avoid modifying the original list
        int matches = 0;
        for (int i = bigram1.size(); --i >= 0; ) {
            final char[] bigram = bigram1.get(i);
            for (int j = copy.size(); --j >= 0; ) {
                final char[] toMatch = copy.get(j);
                if (bigram[0] == toMatch[0] && bigram[1] == toMatch[1]) {
                    // Removing the matched pair keeps a repeated bigram from matching more than
                    // once, which caps the score at 1.
                    copy.remove(j);
                    matches += 2;
                    break;
                }
            }
        }
        return (double) matches / (bigram1.size() + bigram2.size());
    }

    /**
     * Splits input into overlapping two-character pairs, so "abc" gives ab, bc. A string of length
     * 0 or 1 gives an empty list.
     */
    public static List<char[]> bigram(final String input) {
        final ArrayList<char[]> bigram = new ArrayList<char[]>();
        for (int i = 0; i < input.length() - 1; i++) {
            final char[] chars = new char[2];
            chars[0] = input.charAt(i);
            chars[1] = input.charAt(i + 1);
            bigram.add(chars);
        }
        return bigram;
    }

    /**
     * Returns the manifest versionName, or an empty string if the package lookup fails.
     */
    public static String getAppVersionName(Context ctx) {
        String vN = "";
        try {
            vN = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.e(TAG, ex.getMessage(), ex);
        }
        return vN;
    }

    /**
     * Returns the numeric versionCode as a string, or an empty string if the package lookup fails.
     */
    public static String getAppVersionCode(Context ctx) {
        String vC = "";
        try {
            vC = String.valueOf(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.e(TAG, ex.getMessage(), ex);
        }
        return vC;
    }

    @SuppressLint("NewApi")
    public static String removeAccents(String s) {
        // On API level 9 and up, NFD decomposition splits accented letters into a base letter plus
        // combining marks, and the regex then drops those marks, so "é" becomes "e". Older levels
        // cannot use Normalizer and URL-encode the string instead, which leaves accents present in
        // encoded form.
        if (Constants.THIS_PHONES_VERSION >= 9) {
            Logger.i(TAG, "Normalizing string with API " + Constants.THIS_PHONES_VERSION);
            s = Normalizer.normalize(s, Normalizer.Form.NFD);
            return s.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        } else {
            try {
                s = URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        return s;
    }

    /**
     * Logs only the key names of the extras and not their values; a null intent or one without
     * extras logs nothing.
     */
    public static void logIntentExtras(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            Set<String> s = intent.getExtras().keySet();
            for (String k : s) {
                Logger.d(TAG, "Found key: " + k);
            }
        }

    }

    /**
     * Tries to parse an intent for song information
     * null will be returned if all of info isn't complete, otherwise a map
     * with the artist, track and album
     */
    public static HashMap<String, String> parseMusicBroadcast(Intent intent) {
        // Takes the three values from whichever extra key is found first for each field: the plain
        // key, then the com.amazon.mp3 key, then the android.intent.extra key. The map is returned
        // only when all three fields were found.
        HashMap<String, String> results = new HashMap<String, String>();
        Logger.v("Util", "ST:Broadcast Received");
        Logger.v("Util", intent.getAction());
        String s; // Storing retrieved string temporarily

        // Strips these extras from the caller's intent before it is parsed; the intent passed in
        // is modified in place.
        try {
            intent.removeExtra("next_art_key");
            intent.removeExtra("prev_art_key");
            intent.removeExtra("art_key");
            intent.removeExtra("station");
        } catch (Exception e) {
            Logger.d("oops", "caught exception" + e.getMessage());
        }

        // Parse artist info from almost every common music app
        if (intent.hasExtra("artist")) {
            s = intent.getExtras().getString("artist");
            Logger.d("Received", "found : " + s);
            results.put("artist", s);
        } else if (intent.hasExtra("com.amazon.mp3.artist")) {
            s = intent.getExtras().getString("com.amazon.mp3.artist");
            results.put("artist", s);
        } else if (intent.hasExtra("android.intent.extra.artist")) {
            s = intent.getExtras().getString("android.intent.extra.artist");
            results.put("artist", s);
        }

        // Parse track info from almost every common music apps
        if (intent.hasExtra("track")) {
            s = intent.getExtras().getString("track");
            Logger.d("Received", "found : " + s);
            results.put("track", s);
        } else if (intent.hasExtra("com.amazon.mp3.track")) {
            s = intent.getExtras().getString("com.amazon.mp3.track");
            results.put("track", s);
        } else if (intent.hasExtra("android.intent.extra.title")) {
            s = intent.getExtras().getString("android.intent.extra.title");
            results.put("track", s);
        }

        // Parse album info from almost every common music apps
        if (intent.hasExtra("album")) {
            s = intent.getExtras().getString("album");
            Logger.d("Received", "found : " + s);
            results.put("album", s);
        } else if (intent.hasExtra("com.amazon.mp3.album")) {
            s = intent.getExtras().getString("com.amazon.mp3.album");
            results.put("album", s);
        } else if (intent.hasExtra("android.intent.extra.album")) {
            s = intent.getExtras().getString("android.intent.extra.album");
            results.put("album", s);
        }

        // The count is of keys, so a field whose extra exists but whose getString came back null
        // still counts toward the three.
        if (results.size() != 3) {
            Logger.d("STUtils", "Returning null from MusicBroadcastReceiver");
            return null;
        } else {
            return results;
        }
    }

    /**
     * Scales by the stored screen density and rounds; with a density of 1.5, 10 dip becomes 15 px.
     */
    public static int dipToPx(int dip) {
        Logger.d("STUtils", "Converting " + dip + " dip to " + Math.round(Constants.DEVICE_DENSITY * dip) + " px");
        return Math.round(Constants.DEVICE_DENSITY * dip);
    }

    /**
     * Inverse of dipToPx: with a density of 1.5, 15 px becomes 10 dip after rounding.
     */
    public static int pxToDip(int px) {
        Logger.d("STUtils", "Converting " + px + " px to " + Math.round(px / Constants.DEVICE_DENSITY) + " dip");
        return Math.round(px / Constants.DEVICE_DENSITY);
    }

    /**
     * Builds a wording such as "5 minutes" or "about a day" from how long ago inTime was, with "
     * ago" appended when ago is true. A time in the future is clamped to a delta of 0, so it reads
     * "just now".
     */
    public static String fuzzyDateStr(String inTime, boolean ago) {
        Time time = new Time();
        String s = inTime;

        // Removing dashes and colons turns an extended ISO-8601 timestamp into the compact basic
        // form that Time.parse reads.
        s = s.replaceAll("-", "");
        s = s.replaceAll(":", "");

        time.parse(s);
        long milliSeconds = time.toMillis(true);

        Time nowTime = new Time();
        nowTime.setToNow();
        long nowMilli = nowTime.toMillis(true);

        // delta is whole seconds between now and the parsed time, so it can be compared directly
        // with the second-based constants.
        long delta = (nowMilli - milliSeconds) / 1000;
        if (delta < 0) {
            delta = 0;
        }

        String desc;
        if (delta < 1 * MINUTE) {
            desc = "just now";
        } else if (delta < 90 * SECOND) {
            desc = "about a minute";
        } else if (delta < 45 * MINUTE) {
            // delta / MINUTE is integer division, so the count is truncated before Math.round sees
            // it: 179 seconds gives 2 minutes, not 3.
            int minutes = Math.round(delta / MINUTE);
            if (minutes == 1) {
                desc = minutes + " minute";
            } else {
                desc = minutes + " minutes";
            }
        } else if (delta < 90 * MINUTE) {
            desc = "about an hour";
        } else if (delta < 18 * HOUR) {
            int hours = Math.round(delta / HOUR);

            if (hours == 1) {
                desc = hours + " hour";
            } else {
                desc = hours + " hours";
            }
        } else if (delta < 36 * HOUR) {
            desc = "about a day";
        } else if (delta < 28 * DAY) {
            int days = Math.round(delta / DAY);
            if (days == 1) {
                desc = days + " day";
            } else {
                desc = days + "  days";
            }
        } else if (delta < 45 * DAY) {
            desc = "about a month";
        } else if (delta < 11 * MONTH) {
            // Reached from 45 days up to 330 days; 50 days truncates to 1 month and so prints "one
            // month".
            int months = Math.round(delta / MONTH);

            if (months <= 1) {
                desc = "one month";
            } else {
                desc = months + " months";
            }
        } else {
            // From 330 days on, years are truncated whole multiples of 365 days, so anything below
            // two years reads "about a year".
            int years = Math.round(delta / YEAR);
            if (years <= 1) {
                desc = "about a year";
            } else {
                desc = years + " years";
            }

        }

        // "just now" never gets the " ago" suffix
        if (ago && delta >= 1 * MINUTE) {
            desc += " ago";
        }
        return desc;
    }

    /**
     * Formats inTime as a short US-style date and time: the month without padding, a two-digit day
     * and year, a 12-hour clock and an AM/PM marker. A null input gives an empty string.
     */
    public static String strToTime(String inTime) {
        String dateTime;

        if (inTime == null) {
            dateTime = "";
        } else {
            Time time = new Time();
            String s = inTime;

            s = s.replaceAll("-", "");
            s = s.replaceAll(":", "");

            time.parse(s);
            long milliSeconds = time.toMillis(true);

            // Short date
            String myFormat = "M/dd/yy h:mma";
            SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

            Date date = new Date(milliSeconds);

            dateTime = sdf.format(date);
        }

        return dateTime;
    }

    /**
     * Parses the same dash-and-colon-stripped ISO form as the formatters and returns epoch
     * milliseconds.
     */
    public static Long dateToMilliseconds(String date) {
        Time time = new Time();
        time.parse(date.replaceAll("-", "").replaceAll(":", ""));
        Long millis = time.toMillis(true);

        return millis;
    }

    /**
     * Compact form of fuzzyDateStr, using units m, h, d, w and mo and with no year unit. A null
     * input gives an empty string, and future times are clamped to "just now".
     */
    public static String fuzzyDateShort(String inTime, boolean ago) {
        String desc;

        if (inTime == null) {
            desc = "";
        } else {
            Time time = new Time();
            String s = inTime;
            if (s == null) {
                return desc = "";
            }
            s = s.replaceAll("-", "");
            s = s.replaceAll(":", "");

            time.parse(s);
            long milliSeconds = time.toMillis(true);

            Time nowTime = new Time();
            nowTime.setToNow();
            long nowMilli = nowTime.toMillis(true);

            long delta = (nowMilli - milliSeconds) / 1000;
            if (delta < 0) {
                delta = 0;
            }

            if (delta < 1 * MINUTE) {
                desc = "just now";
            } else if (delta < 90 * SECOND) {
                desc = "1m";
            } else if (delta < 45 * MINUTE) {
                int minutes = Math.round(delta / MINUTE);
                desc = minutes + "m";
            } else if (delta < 90 * MINUTE) {
                desc = "1h";
            } else if (delta < 18 * HOUR) {
                int hours = Math.round(delta / HOUR);
                desc = hours + "h";
            } else if (delta < 36 * HOUR) {
                desc = "1d";
            } else if (delta < 7 * DAY) {
                int days = Math.round(delta / DAY);
                desc = days + "d";
            } else if (delta < 8 * DAY) {
                // Exactly 7 to 8 days reads "1w", which covers the gap between the day branch
                // ending at 7 days and the week branch below.
                desc = "1w";
            } else if (delta < 28 * DAY) {
                // Days are truncated before the division by 7, so 20 days gives 2w and 13 days
                // gives 1w.
                int weeks = Math.round(delta / DAY / 7);
                if (weeks <= 1) {
                    desc = "1w";
                } else {
                    desc = weeks + "w";
                }
            } else {
                // From 28 days on, the count is whole 30-day months; 28 to 59 days gives 0 or 1,
                // and both print "1mo".
                int months = Math.round(delta / MONTH);

                if (months <= 1) {
                    desc = "1mo";
                } else {
                    desc = months + "mo";
                }
            }
            // "just now" never gets the " ago" suffix
            if (ago && delta >= 1 * MINUTE) {
                desc += " ago";
            }

        }
        return desc;
    }

    public static String getRealPathFromURI(Activity act, Uri contentUri) {
        String res;

        if (contentUri.toString().startsWith("file://")) {
            res = contentUri.toString().substring("file://".length());
        } else {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = act.getContentResolver().query(contentUri, proj, null, null, null);
            try {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                res = cursor.getString(column_index);
            } finally {
                cursor.close();
            }
        }
        return res;


    }

    /**
     * Hands the path to a MediaScannerWrapper that always declares the MIME type image/jpeg,
     * whatever the file holds.
     */
    public static void scanMediaFile(final Activity act, final String path) {
        new MediaScannerWrapper(act, path, "image/jpeg").scan();
    }

    /**
     * Posts a status notification with a fixed id of 1, so each call replaces the previous one.
     * Its content intent is empty, so tapping it opens no particular screen.
     */
    public static void notifyStatus(Context ctx, String title, String text) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(ns);

        int icon = android.R.drawable.ic_menu_mylocation;
        CharSequence tickerText = title;
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);

        Intent notificationIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);

        notification.setLatestEventInfo(ctx, title, text, contentIntent);
        mNotificationManager.notify(1, notification);
    }

    /**
     * Adds the stored access token as a query parameter, choosing & when the URL already has a
     * query and ? when it does not; "a?b=1" becomes "a?b=1&access_token=T". With no stored token,
     * the URL is returned unchanged.
     */
    public static String authURL(Context ctx, String url) {
        Logger.v("STUtils", "authURL " + url);

        String authToken = Persist.getAccessToken(ctx);
        // If there is an access token, append it.
        if (authToken != null) {
            Logger.d("STUtils", "authToken found");
            if (url.contains("?")) {
                url += "&access_token=" + authToken;
            } else {
                url += "?access_token=" + authToken;
            }
        } else {
            Logger.d("STUtils", "No authToken found! ");
        }

        return url;
    }

    /**
     * Same logic as authURL: appends the stored token with ? or &, or returns the URL unchanged
     * when no token is stored.
     */
    public static String accessURL(Context ctx, String url) {
        Logger.v("STUtils", "accessURL " + url);

        String authToken = Persist.getAccessToken(ctx);
        // If there is an access token, append it.
        if (authToken != null) {
            Logger.d("STUtils", "accessToken found");
            if (url.contains("?")) {
                url += "&access_token=" + authToken;
            } else {
                url += "?access_token=" + authToken;
            }
        } else {
            Logger.d("STUtils", "No authToken found! ");
        }

        return url;
    }

    /**
     * Creates the parent directory of fName on a background task and returns at once, so the
     * directory may not exist yet when the caller continues.
     */
    public static void createDir(final String fName) {

        new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {

                // Everything before the last slash is taken as the directory; File.mkdir creates
                // only that final level and fails if its own parent is missing.
                String dir = fName.substring(0, fName.lastIndexOf("/"));
                File fDir = new File(dir);
                if (!fDir.exists()) {
                    Logger.v("Util", "made dir: " + dir);
                    fDir.mkdir();
                } else {
                    Logger.v("Util", " dir exists: " + dir);
                }

                return null;
            }
        }.execute();

    }

    /**
     * Shortens a count with a metric suffix and one decimal place. The exponent is the base-1000
     * logarithm truncated to an int, and it picks the letter from "kMGTPE"; for example, 2500
     * gives exp 1 and prints "2.5k". Counts below 1000 are printed as they are.
     */
    public static String getCountWithSuffix(long count) {
        if (count < 1000) return "" + count;
        int exp = (int) (Math.log(count) / Math.log(1000));
        return String.format("%.1f%c", count / Math.pow(1000, exp), "kMGTPE".charAt(exp - 1));
    }

    /**
     * When encoding, URLEncoder turns spaces into "+", and those are then swapped for "_", while a
     * literal "+" in the input is already "%2B" and so stays as it is. Without encoding, only
     * spaces are replaced, so "a b" becomes "a_b" either way.
     */
    public static String encodeForSpotify(String in, Boolean urlEncode) {
        if (urlEncode) {
            return URLEncoder.encode(in).replace("+", "_");
        }
        return in.replace(" ", "_");
    }

    /**
     * Joins the app version name and code with the device part of the system http.agent property;
     * a null context gives an empty string.
     */
    public static String genUserAgent(Context ctx) {
        if (ctx == null) {
            return "";
        }
        String versionName = "";
        String versionNumber = "";
        try {
            versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            versionNumber = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        String ret = "SoundTracking-Android/" + versionName + " Build/" + versionNumber + " ";
        // Keep only the device part of the system agent, starting at "("
        String sysAgent = System.getProperty("http.agent");
        sysAgent = sysAgent.substring(sysAgent.indexOf("("));

        return ret + sysAgent;
    }

    /**
     * Adapts MediaScannerConnection to a single file: scan() only connects, and the actual
     * scanFile call happens in onMediaScannerConnected once the connection is ready.
     */
    public static class MediaScannerWrapper implements MediaScannerConnection.MediaScannerConnectionClient {
        private final String mPath;
        private final String mMimeType;
        private final MediaScannerConnection mConnection;

        public MediaScannerWrapper(Context ctx, String filePath, String mime) {
            mPath = filePath;
            mMimeType = mime;
            // Passing this as the client is what routes the connected and completed callbacks back
            // to this wrapper.
            mConnection = new MediaScannerConnection(ctx, this);
        }

        public void scan() {
            Logger.v("MediaScannerWrapper", "connect called " + mPath);
            mConnection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            Logger.v("MediaScannerWrapper", "media file scan start: " + mPath);
            mConnection.scanFile(mPath, mMimeType);
            Logger.v("MediaScannerWrapper", "media file scanned: " + mPath);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            Logger.v("MediaScannerWrapper", "scan COMPLETE " + path);
        }
    }

    // Returns a copy of the array grown by growBy elements, or null if a is not an array
    public static Object arrayGrow(Object a, int growBy) {
        // New slots take the component type's default value (null, 0 or false); for example, an
        // int[3] grown by 2 becomes an int[5] whose last two entries are 0.
        Class cl = a.getClass();
        if (!cl.isArray()) return null;
        Class componentType = a.getClass().getComponentType();
        int length = Array.getLength(a);
        int newLength = length + growBy;
        Object newArray = Array.newInstance(componentType, newLength);
        System.arraycopy(a, 0, newArray, 0, length);
        return newArray;
    }

    /**
     * Writes a byte array of image data to the phone
     *
     * @param img  Byte array of the image
     * @param path String path of where to write it to
     */
    public static void writeByteImgToFile(byte[] img, String path) {
        // Decodes the bytes and re-encodes them as a JPEG at quality 100, so the file is always
        // JPEG whatever format img held. The bitmap is recycled only after a successful write.
        Bitmap myBitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
        File file = new File(path, "");
        FileOutputStream fOut;
        try {
            fOut = new FileOutputStream(file);
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
            myBitmap.recycle();
        } catch (IOException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Simply determines if the string passed in is an integer or not
     *
     * @return true if the string is an integer
     */
    public static boolean isInteger(String string) {
        // Uses Integer.parseInt, so values outside the int range such as "2147483648", blank
        // strings, and strings with spaces or decimals all return false.
        try {
            Integer.parseInt(string);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * A BitmapDrawable returns its own bitmap. Any other drawable is drawn onto a new RGB_565
     * bitmap at its intrinsic size, which has no alpha channel, so transparent areas come out
     * opaque.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }

        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The uri argument is a package name. A package the user has disabled counts as not installed,
     * the same as one that is missing.
     */
    public static boolean isAppInstalled(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            int settingsEnabled = pm.getApplicationEnabledSetting(uri);
            if (settingsEnabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                app_installed = false;
            } else {
                app_installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Swaps every "www" for "m" and turns the /user/ path segment into a uid query parameter.
     */
    public static String generateFoursquareProfileUrl(String originalUrl) {
        String url;
        url = originalUrl.replace("www", "m");
        url = url.replace("/user/", "/user?uid=");

        return url;
    }

    /**
     * Trims trailing newline characters by scanning back from the end; "ab\n\n" becomes "ab".
     * Index 0 is never checked, so a string made only of newlines keeps its first one, and an
     * empty string stays empty.
     */
    public static String removeEndingBackLines(String str) {
        char[] arr = str.toCharArray();
        int end = arr.length;
        for (int i = arr.length - 1; i > 0; i--) {
            char c = arr[i];
            if (c != '\n')
                break;
            else
                end = i;
        }

        return new String(arr, 0, end);
    }

    @SuppressLint("NewApi")
    public static Point getScreenSize(Context ctx) {
        Point size = new Point();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // getSize needs API 14 and up; older levels fall back to the separate width and height
        // getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            display.getSize(size);
        else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }

        return size;
    }

    /**
     * Gives "Build: <versionName> r<versionCode>", with the stored ENVIRONMENT value appended
     * unless it is null or PRODUCTION.
     */
    public static String getBuildNumber(Context ctx) {
        String versionNumber = "";
        String versionCode = "";
        try {
            versionNumber = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        String buildTxt = "Build: " + versionNumber + " r" + versionCode;

        String buildVer = Persist.getString(ctx, "ENVIRONMENT");
        if (buildVer != null && !buildVer.equals("PRODUCTION")) {
            buildTxt += " " + buildVer;
        }

        return buildTxt;
    }

    /**
     * Maps a nudge action to a localized sentence with username substituted into the string
     * resource; any action other than the three listed gives null.
     */
    public static String getNudgeNotificationText(Context ctx, String action, String username) {
        String description = null;

        if (action.equals("dedication")) {
            description = String.format(ctx.getString(R.string.dedicated_a_song_to_you), username);
        }
        if (action.equals("request")) {
            description = String.format(ctx.getString(R.string.wants_to_know_what_you_re_listening_to_lately), username);
        }
        if (action.equals("request_reply")) {
            description = String.format(ctx.getString(R.string.user_responded_to_your_request), username);
        }

        return description;
    }

    /**
     * Reads the package of the top activity in the most recent running task and compares it with
     * this app's package.
     */
    public static boolean isAppInForeground(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);
        String foregroundPackage = foregroundTaskInfo.topActivity.getPackageName();
        return foregroundPackage.equals(ctx.getApplicationContext().getPackageName());
    }

    @SuppressLint("DefaultLocale")
    public static String getFormattedCount(int count) {
        // Under 1000 the count is printed as it is. Below a million, count / 100 is integer
        // division, so 12345 becomes 123 and then 12.3k. From one million up to ten million, it
        // gives millions with one decimal, such as 2500000 becoming 2.5M. From ten million on, the
        // full digits are printed again.
        return count < 1000
                ? String.format("%d", count)
                : count < 1E6
                ? String.format("%1.1fk", Math.floor(count / 100) / 10.0)
                : count < 1E7
                ? String.format("%1.1fM", count / 1E6)
                : String.format("%d", count);
    }
}
