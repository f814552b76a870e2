// Stand-in for the old Google Maps Android API (not served by any registry).
package com.google.android.gms.maps;

public final class UiSettings {
    boolean compassEnabled;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
