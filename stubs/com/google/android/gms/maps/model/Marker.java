// Stand-in for Google Maps' Marker: keeps position, title, snippet and whether its info window was shown.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private String snippet;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }

    public void showInfoWindow() {
        // Records only; no window is shown.
        infoWindowShown = true;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    @Override
    public String toString() {
        return "Marker{title=" + title + ", position=" + position + ", snippet=" + snippet + "}";
    }
}
