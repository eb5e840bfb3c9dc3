package com.ixdavan.mmid.MobileSDK;

import com.ixdavan.mmid.standin.RecognitionService;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The outcome of one search: a failure (an error code other than 0), a fingerprint no-match, or
 * responses with the best one first.
 */
public class GNSearchResult {
    /** no audio reached the search, as when there is no microphone */
    static final int NO_AUDIO = 3000;
    static final int WEBSERVICES_ERROR = 5000;

    private int errCode;
    private String errMessage;
    private boolean fingerprintNoMatch;
    private GNSearchResponse[] responses;

    GNSearchResult(int errCode, String errMessage) {
        this.errCode = errCode;
        this.errMessage = errMessage;
    }

    public boolean isFailure() {
        return errCode != 0;
    }

    public boolean isFingerprintSearchNoMatchStatus() {
        return fingerprintNoMatch;
    }

    public GNSearchResponse getBestResponse() {
        return (responses == null || responses.length == 0) ? null : responses[0];
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMessage() {
        return errMessage;
    }

    /**
     * Sends the PCM to the recognition service and turns its answer into a result. Cover art is
     * fetched here when content.coverArt is on, so this must run off the main thread; art that
     * can't be fetched is left out.
     */
    static GNSearchResult identify(byte[] pcm, GNAudioConfig audio, GNConfig config) {
        GNSearchResult result = new GNSearchResult(0, null);
        try {
            JSONObject song = RecognitionService.identify(pcm, audio.sampleRate, audio.bytesPerSample, audio.numChannels);
            if (song == null) {
                result.fingerprintNoMatch = true;
                return result;
            }
            GNCoverArt coverArt = null;
            JSONObject artUrls = song.optJSONObject("album_art_urls");
            if (config.getBooleanProperty("content.coverArt") && artUrls != null) {
                String size = config.getProperty("content.coverArt.sizePreference");
                coverArt = new GNCoverArt(artUrls.optString(size == null ? "medium" : size.toLowerCase(Locale.US)));
                if (coverArt.getData() == null)
                    coverArt = null;
            }
            JSONObject itunes = song.optJSONObject("itunes");
            GNLinkData[] trackLinkData = (itunes == null || !itunes.has("song_id")) ? null
                    : new GNLinkData[] { new GNLinkData("appletrackid", itunes.getString("song_id")) };
            String artist = song.getString("artist_display_name");
            result.responses = new GNSearchResponse[] { new GNSearchResponse("OK",
                    song.optString("album_name", null), null, artist, null, null,
                    artist, null, null,
                    song.getString("name"), song.optString("id", null), null,
                    coverArt, null, null, null, trackLinkData,
                    null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, null, null,
                    null, false, null) };
        } catch (Exception e) {
            return new GNSearchResult(WEBSERVICES_ERROR, "webservices error: " + e.getMessage());
        }
        return result;
    }
}
