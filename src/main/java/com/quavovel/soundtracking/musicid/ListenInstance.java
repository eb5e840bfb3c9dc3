/*
 * Process-wide singleton that owns the recognition SDK config and one recognize task, and sits
 * between that task and a UI-supplied ListenInterface. The config is built on demand or
 * explicitly, and it can load the downloaded bundle as a cache on a background thread when the
 * heap and API level allow. startRecording, idNow and stopRecording drive the task, while
 * mIsRecording and mLockRecording decide which calls take effect. Task callbacks come back here:
 * status and samples are forwarded, a failed identification is retried once, and any final outcome
 * resets the attempt state.
 */
package com.quavovel.soundtracking.musicid;

import android.content.Context;
import android.os.Build;

import com.ixdavan.mmid.MobileSDK.GNConfig;
import com.quavovel.soundtracking.models.v1.SongGN;
import com.quavovel.soundtracking.util.Logger;

public class ListenInstance implements ListenInterface {
    
    public static final String TAG = "ListenInstance";
    /**
     * The single shared instance that get creates.
     */
    private static ListenInstance sListenInstance;

    private GNConfig mGNConfig;
    private Context mContext;
    private boolean mIsRecording = false;
    /**
     * While true, stopRecording is ignored.
     */
    private boolean mLockRecording = false;
    private GNRecognizeStreamOperationTask mGNRecognizeStreamOperationTask;
    /**
     * Start time in milliseconds, used by getRecordingTime.
     */
    private long mRecordingTime;
    private ListenInterface mListenInterface;

    //used to determine whether to retry id or return id fail
    //we retry once before reporting a failure
    private boolean mIsFirstTry = true; 

    /**
     * Only the first call's context is kept, and as the application context; later calls return
     * the same instance whatever ctx they pass.
     */
    public static ListenInstance get(Context ctx) {
        if (sListenInstance == null) {
            sListenInstance = new ListenInstance();
            sListenInstance.mContext = ctx.getApplicationContext(); //want to always use the app context
        }
        return sListenInstance;
    }

    /**
     * Builds the config on first use without loading the cache.
     */
    public GNConfig getConfig() {
        if (mGNConfig == null)
            initConfig(false);
        
        return mGNConfig;
    }

    public void initConfig() {
        initConfig(true);
    }

    /**
     * Each call creates a new config and replaces the previous one.
     */
    public void initConfig(boolean with_cache) {
        try {
            String appId = "YOUR_IXDAVAN_CLIENT_ID";
            mGNConfig = GNConfig.init(appId, mContext);
            
            // coverart turned on
            mGNConfig.setProperty("content.coverArt", "true");
            mGNConfig.setProperty("content.coverArt.sizePreference", "LARGE");

            if (with_cache) {
                loadCache();
            }
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    private void loadCache() {
        if (isCacheSupported()) {
            // Loading runs on its own thread so the caller is not blocked; the elapsed time is
            // logged in milliseconds.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    if (GNBundleDownloader.isBundleStored(mContext)) { 
                        String bundle_path = GNBundleDownloader.getLocalBundlePath(mContext);
                        long start_time = System.currentTimeMillis();

                        mGNConfig.loadCache(bundle_path);

                        long total_time = System.currentTimeMillis() - start_time;
                        Logger.i(TAG, "Loaded cache in: " + total_time); 
                    }
                }
            };

            thread.start();
        }
    }

    public void startRecording() {
        // A task is created only when none exists and nothing is recording; if its constructor
        // throws, the field stays null and startOperation is skipped below.
        if (mGNRecognizeStreamOperationTask == null && !mIsRecording) { //either first load or stopped
            instantiateRecognizeStream();
        }

        // The flag and start time are set even when no task could be created.
        mIsRecording = true;
        mRecordingTime = System.currentTimeMillis();
        
        Logger.i(TAG, "start recording");
        if (mGNRecognizeStreamOperationTask != null) {
            mGNRecognizeStreamOperationTask.startOperation();
        }
   
    }

    public void stopRecording() {
        // Ignored while locked or already stopped, so a repeated stop causes no second
        // stopOperation.
        if (mLockRecording || !mIsRecording) {
            return;
        }

        mIsRecording = false;
        Logger.i(TAG, "stop recording");

        if (mGNRecognizeStreamOperationTask != null) {
            mGNRecognizeStreamOperationTask.stopOperation();
        }
    }

    public boolean isCacheSupported() {
        // Requires a maximum heap above 60,000,000 bytes and API 14 or later; for example, a 64 MB
        // heap of 67,108,864 bytes passes.
        return Runtime.getRuntime().maxMemory() > 60000000 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public void idNow() {
        if (mIsRecording) {
            Logger.i(TAG, "idNow");

            // Clearing this makes a second idNow a no-op and makes getRecordingTime return 0
            // during analysis.
            mIsRecording = false; //we dont want to continue listening b/c we are analyzing now
            mGNRecognizeStreamOperationTask.idNow();
        }
    }


    private void instantiateRecognizeStream() {
        try {
            if (mGNRecognizeStreamOperationTask == null) {
                mGNRecognizeStreamOperationTask = new GNRecognizeStreamOperationTask(mContext, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void lockRecording(boolean lock) {
        this.mLockRecording = lock;
    }

    public int getRecordingTime() {
        if (!mIsRecording) {
            return 0;
        }

        // Whole seconds, truncated: 2999 ms elapsed gives 2.
        return (int) ((System.currentTimeMillis() - mRecordingTime) / 1000);
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public void setListenInterface(ListenInterface listen_interface) {
        this.mListenInterface = listen_interface;
    }

    @Override
    public void updateStatus(String status, boolean clear_status) {
        if (mListenInterface != null) {
            mListenInterface.updateStatus(status, clear_status);
        }
    }

    @Override 
    public void updateSample(byte[] sample) {
        if (mListenInterface != null && sample != null) {
            mListenInterface.updateSample(sample);
        }
    }



    @Override 
    public void onIdentificationSuccess(SongGN song_gn) {
        if (mListenInterface != null) {
            mListenInterface.onIdentificationSuccess(song_gn);
            // Resets the attempt state only after the listener has the result.
            reInitialize();
        }
    }

    @Override
    public void onIdentificationFail(String status, SongGN song_gn) {
        // With no listener set, results are dropped and the attempt state is not reset.
        if (mListenInterface != null) {
            // Trace: the first failure calls startRecording, which reuses the task and opens a new
            // session since GNResultReady had stopped it, then idNow, and clears the flag; the
            // second failure is forwarded and reInitialize sets the flag back for the next
            // attempt.
            if (mIsFirstTry) {
                //try once more, just in case
                startRecording();
                idNow();

                mIsFirstTry = false;
            } else { //called already, exit
                mListenInterface.onIdentificationFail(status, song_gn);
                reInitialize();
            }
        }
    }

    /**
     * Resets only the bookkeeping; the existing task is kept and reused by the next
     * startRecording.
     */
    private void reInitialize() {
        mIsFirstTry = true;
        mIsRecording = false;
        mRecordingTime = 0;
    }
}
