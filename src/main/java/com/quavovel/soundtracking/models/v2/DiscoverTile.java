/*
 * Holds one discover tile read from JSON and lets it pass between Android components as a
 * Parcelable. getFromJson fills fields from whichever keys are present and hands the nested
 * "image_urls" object to ImageUrl. writeToParcel and the Parcel constructor move the same six
 * fields in one fixed order, which the two must share.
 */
package com.quavovel.soundtracking.models.v2;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverTile implements Parcelable {
    public String id;
    public String header;
    public String title;
    public String subtitle;
    public String target_url;
    public ImageUrl image_urls;

    public DiscoverTile() {}

    /**
     * Reads in exactly the order writeToParcel writes: five strings, then the image object.
     * Changing one side without the other shifts every later field.
     */
    public DiscoverTile(Parcel in) {

        this.id = in.readString();
        this.header = in.readString();
        this.title = in.readString();
        this.subtitle = in.readString();
        this.target_url = in.readString();
        this.image_urls = (ImageUrl) in.readParcelable(ImageUrl.class.getClassLoader());

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.header);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeString(this.target_url);
        // The image object is written along with its class marker, which is why the reader passes
        // ImageUrl's class loader.
        dest.writeParcelable(this.image_urls, flags);


    }


    public static DiscoverTile getFromJson(JSONObject json) throws JSONException {
        DiscoverTile tile = new DiscoverTile();


        if (json.has("id")) {
            tile.id = json.getString("id");
        }

        if (json.has("header")) {
            tile.header = json.getString("header");
        }

        if (json.has("title")) {
            tile.title = json.getString("title");
        }

        if (json.has("subtitle")) {
            tile.subtitle = json.getString("subtitle");
        }

        if (json.has("target_url")) {
            tile.target_url = json.getString("target_url");
        }

        if (json.has("image_urls")) {
            // A JSON null for "image_urls" makes getJSONObject throw out of this method.
            tile.image_urls = ImageUrl.getFromJson(json.getJSONObject("image_urls"));
        }

        return tile;
    }

    /**
     * Lets the platform rebuild tiles, either singly or as typed arrays.
     */
    public static final Parcelable.Creator<DiscoverTile> CREATOR = new Parcelable.Creator<DiscoverTile>() {
        @Override
        public DiscoverTile createFromParcel(Parcel source) {
            return new DiscoverTile(source);
        }

        @Override
        public DiscoverTile[] newArray(int size) {
            return new DiscoverTile[size];
        }
    };
}
