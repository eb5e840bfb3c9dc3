// Replacement of the Foursquare client's FoursquareApi: venue search from stubs/data/places.json; check-ins go to the Foursquare API's local replacement.
package fi.foyt.foursquare.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.github.droidfu.http.BetterHttp;

import fi.foyt.foursquare.api.entities.Checkin;
import fi.foyt.foursquare.api.entities.CompactVenue;
import fi.foyt.foursquare.api.entities.VenuesSearchResult;

public class FoursquareApi {

	private static final float RADIUS_METERS = 5000;
	private String oAuthToken;

	/**
	 * The client id, secret and redirect URL are ignored here, while the Foursquare client keeps
	 * them for its OAuth calls; only the token given to setoAuthToken is ever sent.
	 */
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
		// Only ll and query are used; llAcc, alt, limit, intent, categoryId and the other
		// arguments, which the Foursquare client sends with the search, are ignored here, so the
		// venue list is never capped by limit.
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

	// Checks in at the venue through the Foursquare API's local replacement (BetterHttp's EXTERNAL_API_BASE); a refused
	// check-in comes back as the meta's errorDetail and no result.
	public Result<Checkin> checkinsAdd(String venueId, String venue, String shout, String broadcast, String ll,
			Double llAcc, Double alt, Double altAcc) throws FoursquareApiException {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("venueId", venueId));
		form.add(new BasicNameValuePair("shout", shout));
		form.add(new BasicNameValuePair("broadcast", broadcast));
		form.add(new BasicNameValuePair("ll", ll));
		form.add(new BasicNameValuePair("oauth_token", oAuthToken));
		try {
			JSONObject answer = new JSONObject(BetterHttp.post("https://api.foursquare.com/v2/checkins/add",
					new UrlEncodedFormEntity(form, "UTF-8")).send().getResponseBodyAsString());
			String error = answer.getJSONObject("meta").optString("errorDetail", null);
			return new Result<Checkin>(new ResultMeta(error), error == null ? new Checkin() : null);
		} catch (IOException | JSONException e) {
			throw new FoursquareApiException(e);
		}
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
