package com.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One location fix from GPS or the network, whichever answers first. When neither answers within
 * the timeout, the newest last known location is delivered; with none, nothing is (a made-up fix
 * would check the user in at 0,0).
 */
public class MyLocation {
	Timer timer;
	LocationManager lm;
	LocationResult locationResult;
	boolean gpsEnabled, networkEnabled;

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/** Starts the search; false when no provider is enabled (nothing is delivered then). */
	public boolean getLocation(Context context, LocationResult result) {
		locationResult = result;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
		}
		try {
			networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
		}
		if (!gpsEnabled && !networkEnabled)
			return false;
		try {
			if (gpsEnabled)
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
			if (networkEnabled)
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener, Looper.getMainLooper());
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Location last = lastKnown();
						if (last != null)
							deliver(last);
						else
							cancelTimer();
					}
				});
			}
		}, 10000);
		return true;
	}

	Location lastKnown() {
		Location gps = null, net = null;
		try {
			if (gpsEnabled)
				gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (networkEnabled)
				net = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
		}
		if (gps != null && (net == null || gps.getTime() >= net.getTime()))
			return gps;
		return net;
	}

	/** Delivers once, on the main thread. */
	void deliver(Location location) {
		if (locationResult == null)
			return;
		LocationResult result = locationResult;
		cancelTimer();
		result.gotLocation(location);
	}

	public void cancelTimer() {
		locationResult = null;
		if (timer != null)
			timer.cancel();
		if (lm != null)
			lm.removeUpdates(listener);
	}
}
