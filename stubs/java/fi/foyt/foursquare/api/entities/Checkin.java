// Replacement of the Foursquare client's Checkin: a check-in the API made (callers read none of its fields).
package fi.foyt.foursquare.api.entities;

public class Checkin {
}
