/*
 * Stand-in for Google Maps' CameraUpdateFactory; a map that draws nothing has no use for the zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {

    /**
     * Zoom is ignored, unlike Google Maps.
     */
    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target);
    }
}
