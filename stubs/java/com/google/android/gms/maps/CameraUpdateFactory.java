// Stand-in for the old Google Maps Android API (not served by any registry).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Each update is worked out only when the map applies it, so newLatLngBounds fits the bounds to
 * the map's size at that moment.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(map -> position);
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate(map -> new CameraPosition(target, zoom, 0, 0));
    }

    /** The camera centred on the bounds at the largest zoom that shows them inside the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(map -> {
            double[] sw = Projection.worldPoint(bounds.southwest, 0, map.density());
            double[] ne = Projection.worldPoint(bounds.northeast, 0, map.density());
            double zoomX = Math.log((map.width() - 2.0 * padding) / Math.max(ne[0] - sw[0], 1e-9)) / Math.log(2);
            double zoomY = Math.log((map.height() - 2.0 * padding) / Math.max(sw[1] - ne[1], 1e-9)) / Math.log(2);
            float zoom = (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, Math.min(zoomX, zoomY)));
            LatLng center = Projection.fromWorldPoint((sw[0] + ne[0]) / 2, (sw[1] + ne[1]) / 2, 0, map.density());
            return new CameraPosition(center, zoom, 0, 0);
        });
    }
}
