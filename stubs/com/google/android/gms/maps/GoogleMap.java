// Stand-in for the Google Maps SDK's GoogleMap: keeps markers, camera and listeners in memory and
// draws no map. Its fragment's view shows the camera, one row per titled marker (tap: marker click,
// by default its info window) and the open info window (tap: info window click). Callbacks run on
// the main thread.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private LinearLayout view;
	private LatLng target = new LatLng(0, 0);
	private float zoom = 2;
	private boolean myLocationEnabled;
	private Marker infoWindowMarker;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMarkerClickListener markerClickListener;
	private InfoWindowAdapter infoWindowAdapter;

	GoogleMap() {
	}

	void attach(LinearLayout view) {
		this.view = view;
		render();
	}

	/** The map has nothing to load: the callback runs on the next main-thread turn. */
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		main.post(new Runnable() {
			@Override
			public void run() {
				callback.onMapLoaded();
			}
		});
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, 0, null);
	}

	/**
	 * durationMs is ignored and the camera changes at once; the Maps SDK moves it over that time
	 * before onFinish.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		if (update.target != null)
			target = update.target;
		if (!Float.isNaN(update.zoom))
			zoom = update.zoom;
		render();
		if (callback != null)
			main.post(new Runnable() {
				@Override
				public void run() {
					callback.onFinish();
				}
			});
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/**
	 * Only shown as a note in the camera line; the Maps SDK also shows a location layer.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		render();
		return marker;
	}

	public void clear() {
		markers.clear();
		infoWindowMarker = null;
		render();
	}

	/** Opens the marker's info window (called by Marker.showInfoWindow). */
	public void showInfoWindow(Marker marker) {
		infoWindowMarker = marker;
		render();
	}

	private void render() {
		if (view == null)
			return;
		view.removeAllViews();
		TextView camera = new TextView(view.getContext());
		camera.setText(String.format("%.5f, %.5f  zoom %.1f%s", target.latitude, target.longitude, zoom,
				myLocationEnabled ? "  (my location)" : ""));
		view.addView(camera);
		for (final Marker marker : markers) {
			if (marker.getTitle() == null)
				continue;
			TextView row = new TextView(view.getContext());
			row.setText(marker.getTitle());
			if (marker.getIcon() != null && marker.getIcon().getBitmap() != null)
				row.setCompoundDrawablesWithIntrinsicBounds(
						new BitmapDrawable(view.getResources(), marker.getIcon().getBitmap()), null, null, null);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unclaimed clicks only open the info window; the Maps SDK by default also
					// centres the camera on the marker.
					if (markerClickListener == null || !markerClickListener.onMarkerClick(marker))
						marker.showInfoWindow();
				}
			});
			view.addView(row);
		}
		if (infoWindowMarker != null) {
			final Marker marker = infoWindowMarker;
			View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
			if (window == null && infoWindowAdapter != null)
				window = infoWindowAdapter.getInfoContents(marker);
			if (window == null) {
				window = new TextView(view.getContext());
				((TextView) window).setText(marker.getTitle());
			}
			if (window.getParent() != null)
				((ViewGroup) window.getParent()).removeView(window);
			window.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (infoWindowClickListener != null)
						infoWindowClickListener.onInfoWindowClick(marker);
				}
			});
			// Added as a live view, whereas the Maps SDK draws the info window as a still image.
			view.addView(window);
		}
	}
}
