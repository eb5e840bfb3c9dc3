// Replacement of the Foursquare client's Location: a venue's address, city and state.
package fi.foyt.foursquare.api.entities;

import org.json.JSONObject;

public class Location {

	private final String address;
	private final String city;
	private final String state;

	Location(JSONObject place) {
		address = place.optString("address", null);
		city = place.optString("city", null);
		state = place.optString("state", null);
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}
}
