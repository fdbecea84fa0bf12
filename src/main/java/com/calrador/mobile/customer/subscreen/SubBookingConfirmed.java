/*
 * Shows one confirmed booking and keeps its status current while the screen is open. onCreate
 * reads the booking id, location and status from the intent extras. initializeForm then fills the
 * views, starts TaskGetRecordById to load the full booking and binds to SignalRService, whose
 * connection subscribes to "BookingResponse" pushes that relabel the status on the main thread.
 * The cancel button's dialog runs TaskCancelBooking, which finishes the screen with RESULT_OK on
 * success. mBookingId is shared by both tasks, and btnCancel's visibility is set by onCreate, the
 * fetch result and the pushes.
 */
package com.calrador.mobile.customer.subscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.fragments.HistoryFragment;
import com.calrador.mobile.customer.service.SignalRService;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.FirebaseLog;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;
import com.squareup.picasso.Picasso;

import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler1;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class SubBookingConfirmed extends AppCompatActivity {

    /**
     * Views are looked up in initializeForm, and every later writer (task results and hub pushes)
     * relies on that lookup having run first.
     */
    TextView tvServiceLocation, tvDistance, tvMechanicName, tvMechanicPhone, tvBookingStatus, tvDate, tvPackage, tvBookingSubStatus, tvRating;
    Button btnCancel;
    ImageView ivMechanicProfile;
    /**
     * The mechanic name and phone start as empty strings, so the phone click check sees "no
     * number" until the booking fetch fills them in.
     */
    String mServiceLocation, mMechanicName = "", mMechanicPhone = "", mBookingStatus;
    /**
     * Boxed so they stay null when the activity starts without extras. With extras, getInt yields
     * 0 for a missing key, so mBookingId is then never null.
     */
    Integer mBookingId, mMechanicId;

    TaskGetRecordById mTaskGetRecordById;
    TaskGetMechanicById mTaskGetMechanicById;

    /**
     * Null until onServiceConnected runs; initializeForm checks it to decide whether to bind.
     */
    private SignalRService mSignalRService;
    String mConnectionId;
    /**
     * Created on the main looper in receiveSignalRResponse, because hub callbacks must hand view
     * changes to the main thread.
     */
    Handler mHandler;

    /**
     * One listener serves both the cancel button and the phone label; the switch picks the action
     * by view id.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();

            switch (id) {
                case R.id.btnCancel:

                    alertDialogCancelBooking(SubBookingConfirmed.this, SubBookingConfirmed.this);
                    break;
                case R.id.tvMechanicPhone:
                    // Dialling is offered only after a non-empty number has arrived. ACTION_DIAL
                    // opens the dialer with the number filled in and does not place the call
                    // itself.
                    if (mMechanicPhone != null && !mMechanicPhone.isEmpty()) {

                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:" + mMechanicPhone));
                        startActivity(callIntent);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unbind from the service (bound once, in onCreate)
        if (mBound) {
            // mBound is false if the service never connected or has disconnected, and in that case
            // no unbind is attempted.
            unbindService(mConnection);
            mBound = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.sub_booking_confirmed);

        // The FirebaseLog instance is created only for its constructor's effect and is not kept.
        new FirebaseLog(this, this, "FirebaseAnalytics_008", "CurrentBookingScreen");

        View toolbar = findViewById(R.id.layoutToolbar);

        Toolbar actualToolbar = (Toolbar) toolbar.findViewById(R.id.toolbar);
        setSupportActionBar(actualToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The toolbar's up arrow returns RESULT_OK and closes the screen, the same result the back
        // button gives in onBackPressed.
        actualToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        // Extras are optional. Without them every booking field stays null, the location text is
        // cleared, and no fetch starts because mBookingId is null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mBookingId = extras.getInt("bookingId");
            mServiceLocation = extras.getString("exLocation");
            mMechanicId = extras.getInt("exMechanicId");
            mBookingStatus = extras.getString("exBookingStatus");
        }

        // Must run after the extras are read, since it shows mServiceLocation and mBookingStatus
        // and starts the fetch only when mBookingId is set.
        initializeForm();

        // The button starts hidden even though initializeForm has already started the fetch. An
        // AsyncTask delivers onPostExecute on the main thread only after onCreate returns, so the
        // fetched booking status decides whether the button reappears.
        btnCancel.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {

        // RESULT_OK is set before the default back handling finishes the activity, so the caller
        // gets the same result as from the toolbar arrow or a successful cancel.
        setResult(RESULT_OK);

        super.onBackPressed();
    }

    private void initializeForm() {
        // Other components.
        tvServiceLocation = (TextView) findViewById(R.id.tvServiceLocation);
        tvDistance = (TextView) findViewById(R.id.tvDistance);
        tvRating = (TextView) findViewById(R.id.tvRating);

        tvMechanicName = (TextView) findViewById(R.id.tvMechanicName);
        tvMechanicPhone = (TextView) findViewById(R.id.tvMechanicPhone);
        tvBookingStatus = (TextView) findViewById(R.id.tvBookingStatus);
        tvBookingSubStatus = (TextView) findViewById(R.id.tvBookingSubStatus);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvPackage = (TextView) findViewById(R.id.tvPackage);
        ivMechanicProfile = (ImageView) findViewById(R.id.ivMechanicProfile);
        btnCancel = (Button) findViewById(R.id.btnCancel);

        // INVISIBLE rather than GONE keeps the phone's layout space. The fetch shows it only when
        // a non-empty number comes back.
        tvMechanicPhone.setVisibility(View.INVISIBLE);
        btnCancel.setOnClickListener(listener);
        tvMechanicPhone.setOnClickListener(listener);

        tvServiceLocation.setText(mServiceLocation);
        // An empty or missing status from the extras leaves the layout's default text in place.
        if (mBookingStatus != null && !mBookingStatus.isEmpty())
            tvBookingStatus.setText(mBookingStatus);

        // mBookingId is null only when the intent had no extras. A missing "bookingId" key yields
        // 0, and the fetch is still sent with that id.
        if (mBookingId != null) {
            if (mTaskGetRecordById != null) {
                // Cancels any fetch still held in the field before a new one replaces it, so two
                // results cannot both fill the same views.
                mTaskGetRecordById.cancel(true);
            }

            mTaskGetRecordById = new TaskGetRecordById(this, this);
            mTaskGetRecordById.execute();
        }

        // Binding is skipped once a service instance is held. BIND_AUTO_CREATE creates
        // SignalRService if it is not running, and the result arrives later in mConnection.
        if (mSignalRService == null) {
            Intent intent = new Intent();
            intent.setClass(SubBookingConfirmed.this, SignalRService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * True from onServiceConnected until either onServiceDisconnected or the unbind in onDestroy.
     */
    private boolean mBound = false;

    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to SignalRService, cast the IBinder and get the service instance
            SignalRService.LocalBinder binder = (SignalRService.LocalBinder) service;
            // The cast assumes the binder is a SignalRService.LocalBinder; any other binder would
            // throw ClassCastException here.
            mSignalRService = binder.getService();
            mBound = true;

            // This code reads the connection id only here, at connect time.
            mConnectionId = mSignalRService.getSignalRConnectionId();
            Log.wtf("Signal R", "Con ID = " + mSignalRService.getSignalRConnectionId());

            //Listen for booking status updates
            receiveSignalRResponse();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only clears the flag; mSignalRService is left pointing at the old instance.
            mBound = false;
        }
    };

    /**
     * Registers an Integer-typed handler for the hub's "BookingResponse" event. It must run only
     * after mSignalRService is set, since it takes the hub proxy from it.
     */
    private void receiveSignalRResponse() {
        HubProxy hub = mSignalRService.getHubProxy();

        mHandler = new Handler(Looper.getMainLooper());

        try {

            // Hub callbacks arrive on a SignalR client thread rather than the UI thread, so the
            // handler only logs and posts the view update to mHandler.
            hub.on("BookingResponse", new SubscriptionHandler1<Integer>() {
                @Override
                public void run(final Integer responseMessage) {

                    Log.wtf("Signal R", "Rsponse = " + responseMessage);

                    //Response: -1 = cancelled, 0 = pending, 1 = assigned, 2 = started, 3 = completed, 4 = mechanic no respond, 5 = pending payment,
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.wtf("Signal R", "Confirmed Response = " + String.valueOf(responseMessage));
                            // Maps the pushed code to a label. For example, 2 sets "Started" and
                            // hides the cancel button, as 5 does, and any code outside -1..5 falls
                            // to "Pending". Pushes only ever hide the button; none makes it
                            // visible again. Code 4 shows "Mechanic no respond" here, while the
                            // fetched "MechanicNoRespond" is shown as "Pending Assigned".
                            switch (responseMessage) {
                                case -1: //Cancelled
                                    tvBookingStatus.setText("Cancelled");
                                    break;
                                case 0: //Pending
                                    tvBookingStatus.setText("Pending");
                                    break;
                                case 1: //Assigned
                                    tvBookingStatus.setText("Assigned");
                                    break;
                                case 2: //Started
                                    tvBookingStatus.setText("Started");
                                    btnCancel.setVisibility(View.GONE);
                                    break;
                                case 3: //Completed
                                    tvBookingStatus.setText("Completed");
                                    break;
                                case 4: //Mechanic no respond
                                    tvBookingStatus.setText("Mechanic no respond");
                                    break;
                                case 5: //Pending Payment
                                    tvBookingStatus.setText("Pending Payment");
                                    btnCancel.setVisibility(View.GONE);
                                    break;
                                default:
                                    tvBookingStatus.setText("Pending");
                            }
                        }
                    });
                }
            }, Integer.class);
        } catch (Exception ex) {
            // A failure while subscribing is only printed, and the screen then gets no live status
            // updates.
            ex.printStackTrace();
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, so the user must pick a button.
     * Only confirm starts TaskCancelBooking for mBookingId; the negative button just closes the
     * dialog.
     */
    private void alertDialogCancelBooking(final Context context, final Activity ownerActivity) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(context.getString(R.string.dialogCancelBooking))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.btnConfirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A new task is created for each confirm, because an AsyncTask instance
                        // can be executed only once.
                        new TaskCancelBooking(context, ownerActivity, mBookingId).execute();
                    }
                })
                .setNegativeButton(getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        AlertDialog mAlertDialog = alert.create();
        mAlertDialog.show();
    }

    //Task cancel booking
    private class TaskCancelBooking extends AsyncTask<Void, Void, Boolean> {

        /**
         * Starts as the generic unknown-error text and is replaced only when the server sends a
         * message. onPostExecute reads it after doInBackground returns false.
         */
        String errorMsg = getResources().getString(R.string.error_unknown);

        private final Context context;
        private final Activity activity;
        private Dialog dialog;
        Integer inBookingId;

        public TaskCancelBooking(Context context, Activity activity, Integer inBookingId) {
            this.context = context;
            this.activity = activity;
            this.inBookingId = inBookingId;
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialogManager.build(context).show();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The JSON body carries inBookingId, while the URL path below uses the activity's
                // mBookingId. The dialog passes mBookingId, so both hold the same value.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("bookingId", inBookingId);

                OkHttpClient client = new OkHttpClient();

                MediaType mediaType = MediaType.parse("application/json");
                RequestBody body = RequestBody.create(mediaType, jsonObject.toString());
                // The Token header takes the API token from the shared preferences at request
                // time, on the background thread.
                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/cancelBooking/" + mBookingId)
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();

                // execute blocks this background thread until the reply arrives. A network or JSON
                // failure lands in the catch and returns false with the default message.
                Response response = client.newCall(request).execute();

                JSONObject responseData = new JSONObject(response.body().string());

                //parse json
                if (!responseData.isNull("ResponseStatus")) {
                    // A ResponseStatus object with a Message is checked first and always counts as
                    // failure, whatever "sts" says.
                    JSONObject errorStatus = responseData.getJSONObject("ResponseStatus");
                    if (!errorStatus.isNull("Message")) {
                        errorMsg = errorStatus.getString("Message");
                        return false;
                    }
                }

                // Then "sts" equal to "0" means success, and any other value takes the error text
                // from "msg". A body with neither key also ends in false with the default message.
                if (!responseData.isNull("sts")) {
                    String sts = responseData.getString("sts");
                    if (sts.equals("0")) {
                        return true;
                    } else {
                        errorMsg = responseData.getString("msg");
                        return false;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // success is never null here, since doInBackground only returns true or false.
            if (success) {
                // On success the screen finishes with RESULT_OK before the progress dialog is
                // dismissed below.
                setResult(RESULT_OK);
                finish();
            } else {

                // A server message equal to the errorAuthorization string is treated as an expired
                // session and handled by CommonHelper.showSessionExpired; any other message is
                // shown as an alert.
                if (errorMsg.equalsIgnoreCase(getString(R.string.errorAuthorization))) //Invalid authorization
                    CommonHelper.showSessionExpired(context, this.activity);
                else
                    CommonHelper.showAlert(context, this.activity, errorMsg);
            }

            // The progress dialog is dismissed on both paths, after the result has been handled.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    //AsyncTask get driver by Id
    private class TaskGetMechanicById extends AsyncTask<Void, Void, Boolean> {

        String errorMsg = getResources().getString(R.string.error_unknown);
        private final Context context;
        private final Activity activity;
        private Dialog dialog;
        Integer inMechanicId, driverId, currentDriverBookingDriverId, userRating;
        String name, ic, photoUrl, phone;
        double distance;

        public TaskGetMechanicById(Context context, Activity activity, Integer inMechanicId) {
            this.context = context;
            this.activity = activity;
            this.inMechanicId = inMechanicId;
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialogManager.build(context).show();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                OkHttpClient client = new OkHttpClient();

                MediaType mediaType = MediaType.parse("application/json");
                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/getdriverprofile/" + inMechanicId)
                        .get()
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();

                Response response = client.newCall(request).execute();

                JSONObject responseData = new JSONObject(response.body().string());

                //parse json
                if (!responseData.isNull("ResponseStatus")) {
                    JSONObject errorStatus = responseData.getJSONObject("ResponseStatus");
                    if (!errorStatus.isNull("Message")) {
                        errorMsg = errorStatus.getString("Message");
                        return false;
                    }
                }

                if (!responseData.isNull("result")) {
                    JSONObject resultData = responseData.getJSONObject("result");
                    driverId = CommonHelper.jsonNullCheckInteger(resultData, "driverId");
                    name = CommonHelper.jsonNullCheck(resultData, "name");
                    ic = CommonHelper.jsonNullCheck(resultData, "ic");
                    photoUrl = CommonHelper.jsonNullCheck(resultData, "photo_url");
                    distance = CommonHelper.jsonNullCheckDouble(resultData, "distance");
                    currentDriverBookingDriverId = CommonHelper.jsonNullCheckInteger(resultData, "currentDriverBookingDriverId");
                    phone = CommonHelper.jsonNullCheck(resultData, "phone");
                    userRating = CommonHelper.jsonNullCheckInteger(resultData, "UserRating");
                }

                if (!responseData.isNull("sts") && responseData.getString("sts").equals("0")) {
                    return true;
                }

                if (!responseData.isNull("msg"))
                    errorMsg = responseData.getString("msg");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (success) {

                mMechanicPhone = phone;
                mMechanicName = name;

                tvDistance.setText(distance + "km Away");
                if (userRating != null)
                tvRating.setText("Rating " + " " + userRating);
                tvMechanicName.setText(name);
                tvMechanicPhone.setText(phone);

                if (!photoUrl.isEmpty()) {
                    Picasso.with(context)
                            .load(photoUrl)
                            .placeholder(R.drawable.ic_profile)
                            .error(R.drawable.ic_profile)
                            .noFade()
                            .into(ivMechanicProfile);
                }

            } else {
                Log.e(getLocalClassName(), errorMsg);
            }

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    private class TaskGetRecordById extends AsyncTask<Void, Void, Boolean> {

        /**
         * Same error pattern as the cancel task: the default text is replaced only by a server
         * message, and on failure it is only logged.
         */
        String errorMsg = getResources().getString(R.string.error_unknown);
        private final Context context;
        private final Activity activity;
        private Dialog dialog;

        /**
         * Written in doInBackground from the "result" object and read in onPostExecute on the main
         * thread. AsyncTask makes the background writes visible there.
         */
        Integer bookingId, assignedDriverId, bookingStatus, driverRating, feedbackStatus, driverAssignedStatus;
        String bookingStatusStr, bookingDateTime, driverName, driverPhoneNo, photoUrl, ic, clientName, clientPhone,
                clientCarPlate, driverStatusStr, voucher, priceStr, packageName, date, from, remarks;
        double bookingPrice, discountedPrice, packagePrice, frompx, frompy;

        public TaskGetRecordById(Context context, Activity activity) {
            this.context = context;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialogManager.build(context).show();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                OkHttpClient client = new OkHttpClient();

                // Fetches the booking by the activity's mBookingId, so mBookingId must stay
                // unchanged while the task runs.
                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/bookings/" + mBookingId)
                        .get()
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();

                Response response = client.newCall(request).execute();

                JSONObject responseData = new JSONObject(response.body().string());

                //parse json
                if (!responseData.isNull("ResponseStatus")) {
                    JSONObject errorStatus = responseData.getJSONObject("ResponseStatus");
                    if (!errorStatus.isNull("Message")) {
                        errorMsg = errorStatus.getString("Message");
                        return false;
                    }
                }

                // Fields are parsed from "result" before "sts" is checked. A reply with a result
                // but a non-"0" status still fails, and its parsed values are never shown.
                if (!responseData.isNull("result")) {
                    JSONObject resultData = responseData.getJSONObject("result");

                    bookingId = CommonHelper.jsonNullCheckInteger(resultData, "bookingId");
                    assignedDriverId = CommonHelper.jsonNullCheckInteger(resultData, "assigned_driverId");
                    bookingStatus = CommonHelper.jsonNullCheckInteger(resultData, "booking_status");
                    bookingStatusStr = CommonHelper.jsonNullCheck(resultData, "booking_statusstr");
                    bookingDateTime = CommonHelper.jsonNullCheck(resultData, "booking_datetime");
                    driverName = CommonHelper.jsonNullCheck(resultData, "driver_name");
                    driverPhoneNo = CommonHelper.jsonNullCheck(resultData, "driver_phoneno");
                    photoUrl = CommonHelper.jsonNullCheck(resultData, "photo_url");
                    ic = CommonHelper.jsonNullCheck(resultData, "ic");
                    driverRating = CommonHelper.jsonNullCheckInteger(resultData, "driver_rating");
                    clientName = CommonHelper.jsonNullCheck(resultData, "client_name");
                    clientPhone = CommonHelper.jsonNullCheck(resultData, "client_phone");
                    clientCarPlate = CommonHelper.jsonNullCheck(resultData, "client_carplate");
                    feedbackStatus = CommonHelper.jsonNullCheckInteger(resultData, "feedbackstatus");
                    driverStatusStr = CommonHelper.jsonNullCheck(resultData, "driverstatusstr");
                    driverAssignedStatus = CommonHelper.jsonNullCheckInteger(resultData, "driverassignedstatus");
                    bookingPrice = CommonHelper.jsonNullCheckDouble(resultData, "booking_price");
                    voucher = CommonHelper.jsonNullCheck(resultData, "voucher");
                    discountedPrice = CommonHelper.jsonNullCheckDouble(resultData, "discounted_price");
                    priceStr = CommonHelper.jsonNullCheck(resultData, "pricestr");
                    packageName = CommonHelper.jsonNullCheck(resultData, "package_name");
                    packagePrice = CommonHelper.jsonNullCheckDouble(resultData, "package_price");
                    date = CommonHelper.jsonNullCheck(resultData, "date");
                    from = CommonHelper.jsonNullCheck(resultData, "from");
                    frompx = CommonHelper.jsonNullCheckDouble(resultData, "frompx");
                    frompy = CommonHelper.jsonNullCheckDouble(resultData, "frompy");
                    remarks = CommonHelper.jsonNullCheck(resultData, "remarks");
                }

                if (!responseData.isNull("sts") && responseData.getString("sts").equals("0")) {
                    return true;
                }

                // "msg" overwrites the default only when present, so a failure without it logs the
                // unknown-error text.
                if (!responseData.isNull("msg"))
                    errorMsg = responseData.getString("msg");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (success) {
                // Copies the mechanic's name and phone into the activity fields that the phone
                // click handler reads to decide whether to dial.
                mMechanicName = driverName;
                mMechanicPhone = driverPhoneNo;

                if (mMechanicPhone != null && !mMechanicPhone.isEmpty())
                    tvMechanicPhone.setVisibility(View.VISIBLE);

                // A rating of 0 counts as no rating and leaves the label unchanged, as a missing
                // one does.
                if (driverRating != null && driverRating != 0)
                    tvRating.setText("Rating " + driverRating);

                tvMechanicName.setText(driverName);
                tvMechanicPhone.setText(driverPhoneNo);
                tvDate.setText(date);
                tvPackage.setText(packageName);

                // Picasso loads the photo asynchronously, showing ic_profile while loading and if
                // the load fails. Without a URL, the layout's own image stays.
                if (photoUrl != null && !photoUrl.isEmpty()) {
                    Picasso.with(context)
                            .load(photoUrl)
                            .placeholder(R.drawable.ic_profile)
                            .error(R.drawable.ic_profile)
                            .noFade()
                            .into(ivMechanicProfile);
                }
                // The fetched "from" text replaces the location passed in through the extras.
                tvServiceLocation.setText(from);

                //If driver no respond, set booking status to "Pending Assigned" instead of no respond.
                if (bookingStatusStr != null && bookingStatusStr.equalsIgnoreCase("MechanicNoRespond"))
                    tvBookingStatus.setText("Pending Assigned");
                else
                    tvBookingStatus.setText(bookingStatusStr);

                //Booking sub status
                if(driverStatusStr != null && !driverStatusStr.isEmpty()) {
                    // The sub-status line is only ever made visible here, never hidden, so it
                    // keeps its layout visibility when no driver status is sent.
                    tvBookingSubStatus.setVisibility(View.VISIBLE);
                    tvBookingSubStatus.setText(driverStatusStr);
                }

                // Codes match the push handler: 2 and 5 hide the button. Every other fetched
                // status, for example 1, shows it and undoes the hide from onCreate.
                if (bookingStatus == 2 || bookingStatus == 5) //Started or Pending payment
                    btnCancel.setVisibility(View.GONE);
                else
                    btnCancel.setVisibility(View.VISIBLE);

            } else {
                // A failed fetch only logs. The views keep the values from the extras, and the
                // cancel button stays hidden.
                Log.e(getLocalClassName(), errorMsg);
            }

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // The static HistoryFragment.historyUpdated flag is cleared after every fetch, whether
            // it succeeded or failed.
            HistoryFragment.historyUpdated = false;
        }
    }
}
