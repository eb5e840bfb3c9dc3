/*
 * Pulls the song_source, prompt and description query parameters out of a URL string and carries
 * them between components as a Parcelable. The Parcel constructor reads the three strings in the
 * same order that writeToParcel writes them.
 */
package com.quavovel.soundtracking.models.v2;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class NewPostUrl implements Parcelable {
    public static final String TAG = "NewPostUrl";
    public String song_source;
    public String prompt;
    public String description;

    public NewPostUrl() {}

    public NewPostUrl(Parcel in) {
        this.song_source = in.readString();
        this.prompt = in.readString();
        this.description = in.readString();

    }

    /**
     * Any absent parameter stays null. Prompt and description then get one more URL-decoding pass,
     * which also turns "+" into a space.
     */
    public static NewPostUrl getFromStringUrl(String string_url) {
        NewPostUrl new_post_url = new NewPostUrl();
        Uri uri = Uri.parse(string_url);
        new_post_url.song_source = uri.getQueryParameter("song_source");
        new_post_url.prompt = uri.getQueryParameter("prompt");
        new_post_url.description = uri.getQueryParameter("description");

        try {
            // Prompt is decoded first. If it is null or holds a malformed percent escape, the
            // exception is swallowed and description keeps its undecoded value, but the object is
            // still returned.
            new_post_url.prompt = URLDecoder.decode(new_post_url.prompt, "UTF-8");
            new_post_url.description = URLDecoder.decode(new_post_url.description, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {

        } catch (IllegalArgumentException e) {

        }

        return new_post_url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.song_source);
        dest.writeString(this.prompt);
        dest.writeString(this.description);

    }

    public static final Parcelable.Creator<NewPostUrl> CREATOR = new Parcelable.Creator<NewPostUrl>() {
        @Override
        public NewPostUrl createFromParcel(Parcel source) {
            return new NewPostUrl(source);
        }

        @Override
        public NewPostUrl[] newArray(int size) {
            return new NewPostUrl[size];
        }
    };
}
