package com.google.android.gms.maps.model;

/**
 * Stand-in for play-services-maps' LatLng (see com.google.android.gms.maps.GoogleMap).
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    /**
     * Unlike play-services-maps, no latitude clamping or longitude wrapping.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
