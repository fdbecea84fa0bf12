/*
 * Builds the first booking step: a row each for service location, date and time, and vehicle,
 * shown over a map. The location comes from the map: when the camera stops moving, its centre is
 * turned into an address, with a background lookup when that returns nothing. It can also come
 * from the pick-location screen, whose result the host activity passes to onActivityResult. The
 * vehicle returns through onActivityResult the same way. Date and time are set to a default at
 * construction or chosen with a date picker and then a time picker; selectedDate, selectedTime and
 * isBookingTimeValid feed validate and the getters. onMapReady attaches the camera listener that
 * configureCameraIdle builds in initView.
 */
package com.calrador.mobile.customer.booking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.booking.vehicles.VehiclesListActivity;
import com.calrador.mobile.customer.data.ItemVehicle;
import com.calrador.mobile.customer.subscreen.SubPickLocation;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

/**
 * Not a View itself: getView returns the inflated layout, and the class receives the map through
 * OnMapReadyCallback.
 */
public class LocationStepView implements OnMapReadyCallback {

    View mContentView;
    LinearLayout mLocationLayout, mDateLayout, mVehicleLayout;
    AppCompatTextView mLocationValueTv, mDateValueTv, mVehicleValueTv;
    AppCompatActivity mActivity;

    public WorkaroundMapFragment mapFragment;
    /**
     * Both start at 0.0 until the camera-idle path, the background lookup or the pick screen sets
     * them.
     */
    public double mServiceLat, mServiceLng;
    /**
     * The camera-idle path sets both to the same address line, and the pick path reads them
     * separately from CommonHelper.currentLoginUser.
     */
    String mServiceLocation, mServiceAddress;
    GoogleMap mGoogleMap;

    /**
     * selectedDate is zero-padded "dd-MM-yyyy" and selectedTime is "HH:mm". The two are always
     * joined with one space before they go to CommonHelper.
     */
    String selectedDate, selectedTime;
    /**
     * Always true for hero bookings. Otherwise it holds CommonHelper.isBookingTimeValid for the
     * last picked or default time, and it is forced to false when the time picker is cancelled;
     * validate refuses while it is false.
     */
    public boolean isBookingTimeValid;

    public ItemVehicle mSelectedVehicle;

    public LocationStepView(AppCompatActivity activity) {
        this.mActivity = activity;
        initView();
    }

    private void initView() {
        // Inflated with no parent, so it is attached to nothing until the caller adds the result
        // of getView.
        mContentView = mActivity.getLayoutInflater().inflate(R.layout.booking_step1_location, null, false);
        mLocationValueTv = (AppCompatTextView) mContentView.findViewById(R.id.booking_location_tv);
        mDateValueTv = (AppCompatTextView) mContentView.findViewById(R.id.date_time_value_tv);
        mVehicleValueTv = (AppCompatTextView) mContentView.findViewById(R.id.vehicle_number_tv);

        //Make sure them not enabled
        mLocationValueTv.setEnabled(false);
        mDateValueTv.setEnabled(false);
        mVehicleValueTv.setEnabled(false);

        mLocationLayout = (LinearLayout) mContentView.findViewById(R.id.location_layout);
        mDateLayout = (LinearLayout) mContentView.findViewById(R.id.date_layout);
        mVehicleLayout = (LinearLayout) mContentView.findViewById(R.id.vehicle_layout);

        // Looked up in the activity's fragment manager, not inside mContentView, so the activity's
        // own layout must hold booking_map.
        mapFragment = (WorkaroundMapFragment) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.booking_map);
        mapFragment.getMapAsync(this);
        configureCameraIdle();

        mLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Start sub pick location screen
                Intent mainIntent = new Intent(mActivity, SubPickLocation.class);
                // Lets the pick screen open at the current service point. These are 0.0 if no
                // location has been set yet.
                mainIntent.putExtra("serviceLat", mServiceLat);
                mainIntent.putExtra("serviceLng", mServiceLng);

                // The result is delivered to the activity, which must forward it to this class's
                // onActivityResult for the row and the map to update.
                mActivity.startActivityForResult(mainIntent, BookingBaseActivity.REQUEST_PICK_LOCATION);
            }
        });

        mDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the date picker opens here; its date listener opens the time picker in
                // turn, so the two picks always happen in that order.
                showDatePickerDialog();
            }
        });

        mVehicleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mainIntent = new Intent(mActivity, VehiclesListActivity.class);
                mActivity.startActivityForResult(mainIntent, BookingBaseActivity.REQUEST_SELECT_VEHICLE);
            }
        });

        // Runs last, so the date row already shows a default time when the view is first
        // displayed.
        setDateByDefault();

    }

    public View getView() {
        return mContentView;
    }

    /**
     * Empty or null text leaves any previous text in place and only paints the
     * step_indicator_color background to mark the row as missing. Non-empty text replaces it and
     * clears the background.
     */
    private void setLocationText(String locationText) {
        if (!TextUtils.isEmpty(locationText)) {
            mLocationValueTv.setText(locationText);
            mLocationValueTv.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        } else {
            mLocationValueTv.setBackgroundColor(mActivity.getResources().getColor(R.color.step_indicator_color));
        }
    }

    /**
     * Follows the same empty-versus-filled rule as setLocationText, for the vehicle row.
     */
    private void setVehicleText(String vehicleText) {
        if (!TextUtils.isEmpty(vehicleText)) {
            mVehicleValueTv.setText(vehicleText);
            mVehicleValueTv.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        } else {
            mVehicleValueTv.setBackgroundColor(mActivity.getResources().getColor(R.color.step_indicator_color));
        }
    }

    /**
     * Follows the same rule again, for the date row, which holds the formatted date and time.
     */
    private void setDateText(String dateValue) {
        if (!TextUtils.isEmpty(dateValue)) {
            mDateValueTv.setText(dateValue);
            mDateValueTv.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        } else {
            mDateValueTv.setBackgroundColor(mActivity.getResources().getColor(R.color.step_indicator_color));
        }
    }

    /**
     * Returns the formatted display text, not the raw selectedDate.
     */
    public String getSlectedDate() {
        return mDateValueTv.getText().toString();
    }

    /**
     * Returns the raw "dd-MM-yyyy HH:mm" string, built from the fields rather than from the text
     * view.
     */
    public String getSlectedDateTime() {
        return selectedDate + " " + selectedTime;
    }

    /**
     * After a camera-idle lookup this is the address line with the country name appended, which
     * differs from mServiceLocation.
     */
    public String getSlectedLocation() {
        return mLocationValueTv.getText().toString();
    }

    public ItemVehicle getSlectedVehicle() {
        return mSelectedVehicle;
    }

    /**
     * The checks run in a fixed order: location, date, vehicle, then time validity. The first one
     * that fails shows its message and stops, so each row is judged only by whether its text view
     * is still empty.
     */
    public boolean validate() {
        if (TextUtils.isEmpty(mLocationValueTv.getText())) {
            Toast.makeText(mActivity, "Please select service location.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (TextUtils.isEmpty(mDateValueTv.getText())) {
            Toast.makeText(mActivity, "Please select service date.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (TextUtils.isEmpty(mVehicleValueTv.getText())) {
            Toast.makeText(mActivity, "Please select service vehicle.", Toast.LENGTH_LONG).show();
            return false;
        }

        if (!isBookingTimeValid) {
            alertDialogBookingTimeIsPast();
            return false;
        }

        return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the vehicle branch checks RESULT_OK and the intent extras.
        if (requestCode == BookingBaseActivity.REQUEST_SELECT_VEHICLE) {
            if (resultCode == AppCompatActivity.RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    // The "selected_vehicle" key must match the extra that the vehicle list
                    // returns.
                    mSelectedVehicle = (ItemVehicle) data.getSerializableExtra("selected_vehicle");
                    if (mSelectedVehicle != null) {
                        // The plate becomes the row text; an empty plate leaves the row marked as
                        // missing.
                        setVehicleText(mSelectedVehicle.carPlate);
                        //A different vehicle invalidates the chosen package
                        ServiceBookingActivity.getInstance().mPackagesStepView.removePackage();
                    }
                }
            }

        } else if(requestCode == BookingBaseActivity.REQUEST_PICK_LOCATION) {
            // Neither resultCode nor data is read for this request; the picked values come from
            // CommonHelper.currentLoginUser, and nothing changes when getLocPickUp is null.
            if (CommonHelper.currentLoginUser.getLocPickUp() != null) {
                setLocationText(CommonHelper.currentLoginUser.getLocPickUp());
                mServiceLocation = CommonHelper.currentLoginUser.getLocPickUp();
                mServiceAddress = CommonHelper.currentLoginUser.getLocPickAddress();
                mServiceLat = CommonHelper.currentLoginUser.getPicklat();
                mServiceLng = CommonHelper.currentLoginUser.getPicklng();

                //Move maps to location
                CameraPosition googleMapCamera = new CameraPosition.Builder()
                        .target(new LatLng(mServiceLat, mServiceLng))      //Sets the center of the map to the picked location
                        .zoom(16)                   //Sets the zoom
                        .bearing(90)                //Sets the orientation of the camera to east
                        .tilt(40)                   //Sets the tilt of the camera to 40 degrees
                        .build();

                // mGoogleMap is only assigned in onMapReady, so this branch expects the map to be
                // ready already. When the camera stops, the idle listener looks up an address for
                // the new centre and may replace the text and fields just set.
                mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(googleMapCamera));
            }
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mGoogleMap = googleMap;

        // The listener is attached here, so map-centre lookups start only once the map exists.
        mGoogleMap.setOnCameraIdleListener(onCameraIdleListener);

        loadMyLocation();

    }

    private void loadMyLocation() {
        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();

        // When neither fine nor coarse location is granted, it returns without enabling the
        // my-location layer or moving the camera. No permission is requested here.
        if (ActivityCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        mGoogleMap.setMyLocationEnabled(true);

        // Passing false to getBestProvider lets it pick a provider even if that provider is
        // disabled. If there is no last known fix, the camera stays where it is.
        Location myLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
        if (myLocation != null) {
            LatLng latLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)      //Sets the center of the map to the current location
                    .zoom(16)                   //Sets the zoom
                    .bearing(90)                //Sets the orientation of the camera to east
                    .tilt(40)                   //Sets the tilt of the camera to 40 degrees
                    .build();                   //Creates a CameraPosition from the builder
            // When the camera stops here, the idle listener turns the current position into the
            // first location text.
            mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

    }

    //Getting Lat/Lng when dragging the maps
    private GoogleMap.OnCameraIdleListener onCameraIdleListener;

    /**
     * Only builds the listener; it has no effect until onMapReady attaches it.
     */
    private void configureCameraIdle() {
        onCameraIdleListener = new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                final LatLng latLng = mGoogleMap.getCameraPosition().target;
                final Geocoder geocoder = new Geocoder(mActivity);
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Asks for at most one result, off the UI thread since it may wait on
                            // the network; the answer is applied back on the UI thread.
                            final List<Address> addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (addressList != null && addressList.size() > 0) {
                                        String locality = addressList.get(0).getAddressLine(0);
                                        String country = addressList.get(0).getCountryName();
                                        // If the address line is empty, nothing is updated, not even the
                                        // coordinates. Otherwise the row shows the address with the country
                                        // appended, while both stored names keep only the address.
                                        if (!locality.isEmpty()) {
                                            setLocationText(locality + " " + country);
                                            mServiceLocation = locality;
                                            mServiceAddress = locality;
                                            mServiceLat = latLng.latitude;
                                            mServiceLng = latLng.longitude;
                                        }
                                    } else {
                                        //Fall back to the helper lookup in the background
                                        new LoadLocationGeoCoder().execute();
                                    }
                                }
                            });
                        } catch (IOException e) {
                            // On an IOException nothing is updated and the background lookup is not
                            // started.
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
    }

    /**
     * Background fallback lookup through CommonHelper.getAddressesFromLocation. Fields are written in
     * doInBackground and shown in onPostExecute.
     */
    private class LoadLocationGeoCoder extends AsyncTask<Void, Void, Void> {
        String locality, country;
        LatLng latLng;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The camera target is read here, on the UI thread, because GoogleMap must be used
            // from the main thread; doInBackground only uses this copied LatLng.
            latLng = mGoogleMap.getCameraPosition().target;

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {

                List<Address> addressList = CommonHelper.getAddressesFromLocation(latLng.latitude, latLng.longitude);
                if (addressList != null && addressList.size() > 0) {
                    locality = addressList.get(0).getAddressLine(0);
                    country = addressList.get(0).getCountryName();
                }

                // Unlike the camera-idle path, the coordinates are stored even when the lookup
                // returned no address or threw partway through.
                mServiceLat = latLng.latitude;
                mServiceLng = latLng.longitude;


            } catch (Exception e) {
                e.printStackTrace();

            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The text and both names change only when an address line was found; otherwise the
            // previous location text stays.
            if (!TextUtils.isEmpty(locality)) {
                setLocationText(locality + " " + country);
                mServiceAddress = mServiceLocation = locality;

            }

        }
    }

    private void setDateByDefault(){
        //Unless it is a hero booking, the default start is 2 hours from now:
        //at 22:00 and 23:00 this moves to 00:00 and 01:00 of the next day.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to get the calendar month used in
        // selectedDate.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        int hourOfDay;
        if(!ServiceBookingActivity.getInstance().isMaxxHeroBooking) {
            // For example, at 21:30 the default is 23:30 on the same day, and at 22:15 it is 00:15
            // on the next day. Minutes are kept unchanged.
            if (cal.get(Calendar.HOUR_OF_DAY) == 22) {
                hourOfDay = 0;
                // Adding one day through Calendar carries over month and year ends, so the date
                // parts are read again after the add.
                cal.add(Calendar.DAY_OF_MONTH, 1);
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH) + 1;
                day = cal.get(Calendar.DAY_OF_MONTH);
            } else if (cal.get(Calendar.HOUR_OF_DAY) == 23) {
                hourOfDay = 1;
                cal.add(Calendar.DAY_OF_MONTH, 1);
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH) + 1;
                day = cal.get(Calendar.DAY_OF_MONTH);
            } else {
                hourOfDay = (cal.get(Calendar.HOUR_OF_DAY) + 2);
            }
        }else{
            // Hero bookings default to the current hour, with no two-hour offset.
            hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
        }
        int minute = cal.get(Calendar.MINUTE);


        // Pads single digits with a leading zero; for example hour 7 and minute 5 give "07:05".
        selectedTime = (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":" + (minute < 10 ? "0" + minute : minute);
        // Gives the day-first "dd-MM-yyyy" form that CommonHelper receives with the time.
        selectedDate = (day < 10 ? ("0"+day): day) + "-" + (month < 10 ? ("0"+month): month) + "-" + year;

        if(ServiceBookingActivity.getInstance().isMaxxHeroBooking){
            isBookingTimeValid = true;
        }else {
            isBookingTimeValid = CommonHelper.isBookingTimeValid(selectedDate + " " + selectedTime);
        }
        // The row shows CommonHelper's formatted version, while the raw strings stay in
        // selectedDate and selectedTime.
        setDateText(CommonHelper.formatJodaDateTime(selectedDate + " " + selectedTime));
    }
    /**
     * event when user click Date picker
     */
    private void showDatePickerDialog() {

        // The picker opens on today's date, whatever date was picked earlier.
        Calendar calendar = Calendar.getInstance();

        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

                        // monthOfYear counts from 0, so it is shifted before padding, the same as
                        // in setDateByDefault.
                        Integer monthInt = monthOfYear + 1;
                         String dayValue = dayOfMonth < 10 ? ("0" + dayOfMonth) : dayOfMonth + "";
                         String month = monthInt < 10 ? ("0" + monthInt) : monthInt + "";

                        // Only the date is stored here. The row text and isBookingTimeValid keep
                        // their old values until a time is set.
                        selectedDate = dayValue + "-" + month + "-" + year;

                        showTimePickerDialog();
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        datePickerDialog.setThemeDark(false);
        datePickerDialog.vibrate(true);
        datePickerDialog.dismissOnPause(true);
        datePickerDialog.showYearPickerFirst(false);

        // Cancelling at the date step changes nothing, because no field has been touched yet.
        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        datePickerDialog.show(mActivity.getFragmentManager(), "Datepickerdialog");
    }

    public void showTimePickerDialog() {
        Calendar cal = Calendar.getInstance();
        TimePickerDialog timePickerDialog;
        // Hero bookings open on the current time and accept any pick without checking it.
        if(ServiceBookingActivity.getInstance().isMaxxHeroBooking){
            timePickerDialog =  TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minuteOfHour, int second) {
                    String hour = hourOfDay < 10 ? "0" + hourOfDay : hourOfDay + "";
                    String minute = minuteOfHour < 10 ? "0" + minuteOfHour : minuteOfHour + "";

                    selectedTime = hour + ":" + minute;
                    isBookingTimeValid = true;
                    setDateText(CommonHelper.formatJodaDateTime(selectedDate + " " + selectedTime));
                }
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false);
        }else {
             // Non-hero bookings open two hours ahead of the current hour, in line with the
             // default time.
             timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minuteOfHour, int second) {

                    String hour = hourOfDay < 10 ? "0" + hourOfDay : hourOfDay + "";
                    String minute = minuteOfHour < 10 ? "0" + minuteOfHour : minuteOfHour + "";

                    selectedTime = hour + ":" + minute;

                    // Judges the date from the date picker and the new time together.
                    isBookingTimeValid = CommonHelper.isBookingTimeValid(selectedDate + " " + selectedTime);

                    if (!isBookingTimeValid) {
                        // When the time is refused, the row keeps its previous display but
                        // isBookingTimeValid stays false, so validate fails. The alert's button
                        // starts the date and time picks again.
                        alertDialogBookingTimeIsPast();
                    } else {
                        setDateText(CommonHelper.formatJodaDateTime(selectedDate + " " + selectedTime));
                    }
                }
            }, cal.get(Calendar.HOUR_OF_DAY) + 2, cal.get(Calendar.MINUTE), false);
        }

        timePickerDialog.setThemeDark(false);
        timePickerDialog.vibrate(true);
        timePickerDialog.dismissOnPause(true);

        timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancelling after a date was picked leaves the new selectedDate next to the old
                // selectedTime. The false flag makes validate refuse until a full pick is
                // accepted.
                isBookingTimeValid = false;

                Log.d("TimePicker", "Dialog was cancelled");
            }
        });

        // Both pickers use the platform getFragmentManager, not the support fragment manager used
        // for the map.
        timePickerDialog.show(mActivity.getFragmentManager(), "Timepickerdialog");
    }

    /**
     * The alert cannot be dismissed by tapping outside or going back; its only button reopens the
     * date picker, and that leads on to the time picker.
     */
    public void alertDialogBookingTimeIsPast() {
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(mActivity);
        // set dialog message
        alertDialogBuilder
                .setMessage(mActivity.getString(R.string.dialogPrebookNotValid))
                .setCancelable(false)
                .setPositiveButton(mActivity.getString(R.string.btnOk), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showDatePickerDialog();
                    }
                });
        // create alert dialog
        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }


}
