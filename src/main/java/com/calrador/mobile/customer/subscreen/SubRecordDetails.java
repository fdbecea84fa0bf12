/*
 * Shows one past service booking and lets the customer rate the mechanic once. onCreate binds the
 * views, starts loading the map asynchronously and launches TaskGetRecordById. That task fetches
 * the booking on a background thread, then fills the views, the map marker and mMechanicId in
 * onPostExecute. The submit button runs validate, which starts TaskPostSubmitFeedback only when
 * both a feedback text and a rating above zero are present. That task posts mBookingId and
 * mMechanicId, so it relies on the fetch having completed first; on success the screen returns
 * RESULT_OK and closes.
 */
package com.calrador.mobile.customer.subscreen;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.fragments.HistoryFragment;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.FirebaseLog;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;
import com.squareup.picasso.Picasso;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

public class SubRecordDetails extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Camera zoom passed to newLatLngZoom when centring on the service location.
     */
    private static final float ZOOM_LEVEL = 20.0f;
    /**
     * Set only by onMapReady and null until the map fragment finishes loading, so setUpMap depends
     * on that callback having fired before the booking data arrives.
     */
    private GoogleMap mMap;


    TextView tvPrice, tvCarPlate, tvDate, tvMechanicName, tvServiceLocation, tvServiceVideo, tvNotes,
            tvNextServiceDate;
    ImageView ivMechanicProfile;
    EditText etFeedback;
    RatingBar ratingBar;
    Button btnSubmitFeedback;
    /**
     * Read from the "bookingId" intent extra, defaulting to 0 when that key is missing; it stays
     * null when the intent carries no extras at all. Used both in the GET URL and in the feedback
     * body.
     */
    Integer mBookingId;
    /**
     * Copied from the fetched booking's assigned_driverId in TaskGetRecordById.onPostExecute; null
     * until that runs, and sent as mechanicid in the feedback post.
     */
    Integer mMechanicId;

    /**
     * Overlay shown while the booking loads and hidden in onPostExecute whether or not the fetch
     * succeeded.
     */
    FrameLayout progressBarHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sub_record_details);
        FirebaseLog firebaseLog = new FirebaseLog(this, this, "FirebaseAnalytics_009", "ServiceHistoryScreen");

        View mainView = findViewById(R.id.layoutParent);
        // Hide Keyboard when user tap others area
        CommonHelper.setupUIHideKeyboard(mainView, this);

        Toolbar tbToolbar = (Toolbar) findViewById(R.id.layoutToolbar).findViewById(R.id.toolbar);
        setSupportActionBar(tbToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The toolbar's up arrow behaves like the system back button, simply closing this screen.
        tbToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mBookingId = extras.getInt("bookingId", 0);
        }

        // Views must be bound here before the fetch task starts, since its onPreExecute and
        // onPostExecute write to them.
        initializeForm();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.maps);
        // The map loads asynchronously; onMapReady stores it in mMap, and the booking marker is
        // placed later by setUpMap from the fetch result.
        mapFragment.getMapAsync(this);

        TaskGetRecordById taskGetRecordById = new TaskGetRecordById(this, this);
        taskGetRecordById.execute();
    }

    /**
     * Requires both a non-empty feedback text and a rating above zero; if either is missing it
     * flags the feedback field and shows a toast, otherwise it starts the post with the current
     * rating and text. For example a rating of 0 with text "Good" is rejected, while 3.5 with the
     * same text is sent.
     */
    private void validate() {
        boolean isValid = true;
        if (TextUtils.isEmpty(etFeedback.getText()) || ratingBar.getRating() <= 0) {
            etFeedback.setError(getResources().getString(R.string.error_feedback_null));
            Toast.makeText(getApplicationContext(), "Please leave your feedback and rating to the mechanic", Toast.LENGTH_LONG).show();
            isValid &= false;
        }

        if (isValid) {
            TaskPostSubmitFeedback taskPostSubmitFeedback = new TaskPostSubmitFeedback(this, this
                    , ratingBar.getRating(), etFeedback.getText().toString());
            taskPostSubmitFeedback.execute();
        }
    }

    /**
     * Shared click handler; only the submit button is registered with it, in initializeForm.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnSubmit:
                    validate();
                    break;
            }
        }
    };

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
    }

    // Set up the map and place marker
    private void setUpMap(double frompx, double frompy) {
        // Clears any earlier marker, then drops a marker at latitude frompx, longitude frompy and
        // animates the camera there at ZOOM_LEVEL; any exception is printed and swallowed so the
        // other booking details still display.
        try {
            if (mMap != null)
                mMap.clear();

            mMap.getUiSettings().setZoomGesturesEnabled(true);
            mMap.addMarker(new MarkerOptions().position(new LatLng(frompx, frompy)));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(frompx, frompy), ZOOM_LEVEL));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds every view the fetch and submit paths use and wires the submit button to listener;
     * called once from onCreate.
     */
    private void initializeForm() {
        progressBarHolder = (FrameLayout) findViewById(R.id.progressBarHolder);
        tvPrice = (TextView) findViewById(R.id.tvPrice);
        tvCarPlate = (TextView) findViewById(R.id.tvCarPlate);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvMechanicName = (TextView) findViewById(R.id.tvMechanicName);
        ivMechanicProfile = (ImageView) findViewById(R.id.ivMechanicProfile);
        tvServiceLocation = (TextView) findViewById(R.id.tvServiceLocation);
        tvServiceVideo = (TextView) findViewById(R.id.tvServiceVideo);
        tvNextServiceDate = (TextView) findViewById(R.id.tvNextServiceDate);
        tvNotes = (TextView) findViewById(R.id.tvNotes);
        etFeedback = (EditText) findViewById(R.id.etFeedback);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        btnSubmitFeedback = (Button) findViewById(R.id.btnSubmit);
        btnSubmitFeedback.setOnClickListener(listener);
    }

    /**
     * Derives the next service due date by parsing the booking date as dd-MM-yyyy HH:mm, adding
     * two calendar months and printing weekday, day, month name and year. For instance day 10 of
     * month 3 becomes day 10 of month 5; Joda clamps overflowing days, so day 31 of month 12
     * becomes the last day of month 2 of the next year. Input in any other pattern makes
     * parseDateTime throw IllegalArgumentException.
     */
    private String formatDateForNextServiceDue(String strDate) {
        // Parse to date time
        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm");
        DateTime dateTime = formatter.parseDateTime(strDate);

        // Get next date
        dateTime = dateTime.plusMonths(2);

        // Weekday and month names come from the default locale, since no locale is set on this
        // formatter.
        DateTimeFormatter newFormatter = DateTimeFormat.forPattern("EEEE, dd MMMM yyyy");
        String retDate = newFormatter.print(dateTime);

        return retDate;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Rest API for view history detail page
     */
    private class TaskGetRecordById extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog dialog;
        /**
         * Replaced by ResponseStatus.Message or by msg when the server sends them; it is only
         * logged, and only on failure.
         */
        String errorMsg = getResources().getString(R.string.error_unknown);

        private final Context context;
        private final Activity activity;
        /**
         * The fields below are filled from the result object in doInBackground and read in
         * onPostExecute on the UI thread; AsyncTask's ordering makes those writes visible there.
         */
        Integer bookingId;
        Integer assignedDriverId;
        Integer bookingStatus;
        String bookingStatusStr;
        String bookingDateTime;
        String driverName;
        String driverPhoneNo;
        String photoUrl;
        String ic;
        Integer driverRating;
        String clientName;
        String clientPhone;
        String clientCarPlate;
        Integer feedbackStatus;
        String feedback;
        String driverStatusStr;
        Integer driverAssignedStatus;
        double bookingPrice;
        String voucher;
        double discountedPrice;
        String priceStr;
        String packageName;
        double packagePrice;
        String date;
        String from;
        double frompx;
        double frompy;
        String remarks;

        public TaskGetRecordById(Context context, Activity activity) {
            this.context = context;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            progressBarHolder.setVisibility(View.VISIBLE);
        }

        /**
         * Issues a GET for the booking with the stored API token and returns true only when the
         * reply's sts equals "0". A ResponseStatus.Message ends it early with false, and a network
         * or JSON failure is printed and also yields false. Result fields are parsed before sts is
         * checked, so they may be set even when false is returned.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean status = false;
            try {
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/bookings/" + mBookingId)
                        .get()
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();

                Response response = client.newCall(request).execute();
                JSONObject jObj = new JSONObject(response.body().string());

                // Getting ERROR Response message
                if (!jObj.isNull("ResponseStatus")) {
                    JSONObject jResponseStatus = jObj.getJSONObject("ResponseStatus");
                    if (!jResponseStatus.isNull("Message")) {
                        errorMsg = jResponseStatus.getString("Message");

                        return status;
                    }
                }

                if (!jObj.isNull("result")) {
                    JSONObject jResult = jObj.getJSONObject("result");

                    // Each jsonNullCheck helper reads one key from result; how it treats absent or
                    // null keys is decided in CommonHelper.
                    bookingId = CommonHelper.jsonNullCheckInteger(jResult, "bookingId");
                    assignedDriverId = CommonHelper.jsonNullCheckInteger(jResult, "assigned_driverId");
                    bookingStatus = CommonHelper.jsonNullCheckInteger(jResult, "booking_status");
                    bookingStatusStr = CommonHelper.jsonNullCheck(jResult, "booking_statusstr");
                    bookingDateTime = CommonHelper.jsonNullCheck(jResult, "booking_datetime");
                    driverName = CommonHelper.jsonNullCheck(jResult, "driver_name");
                    driverPhoneNo = CommonHelper.jsonNullCheck(jResult, "driver_phoneno");
                    photoUrl = CommonHelper.jsonNullCheck(jResult, "photo_url");
                    ic = CommonHelper.jsonNullCheck(jResult, "ic");
                    driverRating = CommonHelper.jsonNullCheckInteger(jResult, "driver_rating");
                    clientName = CommonHelper.jsonNullCheck(jResult, "client_name");
                    clientPhone = CommonHelper.jsonNullCheck(jResult, "client_phone");
                    clientCarPlate = CommonHelper.jsonNullCheck(jResult, "client_carplate");
                    feedbackStatus = CommonHelper.jsonNullCheckInteger(jResult, "feedbackstatus");
                    feedback = CommonHelper.jsonNullCheck(jResult, "feedback");
                    driverStatusStr = CommonHelper.jsonNullCheck(jResult, "driverstatusstr");
                    driverAssignedStatus = CommonHelper.jsonNullCheckInteger(jResult, "driverassignedstatus");
                    bookingPrice = CommonHelper.jsonNullCheckDouble(jResult, "booking_price");
                    voucher = CommonHelper.jsonNullCheck(jResult, "voucher");
                    discountedPrice = CommonHelper.jsonNullCheckDouble(jResult, "discounted_price");
                    priceStr = CommonHelper.jsonNullCheck(jResult, "pricestr");
                    packageName = CommonHelper.jsonNullCheck(jResult, "package_name");
                    packagePrice = CommonHelper.jsonNullCheckDouble(jResult, "package_price");
                    date = CommonHelper.jsonNullCheck(jResult, "date");
                    from = CommonHelper.jsonNullCheck(jResult, "from");
                    frompx = CommonHelper.jsonNullCheckDouble(jResult, "frompx");
                    frompy = CommonHelper.jsonNullCheckDouble(jResult, "frompy");
                    remarks = CommonHelper.jsonNullCheck(jResult, "remarks");
                }

                if (!jObj.isNull("sts")) {
                    String successSts = jObj.getString("sts");
                    // Any sts other than "0" leaves status false, and so does a missing sts.
                    if (successSts.equals("0")) {
                        status = true;
                    }
                }

                // msg overwrites errorMsg on success too, but that value is only used when status
                // is false.
                if (!jObj.isNull("msg")) {
                    errorMsg = jObj.getString("msg");
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return status;
        }

        /**
         * On success fills the views, the map and the mechanic id, and locks the feedback inputs
         * when feedback was already given; on failure it only logs errorMsg. Either way the
         * overlay is hidden and HistoryFragment.historyUpdated is reset to false.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                // Booking status 3, 5 or -1 shows booking_price and any other status shows
                // discounted_price, both with two decimals, so 45.5 prints as "RM 45.50".
                if (bookingStatus == 3 || bookingStatus == 5 || bookingStatus == -1) {
                    tvPrice.setText("RM " + String.format("%.2f", bookingPrice));
                } else {
                    tvPrice.setText("RM " + String.format("%.2f", discountedPrice));
                }

                tvCarPlate.setText(clientCarPlate);
                tvDate.setText(date);
                tvMechanicName.setText(driverName);
                // The profile photo is loaded only when photo_url is non-empty; otherwise the
                // layout's default image stays.
                if (!photoUrl.isEmpty())
                    Picasso.with(context).load(photoUrl).noFade().into(ivMechanicProfile);
                tvServiceLocation.setText(getString(R.string.recServiceLocation) + " " + frompx + " , " + frompy);
                setUpMap(frompx, frompy);
                // The next service date is derived from the booking date string, so date must
                // follow dd-MM-yyyy HH:mm.
                tvNextServiceDate.setText(formatDateForNextServiceDue(date));
                // Shows the rating already stored for the mechanic; driver_rating is read as an
                // Integer, so the bar shows whole steps.
                ratingBar.setRating(driverRating);

                // Must be set before any feedback post, since TaskPostSubmitFeedback sends it as
                // mechanicid.
                mMechanicId = assignedDriverId;

                // Chck if feedback status 1 not allow user to change the rating and button state
                if (feedbackStatus == 1) {
                    // The saved feedback is shown read-only, and the rating bar and button are
                    // disabled so validate can no longer be triggered.
                    etFeedback.setText(feedback);
                    etFeedback.setEnabled(false);
                    ratingBar.setEnabled(false);
                    btnSubmitFeedback.setEnabled(false);
                    btnSubmitFeedback.setText("RATING SUBMITTED");
                    btnSubmitFeedback.setBackgroundColor(Color.parseColor("#D8D8D8"));
                    btnSubmitFeedback.setTextColor(Color.parseColor("#9B9B9B"));
                }
            } else {
                Log.e(getLocalClassName(), errorMsg);
            }

            // End of progress bar
            progressBarHolder.setVisibility(View.GONE);
            // Static flag on HistoryFragment, cleared after every fetch attempt regardless of
            // outcome.
            HistoryFragment.historyUpdated = false;
        }
    }

    /**
     * Rest API for feedback page
     */
    private class TaskPostSubmitFeedback extends AsyncTask<Void, Void, Boolean> {
        private Dialog dialog;
        /**
         * Replaced by ResponseStatus.Message or by the reply's msg; onPostExecute compares it with
         * errorAuthorization to choose the session-expired path.
         */
        String errorMsg = getResources().getString(R.string.error_unknown);
        private final Context context;
        private final Activity activity;
        /**
         * Rating and feedback text are captured in validate at click time, so later edits don't
         * change what is sent.
         */
        float inRating;
        String inRemark;

        public TaskPostSubmitFeedback(Context context, Activity activity, float inRating, String inRemark) {
            this.context = context;
            this.activity = activity;
            this.inRating = inRating;
            this.inRemark = inRemark;
        }

        /**
         * The progress dialog opened here stays up until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            dialog = ProgressDialogManager.build(context).show();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            boolean status = false;
            try {
                // The body carries mechanicid, rating, feedbacks and bookingid; mechanicid comes
                // from the earlier fetch, and org.json drops the key entirely when the value put
                // is null.
                JSONObject newJson = new JSONObject();
                newJson.put("mechanicid", mMechanicId);
                newJson.put("rating", inRating);
                newJson.put("feedbacks", inRemark);
                newJson.put("bookingid", mBookingId);

                OkHttpClient client = new OkHttpClient();

                RequestBody body = RequestBody.create(MediaType.parse("application/json"), newJson.toString());
                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/updatemechanicrating")
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();

                Response response = client.newCall(request).execute();

                JSONObject jObj = new JSONObject(response.body().string());

                // Getting ERROR Response message
                if (!jObj.isNull("ResponseStatus")) {
                    JSONObject jResponseStatus = jObj.getJSONObject("ResponseStatus");
                    if (!jResponseStatus.isNull("Message")) {
                        errorMsg = jResponseStatus.getString("Message");

                        return status;
                    }
                }

                // sts "0" means success; any other value takes msg as the error and returns false,
                // and a missing msg throws JSONException, which the catch also turns into false.
                // If sts is absent, status stays false.
                if (!jObj.isNull("sts")) {
                    String successSts = jObj.getString("sts");
                    if (successSts.equals("0")) {
                        status = true;
                    } else {
                        errorMsg = jObj.getString("msg");
                        return status;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return status;
        }

        /**
         * Success reports RESULT_OK to the caller and closes this screen. A failure whose message
         * matches errorAuthorization, ignoring case, shows the session-expired prompt, and any
         * other failure shows errorMsg in an alert; the dialog is dismissed last in every case.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                setResult(RESULT_OK);
                finish();
            } else {
                if (errorMsg.equalsIgnoreCase(getString(R.string.errorAuthorization))) {
                    CommonHelper.showSessionExpired(context, SubRecordDetails.this);
                } else {
                    CommonHelper.showAlert(context, activity, errorMsg);
                }
            }

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
