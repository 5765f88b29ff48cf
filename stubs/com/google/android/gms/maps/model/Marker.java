package com.google.android.gms.maps.model;

/**
 * Stand-in for play-services-maps' Marker (see com.google.android.gms.maps.GoogleMap): a marker
 * placed on the map with the options it was added with.
 */
public final class Marker {

    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }
}
