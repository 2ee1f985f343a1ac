// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Play services maps client):
// a support-library fragment that shows the stand-in map's plain view and hands its GoogleMap to
// the app's OnMapReadyCallback on the main looper.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        mMap = new GoogleMap(view);
        deliverMapLater();
        return view;
    }

    /**
     * The callback gets the map once this fragment's view exists.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        mPendingCallbacks.add(callback);
        if (mMap != null) {
            deliverMapLater();
        }
    }

    private void deliverMapLater() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                while (!mPendingCallbacks.isEmpty()) {
                    mPendingCallbacks.remove(0).onMapReady(mMap);
                }
            }
        });
    }
}
