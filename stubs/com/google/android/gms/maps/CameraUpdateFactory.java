package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for play-services-maps' CameraUpdateFactory (see GoogleMap).
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * The zoom is dropped here; play-services-maps applies it.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng));
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }
}
