/*
 * Stand-in for Google Maps' UiSettings (play-services-maps): keeps the gesture setting only.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mZoomGesturesEnabled = true;

    UiSettings() {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        mZoomGesturesEnabled = enabled;
    }
}
