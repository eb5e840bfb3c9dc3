package com.quavovel.soundtracking.models.v2;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One image at several sizes. Sizes missing from the JSON stay null.
 */
public class ImageUrl implements Parcelable {
    public String thumb;
    public String small;
    public String medium;
    public String large;
    public String original;

    public ImageUrl() {}

    /**
     * Reads the sizes in the order writeToParcel writes them.
     */
    public ImageUrl(Parcel in) {
        this.thumb = in.readString();
        this.small = in.readString();
        this.medium = in.readString();
        this.large = in.readString();
        this.original = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.thumb);
        dest.writeString(this.small);
        dest.writeString(this.medium);
        dest.writeString(this.large);
        dest.writeString(this.original);
    }

    public static ImageUrl getFromJson(JSONObject json) throws JSONException {
        ImageUrl image_url = new ImageUrl();

        if (json.has("thumb")) {
            image_url.thumb = json.getString("thumb");
        }

        if (json.has("small")) {
            image_url.small = json.getString("small");
        }

        if (json.has("medium")) {
            image_url.medium = json.getString("medium");
        }

        if (json.has("large")) {
            image_url.large = json.getString("large");
        }

        if (json.has("original")) {
            image_url.original = json.getString("original");
        }

        return image_url;
    }

    public static final Parcelable.Creator<ImageUrl> CREATOR = new Parcelable.Creator<ImageUrl>() {
        @Override
        public ImageUrl createFromParcel(Parcel source) {
            return new ImageUrl(source);
        }

        @Override
        public ImageUrl[] newArray(int size) {
            return new ImageUrl[size];
        }
    };
}
