/*
 * Represents a song read from JSON, with optional nested objects for album art and three provider
 * records, and passes it between components as a Parcelable. The string overload parses text,
 * unwraps an optional "song" envelope and calls the JSONObject overload, which copies each present
 * key. The Parcel constructor and writeToParcel move five strings and four nested objects in one
 * shared order.
 */
package com.quavovel.soundtracking.models.v2;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavovel.soundtracking.models.v2.providers.Itunes;
import com.quavovel.soundtracking.models.v2.providers.Rdio;
import com.quavovel.soundtracking.models.v2.providers.Spotify;

import org.json.JSONException;
import org.json.JSONObject;

public class Song implements Parcelable {

    public String id;
    public String name;
    public String album_name;
    public String artist_display_name;
    public String release_date;
    public ImageUrl album_art_urls;
    public Itunes itunes;
    public Rdio rdio;
    public Spotify spotify;
    /**
     * Playback state exists only locally. It is neither parcelled nor read from JSON, so a rebuilt
     * or freshly parsed song starts at NULL.
     */
    public SongState song_state = SongState.NULL;

    public Song() {}

    /**
     * Field initialisers run before this body, so song_state is already NULL here. The reading
     * order must match writeToParcel exactly.
     */
    public Song(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.album_name = in.readString();
        this.artist_display_name = in.readString();
        this.release_date = in.readString();

        this.album_art_urls = in.readParcelable(ImageUrl.class.getClassLoader());
        this.itunes = in.readParcelable(Itunes.class.getClassLoader());
        this.rdio = in.readParcelable(Rdio.class.getClassLoader());
        this.spotify = in.readParcelable(Spotify.class.getClassLoader());

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.album_name);
        dest.writeString(this.artist_display_name);
        dest.writeString(this.release_date);

        // Each nested object is written with its class marker, so the reader can pass the matching
        // class loader. Null fields come back as null.
        dest.writeParcelable(this.album_art_urls, flags);
        dest.writeParcelable(this.itunes, flags);
        dest.writeParcelable(this.rdio, flags);
        dest.writeParcelable(this.spotify, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * NULL is the starting value for every song. The other states are set only from outside this
     * class.
     */
    public enum SongState {
        NULL,
        BUFFERING,
        PLAYING,
        PAUSED,
        ERROR
    }

    public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {

        @Override
        public Song createFromParcel(Parcel source) {
            return new Song(source);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    public static Song getFromJson(String response_string) {
        Song song = null;

        try {

            JSONObject response_json = new JSONObject(response_string);
            if (response_json.has("song"))
                response_json = response_json.getJSONObject("song");

            song = Song.getFromJson(response_json);


        }catch (JSONException ex) {
            // Returns null when the text is not valid JSON or a nested value has the wrong type.
            ex.printStackTrace();

        }

        return song;

    }


    public static Song getFromJson(JSONObject json) throws JSONException {
        Song song = new Song();

        if (json.has("id")) {
            song.id = json.getString("id");
        }

        if (json.has("name")) {
            song.name = json.getString("name");
        }

        if (json.has("album_name")) {
            song.album_name = json.getString("album_name");
        }

        if (json.has("artist_display_name")) {
            song.artist_display_name = json.getString("artist_display_name");
        }

        if (json.has("release_date")) {
            song.release_date = json.getString("release_date");
        }

        // A JSON null for this key makes getJSONObject throw. The string overload turns that into
        // a null result.
        if (json.has("album_art_urls")) {
            song.album_art_urls = ImageUrl.getFromJson(json.getJSONObject("album_art_urls"));
        }

        // JSON null is skipped for each provider key, leaving that field null, so a song without a
        // given provider still parses.
        if (json.has("itunes") && !json.isNull("itunes")) {
            song.itunes = Itunes.getFromJson(json.getJSONObject("itunes"));
        }

        if (json.has("rdio") && !json.isNull("rdio")) {
            song.rdio = Rdio.getFromJson(json.getJSONObject("rdio"));
        }

        if (json.has("spotify") && !json.isNull("spotify")) {
            song.spotify = Spotify.getFromJson(json.getJSONObject("spotify"));
        }

        return song;

    }


}
