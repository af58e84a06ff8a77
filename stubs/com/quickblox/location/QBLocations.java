/* Replaces the QuickBlox SDK's location calls; locations are kept by the backend replacement server. */
package com.quickblox.location;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.server.Http;
import com.quickblox.location.model.QBLocation;
import com.quickblox.location.request.QBLocationRequestBuilder;

import org.json.JSONArray;

import java.util.ArrayList;

public class QBLocations {
	static void save(final QBLocation l, QBEntityCallback<QBLocation> callback) {
		Http.async(callback, new Http.Task<QBLocation>() {
			public QBLocation run() throws Exception {
				return QBLocation.fromJson(Http.call("location", "user", Http.userId, "id", l.getId(), "latitude", l.getLatitude(),
						"longitude", l.getLongitude(), "status", l.getStatus()).getJSONObject("location"));
			}
		});
	}

	/**
	 * Creating goes through the same call as updating, so the server gets a null id for a new
	 * location, which org.json leaves out of the request; the SDK uses a separate create request.
	 */
	public static void createLocation(QBLocation location, QBEntityCallback<QBLocation> callback) {
		save(location, callback);
	}

	public static void updateLocation(QBLocation location, QBEntityCallback<QBLocation> callback) {
		save(location, callback);
	}

	public static void getLocations(final QBLocationRequestBuilder b, QBEntityCallback<ArrayList<QBLocation>> callback) {
		Http.async(callback, new Http.Task<ArrayList<QBLocation>>() {
			public ArrayList<QBLocation> run() throws Exception {
				JSONArray a = Http.call("locations", "latitude", b.lat, "longitude", b.lng, "per_page", b.perPage, "last_only", b.lastOnly,
						"has_status", b.hasStatus, "sort", b.sort == null ? null : b.sort.name(), "desc", b.order == com.quickblox.location.request.SortOrder.DESCENDING)
						.getJSONArray("items");
				ArrayList<QBLocation> l = new ArrayList<QBLocation>();
				for (int i = 0; i < a.length(); i++)
					l.add(QBLocation.fromJson(a.getJSONObject(i)));
				return l;
			}
		});
	}
}
