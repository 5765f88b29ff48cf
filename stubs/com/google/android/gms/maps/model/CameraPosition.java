package com.google.android.gms.maps.model;

/**
 * Stand-in for play-services-maps' CameraPosition (see com.google.android.gms.maps.GoogleMap): the
 * point the camera looks at. The map draws nothing, so zoom and tilt are not kept.
 */
public final class CameraPosition {

    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }

    public static final class Builder {
        private LatLng target;

        public Builder target(LatLng location) {
            target = location;
            return this;
        }

        public Builder zoom(float zoom) {
            return this;
        }

        public Builder tilt(float tilt) {
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target);
        }
    }
}
