// Stand-in for Google Play services Maps (not available here): makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                bounds.northeast.longitude - bounds.southwest.longitude);
        // About one zoom level per halving of the visible span; the padding is ignored.
        float zoom = span <= 0 ? 15f : (float) (Math.log(360 / span) / Math.log(2));
        zoom = Math.max(2f, Math.min(21f, zoom));
        return new CameraUpdate(new CameraPosition(bounds.getCenter(), zoom));
    }
}
