/*
 * Builds and runs the second booking step, where the user picks a service location from a map or a
 * picker screen, picks a date and time from dialogs, and types notes. The constructor inflates the
 * view and asks for the map asynchronously. Once the map is ready it centres on the last known
 * device location. Each time the camera comes to rest, the centre is reverse-geocoded on a
 * background task, and the code falls back to CommonHelper's lookup when Geocoder returns nothing.
 * Tapping the date row opens a date dialog that leads into a time dialog; these fill selectedDate,
 * selectedTime and isBookingTimeValid, which validate and the getters read, and
 * ServiceBookingActivity2's isMaxxHeroBooking changes the timing rules.
 */
package com.calrador.mobile.customer.booking.flow2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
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
import com.calrador.mobile.customer.booking.BookingBaseActivity;
import com.calrador.mobile.customer.booking.WorkaroundMapFragment;
import com.calrador.mobile.customer.subscreen.SubPickLocation;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

/**
 * Not an Activity or Fragment itself: it needs the hosting activity to contain the booking_map
 * fragment and to forward onActivityResult, and it uses ServiceBookingActivity2.getInstance() for
 * the booking mode and the voucher checks.
 */
public class BookingStep2New implements OnMapReadyCallback {

    AppCompatActivity mActivity;
    View mContentView;
    GoogleMap mGoogleMap;

    /**
     * selectedDate is kept as zero-padded dd-MM-yyyy and selectedTime as zero-padded HH:mm;
     * wherever they are combined they are joined with a single space before going to CommonHelper
     * or the voucher check.
     */
    String selectedDate, selectedTime;
    /**
     * Service coordinates, 0.0 until a location is geocoded or returned by the picker screen; they
     * are also sent to the picker as extras.
     */
    public double mServiceLat, mServiceLng;
    /**
     * Set by the time dialog or setDateByDefault and cleared when the time dialog is cancelled;
     * validate refuses the step while it is false.
     */
    public boolean isBookingTimeValid;
    /**
     * After a geocode both strings hold the same first address line, but a picker result can set
     * them to different values.
     */
    String mServiceAddress;
    String mServiceLocation;

    public BookingStep2New(AppCompatActivity activity) {
        mActivity = activity;
        initView();
    }

    public View getView() {
        return mContentView;
    }

    AppCompatTextView mLocationValueTv, mDateValueTv;
    AppCompatEditText mNotesEdt;
    LinearLayout mLocationLayout, mDateLayout;
    public WorkaroundMapFragment mapFragment;
    private GoogleMap.OnCameraIdleListener onCameraIdleListener;

    private void initView() {
        // Inflated with no parent, so the caller must attach the view returned by getView.
        mContentView = mActivity.getLayoutInflater().inflate(R.layout.booking_step2_new, null, false);

        mLocationValueTv = (AppCompatTextView) mContentView.findViewById(R.id.booking_location_tv);
        mDateValueTv = (AppCompatTextView) mContentView.findViewById(R.id.date_time_value_tv);

        // The value views are disabled; their text changes only through the location and date row
        // handlers below and the geocoding callbacks.
        mLocationValueTv.setEnabled(false);
        mDateValueTv.setEnabled(false);

        mLocationLayout = (LinearLayout)mContentView.findViewById(R.id.location_layout);
        mDateLayout = (LinearLayout)mContentView.findViewById(R.id.date_layout);

        mNotesEdt = (AppCompatEditText)mContentView.findViewById(R.id.notes_edt);

        // The cast requires the hosting layout to hold a WorkaroundMapFragment under booking_map;
        // findFragmentById returns null otherwise and the next line would throw.
        mapFragment = (WorkaroundMapFragment)mActivity.getSupportFragmentManager().findFragmentById(R.id.booking_map);

        mapFragment.getMapAsync(this);
        // onMapReady installs onCameraIdleListener from this field, so the listener has to be
        // built here, before the map callback reads it.
        configureCameraIdle();

        mLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, SubPickLocation.class);
                // The current coordinates go to the picker as the serviceLat and serviceLng
                // extras; its answer comes back to onActivityResult under REQUEST_PICK_LOCATION.
                intent.putExtra("serviceLat", mServiceLat);
                intent.putExtra("serviceLng", mServiceLng);
                mActivity.startActivityForResult(intent, BookingBaseActivity.REQUEST_PICK_LOCATION);
            }
        });

        mDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePickerDialog();
            }
        });
    }

    /**
     * With text, shows it on a transparent background; with null or empty text, keeps whatever
     * text was there and only paints the step_indicator_color background as a prompt.
     */
    private void setLocationText(String txtValue) {
        if(!TextUtils.isEmpty(txtValue)){
            mLocationValueTv.setText(txtValue);
            mLocationValueTv.setBackgroundColor(Color.TRANSPARENT);
        }else{
            Resources resource = mActivity.getResources();
            mLocationValueTv.setBackgroundColor(resource.getColor(R.color.step_indicator_color));
        }
    }

    /**
     * Checks in a fixed order and stops at the first failure: location text, date text,
     * isBookingTimeValid, then the voucher date check. Each failure shows its own toast or dialog
     * and returns false.
     */
    public boolean validate() {
        if (TextUtils.isEmpty(mLocationValueTv.getText())) {
            Toast.makeText(mActivity, "Please select service location.", Toast.LENGTH_LONG).show();
            return false;
        }
        else if (TextUtils.isEmpty(mDateValueTv.getText())) {
            Toast.makeText(mActivity, "Please select service date.", Toast.LENGTH_LONG).show();
            return false;
        }
        else if (!isBookingTimeValid) {
            // The alert's OK button reopens the date picker, so the user goes straight into
            // choosing a new date and time.
            alertDialogBookingTimeIsPast();
            return false;
        }
        else {
            // A true result from the voucher check blocks the step; the check gets the raw
            // dd-MM-yyyy HH:mm pair, not the formatted text on screen.
            if (ServiceBookingActivity2.getInstance().mBookingStep1New.showAppliedVoucherDateErrorDialog(selectedDate + " " + selectedTime)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same rule as setLocationText: empty input only changes the background.
     */
    private void setDateText(String txtValue){
        if(!TextUtils.isEmpty(txtValue)){
            mDateValueTv.setText(txtValue);
            mDateValueTv.setBackgroundColor(Color.TRANSPARENT);
        }else{
            Resources resource = mActivity.getResources();
            mDateValueTv.setBackgroundColor(resource.getColor(R.color.step_indicator_color));
        }
    }

    public String getNotes(){
        return mNotesEdt.getText().toString().trim();
    }

    /**
     * Returns the formatted text on screen. getSlectedDateTime returns the raw selectedDate and
     * selectedTime pair instead.
     */
    public String getSlectedDate(){
        return mDateValueTv.getText().toString();
    }

    public String getSlectedDateTime(){
        return selectedDate + " " + selectedTime;
    }

    public String getSlectedLocation(){
        return mLocationValueTv.getText().toString();
    }

    /**
     * The picked location is read from CommonHelper.currentLoginUser, not from data, and
     * resultCode is not checked; a null getLocPickUp leaves everything unchanged. mGoogleMap must
     * already be set by onMapReady when this runs.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == BookingBaseActivity.REQUEST_PICK_LOCATION
                && CommonHelper.currentLoginUser.getLocPickUp() != null){
            setLocationText(CommonHelper.currentLoginUser.getLocPickUp());
            mServiceLocation = CommonHelper.currentLoginUser.getLocPickUp();
            mServiceAddress = CommonHelper.currentLoginUser.getLocPickAddress();
            mServiceLat = CommonHelper.currentLoginUser.getPicklat();
            mServiceLng = CommonHelper.currentLoginUser.getPicklng();
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(mServiceLat, mServiceLng))      // Sets the center of the map to location user
                    .zoom(16)                   // Sets the zoom
                    .bearing(90)                // Sets the orientation of the camera to east
                    .tilt(40)                   // Sets the tilt of the camera to 40 degrees
                    .build();                   // Creates a CameraPosition from the builder
            // When the animation settles, the camera-idle listener fires and reverse-geocodes the
            // new centre, which can replace the picked location text and address with the
            // geocoder's text.
            mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The idle listener is attached only here, so camera moves before the map is ready start
        // no geocoding.
        mGoogleMap = googleMap;
        mGoogleMap.setOnCameraIdleListener(onCameraIdleListener);
        loadMyLocation();
    }

    private void loadMyLocation(){
        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        // Creating a criteria object to retrieve provider
        Criteria criteria = new Criteria();
        // Getting the name of the best provider
        String provider = locationManager.getBestProvider(criteria, false);

        // Get user's last known location, only if location permission is granted
        if (ActivityCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without either location permission the map keeps its default camera; no permission
            // is requested here.
            return;
        }
        Location location = locationManager.getLastKnownLocation(provider);
        if(location != null){
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude()))      // Sets the center of the map to location user
                    .zoom(16)                   // Sets the zoom
                    .bearing(90)                // Sets the orientation of the camera to east
                    .tilt(40)                   // Sets the tilt of the camera to 40 degrees
                    .build();                   // Creates a CameraPosition from the builder
            mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Looks up one address on the calling thread. On a hit with a non-empty first line, it shows
     * that line plus the country name and stores the line and coordinates. On an empty or null
     * list, it hands over to LoadLocationGeoCoder. An IOException is only logged.
     */
    private void loadGeoCoder(LatLng latLng){
        Geocoder geocoder = new Geocoder(mActivity);
        try {
            List<Address> addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addressList != null && addressList.size() > 0){
                String locality = addressList.get(0).getAddressLine(0);
                String country = addressList.get(0).getCountryName();
                if(locality.isEmpty() == false){
                    setLocationText(locality + " " + country);
                    mServiceLocation = locality;
                    mServiceAddress = locality;
                    mServiceLat = latLng.latitude;
                    mServiceLng = latLng.longitude;
                }
            } else {
                // fall back to the helper lookup when the platform geocoder finds nothing
                new LoadLocationGeoCoder(latLng).execute();
            }
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Reverse-geocodes the map centre off the UI thread. onPreExecute and onPostExecute run on the
     * UI thread and touch the map and views; doInBackground only calls Geocoder and keeps the
     * first result's address line and country.
     */
    private class LoadGeoCoder extends AsyncTask<Void, Void, Void>{

        LatLng latLng;
        List<Address> addressList;
        String locality;
        String country;

        public LoadGeoCoder(LatLng latLng) {
            this.latLng = latLng;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces the constructor's coordinates with the camera target at the moment the task
            // starts. GoogleMap may only be read on the UI thread, so this is done here rather
            // than in doInBackground.
            latLng = mGoogleMap.getCameraPosition().target;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Geocoder geocoder = new Geocoder(mActivity);
                addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addressList != null && addressList.size() > 0){
                    locality = addressList.get(0).getAddressLine(0);
                    country = addressList.get(0).getCountryName();
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Fields change only when a first address line came back. The label is that line, a
            // space and the country name, while both stored strings get the line alone.
            if(TextUtils.isEmpty(locality) == false){

                setLocationText(locality + " " + country);
                mServiceLocation = locality;
                mServiceAddress = locality;
                mServiceLat = latLng.latitude;
                mServiceLng = latLng.longitude;
            }

            // When no addresses came back, from an empty answer or a failure, the CommonHelper
            // fallback starts; it reads the camera target again itself.
            if(addressList == null || addressList.size() == 0){
                new LoadLocationGeoCoder(latLng).execute();
            }
        }
    }

    /**
     * Second-stage lookup for when Geocoder returns nothing. It uses the same thread split as
     * LoadGeoCoder, but its work is CommonHelper.getAddressesFromLocation and it starts no further
     * fallback.
     */
    private class LoadLocationGeoCoder extends AsyncTask<Void, Void, Void>{

        LatLng latLng;
        String locality;
        String country;

        public LoadLocationGeoCoder(LatLng latLng) {
            this.latLng = latLng;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // As in LoadGeoCoder, the live camera target replaces the constructor argument, so a
            // camera move between the two tasks changes which point is looked up.
            latLng = mGoogleMap.getCameraPosition().target;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                List<Address> addressList = CommonHelper.getAddressesFromLocation(latLng.latitude, latLng.longitude);
                if (addressList != null && addressList.size() > 0){
                    locality = addressList.get(0).getAddressLine(0);
                    country = addressList.get(0).getCountryName();
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // An empty result leaves the previous location text and coordinates as they were.
            if(TextUtils.isEmpty(locality) == false){
                setLocationText(locality + " " + country);
                mServiceAddress = mServiceLocation = locality;
                mServiceLat = latLng.latitude;
                mServiceLng = latLng.longitude;
            }
        }
    }

    private void configureCameraIdle() {
        onCameraIdleListener = new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Every idle event starts a new task, so quick successive moves can have several
                // lookups running at once. Whichever onPostExecute finishes last with a non-empty
                // line sets the text and coordinates.
                LatLng latLng = mGoogleMap.getCameraPosition().target;
                try {
                    new LoadGeoCoder(latLng).execute();
                }catch (Exception e){
                    // A failure to start the task is only logged, leaving the previous location in
                    // place.
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Initialize booking date and time to two hours from now
     * (current time for MaxxHero bookings)
     */
    private void setDateByDefault() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the plus one before formatting.
        Integer monthInt = c.get(Calendar.MONTH);
        monthInt = monthInt + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);

        // Example without isMaxxHeroBooking: at hour 14 the hour becomes 16; at hour 22 the day
        // goes up by one and the hour becomes 0; at hour 23 the day goes up by one and the hour
        // becomes 1. With isMaxxHeroBooking set, the current hour is kept.
        if (!ServiceBookingActivity2.getInstance().isMaxxHeroBooking) {
            // current hour + 2, rolling over to the next day after midnight
            if ( hour == 22) {
                day += 1;
                hour = 0;
            } else if (hour == 23) {
                day += 1;
                hour = 1;
            } else {
                hour = c.get(Calendar.HOUR_OF_DAY);
                hour = hour + 2;
            }
        }

        // Only the hour is shifted; the minute stays the current one, so 14:05 gives 16:05.
        int min = c.get(Calendar.MINUTE);
        // Both parts are zero-padded, so hour 9 and minute 5 give "09:05"; the date is built the
        // same way as dd-MM-yyyy on the next lines.
        String timePcikerString = ((hour < 10)? "0": "") + hour + ":" + ((min < 10)? "0": "") + min;
        this.selectedTime = timePcikerString;
        String dayPickerString = ((day < 10)? "0": "") + day + "-" + ((monthInt < 10)? "0": "") + monthInt + "-" + year;
        this.selectedDate = dayPickerString;

        // With isMaxxHeroBooking set, the current time counts as valid without asking
        // CommonHelper.
        if (ServiceBookingActivity2.getInstance().isMaxxHeroBooking) {
            isBookingTimeValid = true;
        } else {
            isBookingTimeValid = CommonHelper.isBookingTimeValid(dayPickerString + " " + timePcikerString);
        }

        // The screen shows CommonHelper's formatting of the raw pair, while selectedDate and
        // selectedTime keep the raw parts that validate and getSlectedDateTime use.
        setDateText(CommonHelper.formatJodaDateTime(dayPickerString + " " + timePcikerString));
    }

    private void showDatePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        // Opens on today's date. The listener gets a zero-based month and pads it after adding
        // one, so a month index of 0 becomes "01".
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        Integer monthInt = monthOfYear + 1;
                        String dayPickerString = ((dayOfMonth < 10)? "0": "") + dayOfMonth + "-" + ((monthInt < 10)? "0": "") + monthInt + "-" + year;
                        // selectedDate is replaced before any time is chosen. Cancelling the
                        // following time dialog therefore leaves the new date next to the old
                        // time, with the on-screen text unchanged and isBookingTimeValid false.
                        selectedDate = dayPickerString;

                        // Every chosen date leads straight into the time dialog, so date and time
                        // are picked as one step.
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
        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
        datePickerDialog.show(mActivity.getFragmentManager(), "Datepickerdialog");
    }

    public void showTimePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        TimePickerDialog timePickerDialog;
        // The two listeners differ. With isMaxxHeroBooking set, any time is accepted and the text
        // is updated whatever the voucher check returns. Otherwise a past time raises the alert,
        // and a true voucher check leaves the text unchanged.
        if (ServiceBookingActivity2.getInstance().isMaxxHeroBooking) {
            timePickerDialog = TimePickerDialog.newInstance(
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute,
                                              int second) {
                            String hourString = hourOfDay < 10 ? "0" + hourOfDay : "" + hourOfDay;
                            String minuteString = minute < 10 ? "0" + minute : "" + minute;
                            selectedTime = hourString + ":" + minuteString;
                            isBookingTimeValid = true;

                            // The voucher check's result is ignored here, so its dialog may show
                            // while the date text still updates; validate runs the same check
                            // again and blocks on it.
                            ServiceBookingActivity2.getInstance().mBookingStep1New.showAppliedVoucherDateErrorDialog(selectedDate + " " + selectedTime);
                            setDateText(CommonHelper.formatJodaDateTime(selectedDate + " " + selectedTime));
                        }
                    },
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    false
            );
        } else {
            timePickerDialog = TimePickerDialog.newInstance(
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute,
                                              int second) {
                            String hourString = hourOfDay < 10 ? "0" + hourOfDay : "" + hourOfDay;
                            String minuteString = minute < 10 ? "0" + minute : "" + minute;
                            selectedTime = hourString + ":" + minuteString;
                            // The flag is stored before the voucher check, so a voucher conflict
                            // leaves it true and it is validate's own voucher check that stops the
                            // step.
                            isBookingTimeValid = CommonHelper.isBookingTimeValid(selectedDate + " " + selectedTime);

                            if (isBookingTimeValid == false) {
                                alertDialogBookingTimeIsPast();
                            }
                            else {
                                if (ServiceBookingActivity2.getInstance().mBookingStep1New.showAppliedVoucherDateErrorDialog(selectedDate + " " + selectedTime) == false){
                                    //set formatted date & time after validation
                                    setDateText(CommonHelper.formatJodaDateTime(selectedDate + " " + selectedTime));
                                }
                            }
                        }
                    },
                    calendar.get(Calendar.HOUR_OF_DAY) + 2,
                    calendar.get(Calendar.MINUTE),
                    false
            );
        }

        timePickerDialog.setThemeDark(false);
        timePickerDialog.vibrate(true);
        timePickerDialog.dismissOnPause(true);

        timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancelling marks the current choice invalid, so validate shows the past-time
                // alert until a full date and time are picked again.
                isBookingTimeValid = false;
                Log.d("TimePicker", "Dialog was cancelled");
            }
        });
        timePickerDialog.show(mActivity.getFragmentManager(), "Timepickerdialog");
    }

    /**
     * Display dialog alert when selected booking datetime is past time
     */
    public void alertDialogBookingTimeIsPast() {
        // Not cancelable: the only way out is OK, which reopens the date picker and restarts the
        // date-then-time sequence.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(mActivity.getString(R.string.dialogPrebookNotValid))
                .setCancelable(false)
                .setPositiveButton(mActivity.getString(R.string.btnOk), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDatePickerDialog();
                    }
                });
        AlertDialog alertBookingTimeIsPast = builder.create();
        alertBookingTimeIsPast.show();
    }

}
