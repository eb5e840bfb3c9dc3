/*
 * Runs one microphone-to-recognizer session for music identification and turns the SDK callbacks
 * into ListenInterface calls. startOperation opens a recognize session and then starts the
 * microphone; each audio buffer goes to the stream and to the listener as a sample. idNow asks the
 * stream for a result, and GNResultReady stops the session and reports success with a SongGN or a
 * failure. A buffer error is retried once after two seconds, and a second error in a row is
 * reported as a failure. isOperationRunning and retriedAfterError carry this state between the
 * calls and callbacks.
 */
package com.quavovel.soundtracking.musicid;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import com.ixdavan.mmid.MobileSDK.GNAudioConfig;
import com.ixdavan.mmid.MobileSDK.GNAudioSourceDelegate;
import com.ixdavan.mmid.MobileSDK.GNAudioSourceMic;
import com.ixdavan.mmid.MobileSDK.GNOperationStatusChanged;
import com.ixdavan.mmid.MobileSDK.GNRecognizeStream;
import com.ixdavan.mmid.MobileSDK.GNSearchResult;
import com.ixdavan.mmid.MobileSDK.GNSearchResultReady;
import com.ixdavan.mmid.MobileSDK.GNStatus;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.models.v1.SongGN;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Logger;

public class GNRecognizeStreamOperationTask 
        implements GNSearchResultReady, GNOperationStatusChanged, GNAudioSourceDelegate {
    
    public final static String TAG = "GNRecognizeStreamOperationTask";

    GNRecognizeStream gnRecognizePCM = null;
    GNAudioSourceMic gnAudioSourceMic = null;
    GNAudioConfig audioConfig = null;
    /**
     * Blocks a second startOperation while a session is open; stopOperation resets it.
     */
    boolean isOperationRunning = false;
    /**
     * Set by the first buffer error and cleared by the next good buffer, so only an unbroken run
     * of two errors ends in failure.
     */
    boolean retriedAfterError = false;
    Context mContext;
    ListenInterface mListenInterface;

//----------------------------------------------------------
    // Initialize the audio config and recognize stream
    public GNRecognizeStreamOperationTask(Context ctx, ListenInterface listen_interface) throws Exception {
        int sample_rate;
        // Devices whose ABI string contains "v7a" record at 44100 Hz; all others use 22050 Hz.
        if (Build.CPU_ABI != null && Build.CPU_ABI.contains("v7a")) {
            sample_rate = 44100;
        } else { //older devices
            sample_rate = 22050;
        }

        // audioConfig (sample rate in hertz, bytes per sample, number of channels)
        audioConfig = new GNAudioConfig(sample_rate, 2, 1);

        // Takes the shared config from the ListenInstance singleton, which builds it without the
        // cache if it does not exist yet.
        gnRecognizePCM = new GNRecognizeStream(ListenInstance.get(ctx).getConfig());

        // audioSrc - note the 'this' argument
        gnAudioSourceMic = new GNAudioSourceMic(audioConfig, this);
        this.mContext = ctx;
        this.mListenInterface = listen_interface;
    }

    // Start the recognize session and begin recording from the microphone
    public void startOperation() {

        // A repeated call while recording does nothing, so no second session is opened.
        if (isOperationRunning) {
            return;
        }
        
        // indicate our audioConfig before audio bytes are written
        gnRecognizePCM.startSession(this, audioConfig);

        try {
            // begin pulling audio from the Microphone
            if (gnAudioSourceMic == null) {
                gnAudioSourceMic = new GNAudioSourceMic(audioConfig, this);
            } 

            gnAudioSourceMic.startRecording();
            isOperationRunning = true;
        } catch (Exception e) {
            isOperationRunning = false;
            e.printStackTrace();
            // Closes the session opened above, because recording never started.
            stopOperation();
        }
    }

    /**
     * Only a NullPointerException is caught, and it is reported straight to the listener as a
     * failure; when that listener is ListenInstance, this can trigger its single retry.
     */
    public void idNow() {
        try {
            gnRecognizePCM.idNow();
        } catch (NullPointerException e) {
            Logger.e(TAG, "idNow failed because gnRecognizePCM is null or IxdaVan encountered a NullPointerException");
            e.printStackTrace();
            mListenInterface.onIdentificationFail("id failed", null);
        }
    }

    public void cancelIdNow() {
        if (gnRecognizePCM != null) {
            gnRecognizePCM.cancelIdNow();
        }
    }
    
    /**
     * Stops the microphone if one exists and ends the session; gnRecognizePCM is set in the
     * constructor.
     */
    public void stopOperation() {
        if (gnAudioSourceMic != null) gnAudioSourceMic.stopRecording();
        gnRecognizePCM.stopSession();
        isOperationRunning = false;
    }

    /// 
    /// This is a callback. We are invoked by the microphone source with audio data.
    ///
    @Override
    public void audioBufferReady(byte[] data, boolean isError) {
        // A good buffer resets the retry flag, so each new run of errors gets one retry.
        if (!isError) {
            retriedAfterError = false;
            gnRecognizePCM.writeBytes(data);
            mListenInterface.updateSample(data);
        } else if (retriedAfterError) {
            Logger.e(TAG, "audioBufferReady error after retry");

            stopOperation();
            // The failure is posted to the main looper so the listener runs on the main thread.
            new Handler(mContext.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListenInterface.onIdentificationFail("id failed", null);
                }
            });
        } else {
            //try again after 2sec
            Logger.e(TAG, "audioBufferReady error, retrying");

            // Trace: first error sets the flag and stops, then 2000 ms later the session restarts
            // and idNow is called; if the next buffer also fails, the branch above reports the
            // failure.
            retriedAfterError = true;
            stopOperation();
            final Handler h = new Handler(mContext.getMainLooper());
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    Logger.w(TAG, "Music ID : RETRY");
                    startOperation();
                    idNow();
                }
            };
            h.postDelayed(r, 2000);
        }
    }

    /// 
    /// This is a callback. We are invoked by the gnRecognizePCM object 
    /// GNStatusChanged() as the recognition operation progresses.
    ///
    @Override
    public void GNStatusChanged(GNStatus status)
    {
        // Forwards the status name as text with clear_status set to false.
        mListenInterface.updateStatus(status.getStatus().toString(), false);
    }

    @Override
    ///
    /// This is a callback. We are invoked by the gnRecognizePCM object 
    /// GNResultReady() when the recognition operation has a result.
    ///
    public void GNResultReady(GNSearchResult result) {
        // The session is stopped before reporting, so the listener can start a new one right away.
        stopOperation();

        if (result == null) {
            mListenInterface.onIdentificationFail("id failed", null);

        } else if (result.isFailure() || result.isFingerprintSearchNoMatchStatus() || result.getBestResponse() == null) {
                // Reached on an explicit failure, a fingerprint no-match, or a result without a
                // best response; the error code is logged and sent as an instrumentation event.
                Logger.e(TAG, "Ixdavan error code: " + result.getErrCode());

                Instrumentation.fireKeyValue("Music ID Error", "error code", String.valueOf(result.getErrCode()));
                
            if (result.getErrCode() == 3000) { //NO microphone available on device
                Toast t = Toast.makeText(mContext, R.string.error_device_no_mic, Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER_VERTICAL, 0, -50);
                t.show();
                mListenInterface.onIdentificationFail("no microphone", null);
                return;
            } else {
                mListenInterface.onIdentificationFail("id failed", null);
            }

        } else { //id success
            // Success wraps the best response in a SongGN for the listener.
            SongGN songGN = new SongGN(result.getBestResponse());
            mListenInterface.onIdentificationSuccess(songGN);
        }
    }

    /**
     * Replaces the callback target; later buffers and results go to the new listener.
     */
    public void setListenInterface(ListenInterface listen_interface) {
        this.mListenInterface = listen_interface;
    }
}
