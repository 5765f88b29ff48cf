package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for play-services-location's fused location provider, which needs the Google Play
 * services app. It works over the platform LocationManager: a high-accuracy request listens to the
 * GPS provider, any other to the network provider, with the request's interval and smallest
 * displacement; each fix is handed on as a LocationResult, and each change of the provider's
 * state as a LocationAvailability (the first one right after the request). getLastLocation gives
 * the newest last known fix of the GPS and network providers, or null.
 */
public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The returned Task is already complete here, while the fused client finishes it later.
     */
    public Task<Location> getLastLocation() {
        try {
            Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (gps == null || (network != null && network.getTime() > gps.getTime())) {
                return Tasks.forResult(network);
            }
            return Tasks.forResult(gps);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        final String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // A null looper falls back to the main looper here; the fused client uses the calling
        // thread's looper.
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onProviderEnabled(String name) {
                callback.onLocationAvailability(new LocationAvailability(true));
            }

            @Override
            public void onProviderDisabled(String name) {
                callback.onLocationAvailability(new LocationAvailability(false));
            }
        };
        removeLocationUpdates(callback);
        listeners.put(callback, listener);
        locationManager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(), listener, looper);
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                callback.onLocationAvailability(new LocationAvailability(locationManager.isProviderEnabled(provider)));
            }
        });
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
