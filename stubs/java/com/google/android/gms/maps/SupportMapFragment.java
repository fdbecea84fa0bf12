/*
 * Stand-in for Google Maps' SupportMapFragment (play-services-maps): a support-library Fragment
 * that draws a plain placeholder (a solid coloured view with a centre mark) instead of a map, and
 * hands its GoogleMap stand-in to getMapAsync callers on the main looper.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        layout.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));

        int size = (int) (12 * inflater.getContext().getResources().getDisplayMetrics().density);
        View centreMark = new View(inflater.getContext());
        centreMark.setBackgroundColor(Color.rgb(0xD3, 0x2F, 0x2F));
        layout.addView(centreMark, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        return layout;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }
}
