package com.google.android.gms.location;

/**
 * Stand-in for play-services-location's LocationRequest (see FusedLocationProviderClient).
 */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority;
    private long interval;
    private float smallestDisplacement;

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /**
     * The fastest interval is dropped in this stub, unlike play-services-location, which keeps it
     * in the request.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float smallestDisplacementMeters) {
        smallestDisplacement = smallestDisplacementMeters;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
