/*
 * Caches a place search result in the place_list table. The response is kept as raw JSON text,
 * together with the query, the time it was made and the position it was made from. isExpired
 * decides whether the cached entry can still be reused. The parsed lists have no database column,
 * so they are not restored when a row is read back.
 */
package com.quavovel.soundtracking.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

@DatabaseTable(tableName = "place_list")
public class PlaceList {

    public PlaceList() {}

    public PlaceList(String json, String query, long query_time_ms, double lat, double lon) {
        this.query = query;
        this.query_time_ms = query_time_ms;
        this.placesJSON = json;
        this.lat = lat;
        this.lon = lon;
    }

    @JsonIgnore
    @DatabaseField(generatedId = true)
    private int id;
    public int getId() {
        return id;
    }

    @JsonIgnore
    @DatabaseField
    String placesJSON;

    ArrayList<Place> places;
    ArrayList<Place> regions;
    ArrayList<Place> venues;
    /**
     * Returns places, else regions, else venues. The result is null when none of the three is set.
     */
    public ArrayList<Place> getPlaces() {
        if (places == null) {
            return regions == null ? venues : regions;
        }
        return places;
    }
    public String getPlacesJSON() {
        return placesJSON;
    }
    public void setPlacesJSON(String placesJSON) {
        this.placesJSON = placesJSON;
    }


    @JsonIgnore
    public static final String QUERY_FIELD_NAME = "query";
    @JsonIgnore
    @DatabaseField
    String query;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @JsonIgnore
    @DatabaseField
    long query_time_ms;

    public long getQuery_time_ms() {
        return query_time_ms;
    }

    public void setQuery_time_ms(long query_time_ms) {
        this.query_time_ms = query_time_ms;
    }

    // expired after one day or when the location changed
    public boolean isExpired(double lat, double lon) {
        // 86400000 ms is 24 × 60 × 60 × 1000. The position test uses exact equality, so any change
        // in lat or lon, however small, expires the entry. Either condition alone is enough.
        return (System.currentTimeMillis() >=
                query_time_ms + 86400000L) ||
                (lat != this.lat || lon != this.lon);
    }

    @JsonIgnore
    @DatabaseField
    double lat;

    @JsonIgnore
    @DatabaseField
    double lon;

}
