/*
 * Replacement for the Play services LocationClient, which no registry serves in the version the app
 * is written against. It hands fixes and last locations on to android.location.LocationManager and
 * does the geofence arithmetic itself: the distance from each fix to a fence's centre against its
 * radius. As with the real client, what was asked with a PendingIntent (updates, fences) goes on
 * after disconnect(); only the connection ends.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationClient implements LocationListener {
	public static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";
	private static final String KEY_TRANSITION = "com.google.android.location.intent.extra.transition";
	private static final String KEY_FENCE_IDS = "com.google.android.location.intent.extra.geofence_list";

	public interface OnAddGeofencesResultListener {
		void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
	}

	public interface OnRemoveGeofencesResultListener {
		void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);
	}

	private final Context context;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
	private final LocationManager lm;
	private boolean connected, listening;
	private PendingIntent updatesIntent;
	private final Map<Geofence.Circle, PendingIntent> fences = new LinkedHashMap<Geofence.Circle, PendingIntent>();

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
		this.failedListener = failedListener;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Fails with code 3 (disabled) while the phone's location is turned off. */
	public void connect() {
		connected = lm.isLocationEnabled();
		final boolean failed = !connected;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (failed)
					failedListener.onConnectionFailed(new ConnectionResult(3));
				else if (connected)
					callbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	/** The newest last-known fix of the enabled providers, or null. */
	public Location getLastLocation() {
		// Nothing checks the connection here or in the request methods, while the real client
		// throws IllegalStateException when called before onConnected.
		Location best = null;
		for (String p : lm.getProviders(true)) {
			Location l = lm.getLastKnownLocation(p);
			if (l != null && (best == null || l.getTime() > best.getTime()))
				best = l;
		}
		return best;
	}

	/**
	 * The request's priority and intervals are ignored, where Play services honours them: listen()
	 * asks each enabled provider for every fix, with no minimum time or distance.
	 */
	public void requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
		updatesIntent = callbackIntent;
		listen();
	}

	/**
	 * Always reports SUCCESS to the listener, whereas Play services can answer with failure codes,
	 * such as when location is off or too many fences are registered.
	 */
	public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent, OnAddGeofencesResultListener listener) {
		String[] ids = new String[geofences.size()];
		for (int i = 0; i < ids.length; i++) {
			String id = geofences.get(i).getRequestId();
			fences.keySet().removeIf(c -> c.id.equals(id));
			fences.put((Geofence.Circle) geofences.get(i), pendingIntent);
			ids[i] = id;
		}
		listen();
		listener.onAddGeofencesResult(LocationStatusCodes.SUCCESS, ids);
	}

	public void removeGeofences(List<String> geofenceRequestIds, OnRemoveGeofencesResultListener listener) {
		fences.keySet().removeIf(c -> geofenceRequestIds.contains(c.id));
		listener.onRemoveGeofencesByRequestIdsResult(LocationStatusCodes.SUCCESS,
				geofenceRequestIds.toArray(new String[0]));
	}

	public static int getGeofenceTransition(Intent intent) {
		return intent.getIntExtra(KEY_TRANSITION, -1);
	}

	public static List<Geofence> getTriggeringGeofences(Intent intent) {
		List<Geofence> list = new ArrayList<Geofence>();
		String[] ids = intent.getStringArrayExtra(KEY_FENCE_IDS);
		if (ids != null)
			for (String id : ids)
				list.add(new Geofence.Builder().setRequestId(id).build());
		return list;
	}

	private void listen() {
		if (listening)
			return;
		listening = true;
		for (String p : lm.getProviders(true))
			if (!LocationManager.PASSIVE_PROVIDER.equals(p))
				lm.requestLocationUpdates(p, 0, 0, this, Looper.getMainLooper());
	}

	@Override
	public void onLocationChanged(Location location) {
		if (updatesIntent != null)
			send(updatesIntent, new Intent().putExtra(KEY_LOCATION_CHANGED, location));
		for (Map.Entry<Geofence.Circle, PendingIntent> e : new ArrayList<>(fences.entrySet())) {
			Geofence.Circle c = e.getKey();
			float[] d = new float[1];
			Location.distanceBetween(location.getLatitude(), location.getLongitude(), c.latitude, c.longitude, d);
			boolean inside = d[0] <= c.radius;
			// Entering counts from the first fix too; leaving only after being inside.
			int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
			boolean changed = inside ? !Boolean.TRUE.equals(c.inside) : Boolean.TRUE.equals(c.inside);
			c.inside = inside;
			if (changed && (c.transitions & transition) != 0)
				send(e.getValue(), new Intent().putExtra(KEY_TRANSITION, transition)
						.putExtra(KEY_FENCE_IDS, new String[] { c.id }));
		}
	}

	private void send(PendingIntent pi, Intent fill) {
		try {
			pi.send(context, 0, fill);
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
