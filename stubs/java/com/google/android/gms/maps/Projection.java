// Stand-in for the old Google Maps Android API (not served by any registry): Web Mercator
// arithmetic over the map's camera and size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    public VisibleRegion getVisibleRegion() {
        CameraPosition camera = map.getCameraPosition();
        double[] c = worldPoint(camera.target, camera.zoom, map.density());
        LatLng southwest = fromWorldPoint(c[0] - map.width() / 2.0, c[1] + map.height() / 2.0, camera.zoom, map.density());
        LatLng northeast = fromWorldPoint(c[0] + map.width() / 2.0, c[1] - map.height() / 2.0, camera.zoom, map.density());
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /** Pixel position of a point in the world at a zoom, with 256 dp tiles. */
    static double[] worldPoint(LatLng p, double zoom, float density) {
        double size = 256 * density * Math.pow(2, zoom);
        double sinLat = Math.sin(Math.toRadians(p.latitude));
        double x = (p.longitude + 180) / 360 * size;
        double y = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * size;
        return new double[]{x, y};
    }

    static LatLng fromWorldPoint(double x, double y, double zoom, float density) {
        double size = 256 * density * Math.pow(2, zoom);
        double longitude = x / size * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new LatLng(latitude, longitude);
    }
}
