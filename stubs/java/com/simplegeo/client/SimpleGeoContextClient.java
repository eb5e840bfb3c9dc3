// Replacement of the SimpleGeo context client: the neighbourhood and regions of a point, answered from stubs/data/places.json.
package com.simplegeo.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleGeoContextClient {

	private static final float RADIUS_METERS = 5000;
	private static final SimpleGeoContextClient instance = new SimpleGeoContextClient();

	public static SimpleGeoContextClient getInstance() {
		return instance;
	}

	// Answers are made on the device, so no separate client signs requests.
	public SimpleGeoContextClient getHttpClient() {
		return this;
	}

	public void setToken(String key, String secret) {
	}

	// The regions of the nearest place within RADIUS_METERS as "features", and its city and state as "address";
	// an empty map when no place is that near.
	public HashMap<String, Object> getContext(double lat, double lon) throws IOException {
		HashMap<String, Object> context = new HashMap<String, Object>();
		try {
			JSONArray places = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/data/places.json")), "UTF-8"));
			JSONObject nearest = null;
			float nearestDistance = RADIUS_METERS;
			float[] distance = new float[1];
			for (int i = 0; i < places.length(); i++) {
				JSONObject place = places.getJSONObject(i);
				android.location.Location.distanceBetween(lat, lon, place.getDouble("lat"), place.getDouble("lng"), distance);
				if (distance[0] <= nearestDistance) {
					nearest = place;
					nearestDistance = distance[0];
				}
			}
			if (nearest == null) {
				return context;
			}
			JSONArray ids = nearest.getJSONArray("region_ids");
			JSONArray names = nearest.getJSONArray("region_names");
			JSONArray features = new JSONArray();
			for (int i = 0; i < ids.length(); i++) {
				String id = ids.getString(i);
				JSONObject classifier = new JSONObject().put("type", "Region").put("subcategory", "").put("category",
						id.equals(nearest.getString("neighborhood_id")) ? "Neighborhood" : "Municipal");
				features.put(new JSONObject().put("name", names.getString(i)).put("handle", id).put("href", "/regions/" + id)
						.put("bounds", bounds(places, id)).put("classifiers", new JSONArray().put(classifier)));
			}
			context.put("features", features);
			context.put("address", new JSONObject().put("properties",
					new JSONObject().put("city", nearest.getString("city")).put("state", nearest.getString("state"))));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return context;
	}

	// [west, south, east, north] around the places of the region.
	private static JSONArray bounds(JSONArray places, String regionId) throws JSONException {
		double[] b = { 180, 90, -180, -90 };
		for (int i = 0; i < places.length(); i++) {
			JSONObject place = places.getJSONObject(i);
			JSONArray ids = place.getJSONArray("region_ids");
			for (int j = 0; j < ids.length(); j++) {
				if (ids.getString(j).equals(regionId)) {
					b[0] = Math.min(b[0], place.getDouble("lng"));
					b[1] = Math.min(b[1], place.getDouble("lat"));
					b[2] = Math.max(b[2], place.getDouble("lng"));
					b[3] = Math.max(b[3], place.getDouble("lat"));
				}
			}
		}
		return new JSONArray().put(b[0]).put(b[1]).put(b[2]).put(b[3]);
	}
}
