/*
 * Holds a place that can be a region, a neighborhood or a venue, stored in the places table.
 * Several getters fall back to other fields when their own is unset: getId falls back to the venue
 * id, getLat and getLon to the coordinates list, and the two type flags to false.
 * getRegionIdsString joins the region ids into one comma-separated value.
 */
package com.quavovel.soundtracking.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

@DatabaseTable(tableName = "places")
public class Place {

    @JsonIgnore
    @DatabaseField(id = true)
    Integer id_orm;


    @DatabaseField
    String id;
    /**
     * Returns the venue id when id is null, so a venue-only record still has an identifier. The
     * result is still null when both are unset.
     */
    public String getId() {
        if (id == null) {
            return foursquare_venue_id;
        }
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    @DatabaseField
    String name;
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @DatabaseField
    String formatted_address;
    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }


    /**
     * SERIALIZABLE stores the whole list as Java-serialized bytes in a single column.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    ArrayList<String> region_ids;
    public ArrayList<String> getRegion_ids() {
        return region_ids;
    }

    public void setRegion_ids(ArrayList<String> region_ids) {
        this.region_ids = region_ids;
    }


    /**
     * getLon reads index 0 and getLat reads index 1, so the list is taken as longitude first.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    ArrayList<Double> coordinates;

    ////////////////////////////////////////
    // venue object
    @DatabaseField
    String foursquare_venue_id;
    public String getFoursquare_venue_id() {
        return foursquare_venue_id;
    }

    public void setFoursquare_venue_id(String foursquare_venue_id) {
        this.foursquare_venue_id = foursquare_venue_id;
    }

    @DatabaseField
    String icon_url;
    public String getIcon_url() {
        return icon_url;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    @DatabaseField
    int distance;
    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    ////////////////////////////////////////

    @DatabaseField
    Boolean is_neighborhood;
    /**
     * A null flag reads as false here and in isVenue.
     */
    public Boolean isNeighborhood() {
        return is_neighborhood == null ? false : is_neighborhood.booleanValue();
    }

    public void setIsNeighborhood(Boolean isNeighborhood) {
        this.is_neighborhood = isNeighborhood;
    }

    @DatabaseField
    Boolean is_venue;
    public Boolean isVenue() {
        return is_venue == null ? false : is_venue.booleanValue();
    }

    public void setIsVenue(Boolean isVenue) {
        this.is_venue = isVenue;
    }


    @JsonIgnore
    @DatabaseField
    double lat = 0.0;

    /**
     * Returns null when the list is null and an empty string when the list is empty. For ["a",
     * "b"] it gives "a,b", with no comma after the last item.
     */
    public String getRegionIdsString() {
        String string = null;
        if (getRegion_ids() != null) {
            string = "";
            for (int i = 0; i < getRegion_ids().size(); i++) {
                if (i == getRegion_ids().size() - 1) {
                    string += getRegion_ids().get(i);
                } else {
                    string += getRegion_ids().get(i) + ",";
                }
            }
        }
        return string;
    }

    public double getLat() {
        // Here 0.0 means unset, so a place exactly at latitude 0 also falls back to the
        // coordinates. With coordinates [13.4, 52.5] this returns 52.5.
        if (lat == 0.0) {
            return coordinates != null ? coordinates.get(1) : 0.0;
        }
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    @JsonIgnore
    @DatabaseField
    double lon = 0.0;

    /**
     * Uses the same fallback as getLat but reads index 0. With [13.4, 52.5] this returns 13.4.
     */
    public double getLon() {
        if (lon == 0.0) {
            return coordinates != null ? coordinates.get(0) : 0.0;
        }
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public Integer getId_orm() {
        return id_orm;
    }

    public void setId_orm(Integer id_orm) {
        this.id_orm = id_orm;
    }
}
