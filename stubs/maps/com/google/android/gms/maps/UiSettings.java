/*
 * Stand-in for Google Maps' UiSettings: the zoom switches, which a map that draws nothing has no
 * use for.
 */
package com.google.android.gms.maps;

public class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }
}
