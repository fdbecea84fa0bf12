/*
 * Stand-in for Google Maps' CameraUpdate (play-services-maps): a change of the camera position,
 * made by CameraUpdateFactory and applied by GoogleMap.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final CameraPosition mPosition;
    private final LatLng mTarget;
    private final float mZoom;

    CameraUpdate(CameraPosition position) {
        mPosition = position;
        mTarget = null;
        mZoom = 0;
    }

    CameraUpdate(LatLng target, float zoom) {
        mPosition = null;
        mTarget = target;
        mZoom = zoom;
    }

    CameraPosition apply(CameraPosition current) {
        if (mPosition != null) {
            return mPosition;
        }
        return new CameraPosition(mTarget, mZoom, current.tilt, current.bearing);
    }
}
