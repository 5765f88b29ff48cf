package com.google.android.gms.maps.model;

/**
 * Stand-in for play-services-maps' BitmapDescriptor (see com.google.android.gms.maps.GoogleMap):
 * the image a marker is drawn with. The map draws nothing, so none is kept.
 */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
