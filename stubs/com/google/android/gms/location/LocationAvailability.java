package com.google.android.gms.location;

/**
 * Stand-in for play-services-location's LocationAvailability (see FusedLocationProviderClient).
 */
public final class LocationAvailability {

    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
