/*
 * Builds the last step of a service booking. It reads the vehicle, package, voucher and add-on
 * choices from step one and the location, date and notes from step two, shows them with prices and
 * tax, and then submits the booking. loadProducts must run first: it fetches the two earlier steps
 * from ServiceBookingActivity2, starts the product fetch and fills the summary. After that,
 * validate posts the booking. Prices live in shared fields (mPackagePrice, mDiscountPrice, mGst,
 * mTotalPackagePrice) that the summary methods and the background tasks all update, and
 * mProductsList collects every line item for the final upload. A successful booking post chains
 * into an items upload, then a confirmation dialog that opens the booking details screen.
 */
package com.calrador.mobile.customer.booking.flow2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.booking.WorkaroundMapFragment;
import com.calrador.mobile.customer.data.GstData;
import com.calrador.mobile.customer.data.ItemOilPackage;
import com.calrador.mobile.customer.subscreen.SubBookingConfirmed;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds an inflated layout that the host activity places via getView. It relies on the activity's
 * fragment manager already holding the map fragment with id step3_booking_map.
 */
public class BookingStep3New {

    View mContentView;
    public WorkaroundMapFragment step3_booking_map;
    /**
     * Overlay on top of the map that consumes every touch; see initView.
     */
    FrameLayout location_dummy_layout;
    GoogleMap mFinalGoogleMap;

    AppCompatActivity mActivity;
    BookingStep1New bookingStep1New;
    BookingStep2New bookingStep2New;
    AppCompatTextView mLocationTv, mBookingDateTv, mCarPlateTv, mProductNameTv, mProductPriceTv,
            mDiscountPriceTv, mTotalPriceTv;
    AppCompatTextView mTaxTitleTv, mTaxPriceTv;
    LinearLayout mSubProductsListLayout, mDiscountLayout;
    LinearLayout mAddonsLayout;
    LinearLayout mAddonsListLayout;
    LinearLayout mTaxLayout;

    /**
     * Voucher discount copied from step one when a voucher is applied, else 0, and subtracted
     * from both the tax base and the total.
     */
    double mDiscountPrice;
    /**
     * Running pre-tax sum. setupLocationData sets it to step one's total booking price, then
     * add-on prices and non-MOLI product prices are added onto it.
     */
    double mPackagePrice;
    /**
     * Amount shown as the total and sent as est_fare. It is recomputed as mPackagePrice -
     * mDiscountPrice + mGst and floored at zero.
     */
    double mTotalPackagePrice;

    /**
     * Tax rate in percent from the first GST period that matches the booking date. It stays 0 when
     * no period matches, and the tax row is then hidden.
     */
    float gstPercentage;
    double mGst;
    String gstTitle;

    /**
     * Product whose level is MOLI in the latest product response. It is kept apart from the
     * sub-product list, and its price is not added to mPackagePrice.
     */
    ItemOilPackage oilPackage;
    /**
     * Non-MOLI products from the product response. The list is cleared at the start of each fetch
     * and shown under the package by setupProductsData.
     */
    ArrayList<ItemOilPackage> mItemOilPackages = new ArrayList<>();

    TaskPostPreBooking mTaskPostPreBooking = null;
    TaskGetProducts mTaskGetProducts;
    /**
     * Booking id returned by the pre-booking post. It is used in the items upload URL and passed
     * to the details screen.
     */
    int inBookingId;
    /**
     * Line items for the items upload: add-ons from setupAddonsData plus every product from
     * TaskGetProducts. It is replaced with a new empty array whenever a TaskGetProducts is
     * constructed.
     */
    JSONArray mProductsList = new JSONArray();

    /**
     * Inflates the layout and wires the map at once, so the map fragment must already be attached
     * to the activity when this object is built.
     */
    public BookingStep3New(AppCompatActivity activity) {
        mActivity = activity;
        initView();
    }

    private void initView() {

        // Inflated without a parent; the caller attaches the view returned by getView.
        mContentView = mActivity.getLayoutInflater().inflate(R.layout.booking_step3_confirm, null, false);

        mLocationTv = (AppCompatTextView) mContentView.findViewById(R.id.confirm_location_tv);
        mBookingDateTv = (AppCompatTextView) mContentView.findViewById(R.id.confirm_date_time_tv);
        mCarPlateTv = (AppCompatTextView) mContentView.findViewById(R.id.confirm_carplate_tv);
        mProductNameTv = (AppCompatTextView) mContentView.findViewById(R.id.confirm_pkg_name_tv);
        mProductPriceTv = (AppCompatTextView) mContentView.findViewById(R.id.confirm_pkg_price_tv);
        mTotalPriceTv = (AppCompatTextView) mContentView.findViewById(R.id.confirm_total_price_tv);
        mDiscountPriceTv = (AppCompatTextView)
                mContentView.findViewById(R.id.confirm_discount_price_tv);

        mSubProductsListLayout = (LinearLayout) mContentView.findViewById(R.id.confirm_subprodutcs_list_layout);
        mDiscountLayout = (LinearLayout) mContentView.findViewById(R.id.confirm_discount_layout);

        mAddonsLayout = (LinearLayout) mContentView.findViewById(R.id.addons_confirm_layout);
        mAddonsListLayout = (LinearLayout) mContentView.findViewById(R.id.addons_confirm_list_layout);

        mTaxLayout = (LinearLayout) mContentView.findViewById(R.id.confirm_tax_layout);
        mTaxTitleTv = (AppCompatTextView) mContentView.findViewById(R.id.confirm_tax_title_tv);
        mTaxPriceTv = (AppCompatTextView) mContentView.findViewById(R.id.confirm_tax_price_tv);

        location_dummy_layout = (FrameLayout) mContentView.findViewById(R.id.location_dummy_layout);

        // Swallows all touches so the preview map cannot be moved
        location_dummy_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // getMapAsync delivers the map later, so mFinalGoogleMap stays null until then, and
        // loadProducts skips the camera move if it runs first.
        step3_booking_map = (WorkaroundMapFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.step3_booking_map);
        step3_booking_map.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                mFinalGoogleMap = googleMap;

                if (mFinalGoogleMap != null) {
                    // Keep the my-location layer off on this preview map
                    if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    mFinalGoogleMap.setMyLocationEnabled(false);
                }
            }
        });
    }

    public View getView() {
        return mContentView;
    }

    /**
     * Returns true as soon as the pre-booking request is started, not when it succeeds; the
     * outcome is handled in TaskPostPreBooking.onPostExecute. Returns false with no message if
     * loadProducts has not yet supplied the two earlier steps.
     */
    public boolean validate() {
        if (bookingStep1New == null || bookingStep2New == null) {
            return false;
        }
        if (TextUtils.isEmpty(bookingStep2New.getSlectedLocation())) {
            Toast.makeText(mActivity, "Please Select Location", Toast.LENGTH_LONG).show();
            return false;
        }

        if (TextUtils.isEmpty(bookingStep2New.getSlectedDateTime())) {
            Toast.makeText(mActivity, "Please Select Date", Toast.LENGTH_LONG).show();
            return false;
        }

        if (bookingStep1New.getSlectedVehicle() == null) {
            Toast.makeText(mActivity, "Please Select Vehicle", Toast.LENGTH_LONG).show();
            return false;
        }

        // A package id of zero or below counts as no package chosen.
        if (bookingStep1New.mSelectedPackageOilId <= 0) {
            Toast.makeText(mActivity, "Please Select Package", Toast.LENGTH_LONG).show();
            return false;
        }

        // Cancelling the earlier post means only the latest request reaches onPostExecute, because
        // AsyncTask calls onCancelled instead for a cancelled task.
        if (mTaskPostPreBooking != null) {
            mTaskPostPreBooking.cancel(true);
        }

        mTaskPostPreBooking = new TaskPostPreBooking(mActivity);
        mTaskPostPreBooking.execute();

        return true;
    }

    /**
     * Order matters here. The step fields are set before anything reads them. The product task is
     * constructed, which resets mProductsList, before setupLocationData appends add-ons to it.
     * getGst runs before setupLocationData so the tax rate is known when the tax row is built.
     * Sub-product prices reach the total only later, when setupProductsData runs after the fetch.
     */
    public void loadProducts() {
        bookingStep1New = ServiceBookingActivity2.getInstance().mBookingStep1New;
        bookingStep2New = ServiceBookingActivity2.getInstance().mBookingStep2New;

        if (mTaskGetProducts != null) {
            mTaskGetProducts.cancel(true);
        }

        // Requires a selected vehicle, since getSlectedVehicle() is dereferenced directly for
        // carModelId.
        mTaskGetProducts = new TaskGetProducts(mActivity, bookingStep1New.getSlectedVehicle().carModelId);
        mTaskGetProducts.execute();
        getGst();
        setupLocationData();

        // The camera moves only if getMapAsync has already delivered the map.
        if (mFinalGoogleMap != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(bookingStep2New.mServiceLat, bookingStep2New.mServiceLng))
                    .zoom(12.0f)
                    .bearing(90)            // Points the camera east
                    .tilt(40)               // Tilts the camera 40 degrees
                    .build();

            mFinalGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * The date row shows getSlectedDate, while validation and the booking post use
     * getSlectedDateTime.
     */
    private void setupLocationData() {
        String locationName = bookingStep2New.getSlectedLocation();
        String dateTime = bookingStep2New.getSlectedDate();
        String carPlate = bookingStep1New.getSlectedVehicle().carPlate;

        mLocationTv.setText(locationName);
        mBookingDateTv.setText(dateTime);
        mCarPlateTv.setText(carPlate);

        if (bookingStep1New.isVoucherApply) {
            mDiscountLayout.setVisibility(View.VISIBLE);
            mDiscountPrice = bookingStep1New.mDiscountPrice;
            mDiscountPriceTv.setText("MYR -" + String.format("%.2f", mDiscountPrice));
        } else {
            mDiscountLayout.setVisibility(View.GONE);
            mDiscountPrice = 0;
        }

        String packageName = bookingStep1New.mSelectedProductName;

        // Setting mPackagePrice here drops any add-on or product prices added by a previous pass
        // before they are added again.
        double packagePrice = bookingStep1New.mTotalBookingPrice;
        mPackagePrice = packagePrice;
        mProductNameTv.setText(packageName);
        mProductPriceTv.setText("MYR " + String.format("%.2f", packagePrice));

        // Tax is taken on the package price minus the discount, before add-ons are added. Example:
        // package 100.00, discount 10.00 and rate 6 give (100 - 10) * 0.06 = 5.40. A discount
        // larger than the price, say 50 on 30, gives a negative tax that is clamped to 0.
        if (gstPercentage > 0) {
            mTaxLayout.setVisibility(View.VISIBLE);
            double amount = mPackagePrice;
            amount = amount - mDiscountPrice;
            mGst = (amount) * (gstPercentage / 100);
            if (mGst <= 0) {
                mGst = 0;
            }
            String taxString = String.format("%.2f", mGst);
            mTaxTitleTv.setText(gstPercentage + "% " + gstTitle);
            mTaxPriceTv.setText(taxString);
        } else {
            mTaxLayout.setVisibility(View.GONE);
            mGst = 0;
        }

        // Runs after the tax is computed, so add-on prices raise the total but not the tax.
        // Continuing the example with one 20.00 add-on: mPackagePrice becomes 120, and the total
        // is 120 - 10 + 5.40 = 115.40.
        setupAddonsData();
        mTotalPackagePrice = mPackagePrice - mDiscountPrice + mGst;
        // Floors at zero, so a discount larger than the whole order shows MYR 0.00 rather than a
        // negative amount.
        if (mTotalPackagePrice < 0) {
            mTotalPackagePrice = 0;
        }

        mTotalPriceTv.setText("MYR " + String.format("%.2f", mTotalPackagePrice));
    }

    /**
     * Rebuilds the add-on rows from step one's map. Each add-on price is added to mPackagePrice,
     * and an item with asset_id 0 and an empty group code is appended to mProductsList. If the map
     * is null or empty, the rows are cleared and the section keeps its current visibility.
     */
    private void setupAddonsData() {

        mAddonsListLayout.removeAllViews();

        if (bookingStep1New.mAddonsList != null && bookingStep1New.mAddonsList.size() > 0) {
            mAddonsLayout.setVisibility(View.VISIBLE);
            for (Integer key : bookingStep1New.mAddonsList.keySet()) {
                View subProductView = LayoutInflater.from(mActivity)
                        .inflate(R.layout.layout_booking_confirm_subproducts, null, false);

                AppCompatTextView subProductNameTv = (AppCompatTextView)
                        subProductView.findViewById(R.id.confirm_subproduct_name_tv);
                AppCompatTextView subProductPriceTv = (AppCompatTextView)
                        subProductView.findViewById(R.id.confirm_subproduct_price_tv);

                ItemOilPackage addon = bookingStep1New.mAddonsList.get(key);
                String itemName = bookingStep1New.mAddonsList.get(key).getPackageName();
                double itemPrice = bookingStep1New.mAddonsList.get(key).getPackagePrice();
                mPackagePrice += itemPrice;
                subProductNameTv.setText(itemName);
                subProductPriceTv.setText("MYR " + String.format("%.2f", itemPrice));
                // A JSON failure drops just this item from the upload; the row and its price are
                // still shown and counted.
                try {
                    JSONObject product = new JSONObject();
                    product.put("product_id", addon.packageId);
                    product.put("asset_id", 0);
                    product.put("item_amount", itemPrice);
                    product.put("item_description", addon.packageDescription);
                    product.put("product_group_code", "");

                    mProductsList.put(product);

                } catch (Exception ex) {

                }

                mAddonsListLayout.addView(subProductView);
            }

        }
    }

    /**
     * Runs on the UI thread after the product fetch succeeds, when mPackagePrice also includes the
     * non-MOLI product prices. It recomputes the total with the same formula as setupLocationData
     * and keeps the earlier tax. Example: 115.40 before, plus a 15.00 sub-product, gives 130.40.
     */
    private void setupProductsData() {
        mTotalPackagePrice = mPackagePrice - mDiscountPrice + mGst;
        if (mTotalPackagePrice < 0) {
            mTotalPackagePrice = 0;
        }

        mTotalPriceTv.setText("MYR " + String.format("%.2f", mTotalPackagePrice));

        // With no sub-products the total is still refreshed, but the existing rows are left in
        // place.
        if (mItemOilPackages == null || mItemOilPackages.size() <= 0) {
            return;
        }

        mSubProductsListLayout.removeAllViews();
        for (ItemOilPackage subProduct : mItemOilPackages) {
            View subProductView = LayoutInflater.from(mActivity)
                    .inflate(R.layout.layout_booking_confirm_subproducts, null, false);

            AppCompatTextView subProductNameTv = (AppCompatTextView)
                    subProductView.findViewById(R.id.confirm_subproduct_name_tv);
            AppCompatTextView subProductPriceTv = (AppCompatTextView)
                    subProductView.findViewById(R.id.confirm_subproduct_price_tv);
            String itemName = subProduct.getPackageName();
            double itemPrice = subProduct.getPackagePrice();
            subProductNameTv.setText(itemName);
            subProductPriceTv.setText("MYR " + String.format("%.2f", itemPrice));
            mSubProductsListLayout.addView(subProductView);
        }

    }

    /**
     * Takes the first period in CommonHelper.sGstDataArrayList whose range contains the booking
     * date, as judged by CommonHelper.isBookingDateUnderGst; later periods are not checked. When
     * the list is null, empty or has no match, gstPercentage is 0 and gstTitle empty.
     */
    private void getGst() {
        gstPercentage = 0;
        gstTitle = "";
        if (CommonHelper.sGstDataArrayList != null && CommonHelper.sGstDataArrayList.size() > 0) {
            for (int i = 0; i < CommonHelper.sGstDataArrayList.size(); i++) {
                String dateTobeChecked = CommonHelper.formatDate(bookingStep2New.getSlectedDateTime());
                GstData gstData = CommonHelper.sGstDataArrayList.get(i);

                if (CommonHelper.isBookingDateUnderGst(dateTobeChecked, gstData.getStartDate(),
                        gstData.getEndDate())) {
                    gstPercentage = gstData.getTax_percent();
                    gstTitle = gstData.getTax_code();
                    break;
                }
            }
        }
    }

    /**
     * Posts the booking itself with location, date, notes, voucher, package, estimated fare and
     * car plate. On success it starts TaskAddBookingID to attach the line items; on failure it
     * shows either the session-expired screen or an alert.
     */
    private class TaskPostPreBooking extends AsyncTask<Void, Void, Boolean> {
        private Activity activity;

        private Dialog dialog;

        String errorMsg = "";

        public TaskPostPreBooking(Activity activity) {
            this.activity = activity;
            // Default message, kept whenever neither the response nor an exception path supplies
            // other text.
            errorMsg = activity.getResources().getString(R.string.error_unknown);
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialogManager.build(activity).show();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                JSONObject parameters = new JSONObject();
                parameters.put("servicelocation_lat", bookingStep2New.mServiceLat);
                parameters.put("servicelocation_lng", bookingStep2New.mServiceLng);
                parameters.put("servicelocation", bookingStep2New.getSlectedLocation());
                parameters.put("date", bookingStep2New.getSlectedDateTime());
                parameters.put("rmk", bookingStep2New.getNotes());
                parameters.put("voucher", bookingStep1New.getVoucherCode());
                parameters.put("package_id", bookingStep1New.mSelectedPackageOilId);
                // Sends the total last computed, so it includes product prices only if the product
                // fetch finished before validate ran.
                parameters.put("est_fare", mTotalPackagePrice);
                parameters.put("Mechanic_Id", "0");
                parameters.put("connectionid", CONNECTION_ID_PREBOOK);
                parameters.put("client_carplate", bookingStep1New.getSlectedVehicle().carPlate);

                OkHttpClient client = new OkHttpClient();

                RequestBody body = RequestBody.create(MediaType.parse("application/json"), parameters.toString());

                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/bookings")
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();

                Response response = client.newCall(request).execute();

                JSONObject jsonObj = new JSONObject(response.body().string());

                // A ResponseStatus object with a Message ends the call as a failure before sts is
                // read, and that message is what the user sees.
                if (!jsonObj.isNull("ResponseStatus")) {
                    JSONObject obj = jsonObj
                            .getJSONObject("ResponseStatus");
                    // Here "Message" value is fetched and printed on the log.
                    if (!obj.isNull("Message")) {
                        errorMsg = obj.getString("Message");
                        return false;
                    }
                }

                JSONObject resultObj = null;

                if (!jsonObj.isNull("result")) {
                    resultObj = jsonObj.getJSONObject("result");
                }

                // Success needs sts equal to "0". A missing sts, or any other value, falls through
                // to return false, with msg used as the error text when present.
                if (!jsonObj.isNull("sts")) {

                    String sts = CommonHelper.jsonNullCheck(jsonObj, "sts");

                    if (sts.equals("0")) {
                        inBookingId = CommonHelper.jsonNullCheckInteger(jsonObj, "booking_id");
                        return true;
                    } else {
                        if (!jsonObj.isNull("msg")) {
                            errorMsg = CommonHelper.jsonNullCheck(jsonObj, "msg");
                        }
                    }
                }

            } catch (Exception e) {
                // Network, parsing and missing-field errors all end here. They report the default
                // unknown-error text unless a message was already stored.
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // execute() runs onPreExecute at once on the UI thread, so the items task's dialog is
            // already showing when this task's dialog is dismissed below.
            if (result) {

                CommonHelper.sBookingAdded = true;
                new TaskAddBookingID(activity).execute();

            } else {
                // The error text is compared case-insensitively to the authorization error string,
                // to tell an expired session from other errors.
                if (errorMsg.equalsIgnoreCase(activity.getString(R.string.errorAuthorization))) {
                    CommonHelper.showSessionExpired(activity, activity);
                } else {
                    CommonHelper.showAlert(activity, activity, errorMsg);
                }
                Log.e("Booking ConfirmStemView", errorMsg);
            }

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * The dialog is not cancelable, so the only way out is OK, which opens the booking details and
     * finishes the activity. Nothing is shown when the activity is already finishing.
     */
    private void showBookingConfirmedDialog() {

        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setCancelable(false);
        builder.setPositiveButton(mActivity.getString(R.string.btnOk), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openBookingDetails();
                dialog.dismiss();
            }
        });

        String title = "BOOKING IS CONFIRMED";
        String message = "We will assign your mechanic and notify you shortly. Enjoy!";
        builder.setTitle(title);
        builder.setMessage(message);
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Passes the booking id from the pre-booking response and the booking inputs as extras, then
     * finishes the current activity so it leaves the back stack.
     */
    private void openBookingDetails() {
        Intent intent = new Intent(mActivity, SubBookingConfirmed.class);
        intent.putExtra("bookingId", inBookingId);
        intent.putExtra("exLocation", bookingStep2New.mServiceLocation);
        intent.putExtra("exAddress", bookingStep2New.mServiceAddress);
        intent.putExtra("exLat", bookingStep2New.mServiceLat);
        intent.putExtra("exLng", bookingStep2New.mServiceLng);
        intent.putExtra("exDate", bookingStep2New.getSlectedDateTime());
        intent.putExtra("exRemark", bookingStep2New.getNotes());
        intent.putExtra("exVoucher", bookingStep1New.getVoucherCode());
        intent.putExtra("exPackageId", bookingStep1New.mSelectedPackageOilId);
        intent.putExtra("exCarplate", bookingStep1New.getSlectedVehicle().carPlate);

        mActivity.startActivity(intent);
        mActivity.finish();
    }

    /**
     * Fetches the products of the selected package for the vehicle's car model. It splits them
     * into the MOLI item and listed sub-products, adds sub-product prices to mPackagePrice, and
     * adds every product to mProductsList.
     */
    private class TaskGetProducts extends AsyncTask<Void, Void, Boolean> {
        private final Activity activity;
        private Dialog dialog;
        String errorMsg = "";
        int inCarModelId;

        public TaskGetProducts(Activity activity, int inCarModelId) {
            this.activity = activity;
            this.inCarModelId = inCarModelId;
            errorMsg = activity.getResources().getString(R.string.error_unknown);
            // Constructed on the UI thread in loadProducts before setupLocationData runs, so this
            // reset happens before the add-ons are appended, not after.
            mProductsList = null;
            mProductsList = new JSONArray();
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialogManager.build(activity).show();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                // Cleared on the background thread, so earlier rows stay on screen until
                // setupProductsData rebuilds them.
                mItemOilPackages.clear();

                int mSelectedPackageOilId = bookingStep1New.mSelectedPackageOilId;

                JSONObject parameters = new JSONObject();
                parameters.put("id", mSelectedPackageOilId);
                parameters.put("carmodelid", inCarModelId);
                parameters.put("flgEmergency", ServiceBookingActivity2.getInstance().isMaxxHeroBooking);

                OkHttpClient client = new OkHttpClient();

                RequestBody body = RequestBody.create(MediaType.parse("application/json"),
                        parameters.toString());

                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/products/" + mSelectedPackageOilId + "/list")
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();

                Response response = client.newCall(request).execute();

                JSONObject jsonObj = new JSONObject(response.body().string());

                if (!jsonObj.isNull("ResponseStatus")) {
                    JSONObject obj = jsonObj
                            .getJSONObject("ResponseStatus");
                    // Here "Message" value is fetched and printed on the log.
                    if (!obj.isNull("Message")) {
                        errorMsg = obj.getString("Message");
                        return false;
                    }
                }

                // getJSONArray throws when result is missing or is not an array, which ends the
                // task as a failure through the catch.
                JSONArray jArray = jsonObj.getJSONArray("result");
                if (jArray.length() > 0) {
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject json = jArray.getJSONObject(i);

                        String packageLevel = CommonHelper.jsonNullCheck(json, "product_level");
                        String productName = CommonHelper.jsonNullCheck(json, "product_name");
                        String productDescription = CommonHelper.jsonNullCheck(json, "product_description");
                        int productId = CommonHelper.jsonNullCheckInteger(json, "product_id");
                        double productPrice = CommonHelper.jsonNullCheckDouble(json, "product_price");

                        ItemOilPackage item = new ItemOilPackage();
                        item.setPackageLevel(packageLevel);
                        item.setPackageName(productName);
                        item.setPackagePrice(productPrice);
                        // Only the MOLI product is kept aside, and if several arrive the last one
                        // wins. Every product, MOLI included, still goes into the upload list.
                        if (packageLevel.equalsIgnoreCase("MOLI")) {
                            oilPackage = item;
                        } else {
                            mPackagePrice += productPrice;
                            mItemOilPackages.add(item);
                        }

                        JSONObject product = new JSONObject();
                        product.put("product_id", productId);
                        product.put("asset_id", 0);
                        product.put("item_amount", productPrice);
                        product.put("item_description", productDescription);
                        product.put("product_group_code", "");

                        mProductsList.put(product);

                    }
                }


                // msg replaces the error text even on success; it matters only if sts then fails.
                if (!jsonObj.isNull("msg")) {
                    errorMsg = jsonObj.getString("msg");
                }

                if (!jsonObj.isNull("sts")) {

                    String sts = jsonObj.getString("sts");

                    if (sts.equals("0")) {
                        return true;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Sub-product rows and the total are updated only on success. On failure the summary
            // keeps the values from setupLocationData.
            if (result) {
                setupProductsData();
                System.out.println();

            } else {
                if (errorMsg.equalsIgnoreCase(activity.getString(R.string.errorAuthorization))) {
                    CommonHelper.showSessionExpired(activity, activity);
                } else {
                    CommonHelper.showAlert(activity, activity, errorMsg);
                }
                Log.e("Booking ConfirmStepView", errorMsg);
            }

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Uploads mProductsList as the items of the booking created by TaskPostPreBooking, sending the
     * API token both in the body and as a header.
     */
    private class TaskAddBookingID extends AsyncTask<Void, Void, Boolean> {
        private Dialog dialog;

        String errorMsg = "";

        private Activity activity;

        public TaskAddBookingID(Activity activity) {
            this.activity = activity;
            errorMsg = activity.getResources().getString(R.string.error_unknown);
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialogManager.build(activity).show();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                JSONObject parameters = new JSONObject();
                // inBookingId must already hold the id from the pre-booking response; it is also
                // placed in the URL path.
                parameters.put("booking_id", inBookingId);
                parameters.put("items", mProductsList);
                parameters.put("token", CommonHelper.pref.getApiToken());

                OkHttpClient client = new OkHttpClient();

                RequestBody body = RequestBody.create(MediaType.parse("application/json"),
                        parameters.toString());

                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/booking/" + inBookingId + "/items/add")
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();

                Response response = client.newCall(request).execute();

                JSONObject jsonObj = new JSONObject(response.body().string());

                if (!jsonObj.isNull("ResponseStatus")) {
                    JSONObject obj = jsonObj
                            .getJSONObject("ResponseStatus");
                    // Here "Message" value is fetched and printed on the log.
                    if (!obj.isNull("Message")) {
                        errorMsg = obj.getString("Message");
                        return false;
                    }
                }

                JSONObject resultObj = null;

                if (!jsonObj.isNull("result")) {
                    resultObj = jsonObj.getJSONObject("result");
                }

                if (!jsonObj.isNull("sts")) {

                    String sts = CommonHelper.jsonNullCheck(jsonObj, "sts");

                    if (sts.equals("0")) {
                        return true;
                    } else {
                        if (!jsonObj.isNull("msg")) {
                            errorMsg = CommonHelper.jsonNullCheck(jsonObj, "msg");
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
            if (result) {

                CommonHelper.sBookingAdded = true;

            } else {
                if (errorMsg.equalsIgnoreCase(activity.getString(R.string.errorAuthorization))) {
                    CommonHelper.showSessionExpired(activity, activity);
                } else {
                    CommonHelper.showAlert(activity, activity, errorMsg);
                }
                Log.e("Booking ConfirmStemView", errorMsg);
            }

            // The confirmation dialog is shown whether or not the item upload succeeded, after any
            // error alert.
            showBookingConfirmedDialog();

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Fixed connectionid value sent with the pre-booking post.
     */
    private final String CONNECTION_ID_PREBOOK = "Pre-Book";


}
