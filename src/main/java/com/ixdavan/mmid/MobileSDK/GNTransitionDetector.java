/*
 * Wraps a native audio transition detector: a static block loads the library, the constructor
 * creates the native state, detectTransition is used on buffers, and release frees it.
 */
package com.ixdavan.mmid.MobileSDK;

import android.util.Log;

class GNTransitionDetector {
    
    static {
          
      // With the shown version, the name becomes gntransition_detector.3.2.0.144; an empty version
      // leaves no suffix.
      String libName = "gntransition_detector" + (GNVersion.GNLibraryVersion.length() != 0 ? "." + GNVersion.GNLibraryVersion : GNVersion.GNLibraryVersion);  
      System.loadLibrary(libName);
        
    }
    
    GNTransitionDetector (GNAudioConfig audio) {
    	
    	
        short        ch    = (short)audio.numChannels;
        int          rate  = audio.sampleRate;
        int          bytes = audio.bytesPerSample;
        // Holds 4096 samples per channel. For example, 2 bytes and 2 channels give 16384.
        int          size  = bytes * 4096 * ch;
    	
        TD_error error;
        // map the native result code; unknown codes are treated as a generic error
        switch (create(ch, rate, bytes, size)) {
            case 0:
                error = TD_error.TD_Success;
                break;
            case 1:
                error = TD_error.TD_error;
                break;
            case 2:
                error = TD_error.TD_NullPtr;
                break;
            case 3:
                error = TD_error.TD_FailedMalloc;
                break;
            case 4:
                error = TD_error.TD_Underflow;
                break;
            default:
                error = TD_error.TD_error;
                break;
        }
    	
    	// A failure is only logged, and the object is still constructed.
    	if (error != TD_error.TD_Success) {
    		Log.e("Transition detector init", error.toString());
    	}
    }
    
    protected boolean detectTransition (byte[] buffer) {
    	
    	// True only when the native call returns 1.
    	return detect(buffer, buffer.length) == 1;
    }
    
    protected void release() {
    	
    	destroy();
    }
    
    enum TD_error {
		TD_Success,
		TD_error,
		TD_NullPtr,
		TD_FailedMalloc,		// unable to allocate memory
		TD_Underflow
	}

    private native int   create(short ch, int rate, int bytes, int size);
    private native int   detect(byte[] buffer, int count);  
    private native void  destroy();


}
