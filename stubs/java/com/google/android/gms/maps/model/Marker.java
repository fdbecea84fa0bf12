/*
 * Stand-in for Google Maps' Marker (play-services-maps): a marker GoogleMap keeps.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng mPosition;

    public Marker(LatLng position) {
        mPosition = position;
    }
}
