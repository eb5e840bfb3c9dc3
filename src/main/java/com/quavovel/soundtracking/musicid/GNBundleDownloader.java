/*
 * Checks a web endpoint for the current extended music-ID bundle and downloads it in the
 * background when none is stored, the file is missing, or the URL's file name differs from the one
 * recorded. checkForNewVersion runs only while the enabled setting is on and Wi-Fi is connected;
 * showDownloadDialog lets the user turn that setting on or off and can start a download at once.
 * Both paths end in startDownload, which queues a DownloadManager request and registers a
 * receiver. Once the download succeeds, the receiver saves the local URI and bundle name through
 * Persist, and the static helpers later read those values to find, test or delete the file.
 */
package com.quavovel.soundtracking.musicid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.util.Logger;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class GNBundleDownloader {

    public static final String TAG = "GNBundleDownloader";
    /**
     * Every download is written under this one fixed file name; which version is on disk is
     * tracked separately by the URL-derived name saved as GN_BUNDLE_NAME.
     */
    public static final String BUNDLE_NAME = "soundtracking_extended_music_id.zip";

    public enum GNBundleStatus {
        BUNDLE_UP_TO_DATE,
        BUNDLE_OUT_OF_DATE,
        BUNDLE_NOT_INSTALLED,
        BUNDLE_DISABLED
    }

    public interface GNBundleStatusListener {
        public void GNBundleStatusReady(GNBundleStatus status);
    }

    private Context mContext;
    /**
     * Holds the ID returned by enqueue, which the completion receiver uses to query only this
     * download's row.
     */
    private long mEnqueueId;
    /**
     * Set from the server response in checkForNewVersion, then read by startDownload for the
     * request URI and by the receiver to derive the saved bundle name.
     */
    private String mLastBundleUrl;

    public GNBundleDownloader(Context ctx) {
        this.mContext = ctx;
    }

    /**
     * Returns without any request unless the enabled setting is true and Wi-Fi is connected;
     * otherwise the compare-and-download logic runs later in the request's callback.
     */
    public void checkForNewVersion() {
        if (!Persist.getBoolean(mContext, "SETTING_GN_BUNDLE_ENABLED") || !isOnWifi()) {
            return;
        }

        Logger.i(TAG, "Checking for new Ixdavan Bundle");

        STRequest.getIxdavanBundleInfo(mContext, new STRequest.OnFinishListener() {
            @Override
            public void onFinish(STResponse response) {
                try {
                    Logger.i(TAG, "Checking for new Ixdavan Bundle - onFinish");

                    // Expects a JSON object with a "bundle" object holding "url"; a missing key
                    // throws JSONException, which the catch below only prints, so no download
                    // starts.
                    JSONObject json_bundle = new JSONObject(response.body)
                            .getJSONObject("bundle");

                    mLastBundleUrl = json_bundle.getString("url");
                    // Example: a URL ending in "/bundles/v7.zip" gives "v7.zip", which is compared
                    // with the stored name.
                    String bundle_name = getLastUrlField(mLastBundleUrl);
                    String previous_bundle_name = Persist.getString(mContext, "GN_BUNDLE_NAME");

                    // A download starts when no name was recorded or when the recorded file is
                    // gone, even if the names would match.
                    if (previous_bundle_name == null || previous_bundle_name.length() < 1 || !isBundleStored(mContext)) {
                        Logger.i(TAG, "No previous bundle");
                        startDownload();

                    } else if (!previous_bundle_name.equals(bundle_name)) { //update bundle
                        Logger.i(TAG, "Bundle is out of date, old bundle: " + previous_bundle_name); 
                        startDownload();

                    } else {
                        Logger.i(TAG, "Bundle is up to date");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).execute();
    }

    /**
     * "Yes" saves the setting as enabled and downloads right away from mLastBundleUrl; "No" saves
     * it as disabled, so later checkForNewVersion calls return early.
     */
    public void showDownloadDialog() {
        Logger.i(TAG, "Show Download dialog");
        AlertDialog.Builder alert_dialog = new AlertDialog.Builder(mContext);
        
        alert_dialog.setMessage("SoundTracking needs to download approximately 20mb of data to upgrade your Music ID");
        alert_dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                Persist.setBoolean(mContext, "SETTING_GN_BUNDLE_ENABLED", true);
                startDownload();
            }
        });
        alert_dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override public void onClick(DialogInterface dialog, int which) {
                Persist.setBoolean(mContext, "SETTING_GN_BUNDLE_ENABLED", false);
            }
        });
        alert_dialog.show();
    }

    
    public static String getLocalBundlePath(Context ctx) {
        Logger.e(TAG, "getLocalBundle: " + Persist.getString(ctx, "GN_BUNDLE_LOCAL_PATH"));
        return Persist.getString(ctx, "GN_BUNDLE_LOCAL_PATH");
    }
    
    /**
     * Takes everything after the last '/'. With no slash, lastIndexOf gives -1, so pos is 0 and
     * the whole string is returned; a trailing slash gives an empty string.
     */
    public static String getLastUrlField(String url) {
        int pos = url.lastIndexOf('/') + 1;
        return url.substring(pos, url.length());
    }

    public static boolean isBundleStored(Context ctx) {
        File gn_bundle = new File(getLocalBundlePath(ctx).replace("file://", ""));

        if (gn_bundle.exists()) {
            return true;
        }

        return false;
    }

    /**
     * Only the file is removed and the Persist entries stay, so isBundleStored turns false and the
     * next checkForNewVersion downloads again.
     */
    public static void deleteBundle(Context ctx) {
        File gn_bundle = new File(getLocalBundlePath(ctx).replace("file://", ""));

        if (gn_bundle.exists()) {
            gn_bundle.delete();
        }
    }


    /**
     * Only a connection on the Wi-Fi network type counts; other connection types return false.
     */
    private boolean isOnWifi() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return mWifi.isConnected();
    }


    // starts the download, notifies when download complete
    private void startDownload() {
        Logger.i(TAG, "Starting Download");

        final DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

        // On a completion broadcast, the receiver queries this download by ID and, only when its
        // status is successful, records the local URI and bundle name; on any other status the
        // stored values are left as they were, so a later check tries again.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    // Unregistering first means this receiver handles a single completion
                    // broadcast.
                    mContext.unregisterReceiver(this);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(mEnqueueId);
                    Cursor c = dm.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            Persist.setString(mContext, "GN_BUNDLE_LOCAL_PATH", uriString);
                            // The name is saved only after a successful download, so an
                            // interrupted one leaves the old name and triggers another download on
                            // the next check.
                            Persist.setString(mContext, "GN_BUNDLE_NAME", getLastUrlField(mLastBundleUrl)); //save bundle name

                            Logger.d(TAG, "uri: " + uriString);
                        }
                    }
                    c.close();
                }
            }
        };

        // Registered before enqueue, so the receiver already exists when the completion broadcast
        // is sent.
        mContext.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // DownloadManager only accepts https from API 11 on; older versions need http
        String download_url = mLastBundleUrl;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            download_url = download_url.replace("https://", "http://");
        }
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(download_url));
        request.setVisibleInDownloadsUi(false);
        try {
            request.setDestinationInExternalPublicDir("/soundtracking", BUNDLE_NAME);
        } catch (IllegalStateException e) { //soundtracking directory unavailable, fall back to downloads
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, BUNDLE_NAME);
        }

        // Hides the download notification, using the method that each API level provides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        } else {
            request.setShowRunningNotification(false);
        }
        // Stored after enqueue; the receiver reads this field when the broadcast arrives.
        mEnqueueId = dm.enqueue(request);
    }
}
