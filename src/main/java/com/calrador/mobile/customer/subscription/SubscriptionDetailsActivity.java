/*
 * Lets a signed-in customer buy one subscription product for one of their vehicles. It shows the
 * product name and price from the launching intent, loads a fixed terms page into a
 * non-interactive web view, and gates every action on the terms checkbox and a chosen vehicle. A
 * promo code is sent by TaskPostApplyVoucher, which lowers the shown total. Confirming runs
 * TaskPostAddOrder, whose order number feeds TaskPostPayment, whose returned URL opens
 * SubscriptionPaymentActivity, and the payment result comes back through onActivityResult as a
 * success dialog that closes the screen or a failure message. The background tasks read and write
 * the activity's fields directly, so those fields are the only channel between the steps.
 */
package com.calrador.mobile.customer.subscription;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.booking.flow2.ServiceBookingActivity2;
import com.calrador.mobile.customer.booking.vehicles.VehiclesListActivity;
import com.calrador.mobile.customer.data.ItemVehicle;
import com.calrador.mobile.customer.ui.TCWebView;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import static com.calrador.mobile.customer.utilities.CommonHelper.currentLoginUser;
import static com.calrador.mobile.customer.utilities.CommonHelper.jsonNullCheck;
import static com.calrador.mobile.customer.utilities.CommonHelper.jsonNullCheckDouble;
import static com.calrador.mobile.customer.utilities.CommonHelper.jsonNullCheckInteger;
import static com.calrador.mobile.customer.utilities.CommonHelper.pref;
import static com.calrador.mobile.customer.utilities.CommonHelper.showAlert;
import static com.calrador.mobile.customer.utilities.CommonHelper.showSessionExpired;

/**
 * The fields hold all state of the purchase; the inner tasks are non-static so they use these
 * fields directly, and each task field keeps only the latest started instance so a new click can
 * cancel the previous one.
 */
public class SubscriptionDetailsActivity extends AppCompatActivity {

    /**
     * True while a voucher accepted by the server is in effect; it switches the apply button
     * between applying and removing.
     */
    boolean isVoucherApply;

    /**
     * voucherCode is the accepted code sent with the order, empty when none; mOrderNumber is set
     * by TaskPostAddOrder and read by TaskPostPayment; mPaymentUrl is set by TaskPostPayment and
     * passed to the payment screen.
     */
    String voucherCode = "", mOrderNumber, mPaymentUrl;
    /**
     * price is the undiscounted product price from the intent and is not changed after onCreate;
     * mTotalBookingPrice is the shown total, equal to price minus mDiscountPrice while a voucher
     * is applied, for example 100 minus 15 shows MYR 85.00.
     */
    double mTotalBookingPrice, mDiscountPrice, price;
    /**
     * Optional note from the voucher response; when non-empty it is shown in its own dialog after
     * a successful apply.
     */
    String mDiscountMessage;
    /**
     * One field serves both the confirm dialog and the payment success dialog, so opening either
     * first dismisses whichever is showing.
     */
    AlertDialog confirmDialog;
    private static final String TERMS_URL = Constants.SERVER + "/html/SubscriptionTnC.html";
    TCWebView mTermsWebView;
    String title = "", terms = "";
    /**
     * Set only from the vehicle picker result; null means no vehicle was chosen and blocks apply
     * and confirm.
     */
    ItemVehicle mItemVehicle;
    /**
     * Taken from the product_id extra and sent as package_id to the voucher service and as
     * product_id with the order.
     */
    int mSelectedPackageOilId;
    AppCompatCheckBox mAgreeTermsCb;
    AppCompatTextView mSubTitleTv, mApplyVoucherTv, mConfirmSubTv, mTotalSubAmountTv, mVehicleNumberTv,
            mVoucherErrorMsgTv;
    AppCompatEditText mVoucherEditTv;
    Toolbar toolbar;
    Dialog dialog;
    ConstraintLayout mVehicleLayout;
    TaskPostPayment mTaskPostPayment;
    TaskPostApplyVoucher mTaskPostApplyVoucher;
    TaskPostAddOrder mTaskPostAddOrder;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_details);
        toolbar = findViewById(R.id.toolbar);
        mAgreeTermsCb = findViewById(R.id.sub_agrre_terms_cb);
        mSubTitleTv = findViewById(R.id.sub_title_tv);
        mTermsWebView = (TCWebView) findViewById(R.id.terms_webview);
        mApplyVoucherTv = findViewById(R.id.sub_voucher_apply_tv);
        mConfirmSubTv = findViewById(R.id.sub_confirm_tv);
        mTotalSubAmountTv = findViewById(R.id.sub_total_tv);
        mVoucherErrorMsgTv = findViewById(R.id.sub_voucher_msg_tv);
        mVoucherEditTv = findViewById(R.id.sub_voucher_code_edt);
        mVehicleLayout = findViewById(R.id.sub_vehicle_layout);
        mVehicleNumberTv = findViewById(R.id.sub_vehicle_number_tv);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Start with the voucher and confirm controls unselected and the code field locked,
        // matching the unchecked terms box.
        mApplyVoucherTv.setSelected(false);
        mConfirmSubTv.setSelected(false);
        mVoucherEditTv.setEnabled(false);
        mVoucherEditTv.setFocusable(false);
        mVoucherEditTv.setFocusableInTouchMode(false);
        // The checkbox drives the look of the two buttons and whether a code can be typed; the
        // click handlers still check the box themselves, because setSelected does not stop the
        // buttons from receiving clicks.
        mAgreeTermsCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    mApplyVoucherTv.setSelected(true);
                    mConfirmSubTv.setSelected(true);
                    mVoucherEditTv.setEnabled(true);
                    mVoucherEditTv.setFocusable(true);
                    mVoucherEditTv.setFocusableInTouchMode(true);
                } else {

                    mApplyVoucherTv.setSelected(false);
                    mConfirmSubTv.setSelected(false);
                    mVoucherEditTv.setEnabled(false);
                    mVoucherEditTv.setFocusable(false);
                    mVoucherEditTv.setFocusableInTouchMode(false);
                }
            }
        });
        mApplyVoucherTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks run in order, so only the first unmet requirement is reported: terms,
                // then vehicle, then a non-empty code.
                if (!mAgreeTermsCb.isChecked()) {

                    Toast.makeText(getApplicationContext(), "Please agree terms and conditions.", Toast.LENGTH_LONG).show();
                } else if (mItemVehicle == null) {

                    Toast.makeText(getApplicationContext(), "Please select vehicle.", Toast.LENGTH_LONG).show();
                } else if (TextUtils.isEmpty(mVoucherEditTv.getText().toString())) {

                    Toast.makeText(getApplicationContext(), "Please enter promo code.", Toast.LENGTH_LONG).show();
                } else {

                    // After a successful apply the field still holds the accepted code, so a click
                    // here passes the empty check and acts as Remove: it clears the code, unlocks
                    // the field and resets the discount and the total to the undiscounted price.
                    if (isVoucherApply) {

                        isVoucherApply = false;
                        voucherCode = "";
                        mDiscountPrice = 0;
                        mApplyVoucherTv.setText("Apply");
                        mVoucherEditTv.setText("");
                        mVoucherEditTv.setEnabled(true);
                        mVoucherEditTv.setFocusable(true);
                        mVoucherEditTv.setFocusableInTouchMode(true);
                        mVoucherErrorMsgTv.setVisibility(View.GONE);
                        mVoucherErrorMsgTv.setText("");
                        mTotalBookingPrice = price;
                        mTotalSubAmountTv.setText("MYR " + String.format("%.2f", mTotalBookingPrice));
                    } else {

                        // Cancelling an earlier lookup still running means its onPostExecute is
                        // not called, so it cannot overwrite the newer result; the trimmed text is
                        // what the server receives.
                        if (mTaskPostApplyVoucher != null) {

                            mTaskPostApplyVoucher.cancel(true);
                        }

                        String enteredCode = mVoucherEditTv.getText().toString().trim();
                        mTaskPostApplyVoucher = new TaskPostApplyVoucher(SubscriptionDetailsActivity.this, SubscriptionDetailsActivity.this, enteredCode);
                        mTaskPostApplyVoucher.execute();
                    }
                }
            }
        });
        mConfirmSubTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same terms and vehicle checks as the apply button, but no voucher is needed;
                // this only opens a dialog and nothing is sent until its Yes button is pressed.
                if (!mAgreeTermsCb.isChecked()) {

                    Toast.makeText(getApplicationContext(), "Please agree terms and conditions", Toast.LENGTH_LONG).show();
                } else if (mItemVehicle == null) {

                    Toast.makeText(getApplicationContext(), "Please select vehicle", Toast.LENGTH_LONG).show();
                } else {

                    showConfirmDialog();
                }
            }
        });
        mVehicleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Request code 101 is matched in onActivityResult to read the chosen vehicle.
                startActivityForResult(new Intent(SubscriptionDetailsActivity.this, VehiclesListActivity.class), 101);
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Without extras, title and terms stay empty, the product id stays 0 and price stays 0, so
        // the total shows MYR 0.00.
        if (getIntent().getExtras() != null) {

            Bundle extras = getIntent().getExtras();
            terms = extras.getString("product_description");
            mSelectedPackageOilId = extras.getInt("product_id");
            title = extras.getString("product_name");
            price = extras.getDouble("product_price");
        }
        // The total starts at the full price; the voucher task and the remove path are the only
        // other places that change it.
        mTotalBookingPrice = price;
        mSubTitleTv.setText(title);
        mTotalSubAmountTv.setText("MYR " + String.format("%.2f", mTotalBookingPrice));
        loadWebView();
    }

    /**
     * Shows a progress dialog and loads the terms page; the web view client closes the dialog when
     * the page finishes loading.
     */
    private void loadWebView() {

        dialog = ProgressDialogManager.build(this).show();
        dialog.show();
        mTermsWebView.setWebChromeClient(new WebChromeClient());
        mTermsWebView.setWebViewClient(new WebViewClient() {
                                           // Returning true keeps any link inside the terms page
                                           // from navigating the view away, on devices that call
                                           // this overload.
                                           @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                                           @Override
                                           public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                                               return true;
                                           }

                                           @Override
                                           public void onPageFinished(WebView view, String url) {

                                               super.onPageFinished(view, url);
                                               // The null and showing checks make a repeated finish
                                               // callback a no-op.
                                               if (dialog != null && dialog.isShowing()) {

                                                   dialog.dismiss();
                                               }
                                           }
                                       }
        );
        mTermsWebView.loadUrl(TERMS_URL);
        // A transparent background plus disabled focus and input make the page read-only text
        // within the layout.
        mTermsWebView.setBackgroundColor(Color.TRANSPARENT);
        mTermsWebView.setFocusableInTouchMode(false);
        mTermsWebView.setFocusable(false);
        mTermsWebView.setEnabled(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from the picker carries the chosen vehicle as a serializable extra.
        if (requestCode == 101 && resultCode == RESULT_OK) {

            mItemVehicle = (ItemVehicle) data.getSerializableExtra("selected_vehicle");
            // mItemVehicle is replaced even when the extra is null, which leaves the old label
            // shown but makes apply and confirm ask for a vehicle again.
            if (mItemVehicle != null) {

                setVehicleText(mItemVehicle.carPlate);
            }
        } else if (requestCode == 1201) {
            switch (resultCode) {
                // Under RESULT_OK only the status success, in any letter case, counts as paid; any
                // other status or missing extras fall to the generic message.
                case RESULT_OK:
                    if (data != null && data.getExtras() != null) {
                        String status = data.getExtras().getString("payment_status");
                        if (status.equalsIgnoreCase("success")) {
                            showPaymnetSuccessDialog();
                        } else {
                            showCancelFailDialog("Oops! we encountered some issue while. Please try again.");
                        }
                    } else {
                        showCancelFailDialog("Oops! we encountered some issue while. Please try again.");
                    }
                    break;
                // Under RESULT_CANCELED the status picks between a payment failure text, a
                // cancellation text and the generic one.
                case RESULT_CANCELED:

                    if (data != null && data.getExtras() != null) {
                        String status = data.getExtras().getString("payment_status");
                        if (status.equalsIgnoreCase("fail")) {
                            showCancelFailDialog("Oops! We have encountered an issue with your payment. Please try again");
                        } else if (status.equalsIgnoreCase("cancel")) {
                            showCancelFailDialog("Oops! Your payment has been terminated or cancelled. Please try again.");
                        } else {
                            showCancelFailDialog("Oops! we encountered some issue while. Please try again.");
                        }
                    } else {
                        showCancelFailDialog("Oops! we encountered some issue while. Please try again.");
                    }
                    break;
            }
        }
    }

    /**
     * An empty plate keeps whatever text the label already shows.
     */
    private void setVehicleText(String vehiclePlate) {

        if (!TextUtils.isEmpty(vehiclePlate)) {

            mVehicleNumberTv.setText(vehiclePlate);
        }
    }


    /**
     * Shows the product name and the current total, which already includes any applied discount;
     * Yes starts the order request and No just closes.
     */
    private void showConfirmDialog() {

        if (confirmDialog != null && confirmDialog.isShowing()) {

            confirmDialog.dismiss();
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_confirm_sub, null, false);
        AppCompatTextView descTv = dialogView.findViewById(R.id.sub_dialog_desc_tv);
        AppCompatTextView priceTv = dialogView.findViewById(R.id.sub_dialog_price_tv);
        AppCompatTextView btnOK = dialogView.findViewById(R.id.sub_dialog_yes_tv);
        AppCompatTextView btnCan = dialogView.findViewById(R.id.sub_dialog_no_tv);
        String desc = "Are you sure want to subscribe " + title + "?";
        String priceText = "MYR " + String.format("%.2f", mTotalBookingPrice);
        descTv.setText(desc);
        priceTv.setText(priceText);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (confirmDialog != null && confirmDialog.isShowing()) {

                    confirmDialog.dismiss();
                }

                // Only one order request is kept; starting a new one cancels any unfinished
                // previous request so its result is not acted on.
                if (mTaskPostAddOrder != null) {

                    mTaskPostAddOrder.cancel(true);
                }
                mTaskPostAddOrder = new TaskPostAddOrder(SubscriptionDetailsActivity.this);
                mTaskPostAddOrder.execute();
            }
        });
        btnCan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (confirmDialog != null && confirmDialog.isShowing()) {

                    confirmDialog.dismiss();
                }
            }
        });
        dialogBuilder.setView(dialogView);
        confirmDialog = dialogBuilder.create();
        confirmDialog.show();
    }

    /**
     * Not cancelable, so the user must press OK; used for every payment result except success.
     */
    private void showCancelFailDialog(String msg) {

        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(msg);

        alertDialog.setPositiveButton(getString(R.string.btnOk), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create().show();
    }

    /**
     * Shows mDiscountMessage as set by the last successful voucher response.
     */
    private void showApplyVoucherMessageDialog() {

        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(mDiscountMessage);

        alertDialog.setPositiveButton(getString(R.string.btnOk), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create().show();
    }

    /**
     * Sends the code, plate, package and user id to the voucher service off the main thread and,
     * on success, applies the discount to the on-screen total in onPostExecute.
     */
    private class TaskPostApplyVoucher extends AsyncTask<Void, Void, Boolean> {

        private final Context context;
        private final Activity activity;
        private Dialog dialog;
        /**
         * errorMsg starts as the generic unknown-error text, so any failure path that sets no
         * server message shows that text.
         */
        String inVoucher, errorMsg = "";
        /**
         * discountType 0 means a flat amount and 1 a percentage, as handled in onPostExecute.
         */
        Integer discountType = 0;
        double voucherDiscount = 0;

        public TaskPostApplyVoucher(Context c, Activity a, String inVoucher) {

            this.context = c;
            this.activity = a;
            this.inVoucher = inVoucher;
            this.errorMsg = a.getResources().getString(R.string.error_unknown);
        }

        @Override
        protected void onPreExecute() {

            dialog = ProgressDialogManager.build(context).show();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            try {

                // mItemVehicle is read on the worker thread; the click handler has already checked
                // that it is set before starting this task.
                JSONObject jsonObject = new JSONObject();
                String vehiclePlate = mItemVehicle.carPlate;
                ServiceBookingActivity2.getInstance().mBookingStep2New.getSlectedDateTime();
                jsonObject.put("vouchercode", inVoucher);
                jsonObject.put("date", "");
                jsonObject.put("car_plate", vehiclePlate);
                jsonObject.put("package_id", mSelectedPackageOilId);
                jsonObject.put("userid", currentLoginUser.getUserId());

                //Http Request
                OkHttpClient client = new OkHttpClient();

                // All three tasks build the same JSON POST with the stored API token in a Token
                // header.
                MediaType JSON = MediaType.parse("application/json");
                RequestBody body = RequestBody.create(JSON, jsonObject.toString());

                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/Voucher/apply")
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", pref.getApiToken())
                        .build();

                // A blocking call is acceptable because doInBackground runs off the main thread; a
                // network or parse failure throws into the catch and yields false.
                Response response = client.newCall(request).execute();

                //get json object
                JSONObject responseJson = new JSONObject(response.body().string());
                //check error
                if (!responseJson.isNull("ResponseStatus")) {

                    // A ResponseStatus object with a Message means the server rejected the call,
                    // and that message becomes the error shown.
                    JSONObject objError = responseJson.getJSONObject("ResponseStatus");
                    if (!objError.isNull("Message")) {

                        errorMsg = objError.getString("Message");
                        return false;
                    }
                }

                // These are read before the status check, so they are set even when sts later
                // marks failure; onPostExecute uses them only on success.
                discountType = jsonNullCheckInteger(responseJson, "discount_type");
                voucherDiscount = jsonNullCheckDouble(responseJson, "voucher_discount");
                jsonNullCheck(responseJson, "booking_start");
                jsonNullCheck(responseJson, "booking_end");
                jsonNullCheck(responseJson, "time_start");
                jsonNullCheck(responseJson, "time_end");

                // Success only when sts is the string "0"; a different sts with a msg returns that
                // msg, and every other shape, including a missing sts, falls through to false with
                // the generic error.
                if (!responseJson.isNull("sts")) {
                    String status = jsonNullCheck(responseJson, "sts");
                    mDiscountMessage = jsonNullCheck(responseJson, "discount_message");
                    if (status.equals("0")) {
                        return true;
                    } else {
                        if (!responseJson.isNull("msg")) {
                            errorMsg = jsonNullCheck(responseJson, "msg");
                            return false;
                        }
                    }
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The percentage is taken of mTotalBookingPrice, which equals price here because apply
            // only runs while no voucher is in effect. With price 200, type 1 and voucherDiscount
            // 10, the discount is 200 * 10 / 100 = 20 and the total shows MYR 180.00; type 0 with
            // 25 shows MYR 175.00. Any other type leaves mDiscountPrice at its previous value.
            if (result) {

                switch (discountType) {
                    case 0://flat
                        mDiscountPrice = voucherDiscount;
                        break;
                    case 1://percentage
                        mDiscountPrice = mTotalBookingPrice * voucherDiscount / 100;
                        break;
                }
                // Locking the field keeps the shown code equal to voucherCode until Remove clears
                // both.
                voucherCode = inVoucher;
                isVoucherApply = true;
                mApplyVoucherTv.setText("Remove");
                mVoucherEditTv.setEnabled(false);
                mVoucherEditTv.setFocusable(false);
                mVoucherEditTv.setFocusableInTouchMode(false);
                // The discount comes off the undiscounted price, not the shown total, so applying
                // never stacks discounts.
                mTotalBookingPrice = price - mDiscountPrice;
                mTotalSubAmountTv.setText("MYR " + String.format("%.2f", mTotalBookingPrice));
                mVoucherErrorMsgTv.setVisibility(View.VISIBLE);
                mVoucherErrorMsgTv.setTextColor(Color.parseColor("#009A89"));
                mVoucherErrorMsgTv.setText("Promo Code Applied. Discount is MYR " + String.format("%.2f", mDiscountPrice));
                if (!TextUtils.isEmpty(mDiscountMessage)) {

                    showApplyVoucherMessageDialog();
                }
            } else {

                // The error text is shown both inline in red and in a dialog; an authorization
                // error goes to the session-expired handling instead of the plain alert.
                mVoucherErrorMsgTv.setVisibility(View.VISIBLE);
                mVoucherErrorMsgTv.setTextColor(getResources().getColor(R.color.red));
                mVoucherErrorMsgTv.setText(errorMsg);
                if (errorMsg.equalsIgnoreCase(context.getString(R.string.errorAuthorization))) {
                    showSessionExpired(context, activity);
                } else {
                    showAlert(context, activity, errorMsg);
                }
            }
            // The progress dialog is closed last, after either branch has updated the screen.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Asks the payment service for a payment page URL for mOrderNumber, then opens
     * SubscriptionPaymentActivity with it; it is started only after TaskPostAddOrder has stored
     * that number.
     */
    private class TaskPostPayment extends AsyncTask<Void, Void, Boolean> {

        String errorMsg = "";
        Activity activity;
        private Dialog dialog;

        public TaskPostPayment(Activity activity) {

            this.activity = activity;
            errorMsg = activity.getResources().getString(R.string.error_unknown);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialogManager.build(activity).show();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {

                JSONObject jsonObject = new JSONObject();
                // Only the order number is sent; no amount or voucher goes with this request.
                jsonObject.put("order_number", mOrderNumber);

                //Http Request
                OkHttpClient client = new OkHttpClient();

                MediaType JSON = MediaType.parse("application/json");
                RequestBody body = RequestBody.create(JSON, jsonObject.toString());

                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/payment")
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", pref.getApiToken())
                        .build();

                Response response = client.newCall(request).execute();

                //get json object
                JSONObject responseJson = new JSONObject(response.body().string());
                //check error
                if (!responseJson.isNull("ResponseStatus")) {

                    JSONObject objError = responseJson.getJSONObject("ResponseStatus");
                    if (!objError.isNull("Message")) {

                        errorMsg = objError.getString("Message");
                        return false;
                    }
                }

                // Success needs only a non-empty url; an empty or missing one returns false with
                // the generic error.
                mPaymentUrl = jsonNullCheck(responseJson, "url");
                if (!TextUtils.isEmpty(mPaymentUrl)) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                Intent intent = new Intent(activity, SubscriptionPaymentActivity.class);
                intent.putExtra("url", mPaymentUrl);
                // Request code 1201 routes the payment screen's result back to onActivityResult,
                // where payment_status chooses the dialog.
                startActivityForResult(intent, 1201);
            } else {

                if (errorMsg.equalsIgnoreCase(activity.getString(R.string.errorAuthorization))) {

                    showSessionExpired(activity, activity);
                } else {
                    showAlert(activity, activity, errorMsg);
                }
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Reuses confirmDialog; Continue closes the dialog and finishes the activity, so the flow ends
     * here after a successful payment.
     */
    private void showPaymnetSuccessDialog() {

        if (confirmDialog != null && confirmDialog.isShowing()) {

            confirmDialog.dismiss();
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_success_sub_payment, null, false);
        AppCompatTextView descTv = dialogView.findViewById(R.id.sub_dialog_desc_tv);
        AppCompatTextView btnOk = dialogView.findViewById(R.id.sub_payment_success_dialog_continue_tv);

        descTv.setText("Your payment is successfully placed for " + title + ".");
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (confirmDialog != null && confirmDialog.isShowing()) {

                    confirmDialog.dismiss();
                }
                finish();
            }
        });
        dialogBuilder.setView(dialogView);
        confirmDialog = dialogBuilder.create();
        confirmDialog.show();
    }

    /**
     * Creates the order from the undiscounted price, the current discount, the product, the
     * vehicle's user vehicle id and the applied voucher code, then on success chains into
     * TaskPostPayment.
     */
    private class TaskPostAddOrder extends AsyncTask<Void, Void, Boolean> {

        String errorMsg = "";
        Activity activity;
        private Dialog dialog;

        public TaskPostAddOrder(Activity activity) {

            this.activity = activity;
            errorMsg = activity.getResources().getString(R.string.error_unknown);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialogManager.build(activity).show();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("order_type", "NEW");
                jsonObject.put("currency", "MYR");
                // total_amount is the full price and discount_amount is separate, so with price
                // 200 and a 20 discount the server receives 200 and 20 rather than 180.
                jsonObject.put("total_amount", price);
                jsonObject.put("discount_amount", mDiscountPrice);
                jsonObject.put("sales_code", "");
                jsonObject.put("product_id", mSelectedPackageOilId);
                jsonObject.put("uservehicle_id", mItemVehicle.userVehicleId);
                // Empty string when no voucher is applied.
                jsonObject.put("voucher_code", voucherCode);

                //Http Request
                OkHttpClient client = new OkHttpClient();

                MediaType JSON = MediaType.parse("application/json");
                RequestBody body = RequestBody.create(JSON, jsonObject.toString());

                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/order/add")
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", pref.getApiToken())
                        .build();

                Response response = client.newCall(request).execute();

                //get json object
                JSONObject responseJson = new JSONObject(response.body().string());
                //check error
                if (!responseJson.isNull("ResponseStatus")) {

                    JSONObject objError = responseJson.getJSONObject("ResponseStatus");
                    if (!objError.isNull("Message")) {

                        errorMsg = objError.getString("Message");
                        return false;
                    }
                }

                // Unlike the voucher task, any non-null msg here means failure, whatever else the
                // response holds.
                if (!responseJson.isNull("msg")) {

                    errorMsg = responseJson.getString("msg");
                    return false;
                }

                // The order counts as created only when order_number is non-empty, and that value
                // is what TaskPostPayment sends.
                mOrderNumber = jsonNullCheck(responseJson, "order_number");
                if (!TextUtils.isEmpty(mOrderNumber)) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // The progress dialog is closed before the payment task starts, so that task's own
            // progress dialog is not stacked on this one.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (success) {

                // Cancels any unfinished earlier payment request so only the latest order's URL
                // opens the payment screen.
                if (mTaskPostPayment != null) {

                    mTaskPostPayment.cancel(true);
                }
                mTaskPostPayment = new TaskPostPayment(SubscriptionDetailsActivity.this);
                mTaskPostPayment.execute();
            } else {

                // An authorization failure uses the session-expired handling; any other error,
                // including the generic one, goes to an alert.
                if (errorMsg.equalsIgnoreCase(activity.getString(R.string.errorAuthorization))) {

                    showSessionExpired(activity, activity);
                } else {
                    showAlert(activity, activity, errorMsg);
                }
            }
        }
    }
}
