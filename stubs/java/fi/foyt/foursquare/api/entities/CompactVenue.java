// Replacement of the Foursquare client's CompactVenue: a venue of stubs/data/places.json (its Foursquare id, name and location).
package fi.foyt.foursquare.api.entities;

import org.json.JSONObject;

public class CompactVenue {

	private final String id;
	private final String name;
	private final Location location;

	public CompactVenue(JSONObject place) {
		id = place.optString("foursquare_venue_id");
		name = place.optString("name");
		location = new Location(place);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Location getLocation() {
		return location;
	}
}
