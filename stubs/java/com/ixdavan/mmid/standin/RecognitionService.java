// Stand-in for the music-recognition service, its native fingerprinter and local lookup: matches PCM to a song of stubs/data/songs.json.
package com.ixdavan.mmid.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipFile;

public class RecognitionService {
    private static final String SONGS = "stubs/data/songs.json";
    // RMS level of the first channel below which the audio counts as silence
    private static final double SILENCE_RMS = 100;

    /**
     * Null for silence. Otherwise the song whose index in songs.json is the audio's frequency in
     * hertz, counted from the zero crossings of the first channel, modulo the number of songs:
     * a 440 Hz tone gives song 440 % n.
     */
    public static JSONObject identify(byte[] pcm, int sampleRate, int bytesPerSample, int numChannels)
            throws IOException, JSONException {
        int frameBytes = bytesPerSample * numChannels;
        int frames = pcm.length / frameBytes;
        double energy = 0;
        int crossings = 0;
        boolean wasPositive = true;
        for (int i = 0; i < frames; i++) {
            int at = i * frameBytes;
            int sample = bytesPerSample == 1 ? ((pcm[at] & 0xff) - 128) << 8 : (short) ((pcm[at] & 0xff) | (pcm[at + 1] << 8));
            energy += (double) sample * sample;
            boolean positive = sample >= 0;
            if (i > 0 && positive != wasPositive)
                crossings++;
            wasPositive = positive;
        }
        if (frames == 0 || Math.sqrt(energy / frames) < SILENCE_RMS)
            return null;
        JSONArray songs = new JSONArray(new String(Files.readAllBytes(Paths.get(SONGS)), StandardCharsets.UTF_8));
        long hertz = Math.round(crossings * (double) sampleRate / (2.0 * frames));
        return songs.getJSONObject((int) (hertz % songs.length()));
    }

    /**
     * Ingests a lookup bundle, a path or file:// URI of a zip file: true when it opens and holds
     * entries.
     */
    public static boolean loadCache(String bundlePath) {
        try (ZipFile bundle = new ZipFile(bundlePath.replace("file://", ""))) {
            return bundle.size() > 0;
        } catch (IOException e) {
            return false;
        }
    }
}
