// Replacement of the Foursquare client's FoursquareApi: venue search and check-in answered from stubs/data/places.json; nothing leaves the device.
package fi.foyt.foursquare.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fi.foyt.foursquare.api.entities.Checkin;
import fi.foyt.foursquare.api.entities.CompactVenue;
import fi.foyt.foursquare.api.entities.VenuesSearchResult;

public class FoursquareApi {

	private static final float RADIUS_METERS = 5000;
	private String oAuthToken;

	public FoursquareApi(String clientId, String clientSecret, String redirectUrl) {
	}

	public void setoAuthToken(String oAuthToken) {
		this.oAuthToken = oAuthToken;
	}

	public String getOAuthToken() {
		return oAuthToken;
	}

	// Venues within RADIUS_METERS of ll ("lat,lng") whose name or category holds the query, nearest first.
	public Result<VenuesSearchResult> venuesSearch(String ll, Double llAcc, Double alt, Double altAcc, String query,
			Integer limit, String intent, String categoryId, String url, String providerId, String linkedId)
			throws FoursquareApiException {
		String[] point = ll.split(",");
		double lat = Double.parseDouble(point[0]);
		double lng = Double.parseDouble(point[1]);
		JSONArray places = places();
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < places.length(); i++) {
			JSONObject place = places.optJSONObject(i);
			String text = (place.optString("name") + " " + place.optString("category")).toLowerCase();
			if (distance(lat, lng, place) <= RADIUS_METERS && (query == null || text.contains(query.toLowerCase()))) {
				found.add(place);
			}
		}
		found.sort(Comparator.comparingDouble(place -> distance(lat, lng, place)));
		CompactVenue[] venues = new CompactVenue[found.size()];
		for (int i = 0; i < venues.length; i++) {
			venues[i] = new CompactVenue(found.get(i));
		}
		return new Result<VenuesSearchResult>(new ResultMeta(null), new VenuesSearchResult(venues));
	}

	public Result<Checkin> checkinsAdd(String venueId, String venue, String shout, String broadcast, String ll,
			Double llAcc, Double alt, Double altAcc) throws FoursquareApiException {
		JSONArray places = places();
		for (int i = 0; i < places.length(); i++) {
			if (places.optJSONObject(i).optString("foursquare_venue_id").equals(venueId)) {
				return new Result<Checkin>(new ResultMeta(null), new Checkin());
			}
		}
		return new Result<Checkin>(new ResultMeta("No venue with id " + venueId), null);
	}

	private static float distance(double lat, double lng, JSONObject place) {
		float[] result = new float[1];
		android.location.Location.distanceBetween(lat, lng, place.optDouble("lat"), place.optDouble("lng"), result);
		return result[0];
	}

	private static JSONArray places() throws FoursquareApiException {
		try {
			return new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/data/places.json")), "UTF-8"));
		} catch (IOException | JSONException e) {
			throw new FoursquareApiException(e);
		}
	}
}
