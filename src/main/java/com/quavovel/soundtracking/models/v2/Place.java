/*
 * Represents a place, region or venue read from JSON and passed between components as a
 * Parcelable. The string overload parses a response, picks the first envelope present among
 * "place", "region" and "venue", and passes it to the JSONObject overload, which copies each
 * present key. The Parcel constructor and writeToParcel move the six strings, two flags and the
 * coordinate pair in one shared order.
 */
package com.quavovel.soundtracking.models.v2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Place implements Parcelable {
    public String id;
    public String name;
    public String formatted_address;
    public String icon_url;
    public String foursquare_venue_id;
    public String region_ids;
    /**
     * Both flags default to false and stay false when the key is absent or JSON null.
     */
    public boolean is_neighborhood = false;
    public boolean is_venue = false;
    /**
     * Starts empty rather than null, so size checks work even when no coordinates were read.
     */
    public List<Double> coordinates = new ArrayList<>(2);

    public Place() {}

    public Place(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.formatted_address = in.readString();
        this.icon_url = in.readString();
        this.foursquare_venue_id = in.readString();
        this.region_ids = in.readString();
        // Flags travel as single bytes: 1 for true, 0 for false.
        this.is_neighborhood = in.readByte() == 1;
        this.is_venue = in.readByte() == 1;

        // A count of zero means no coordinates follow. Any positive count is followed by exactly
        // two doubles.
        int N = in.readInt();
        if (N > 0) {
            this.coordinates.add(in.readDouble());
            this.coordinates.add(in.readDouble());

        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.formatted_address);
        dest.writeString(this.icon_url);
        dest.writeString(this.foursquare_venue_id);
        dest.writeString(this.region_ids);
        dest.writeByte((byte) (this.is_neighborhood ? 1 : 0));
        dest.writeByte((byte) (this.is_venue ? 1 : 0));
        // Writes the count and then only the first two values. For example, [40.7, -74.0] becomes
        // 2, 40.7, -74.0.
        int N = this.coordinates.size();
        dest.writeInt(N);
        if (N > 0) {
            dest.writeDouble(this.coordinates.get(0));
            dest.writeDouble(this.coordinates.get(1));
        }

    }

    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel source) {
            return new Place(source);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    public static Place getFromJson(String response_string) {
        Place place = null;

        try {

            JSONObject response_json = new JSONObject(response_string);
            // Envelopes are checked in this order, so a response holding both "place" and "venue"
            // yields the place. If none is present, the top-level object itself is parsed.
            if (response_json.has("place"))
                response_json = response_json.getJSONObject("place");
            else if (response_json.has("region"))
                response_json = response_json.getJSONObject("region");
            else if (response_json.has("venue"))
                response_json = response_json.getJSONObject("venue");

            place = Place.getFromJson(response_json);


        }catch (JSONException ex) {
            // Returns null when the text is not valid JSON or a present value has the wrong type.
            ex.printStackTrace();

        }

        return place;

    }

    public static Place getFromJson(JSONObject json) throws JSONException {
        Place place = new Place();

        if (json.has("id")) {
            place.id = json.getString("id");
        }

        if (json.has("name")) {
            place.name = json.getString("name");
        }

        if (json.has("formatted_address")) {
            place.formatted_address = json.getString("formatted_address");
        }

        if (json.has("icon_url")) {
            place.icon_url = json.getString("icon_url");
        }

        if (json.has("region_ids")) {
            place.region_ids = json.getString("region_ids");
        }

        if (json.has("foursquare_venue_id")) {
            place.foursquare_venue_id = json.getString("foursquare_venue_id");
        }

        // The isNull check keeps a JSON null away from getBoolean, which would throw on it.
        if (json.has("is_neighborhood") && !json.isNull("is_neighborhood")) {
            place.is_neighborhood = json.getBoolean("is_neighborhood");
        }

        if (json.has("is_venue") && !json.isNull("is_venue")) {
            place.is_venue = json.getBoolean("is_venue");
        }

        // A fresh list receives every array element in order, replacing the empty default.
        if (json.has("coordinates") && !json.isNull("coordinates")) {
            JSONArray coordinates_array = json.getJSONArray("coordinates");
            place.coordinates = new ArrayList<>();
            for (int i = 0; i < coordinates_array.length(); i++) {
                place.coordinates.add(coordinates_array.getDouble(i));
            }

        }

        return place;
    }

}
