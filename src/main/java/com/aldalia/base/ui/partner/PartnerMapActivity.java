/*
 * Puts partners on a Google map. onCreate reads the mode and the single partner from the intent
 * and starts a background task. The task builds an ordered map from each partner to a position,
 * using the partner's own coordinates or a geocoded address. Back on the main thread it stores
 * that map in locations and only then requests the map fragment's map. onMapReady therefore always
 * sees the finished locations when it draws one marker per entry and moves the camera. In list
 * mode, tapping a marker's info window opens the partner's detail screen with the Partner taken
 * from the marker's tag.
 */
package com.aldalia.base.ui.partner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.aldalia.base.R;
import com.aldalia.base.manager.StorageManager;
import com.aldalia.base.manager.model.Partner;
import com.aldalia.base.network.AdvancedNetworkManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the partners as map markers. With the extra singleMode only the partner in
 * singleLocationPartner is shown. A partner without coordinates is placed at its geocoded address.
 */
public class PartnerMapActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    /**
     * Read once from the intent (default false). It decides the toolbar title, whether the task
     * loads all partners or uses only the passed one, and how the camera moves.
     */
    private boolean singleMode;
    private Partner singleLocationPartner;
    /**
     * Insertion order is kept, so in single mode the first value from the iterator is that
     * partner's position. The whole map is replaced by the task result in onPostExecute.
     */
    private Map<Partner, LatLng> locations = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner_map);

        singleMode = getIntent().getBooleanExtra("singleMode", false);
        singleLocationPartner = (Partner) getIntent().getSerializableExtra("singleLocationPartner");

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        // In single mode the title is the partner's name, so singleLocationPartner is expected to
        // be present whenever singleMode is true.
        toolbar.setTitle(singleMode ? singleLocationPartner.name : "Karte");
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The context must be set before execute, because doInBackground needs it for
        // StorageManager and the Geocoder. The true passed here reaches StorageManager.getPartner
        // as its second argument.
        NetworkOperation operation = new NetworkOperation();
        operation.context = this;
        operation.execute(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow acts like back, so it returns to whatever screen opened this one.
        onBackPressed();
        return true;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Collects every marker position so that list mode can fit all markers on screen at once.
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (Map.Entry<Partner, LatLng> entry : locations.entrySet()) {
            Partner partner = entry.getKey();
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(entry.getValue())
                    .title(partner.name)
                    .snippet(partner.getGeoCodeAdress()));
            // The tag carries the Partner itself, so onInfoWindowClick can pass it on without
            // looking anything up.
            marker.setTag(partner);
            bounds.include(entry.getValue());
        }
        // Single mode centres on the one position at zoom 15 and registers no info window
        // listener, so tapping its window opens nothing.
        if (singleMode) {
            if (!locations.isEmpty()) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(locations.values().iterator().next(), 15));
            }
        } else {
            map.setOnInfoWindowClickListener(this);
            // Guarded because LatLngBounds.Builder.build throws IllegalStateException when no
            // point was included. The 50 is the padding in pixels around the fitted bounds.
            if (!locations.isEmpty()) {
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
            }
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Intent intent = new Intent(this, PartnerDetailActivity.class);
        // Casts back the Partner stored as the tag in onMapReady.
        intent.putExtra("partner", (Partner) marker.getTag());
        startActivity(intent);
    }

    /**
     * Loads the partners (or takes the single one) and finds each one's position, geocoding the
     * address where no coordinates were sent. Partners without a position get no marker.
     */
    private class NetworkOperation extends AsyncTask<Boolean, Void, Map<Partner, LatLng>> {
        /**
         * exception is written on the background thread and read in onPostExecute, where it
         * supplies the text of the error dialog.
         */
        Context context;
        AdvancedNetworkManager.ErrorException exception;

        @Override
        protected Map<Partner, LatLng> doInBackground(Boolean... params) {
            List<Partner> partners;
            try {
                // In single mode the list holds only the passed partner. Otherwise the
                // StorageManager fetch may throw ErrorException, which is kept and reported by
                // returning null.
                partners = singleMode ? Collections.singletonList(singleLocationPartner) : StorageManager.getPartner(context, params[0]);
            } catch (AdvancedNetworkManager.ErrorException e) {
                exception = e;
                return null;
            }
            Map<Partner, LatLng> result = new LinkedHashMap<>();
            for (Partner partner : partners) {
                LatLng location = partner.getLocation();
                // Only partners without coordinates are geocoded. If geocoding also yields nothing
                // the partner is left out, so the result, and with it the map, can be empty.
                if (location == null) {
                    location = geocode(partner);
                }
                if (location != null) {
                    result.put(partner, location);
                }
            }
            return result;
        }

        private LatLng geocode(Partner partner) {
            try {
                // Asks for at most one match and takes the first address's latitude and longitude.
                // An IOException is printed and leads to null.
                List<Address> addresses = new Geocoder(context).getFromLocationName(partner.getGeoCodeAdress(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Map<Partner, LatLng> result) {
            super.onPostExecute(result);
            // A null result means the fetch failed. The dialog is skipped once the activity is
            // finishing, because there would be no window left to show it on.
            if (result == null) {
                String errorMessage = exception != null ? exception.errorMessage : "Ein unbekannter Fehler ist aufgetreten";
                if (!isFinishing()) {
                    new AlertDialog.Builder(PartnerMapActivity.this).setTitle("Fehler").setMessage(errorMessage).setPositiveButton("Schließen", null).show();
                }
                return;
            }
            // The map is only requested on success, so after an error no markers are drawn and the
            // camera is never moved.
            locations = result;
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.partner_map);
            mapFragment.getMapAsync(PartnerMapActivity.this);
        }
    }
}
