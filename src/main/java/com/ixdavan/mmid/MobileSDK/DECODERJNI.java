/*
 * Fingerprints an audio file through a native decoder library. setSource picks the MP3, AAC or WAV
 * path for the file via MediaType, and getFingerprint then runs the matching native call and keeps
 * its status code for getErrorCode. If the library fails to load, only a log line is written, and
 * the native methods throw UnsatisfiedLinkError when first called.
 */
package com.ixdavan.mmid.MobileSDK;

import android.util.Log;

class DECODERJNI {
    private String filePath = null;
    private MediaType.GNMediaFileType fileType = MediaType.GNMediaFileType.SRC_UNKNOWN;
    private int error = 0;


    static {
        try {
            System.loadLibrary("gnmc_decoder.3.2.0.144");
        } catch (java.lang.UnsatisfiedLinkError e) {
            Log.e("JNI", "WARNING: Could not load libgnmc_decoder.so");
        }

    }

    protected boolean setSource(String source) {
        filePath = source;
        fileType = MediaType.getFileType(filePath);
        return (fileType != MediaType.GNMediaFileType.SRC_UNKNOWN);
    }

    protected String getFingerprint() {
        BlobHolder fp_blob_holder = new BlobHolder();
        switch (fileType) {
            case SRC_MP3:
                error = nativeGetFingerprintFromMP3(filePath, fp_blob_holder);
                break;
            case SRC_AAC:
                error = nativeGetFingerprintFromAAC(filePath, fp_blob_holder);
                break;
            case SRC_WAV:
                error = nativeGetFingerprintFromWAV(filePath, fp_blob_holder);
                break;
        }
        // A file type with no case leaves error unchanged and the blob null, so the result is
        // null.
        return (error == 0 && fp_blob_holder.blob != null) ? new String(fp_blob_holder.blob) : null;
    }

    protected int getErrorCode() {
        return error;
    }

    protected native int nativeGetFingerprintFromMP3(String file, Object fpHolder);

    protected native int nativeGetFingerprintFromAAC(String file, Object fpHolder);

    protected native int nativeGetFingerprintFromWAV(String file, Object fpHolder);

}
