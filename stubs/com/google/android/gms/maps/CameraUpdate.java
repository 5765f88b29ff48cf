package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for play-services-maps' CameraUpdate (see GoogleMap): a move of the camera to a target
 * and zoom, keeping the tilt and bearing it had, or to a whole camera position.
 */
public final class CameraUpdate {

    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;

    CameraUpdate(CameraPosition position, LatLng target, float zoom) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        return position != null ? position : new CameraPosition(target, zoom, current.tilt, current.bearing);
    }
}
