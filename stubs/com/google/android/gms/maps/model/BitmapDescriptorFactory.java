package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for play-services-maps' BitmapDescriptorFactory (see com.google.android.gms.maps.GoogleMap).
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * Ignores the bitmap, which play-services-maps keeps for drawing.
     */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor();
    }
}
