// Stand-in for Google Play services Maps (not available here): shows the map's markers as a plain list.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            callback.onMapReady(map);
        } else {
            pending.add(callback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1) {
            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                return position > 0;
            }
        };
        list.setAdapter(adapter);
        // Tapping a marker row calls the info window listener at once; the real map calls it only
        // when a shown info window is tapped.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is the camera line; marker rows follow.
                if (position > 0 && map.infoWindowClickListener != null) {
                    map.infoWindowClickListener.onInfoWindowClick(map.markers.get(position - 1));
                }
            }
        });
        map.onChange = new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        };
        refresh();
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
        pending.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(map);
        }
    }

    @Override
    public void onDestroyView() {
        map.onChange = null;
        adapter = null;
        super.onDestroyView();
    }

    private void refresh() {
        if (adapter == null) {
            return;
        }
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.add("Karte um " + format(map.getCameraPosition().target));
        for (Marker marker : map.markers) {
            String title = marker.getTitle() != null ? marker.getTitle() : "";
            adapter.add(title + "\n" + format(marker.getPosition()));
        }
        adapter.notifyDataSetChanged();
    }

    private static String format(LatLng latLng) {
        if (latLng == null) {
            return "-";
        }
        return String.format(Locale.US, "%.2f, %.2f", latLng.latitude, latLng.longitude);
    }
}
