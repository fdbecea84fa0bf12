/*
 * Shows a booking summary built from the launching intent's extras, works out the GST-inclusive
 * total, and on confirmation posts the booking to the server from a background task. onCreate
 * reads the extras and then calls initializeForm, which picks the GST rate through getGst before
 * computing the displayed amounts, so that order matters. The confirm button starts
 * TaskPostPreBooking, which recomputes the same total and sends it as the fare, and on success
 * opens SubBookingConfirmed for a result. onActivityResult closes this screen when that screen
 * returns, passing RESULT_OK back to its own caller.
 */
package com.calrador.mobile.customer.subscreen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.data.GstData;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class SubConfirmBooking extends AppCompatActivity {

    private final static String TAG = SubConfirmBooking.class.getSimpleName();

    String mServiceLocation;
    double mServiceLat;
    double mServiceLng;
    String mServiceAddress;
    String mSelectedDate;
    String mSelectedCarPlate;
    String mSelectedProductName;
    Integer mSelectedPackageOilId;
    String mRemarks;
    String mVoucher;
    /**
     * Zero unless getGst finds a GST period covering the booking date; zero hides the GST rows and
     * leaves the totals untaxed.
     */
    float gstPercentage;
    double mTotalBookingPrice;
    double mDiscountPrice;
    /**
     * Stays null when no GST period matches the booking date.
     */
    String gstTitle;
    /**
     * Holds the latest confirm-button task so a repeat tap can cancel it before starting another.
     */
    TaskPostPreBooking mTaskPostPreBooking = null;
    private final String CONNECTION_ID_PREBOOK = "Pre-Book";
    /**
     * Request code for SubBookingConfirmed; onActivityResult reacts only to this code.
     */
    private final Integer REQUEST_BOOKING = 201;

    /**
     * Prepends one space at a time until the string reaches length, e.g. ("42", 5) gives "   42";
     * a string already at or past length comes back unchanged, and a null input throws.
     */
    public static String padLeftSpaces(String inputString, int length) {
        while (inputString.length() < length) {
            inputString = " " + inputString;
        }
        return inputString;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the confirmed-booking screen's reply is handled; any result code closes this
        // screen, but only RESULT_OK is passed on, so otherwise the caller gets the default
        // cancelled result.
        if (requestCode == REQUEST_BOOKING) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(RESULT_OK);
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_confirm_booking);

        Toolbar toolbar = (Toolbar) findViewById(R.id.layoutToolbar).findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Bundle extras = getIntent().getExtras();
        // Without extras initializeForm never runs, so the confirm button gets no listener and the
        // summary views keep their layout text.
        if (extras != null) {
            this.mServiceLocation = extras.getString("exLocation");
            this.mServiceAddress = extras.getString("exAddress");
            this.mServiceLat = extras.getDouble("exLat");
            this.mServiceLng = extras.getDouble("exLng");
            this.mSelectedDate = extras.getString("exDate");
            this.mRemarks = extras.getString("exRemark");
            this.mVoucher = extras.getString("exVoucher");
            this.mSelectedProductName = extras.getString("exSelectedProductName");
            // getInt yields 0 when the key is absent, and that value is boxed into the Integer
            // field.
            this.mSelectedPackageOilId = extras.getInt("exPackageId");
            this.mSelectedCarPlate = extras.getString("exCarplate");
            this.mTotalBookingPrice = extras.getDouble("exEstimateFares");
            // A missing discount defaults to 0, which keeps the discount row from being shown in
            // initializeForm.
            this.mDiscountPrice = extras.getDouble("exDiscount", 0);
            initializeForm();
        }
    }

    /**
     * Takes the first entry in the shared GST list whose start and end dates cover the formatted
     * booking date and copies its percentage and code; with a null or empty list, or no match,
     * both fields keep their current values.
     */
    private void getGst() {
        if (CommonHelper.sGstDataArrayList != null && CommonHelper.sGstDataArrayList.size() > 0) {
            for (int j = 0; j < CommonHelper.sGstDataArrayList.size(); j++) {
                String bookingDate = CommonHelper.formatDate(mSelectedDate);
                GstData gstData = CommonHelper.sGstDataArrayList.get(j);
                String start = gstData.getStartDate();
                String end = gstData.getEndDate();
                boolean isUnderGST = CommonHelper.isBookingDateUnderGst(bookingDate, start, end);
                if (isUnderGST) {
                    gstPercentage = gstData.getTax_percent();
                    gstTitle = gstData.getTax_code();
                    break;
                }
            }
        }
    }

    private void initializeForm() {
        // Must run before the amount calculations below, which read gstPercentage and gstTitle.
        getGst();
        ((Button) this.findViewById(R.id.btnConfirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel(true) on a still-running task stops its onPostExecute from running, so
                // only the newest task can open the next screen.
                if (mTaskPostPreBooking != null) {
                    mTaskPostPreBooking.cancel(true);
                }
                mTaskPostPreBooking = new TaskPostPreBooking(SubConfirmBooking.this, SubConfirmBooking.this, mRemarks, mVoucher);
                mTaskPostPreBooking.execute();
            }
        });
        ((TextView) findViewById(R.id.location)).setText(this.mServiceAddress);
        ((TextView) findViewById(R.id.date)).setText(CommonHelper.formatJodaDateTime(mSelectedDate));
        ((TextView) findViewById(R.id.carType)).setText(mSelectedCarPlate);

        ((TextView) findViewById(R.id.productName)).setText("1. " + mSelectedProductName);
        ((TextView) findViewById(R.id.price)).setText(String.format("%.2f", mTotalBookingPrice));
        // The discount row is only made visible when a positive discount was passed in.
        if (mDiscountPrice>0.0){
            ((LinearLayout) findViewById(R.id.discount_layout)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.discount_amount)).setText(String.format("%.2f", mDiscountPrice));
        }
        // Worked example: price 100.00, discount 10.00 and a 6 percent rate give gross 90.00, GST
        // 5.40 and a total of 95.40.
        double grossAmount = mTotalBookingPrice-mDiscountPrice;
        double gstAmount = grossAmount * (gstPercentage / 100F);
        TextView textViewGSTAmount = (TextView) findViewById(R.id.gst_amount);
        TextView textViewGSTTitle = ((TextView) findViewById(R.id.gst_title));
        LinearLayout linearLayoutGST = (LinearLayout) findViewById(R.id.gst_layout);

        // A zero or negative rate hides the GST amount, title and row; the texts below are still
        // set but not visible.
        if (gstPercentage <= 0) {
            textViewGSTAmount.setVisibility(View.GONE);
            linearLayoutGST.setVisibility(View.GONE);
            textViewGSTTitle.setVisibility(View.GONE);
        }

        textViewGSTTitle.setText(gstPercentage + "% " + gstTitle);
        // A non-positive amount, such as when the discount exceeds the price, is shown as 0.00.
        textViewGSTAmount.setText(String.format("%.2f", gstAmount <= 0 ? 0.00 : gstAmount));
        double totalAmountIncludeGst = grossAmount * (1 + (gstPercentage / 100));
        // Clamped at zero so a discount larger than the price shows 0.00 rather than a negative
        // total; onPreExecute repeats this same formula for the fare sent to the server.
        double totalAmountFinal = totalAmountIncludeGst<0.0? 0.0 : totalAmountIncludeGst;
        ((TextView) findViewById(R.id.total)).setText(String.format("%.2f", totalAmountFinal));

    }

    /**
     * Posts the booking on a background thread, then on the UI thread either opens the confirmed
     * screen or shows the error; it reads the outer activity's fields directly, except remarks and
     * voucher, which are passed in.
     */
    private class TaskPostPreBooking extends AsyncTask<Void, Void, Boolean> {
        /**
         * Default message kept when the request throws or the response carries neither
         * ResponseStatus.Message nor msg.
         */
        String errorMsg = getResources().getString(R.string.error_unknown);
        private final Context context;
        private final Activity activity;
        private Dialog dialog;
        String inRemarks;
        String inVoucher;
        /**
         * Fare sent as est_fare, fixed from the prices and rate at the moment the task starts.
         */
        double mPriceAfterDiscountAndGST;

        public TaskPostPreBooking(Context context, Activity activity, String inRemarks, String inVoucher) {
            this.context = context;
            this.activity = activity;
            this.inRemarks = inRemarks;
            this.inVoucher = inVoucher;
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialogManager.build(context).show();
            dialog.show();
            // onPreExecute runs on the UI thread before doInBackground, so the background thread
            // reads a value that is already settled.
            double grossAmount = mTotalBookingPrice-mDiscountPrice;
            double totalAmountIncludeGst = grossAmount * (1+(gstPercentage/100));
            mPriceAfterDiscountAndGST = totalAmountIncludeGst<0.0? 0.0 : totalAmountIncludeGst;

        }

        /**
         * Posts the pre-booking to the server
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // The outcome is decided in this order: a ResponseStatus with a Message fails with
            // that message; otherwise an sts of "0" succeeds; any other sts fails, using msg when
            // present; no sts, or any exception, fails with the default message.
            try {
                // POST with JSONObject
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("servicelocation_lat", mServiceLat);
                jsonParam.put("servicelocation_lng", mServiceLng);
                jsonParam.put("servicelocation", mServiceLocation);
                jsonParam.put("date", mSelectedDate);
                jsonParam.put("rmk", inRemarks);
                jsonParam.put("voucher", inVoucher);
                jsonParam.put("package_id", mSelectedPackageOilId);
                jsonParam.put("est_fare", mPriceAfterDiscountAndGST);
                jsonParam.put("Mechanic_Id", "0");
                jsonParam.put("connectionid", CONNECTION_ID_PREBOOK);
                jsonParam.put("client_carplate", mSelectedCarPlate);


                // Get JSONObject from URL
                OkHttpClient client = new OkHttpClient();

                MediaType mediaType = MediaType.parse("application/json");
                RequestBody body = RequestBody.create(mediaType, jsonParam.toString());

                Request requestDetail = new Request.Builder()
                        .url(Constants.SERVER + "/api/bookings")
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();

                Response responseDetail = client.newCall(requestDetail).execute();

                // A body that is not a JSON object throws here and ends in the catch, so the task
                // returns false.
                JSONObject jsonResp = new JSONObject(responseDetail.body().string());

                // Read before any status check, so it is set even when the call fails;
                // onPostExecute only uses it on success.
                inBookingId = CommonHelper.jsonNullCheckInteger(jsonResp, "booking_id");
                if (!jsonResp.isNull("ResponseStatus")) {
                    JSONObject objectResponse = jsonResp.getJSONObject("ResponseStatus");
                    if (!objectResponse.isNull("Message")) {
                        errorMsg = objectResponse.getString("Message");
                        return false;
                    }
                }
                if (!jsonResp.isNull("result")) {
                    // Its value is not kept; a result that is not a JSON object throws and lands
                    // in the catch, making the task return false.
                    jsonResp.getJSONObject("result");
                }
                if (!jsonResp.isNull("sts")) {
                    // Only the exact string "0" counts as success.
                    if (CommonHelper.jsonNullCheck(jsonResp, "sts").equals("0")) {
                        return true;
                    }
                    if (!jsonResp.isNull("msg")) {
                        errorMsg = CommonHelper.jsonNullCheck(jsonResp, "msg");
                    }
                    return false;
                }

            } catch (Exception e) {
                // Only printed; errorMsg keeps its default, so the user sees the generic error.
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible there.
         */
        Integer inBookingId;

        // Update UI based on the result returned in doInBackground
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Booking added to server
                CommonHelper.sBookingAdded = true;

                // Forwards the new booking id plus the location, date, remark, voucher, package
                // and car plate this screen received; REQUEST_BOOKING routes the reply back to
                // onActivityResult.
                Intent intRedirectUI = new Intent(context, SubBookingConfirmed.class);
                intRedirectUI.putExtra("bookingId", inBookingId);

                intRedirectUI.putExtra("exLocation", mServiceLocation);
                intRedirectUI.putExtra("exAddress", mServiceAddress);
                intRedirectUI.putExtra("exLat", mServiceLat);
                intRedirectUI.putExtra("exLng", mServiceLng);
                intRedirectUI.putExtra("exDate", mSelectedDate);
                intRedirectUI.putExtra("exRemark", mRemarks);
                intRedirectUI.putExtra("exVoucher", mVoucher);
                intRedirectUI.putExtra("exPackageId", mSelectedPackageOilId);
                intRedirectUI.putExtra("exCarplate", mSelectedCarPlate);
                startActivityForResult(intRedirectUI, REQUEST_BOOKING);
            } else {
                // A case-insensitive match with the authorization error string is treated as an
                // expired session rather than a plain alert.
                if (errorMsg.equalsIgnoreCase(context.getString(R.string.errorAuthorization))) {
                    CommonHelper.showSessionExpired(context, activity);
                } else {
                    CommonHelper.showAlert(context, activity, errorMsg);
                }
                Log.e(TAG, errorMsg);
            }
            // Dismissed on both paths, after the next screen is started or the alert is shown.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
