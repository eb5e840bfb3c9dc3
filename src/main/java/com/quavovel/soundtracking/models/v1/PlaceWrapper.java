/*
 * Holds one Place in the field region, returned by getPlace.
 */
package com.quavovel.soundtracking.models.v1;

public class PlaceWrapper {

    Place region;

    public Place getPlace() {
        return region;
    }
}
