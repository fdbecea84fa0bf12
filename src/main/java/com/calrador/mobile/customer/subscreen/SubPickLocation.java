/*
 * Keeps the current address, country and coordinates in fields and refreshes them from a
 * reverse-geocoding AsyncTask. onCreate resolves the start point from the extras, or else from the
 * last known device position, and asks for the map. onMapReady then either animates to that start
 * point, whose idle event triggers the first lookup, or looks up the current centre at once.
 * loadAddress cancels any running lookup and clears mPickAddress first. Confirm therefore stays
 * blocked until a lookup for the latest centre succeeds.
 */
package com.calrador.mobile.customer.subscreen;

import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.task.TaskLocation;
import com.calrador.mobile.customer.utilities.CommonHelper;

import java.util.List;

/**
 * Picks a service location: the map's centre is the pick, and its address is looked up each time
 * the camera comes to rest. Confirm writes the pick into CommonHelper.currentLoginUser, where the
 * callers read it, and finishes with RESULT_OK. Started with the extras "serviceLat" and
 * "serviceLng" (0 when nothing was chosen yet; then the device's last known position is used).
 */
public class SubPickLocation extends AppCompatActivity implements OnMapReadyCallback {

    GoogleMap mGoogleMap;
    TextView mAddressTv;
    Button mConfirmBtn;

    /**
     * Start point: the extras, or the last known device position when both extras are 0. It stays
     * 0,0 if neither is available.
     */
    double mStartLat, mStartLng;
    /**
     * Set only when a lookup succeeds, together with mPickAddress, so the coordinates saved on
     * Confirm are those of the shown address.
     */
    double mPickLat, mPickLng;
    String mPickAddress = "";
    String mPickCountry = "";

    TaskGetAddress mTaskGetAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_pick_location);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(R.string.sub_pick_location_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        mAddressTv = (TextView) findViewById(R.id.sub_pick_address_tv);
        mConfirmBtn = (Button) findViewById(R.id.sub_pick_confirm_btn);

        mStartLat = getIntent().getDoubleExtra("serviceLat", 0);
        mStartLng = getIntent().getDoubleExtra("serviceLng", 0);
        // Exactly 0,0 is read as "not set", so a real start at 0,0 also falls back to the device
        // position.
        if (mStartLat == 0 && mStartLng == 0) {
            Location location = TaskLocation.getLocation(this);
            // When no location is returned the start stays 0,0, and onMapReady then skips the
            // camera move.
            if (location != null) {
                mStartLat = location.getLatitude();
                mStartLng = location.getLongitude();
            }
        }

        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mPickAddress is "" while a lookup is pending or after a failed one, so Confirm
                // is refused until the latest centre has an address.
                if (TextUtils.isEmpty(mPickAddress)) {
                    Toast.makeText(SubPickLocation.this, getString(R.string.sub_pick_location_no_address), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the address and coordinates are saved; the country shown on screen is not
                // stored.
                CommonHelper.currentLoginUser.setLocPickUp(mPickAddress);
                CommonHelper.currentLoginUser.setLocPickAddress(mPickAddress);
                CommonHelper.currentLoginUser.setPicklat(mPickLat);
                CommonHelper.currentLoginUser.setPicklng(mPickLng);
                setResult(RESULT_OK);
                finish();
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.sub_pick_map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // Each camera stop, including the end of the initial animation and every user pan, starts
        // a fresh lookup for the new centre.
        mGoogleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                loadAddress(mGoogleMap.getCameraPosition().target);
            }
        });

        // With a start point the camera animates to it at zoom 16 and the idle listener does the
        // lookup; without one the map's current centre is looked up directly.
        if (mStartLat != 0 || mStartLng != 0) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(mStartLat, mStartLng))
                    .zoom(16)
                    .build();
            mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            loadAddress(mGoogleMap.getCameraPosition().target);
        }
    }

    private void loadAddress(LatLng latLng) {
        // A cancelled AsyncTask skips onPostExecute, so a slow result for an earlier centre cannot
        // overwrite the newer one.
        if (mTaskGetAddress != null) {
            mTaskGetAddress.cancel(true);
        }
        // Cleared before the new lookup so that Confirm cannot save the previous address while a
        // search is running.
        mPickAddress = "";
        mAddressTv.setText(R.string.sub_pick_location_searching);
        mTaskGetAddress = new TaskGetAddress(latLng);
        mTaskGetAddress.execute();
    }

    @Override
    protected void onDestroy() {
        // Stops a pending lookup from updating the views of a destroyed activity.
        if (mTaskGetAddress != null) {
            mTaskGetAddress.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Reverse-geocodes the map centre off the UI thread.
     */
    private class TaskGetAddress extends AsyncTask<Void, Void, Boolean> {
        /**
         * The centre as it was at request time; onPostExecute saves these coordinates, not the
         * map's position when the result arrives.
         */
        LatLng latLng;
        String address;
        String country;

        public TaskGetAddress(LatLng latLng) {
            this.latLng = latLng;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Only the first result's first address line is used, and an empty line counts as
                // not found.
                List<Address> addressList = CommonHelper.getAddressesFromLocation(latLng.latitude, latLng.longitude);
                if (addressList != null && addressList.size() > 0) {
                    address = addressList.get(0).getAddressLine(0);
                    country = addressList.get(0).getCountryName();
                    return !TextUtils.isEmpty(address);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean found) {
            if (found) {
                mPickAddress = address;
                // A null country is kept as "", so address "A" with no country shows "A " rather
                // than "A null".
                mPickCountry = country == null ? "" : country;
                mPickLat = latLng.latitude;
                mPickLng = latLng.longitude;
                mAddressTv.setText(mPickAddress + " " + mPickCountry);
            } else {
                // On failure mPickAddress stays "" from loadAddress, so Confirm remains blocked.
                mAddressTv.setText(R.string.sub_pick_location_no_address);
            }
        }
    }
}
