// Stand-in for the AMap SDK's UiSettings: keeps which map controls are switched on.
package com.amap.api.maps;

public class UiSettings {
    private boolean zoomControls = true;
    private boolean compass;
    private boolean myLocationButton;

    /**
     * These flags are only stored; no control is shown, unlike the SDK.
     */
    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }
}
