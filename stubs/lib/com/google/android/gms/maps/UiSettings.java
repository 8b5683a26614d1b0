// Stand-in for Google Play services maps: UiSettings.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean zoomControls = true, myLocationButton = true;

    /**
     * Only stored here; nothing reads it, and no controls are drawn.
     */
    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }
}
