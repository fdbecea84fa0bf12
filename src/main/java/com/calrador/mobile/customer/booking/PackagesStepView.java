/*
 * Second booking step: shows the chosen service package, collects a voucher code and notes, and
 * applies the voucher through a background request before the booking moves on. Tapping the
 * package row opens SubProductList for a result. The hosting activity forwards that result to
 * onActivityResult, which stores the package id, price and name and fills the card. When Next is
 * pressed, ServiceBookingActivity calls validate and then isApplyVoucher; a typed voucher starts
 * TaskPostApplyVoucher, whose onPostExecute computes mDiscountPrice and itself switches the
 * activity to step 3. The selected vehicle and date are read through the ServiceBookingActivity
 * singleton, so that activity must exist first.
 */
package com.calrador.mobile.customer.booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.subscreen.SubProductList;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class PackagesStepView {

    /**
     * Name and price are set only by onActivityResult and are public so other classes can read
     * them after a package is chosen.
     */
    public String mSelectedProductName;
    public double mTotalBookingPrice;
    AppCompatEditText mVoucherCodeEdt;
    AppCompatEditText mNotesEdt;
    CircleImageView mPackageIv;
    View mContentView;
    Activity mActivity;
    LinearLayout mPackageLayout;
    LinearLayout mPackageDetailsLayout;
    AppCompatTextView mPackageSelectTv;
    AppCompatTextView mPackageNameTv;
    AppCompatTextView mPackageDescTv;
    /**
     * isVoucherApply is set when a voucher request starts and again on success, and cleared when
     * the voucher field is empty.
     */
    boolean isSelectedPackage = false;
    boolean isVoucherApply = false;
    /**
     * Stays 0 until a package result arrives, which is exactly what validate checks; it is also
     * sent as package_id with the voucher.
     */
    int mSelectedPackageOilId;
    /**
     * 0 means no discount; it is recomputed on each successful voucher reply and reset to 0 when
     * the voucher field is empty.
     */
    public double mDiscountPrice = 0;
    String mDiscountMessage;
    /**
     * At most one voucher task is tracked; starting a new one cancels the previous one.
     */
    TaskPostApplyVoucher mTaskPostApplyVoucher = null;

    public PackagesStepView(Activity activity) {
        mActivity = activity;
        initView();
    }

    private void initView() {
        // Inflated without a parent so the activity can attach and detach this same view on every
        // step change.
        mContentView = mActivity.getLayoutInflater().inflate(R.layout.booking_step2_packages, null, false);
        mPackageNameTv = (AppCompatTextView)mContentView.findViewById(R.id.package_name_tv);
        mPackageDescTv = (AppCompatTextView)mContentView.findViewById(R.id.package_desc_tv);
        mPackageIv = (CircleImageView)mContentView.findViewById(R.id.package_iv);
        mVoucherCodeEdt = (AppCompatEditText)mContentView.findViewById(R.id.voucher_edt_tv);
        mNotesEdt = (AppCompatEditText)mContentView.findViewById(R.id.notes_edt);
        mPackageLayout = (LinearLayout)mContentView.findViewById(R.id.service_layout);
        mPackageDetailsLayout = (LinearLayout)mContentView.findViewById(R.id.package_details_layout);
        mPackageSelectTv = (AppCompatTextView)mContentView.findViewById(R.id.service_select_tv);

        mPackageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the vehicle picked in step 1 through the activity singleton and passes its
                // car model id, the booking type and the MaxxHero flag to SubProductList. The
                // result comes back under REQUEST_SELECT_PACKAGE and is forwarded here only while
                // step 2 is on screen.
                int carModelId = ServiceBookingActivity.getInstance().mLocationStepView.getSlectedVehicle().carModelId;
                Intent intent = new Intent(mActivity, SubProductList.class);
                intent.putExtra("Car_Model_ID", carModelId);
                intent.putExtra("bookingtype", ServiceBookingActivity.getInstance().bookingType);
                intent.putExtra("booking_mode_max_hero", ServiceBookingActivity.getInstance().isMaxxHeroBooking);
                mActivity.startActivityForResult(intent, BookingBaseActivity.REQUEST_SELECT_PACKAGE);
            }
        });

    }

    public String getVoucherCode(){
        return mVoucherCodeEdt.getText().toString().trim();
    }

    public String getNotes(){
        return mNotesEdt.getText().toString().trim();
    }

    /**
     * Non-empty text is shown with a cleared background; null or empty input leaves the current
     * text and paints the step indicator colour as a placeholder bar.
     */
    private void setPackageNameText(String inText) {
        if(!TextUtils.isEmpty(inText)) {
            mPackageNameTv.setText(inText);
            mPackageNameTv.setBackgroundColor(Color.TRANSPARENT);
        }else {
            mPackageNameTv.setBackgroundColor(mActivity.getResources().getColor(R.color.step_indicator_color));
        }
    }

    private void setPackageDescText(String inText) {
        if(!TextUtils.isEmpty(inText)) {
            mPackageDescTv.setText(inText);
            mPackageDescTv.setBackgroundColor(Color.TRANSPARENT);
        }else {
            mPackageDescTv.setBackgroundColor(mActivity.getResources().getColor(R.color.step_indicator_color));
        }
    }

    /**
     * Only the displayed card changes; mSelectedPackageOilId and the price keep their values.
     */
    public void removePackage(){
        setPackageDescText("");
        setPackageNameText("");
        Picasso.with(mActivity).load("na").into(mPackageIv);
    }

    public View getView() {
        return mContentView;
    }

    /**
     * A package counts as chosen once a positive id came back from SubProductList; the initial 0
     * fails.
     */
    public boolean validate() {
        return mSelectedPackageOilId > 0;
    }
    /**
     * Returns true when a code is present and a request was started, which makes
     * ServiceBookingActivity hold the step until the task moves to step 3 itself. With an empty
     * field the discount state is cleared and false lets the step advance at once. The emptiness
     * check uses the untrimmed text, so whitespace-only input still starts a request with an empty
     * code.
     */
    public boolean isApplyVoucher() {
        if(!TextUtils.isEmpty(mVoucherCodeEdt.getText())) {
            isVoucherApply = true;
            // Cancelling the earlier task means AsyncTask skips its onPostExecute, so an older
            // reply cannot overwrite the newer discount or navigate.
            if(mTaskPostApplyVoucher != null){
                mTaskPostApplyVoucher.cancel(true);
            }
            mTaskPostApplyVoucher = new TaskPostApplyVoucher(mActivity, mActivity, mVoucherCodeEdt.getText().toString().trim());
            mTaskPostApplyVoucher.execute();
            return true;
        }else {
            mDiscountPrice = 0;
            mDiscountMessage = "";
            isVoucherApply = false;
            return false;
        }
    }
    /**
     * Results without data, or where exIsSelectedPackage is false or absent, are ignored, so the
     * previous selection stays; resultCode is not checked.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == BookingBaseActivity.REQUEST_SELECT_PACKAGE && data != null) {
            Bundle extras = data.getExtras();
            if(extras != null && extras.getBoolean("exIsSelectedPackage")) {
                isSelectedPackage = extras.getBoolean("exIsSelectedPackage");
                mTotalBookingPrice = extras.getDouble("exTotalBookingPrice");
                mSelectedPackageOilId = extras.getInt("exSelectedPackageOilId");
                mSelectedProductName = extras.getString("exSelectedProductName");
                String packageImg = extras.getString("exSelectedProductImageURL");
                String packageDesc = extras.getString("exSelectedProductDescription");

                Picasso.with(mActivity).load(packageImg).into(mPackageIv);
                setPackageNameText(mSelectedProductName);
                setPackageDescText(packageDesc);
                // Once a package is stored, the select prompt is hidden and the detail card is
                // revealed.
                mPackageSelectTv.setVisibility(View.GONE);
                mPackageDetailsLayout.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Non-cancelable, so OK is the only way out and it continues to the confirm step; the server's
     * discount message is shown unchanged.
     */
    private void showApplyVoucherMessageDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(mDiscountMessage);

        alertDialog.setPositiveButton(mActivity.getString(R.string.btnOk),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        proceedBookingWithSelectedMethod();
                    }
                });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }
    /**
     * Jumps straight to step 3 through the activity singleton; validateFileds already ran before
     * the voucher request began.
     */
    private void proceedBookingWithSelectedMethod() {
        ServiceBookingActivity.getInstance().setupContentView(3);
    }


    /**
     * Posts the voucher with package id, vehicle plate, date and user id to the voucher endpoint
     * and reports success as a Boolean, with a progress dialog covering the request.
     */
    private class TaskPostApplyVoucher extends AsyncTask<Void, Void, Boolean> {

        private final Context context;
        private final Activity activity;
        private Dialog dialog;
        String inVoucher, errorMsg ="";
        /**
         * 0 means a fixed amount and 1 a percentage of mTotalBookingPrice, as handled in
         * onPostExecute.
         */
        Integer discountType = 0;
        double voucherDiscount = 0;


        public TaskPostApplyVoucher(Context ctx, Activity activity, String voucher) {
            context = ctx;
            this.activity = activity;
            inVoucher = voucher;
            // Starts as the generic unknown-error text and is replaced only by a message taken
            // from the server reply.
            errorMsg = activity.getResources().getString(R.string.error_unknown);
        }

        @Override
        protected void onPreExecute() {
            //executed on UI thread before task execution
            dialog = ProgressDialogManager.build(context).show();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                JSONObject paramJson = new JSONObject();
                String carPlate=ServiceBookingActivity.getInstance().mLocationStepView.getSlectedVehicle().carPlate;
                String date=ServiceBookingActivity.getInstance().mLocationStepView.getSlectedDateTime();
                paramJson.put("vouchercode", inVoucher);
                paramJson.put("date", date);
                paramJson.put("car_plate", carPlate);
                paramJson.put("package_id", mSelectedPackageOilId);
                paramJson.put("userid", CommonHelper.currentLoginUser.getUserId());

                OkHttpClient client = new OkHttpClient();

                MediaType JSON = MediaType.parse("application/json");
                RequestBody body = RequestBody.create(JSON, paramJson.toString());
                Request request = new Request.Builder()
                        .url (Constants.SERVER + "/api/Voucher/apply")
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();


                Response response = client.newCall(request).execute();
                JSONObject returnJson = new JSONObject(response.body().string());
                // A ResponseStatus object carrying a Message is treated as an error before any
                // other field is read; onPostExecute compares that message with the authorization
                // error text.
                if (!returnJson.isNull("ResponseStatus")) {
                    JSONObject errorJson = returnJson.getJSONObject("ResponseStatus");
                    if(!errorJson.isNull("Message")) {
                        errorMsg = errorJson.getString("Message");
                        return false;
                    }
                }

                // Read before the sts check so they are available to onPostExecute on success.
                discountType = CommonHelper.jsonNullCheckInteger(returnJson, "discount_type");
                voucherDiscount = CommonHelper.jsonNullCheckDouble(returnJson, "voucher_discount");

                if(!returnJson.isNull("sts")){
                    String sts = CommonHelper.jsonNullCheck(returnJson, "sts");
                    mDiscountMessage = CommonHelper.jsonNullCheck(returnJson, "discount_message");
                    // "0" is the only success value; any other sts fails, using msg when present.
                    // A reply with no sts reaches the final return false.
                    if(sts.equals("0")){
                        return true;
                    }else{
                        if(!returnJson.isNull("msg")) {
                            errorMsg = CommonHelper.jsonNullCheck(returnJson, "msg");
                        }
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            //executed on UI thread after task execution

            if (success) {
                // Example: total 200 and voucher_discount 15 give 15 off for type 0, and 200 * 15
                // / 100 = 30 off for type 1. Any other type leaves mDiscountPrice at its previous
                // value.
                switch (discountType) {
                    case 0: // this is fixed discount price
                        mDiscountPrice = voucherDiscount;
                        break;
                    case 1:
                        // discount % with mTotalBookingPrice
                        mDiscountPrice = ((mTotalBookingPrice * voucherDiscount) / 100);
                        break;
                }

                isVoucherApply = true;

                // With a message, the user must acknowledge the dialog before step 3 opens;
                // otherwise step 3 opens directly.
                if(!TextUtils.isEmpty(mDiscountMessage)) {
                    showApplyVoucherMessageDialog();
                }else{
                    proceedBookingWithSelectedMethod();
                }
            } else { // error
                // On failure the code field is emptied, so the next Next press skips the voucher
                // and advances without a request.
                mVoucherCodeEdt.setText("");
                // A message equal to the authorization error string starts the session-expired
                // flow instead of a plain alert.
                if (errorMsg.equalsIgnoreCase(context.getString(R.string.errorAuthorization))) {
                    CommonHelper.showSessionExpired(context, activity);
                } else {
                    CommonHelper.showAlert(context, activity, errorMsg);
                }
            }

            // The progress dialog is dismissed last, after navigation or the alert has been
            // started.
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        }
    }
}
