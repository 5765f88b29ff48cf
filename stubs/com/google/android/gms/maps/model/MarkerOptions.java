package com.google.android.gms.maps.model;

/**
 * Stand-in for play-services-maps' MarkerOptions (see com.google.android.gms.maps.GoogleMap): the
 * title and snippet a tap on the marker gives back. The map draws nothing, so its place and icon
 * are not kept.
 */
public final class MarkerOptions {

    private String title;
    private String snippet;

    public MarkerOptions position(LatLng latLng) {
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
