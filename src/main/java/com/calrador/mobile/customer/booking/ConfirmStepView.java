/*
 * Builds the confirm step of a service booking: it inflates a summary layout, shows a map preview
 * that cannot be touched, and prices the booking from the selections held by the location and
 * packages step views of the ServiceBookingActivity singleton. loadProducts must run first: it
 * resets the price fields, reads the tax rate, fills the summary and starts TaskGetProducts, which
 * fetches the sub-products, adds their prices to the total and builds the booking item list.
 * validate then checks the selections and starts a chain of AsyncTasks: TaskPostPreBooking creates
 * the booking and stores its id, TaskAddBookingID posts the item list under that id, and a
 * confirmation dialog finally opens the booking details screen and finishes the activity. The view
 * and its tasks share the price fields, the item list and the booking id as plain fields of this
 * class, written on both the UI and background threads.
 */
package com.calrador.mobile.customer.booking;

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
 * The map fragment is looked up in the activity's fragment manager rather than in the inflated
 * view, so it must already be registered there when the constructor runs; the step views are read
 * through ServiceBookingActivity.getInstance() each time they are needed.
 */
public class ConfirmStepView {
    public WorkaroundMapFragment step3_booking_map;
    /**
     * Sent verbatim as the connectionid field of the booking request in TaskPostPreBooking.
     */
    private final String CONNECTION_ID_PREBOOK = "Pre-Book";
    AppCompatActivity mActivity;
    View mContentView;
    AppCompatTextView mLocationTv, mBookingDateTv, mCarPlateTv;
    AppCompatTextView mProductNameTv, mProductPriceTv, mTotalPriceTv, mDiscountPriceTv;
    /**
     * Captured from the activity by loadProducts and read later by TaskPostPreBooking and
     * openBookingDetails; both stay null until loadProducts has run once.
     */
    LocationStepView locationStepView;
    PackagesStepView packagesStepView;
    /**
     * mPackagePrice starts as the packages step's total booking price and grows by the sub-product
     * sum when TaskGetProducts succeeds; mDiscountPrice is the voucher discount or 0, mGst the tax
     * amount, and mTotalPackagePrice the total clamped at 0 that is shown and later sent as
     * est_fare.
     */
    double mPackagePrice, mDiscountPrice, mTotalPackagePrice, mGst;
    /**
     * Rate and label of the tax period covering the booking date, set by getGst; a rate of 0 hides
     * the tax row.
     */
    float gstPercentage;
    String gstTitle;
    /**
     * Sub-products whose level is not MOLI, cleared and refilled by TaskGetProducts and drawn as
     * rows by setupProductsData.
     */
    ArrayList<ItemOilPackage> mItemOilPackages = new ArrayList<>();
    /**
     * Holds the last product of a fetch whose level is MOLI, ignoring case; such products are kept
     * out of mItemOilPackages and out of the added price.
     */
    ItemOilPackage oilPackage;
    LinearLayout mSubProductsListLayout, mDiscountLayout, mTaxLayout;
    AppCompatTextView mTaxTitleTv, mTaxPriceTv;
    /**
     * At most one products fetch and one booking request are referenced at a time; starting a new
     * one cancels the previous reference first.
     */
    TaskGetProducts mTaskGetProducts;
    TaskPostPreBooking mTaskPostPreBooking = null;
    FrameLayout location_dummy_layout;
    /**
     * Booking id returned by TaskPostPreBooking; 0 until that task succeeds, then used in the
     * items URL and passed to the details screen.
     */
    int inBookingId;
    GoogleMap mFinalGoogleMap;
    /**
     * Item payload holding every product of the products response, MOLI included; replaced with an
     * empty array each time a TaskGetProducts is constructed and sent whole by TaskAddBookingID.
     */
    JSONArray mProductsList = new JSONArray();

    public ConfirmStepView(AppCompatActivity activity) {
        this.mActivity = activity;
        initView();
    }

    private void initView() {
        // Inflated without a parent, so layout params on the layout's root element are not applied
        // here.
        mContentView = mActivity.getLayoutInflater().inflate(R.layout.booking_step3_confirm, null, false);

        mLocationTv = mContentView.findViewById(R.id.confirm_location_tv);
        mBookingDateTv = mContentView.findViewById(R.id.confirm_date_time_tv);
        mCarPlateTv = mContentView.findViewById(R.id.confirm_carplate_tv);

        mProductNameTv = mContentView.findViewById(R.id.confirm_pkg_name_tv);
        mProductPriceTv = mContentView.findViewById(R.id.confirm_pkg_price_tv);
        mTotalPriceTv = mContentView.findViewById(R.id.confirm_total_price_tv);
        mDiscountPriceTv = mContentView.findViewById(R.id.confirm_discount_price_tv);
        mSubProductsListLayout = mContentView.findViewById(R.id.confirm_subprodutcs_list_layout);
        mDiscountLayout = mContentView.findViewById(R.id.confirm_discount_layout);
        mTaxLayout = mContentView.findViewById(R.id.confirm_tax_layout);
        mTaxTitleTv = mContentView.findViewById(R.id.confirm_tax_title_tv);
        mTaxPriceTv = mContentView.findViewById(R.id.confirm_tax_price_tv);
        location_dummy_layout = mContentView.findViewById(R.id.location_dummy_layout);

        // Swallow touches so the map preview cannot be interacted with
        location_dummy_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        step3_booking_map = (WorkaroundMapFragment) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.step3_booking_map);

        // The map arrives asynchronously; until onMapReady runs, mFinalGoogleMap is null and
        // loadProducts skips the camera move.
        step3_booking_map.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mFinalGoogleMap = googleMap;
                if (mFinalGoogleMap != null) {
                    // setMyLocationEnabled throws a SecurityException when neither location
                    // permission is granted, so the callback returns early in that case and only
                    // calls it when fine or coarse location is held.
                    if (ActivityCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    mFinalGoogleMap.setMyLocationEnabled(false);
                }
            }
        });

    }

    /**
     * Returns the single view inflated in initView; repeated calls return the same instance.
     */
    public View getView() {
        return mContentView;
    }


    /**
     * Resets every price field before recomputing, so calling it again after a selection changes
     * does not stack a second sub-product sum onto an old total. getGst must run before
     * setupLocationData, because the tax row and total there read gstPercentage; the products
     * fetch runs in the background and adjusts the total only when its onPostExecute runs, after
     * this method has returned.
     */
    public void loadProducts() {
        mPackagePrice = 0;
        mTotalPackagePrice = 0;
        mDiscountPrice = 0;
        mGst = 0;
        gstPercentage = 0;
        gstTitle = "";
        locationStepView = ServiceBookingActivity.getInstance().mLocationStepView;
        packagesStepView = ServiceBookingActivity.getInstance().mPackagesStepView;
        // A cancelled AsyncTask does not reach onPostExecute, so an earlier fetch cannot add its
        // sum onto the prices just reset.
        if (mTaskGetProducts != null) {
            mTaskGetProducts.cancel(true);
        }
        // The selected vehicle must not be null here, or reading carModelId throws before any
        // request is made.
        mTaskGetProducts = new TaskGetProducts(mActivity, ServiceBookingActivity.getInstance().mLocationStepView.getSlectedVehicle().carModelId);
        mTaskGetProducts.execute();
        getGst();

        setupLocationData();
        if (mFinalGoogleMap != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(ServiceBookingActivity.getInstance().mLocationStepView.mServiceLat, ServiceBookingActivity.getInstance().mLocationStepView.mServiceLng))// Sets the center of the map to the service location
                    .zoom(12)                   // Sets the zoom
                    .bearing(90)                // Sets the orientation of the camera to east
                    .tilt(40)                   // Sets the tilt of the camera to 40 degrees
                    .build();                   // Creates a CameraPosition from the builder
            mFinalGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

    }

    /**
     * Fills the summary from the step views and computes tax and total from the base package price
     * alone. Example: price 100.00, voucher discount 10.00 and a 6% rate give tax (100 − 10) ×
     * 0.06 = 5.40, a tax label of "6.0% " followed by the tax code, and a total of 95.40.
     */
    private void setupLocationData() {
        String mBookingDate, mCarPlate, mLocationString;
        mLocationString = ServiceBookingActivity.getInstance().mLocationStepView.getSlectedLocation();
        mBookingDate = ServiceBookingActivity.getInstance().mLocationStepView.getSlectedDate();
        mCarPlate = ServiceBookingActivity.getInstance().mLocationStepView.getSlectedVehicle().carPlate;

        mLocationTv.setText(mLocationString);
        mBookingDateTv.setText(mBookingDate);
        mCarPlateTv.setText(mCarPlate);

        // Without a voucher mDiscountPrice keeps the 0 set by loadProducts, so the subtractions
        // below change nothing.
        if (ServiceBookingActivity.getInstance().mPackagesStepView.isVoucherApply) {
            mDiscountLayout.setVisibility(View.VISIBLE);
            mDiscountPrice = ServiceBookingActivity.getInstance().mPackagesStepView.mDiscountPrice;
            String discountPriceString = "MYR -" + String.format("%.2f", mDiscountPrice);
            mDiscountPriceTv.setText("" + discountPriceString);
        } else {
            mDiscountLayout.setVisibility(View.GONE);
        }
        String mPkgName = ServiceBookingActivity.getInstance().mPackagesStepView.mSelectedProductName;
        double mPkgPrice = ServiceBookingActivity.getInstance().mPackagesStepView.mTotalBookingPrice;
        // Reset to the base price here; sub-product prices are added only once TaskGetProducts
        // finishes.
        mPackagePrice = mPkgPrice;
        mProductNameTv.setText(mPkgName);
        mProductPriceTv.setText("MYR" + String.format("%.2f", mPkgPrice));

        if (gstPercentage > 0) {
            mTaxLayout.setVisibility(View.VISIBLE);
            double toatalPrice = mPkgPrice - mDiscountPrice;
            mGst = toatalPrice * (gstPercentage / 100);
            // A discount at or above the price makes the taxable amount zero or negative; the tax
            // is then clamped to 0 instead of lowering the total further.
            if (mGst <= 0) {
                mGst = 0;
            }
            String gstPrice = String.format("%.2f", mGst);
            mTaxTitleTv.setText("" + gstPercentage + "% " + gstTitle);
            mTaxPriceTv.setText("" + gstPrice);
        } else {
            mTaxLayout.setVisibility(View.GONE);
        }


        // Clamped at 0 so a discount larger than the price never shows a negative total.
        mTotalPackagePrice = mPkgPrice - mDiscountPrice + mGst;
        if (mTotalPackagePrice < 0) {
            mTotalPackagePrice = 0;
        }
        mTotalPriceTv.setText("MYR" + String.format("%.2f", mTotalPackagePrice));
    }

    /**
     * Runs after TaskGetProducts has added the sub-product sum to mPackagePrice and reuses the
     * mGst computed earlier by setupLocationData. Continuing the example above with 30.00 of
     * sub-products: 130 − 10 + 5.40 gives a total of 125.40.
     */
    private void setupProductsData() {

        mTotalPackagePrice = mPackagePrice - mDiscountPrice + mGst;
        if (mTotalPackagePrice < 0) {
            mTotalPackagePrice = 0;
        }
        mTotalPriceTv.setText("MYR" + String.format("%.2f", mTotalPackagePrice));

        if (mItemOilPackages != null && mItemOilPackages.size() > 0) {

            // Cleared only when there are items to draw, so an empty result leaves rows from a
            // previous load in place.
            mSubProductsListLayout.removeAllViews();

            for (ItemOilPackage mItemOilPackage : mItemOilPackages) {
                View subProductView = LayoutInflater.from(mActivity).inflate(R.layout.layout_booking_confirm_subproducts, null, false);

                AppCompatTextView nameTv = subProductView.findViewById(R.id.confirm_subproduct_name_tv);
                AppCompatTextView price_tv = subProductView.findViewById(R.id.confirm_subproduct_price_tv);
                String subProductName = mItemOilPackage.getPackageName();
                double subProductPrice = mItemOilPackage.getPackagePrice();

                nameTv.setText(subProductName);
                String priceString = "MYR" + String.format("%.2f", subProductPrice);
                price_tv.setText(priceString);


                mSubProductsListLayout.addView(subProductView);
            }
        }

    }

    /**
     * Picks the first tax period in CommonHelper.sGstDataArrayList whose range covers the selected
     * booking date and stops there; if the list is null, empty or has no match, gstPercentage and
     * gstTitle keep the 0 and empty values set by loadProducts.
     */
    private void getGst() {
        if (CommonHelper.sGstDataArrayList != null && CommonHelper.sGstDataArrayList.size() > 0) {
            for (int i = 0; i < CommonHelper.sGstDataArrayList.size(); i++) {
                String bookingDate = CommonHelper.formatDate(ServiceBookingActivity.getInstance().mLocationStepView.getSlectedDateTime());
                GstData gstData = CommonHelper.sGstDataArrayList.get(i);
                if (CommonHelper.isBookingDateUnderGst(bookingDate, gstData.getStartDate(), gstData.getEndDate())) {
                    gstPercentage = gstData.getTax_percent();
                    gstTitle = gstData.getTax_code();
                    return;
                }
            }
        }

    }

    /**
     * Returns true as soon as the booking request is started, not when it succeeds; the outcome
     * arrives later through the tasks' dialogs. It stops at the first missing selection, checked
     * in the order location, date, vehicle, package, with a toast for each, and returns false with
     * no message if either step view is missing.
     */
    public boolean validate() {
        LocationStepView mLocationStepView = ServiceBookingActivity.getInstance().mLocationStepView;
        PackagesStepView mPackagesStepView = ServiceBookingActivity.getInstance().mPackagesStepView;
        if (mLocationStepView != null && mPackagesStepView != null) {
            if (TextUtils.isEmpty(mLocationStepView.getSlectedLocation())) {
                Toast.makeText(mActivity, "Please Select Location", Toast.LENGTH_LONG).show();
                return false;
            }
            if (TextUtils.isEmpty(mLocationStepView.getSlectedDateTime())) {
                Toast.makeText(mActivity, "Please Select Date", Toast.LENGTH_LONG).show();
                return false;
            }
            if (mLocationStepView.getSlectedVehicle() == null) {
                Toast.makeText(mActivity, "Please Select Vehicle", Toast.LENGTH_LONG).show();
                return false;
            }
            // A package id of 0 or less means no package has been chosen.
            if (mPackagesStepView.mSelectedPackageOilId <= 0) {
                Toast.makeText(mActivity, "Please Select Package", Toast.LENGTH_LONG).show();
                return false;
            }

            // Cancelling the earlier request keeps its onPostExecute from starting a second item
            // upload.
            if (mTaskPostPreBooking != null) {
                mTaskPostPreBooking.cancel(true);
            }
            mTaskPostPreBooking = new TaskPostPreBooking(mActivity);
            mTaskPostPreBooking.execute();
            return true;
        }

        return false;
    }

    /**
     * Not cancellable, so the OK button, which leads to the details screen, is the only way out;
     * nothing is shown if the activity is already finishing.
     */
    private void showBookingConfirmedDialog() {
        if (mActivity != null && !mActivity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setCancelable(false);
            builder.setPositiveButton(mActivity.getString(R.string.btnOk),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            openBookingDetails();
                            dialog.dismiss();
                        }
                    });

            builder.setTitle("BOOKING IS CONFIRMED");
            builder.setMessage("We will assign your mechanic and notify you shortly. Enjoy!");
            AlertDialog dlg = builder.create();
            dlg.setCancelable(false);
            dlg.show();
        }
    }

    /**
     * Passes the booking id and the selections to SubBookingConfirmed, reading them from the step
     * views captured by loadProducts, then finishes this activity so the booking flow leaves the
     * back stack.
     */
    private void openBookingDetails() {
        Intent intent = new Intent(mActivity, SubBookingConfirmed.class);
        intent.putExtra("bookingId", inBookingId);
        intent.putExtra("exLocation", locationStepView.mServiceLocation);
        intent.putExtra("exAddress", locationStepView.mServiceAddress);
        intent.putExtra("exLat", locationStepView.mServiceLat);
        intent.putExtra("exLng", locationStepView.mServiceLng);
        intent.putExtra("exDate", locationStepView.getSlectedDateTime());
        intent.putExtra("exRemark", packagesStepView.getNotes());
        intent.putExtra("exVoucher", packagesStepView.getVoucherCode());
        intent.putExtra("exPackageId", packagesStepView.mSelectedPackageOilId);
        intent.putExtra("exCarplate", locationStepView.getSlectedVehicle().carPlate);
        mActivity.startActivity(intent);
        mActivity.finish();
    }

    /**
     * Fetches the sub-products for the selected package and car model and splits them: every
     * product becomes a booking item in mProductsList, while only non-MOLI ones are listed and
     * summed into productsPrice. The sum reaches mPackagePrice only in onPostExecute.
     */
    private class TaskGetProducts extends AsyncTask<Void, Void, Boolean> {
        private final Activity activity;
        private Dialog dialog;
        String errorMsg = "";
        int inCarModelId = 0;
        /**
         * Sum of this run's non-MOLI prices, kept in the task so that a cancelled run never
         * touches the shared total.
         */
        double productsPrice = 0;

        // constructor - initialize fields
        public TaskGetProducts(Activity activity, int carModelId) {
            this.activity = activity;
            this.inCarModelId = carModelId;
            // Default message when the request fails without a server message, for example when an
            // exception is thrown.
            errorMsg = activity.getResources().getString(R.string.error_unknown);
            // Gives each fetch a fresh item payload; this runs on the UI thread when loadProducts
            // builds the task.
            mProductsList = null;
            mProductsList = new JSONArray();
        }

        protected void onPreExecute() {
            dialog = ProgressDialogManager.build(activity).show();
            dialog.show();
        }

        protected Boolean doInBackground(final Void... args) {
            try {
                // Cleared before the request is sent, so the list is empty if the request fails.
                mItemOilPackages.clear();
                int productId = ServiceBookingActivity.getInstance().mPackagesStepView.mSelectedPackageOilId;
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("id", productId);
                jsonParam.put("carmodelid", inCarModelId);
                jsonParam.put("flgEmergency", ServiceBookingActivity.getInstance().isMaxxHeroBooking);

                OkHttpClient client = new OkHttpClient();
                MediaType JSON = MediaType.parse("application/json");
                RequestBody body = RequestBody.create(JSON, jsonParam.toString());

                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/products/" + productId + "/list")
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();

                Response response = client.newCall(request).execute();

                JSONObject jsonResponse = new JSONObject(response.body().string());

                // A ResponseStatus carrying a Message counts as an error whatever the rest of the
                // body holds; the message becomes errorMsg and is later compared with the
                // authorization error text.
                if (!jsonResponse.isNull("ResponseStatus")) {
                    JSONObject jsonObject = jsonResponse.getJSONObject("ResponseStatus");
                    if (!jsonObject.isNull("Message")) {
                        errorMsg = jsonObject.getString("Message");
                        return false;
                    }
                }

                // getJSONArray throws if result is missing or not an array; the catch below turns
                // that into a failure with the current errorMsg.
                if (jsonResponse.getJSONArray("result").length() > 0) {
                    JSONArray jsonArray = jsonResponse.getJSONArray("result");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject itemProduct = jsonArray.getJSONObject(i);
                        String pkgLevel = CommonHelper.jsonNullCheck(itemProduct, "product_level");
                        String pkgName = CommonHelper.jsonNullCheck(itemProduct, "product_name");
                        String pkgDescription = CommonHelper.jsonNullCheck(itemProduct, "product_description");
                        int pId = CommonHelper.jsonNullCheckInteger(itemProduct, "product_id");
                        double pPrice = CommonHelper.jsonNullCheckDouble(itemProduct, "product_price");

                        ItemOilPackage mItemOilPackage = new ItemOilPackage();
                        mItemOilPackage.setPackageLevel(pkgLevel);
                        mItemOilPackage.setPackageName(pkgName);
                        mItemOilPackage.setPackagePrice(pPrice);


                        // MOLI-level products count as booking items but add no row and no price
                        // here; equalsIgnoreCase also matches moli or Moli.
                        if (pkgLevel.equalsIgnoreCase("MOLI")) {
                            oilPackage = mItemOilPackage;
                        } else {
                            productsPrice += pPrice;
                            mItemOilPackages.add(mItemOilPackage);

                        }
                        JSONObject itemObject = new JSONObject();
                        itemObject.put("product_id", pId);
                        // Each item carries its own price as item_amount; every item gets asset_id
                        // 0 and an empty product_group_code.
                        itemObject.put("asset_id", 0);
                        itemObject.put("item_amount", pPrice);
                        itemObject.put("item_description", pkgDescription);
                        itemObject.put("product_group_code", "");

                        mProductsList.put(itemObject);
                    }


                }

                // msg is copied even on success; it is only shown when the result is false.
                if (!jsonResponse.isNull("msg")) {
                    errorMsg = jsonResponse.getString("msg");
                }

                // Success requires sts to read as the string 0; a missing sts or any other value
                // falls through to false.
                if (!jsonResponse.isNull("sts")) {
                    if (jsonResponse.getString("sts").equals("0")) {
                        return true;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // On failure mPackagePrice stays at the base price and the sub-product rows are not
            // redrawn.
            if (success) {
                // added here, on the UI thread that also sets mPackagePrice
                mPackagePrice += productsPrice;
                setupProductsData();
                System.out.println();
            } else {
                // An error equal to the authorization error text, ignoring case, goes to the
                // session-expired flow; any other message is shown as an alert.
                if (errorMsg.equalsIgnoreCase(activity.getString(R.string.errorAuthorization))) {
                    CommonHelper.showSessionExpired(activity, activity);
                } else {
                    CommonHelper.showAlert(activity, activity, errorMsg);
                }
                Log.e("Booking ConfirmStepView", errorMsg);
            }

            // The progress dialog is dismissed on both paths.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Creates the booking from the captured step views and the current total, and on success
     * stores the returned booking_id in inBookingId for the items upload that follows.
     */
    private class TaskPostPreBooking extends AsyncTask<Void, Void, Boolean> {
        private final Activity activity;
        private Dialog dialog;
        String errorMsg = "";

        // constructor - initialize fields
        public TaskPostPreBooking(Activity activity) {
            this.activity = activity;

            errorMsg = activity.getResources().getString(R.string.error_unknown);
        }

        protected void onPreExecute() {
            dialog = ProgressDialogManager.build(activity).show();
            dialog.show();
        }

        protected Boolean doInBackground(final Void... args) {
            try {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("servicelocation_lat", locationStepView.mServiceLat);
                jsonParam.put("servicelocation_lng", locationStepView.mServiceLng);
                jsonParam.put("servicelocation", locationStepView.getSlectedLocation());
                jsonParam.put("date", locationStepView.getSlectedDateTime());
                jsonParam.put("rmk", packagesStepView.getNotes());
                jsonParam.put("voucher", packagesStepView.getVoucherCode());
                jsonParam.put("package_id", packagesStepView.mSelectedPackageOilId);
                // Sends whatever total is current when this runs; it includes sub-product prices
                // only after TaskGetProducts has reached its onPostExecute.
                jsonParam.put("est_fare", mTotalPackagePrice);
                jsonParam.put("Mechanic_Id", "0");
                jsonParam.put("connectionid", CONNECTION_ID_PREBOOK);
                jsonParam.put("client_carplate", locationStepView.getSlectedVehicle().carPlate);

                OkHttpClient client = new OkHttpClient();
                MediaType JSON = MediaType.parse("application/json");
                RequestBody body = RequestBody.create(JSON, jsonParam.toString());

                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/bookings")
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();

                Response response = client.newCall(request).execute();

                JSONObject jsonResponse = new JSONObject(response.body().string());

                if (!jsonResponse.isNull("ResponseStatus")) {
                    JSONObject jsonObject = jsonResponse.getJSONObject("ResponseStatus");
                    if (!jsonObject.isNull("Message")) {
                        errorMsg = jsonObject.getString("Message");
                        return false;
                    }
                }

                if (!jsonResponse.isNull("result")) {
                    jsonResponse.getJSONObject("result");
                }

                // sts 0 means success and carries booking_id; any other value keeps the default
                // error text unless an msg replaces it.
                if (!jsonResponse.isNull("sts")) {
                    if (CommonHelper.jsonNullCheck(jsonResponse, "sts").equals("0")) {
                        inBookingId = CommonHelper.jsonNullCheckInteger(jsonResponse, "booking_id");
                        return true;
                    }
                    if (!jsonResponse.isNull("msg")) {
                        errorMsg = CommonHelper.jsonNullCheck(jsonResponse, "msg");
                    }

                }


            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (success) {
                // Set as soon as the booking exists, whether or not the item upload that follows
                // succeeds.
                CommonHelper.sBookingAdded = true;

                // the items task shows the confirmation once the items are added
                new TaskAddBookingID(activity).execute();
            } else {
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
     * Posts the item payload built by TaskGetProducts under the new booking id, with the API token
     * both in the body and in the Token header; success shows the confirmation dialog and failure
     * an alert.
     */
    private class TaskAddBookingID extends AsyncTask<Void, Void, Boolean> {
        private final Activity activity;
        private Dialog dialog;
        String errorMsg = "";

        // constructor - initialize fields
        public TaskAddBookingID(Activity activity) {
            this.activity = activity;

            errorMsg = activity.getResources().getString(R.string.error_unknown);
        }

        protected void onPreExecute() {
            dialog = ProgressDialogManager.build(activity).show();
            dialog.show();
        }

        protected Boolean doInBackground(final Void... args) {
            try {
                JSONObject jsonParam = new JSONObject();
                // inBookingId already holds the id from TaskPostPreBooking, since this task is
                // started only from that task's success path.
                jsonParam.put("booking_id", inBookingId);
                // Sent as it stands, so it holds only the items TaskGetProducts has added, which
                // is none if that fetch failed before parsing its result.
                jsonParam.put("items", mProductsList);
                jsonParam.put("token", CommonHelper.pref.getApiToken());

                OkHttpClient client = new OkHttpClient();
                MediaType JSON = MediaType.parse("application/json");
                RequestBody body = RequestBody.create(JSON, jsonParam.toString());

                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/booking/" + inBookingId + "/items/add")
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();

                Response response = client.newCall(request).execute();

                JSONObject jsonResponse = new JSONObject(response.body().string());

                if (!jsonResponse.isNull("ResponseStatus")) {
                    JSONObject jsonObject = jsonResponse.getJSONObject("ResponseStatus");
                    if (!jsonObject.isNull("Message")) {
                        errorMsg = jsonObject.getString("Message");
                        return false;
                    }
                }

                if (!jsonResponse.isNull("result")) {
                    jsonResponse.getJSONObject("result");
                }

                if (!jsonResponse.isNull("sts")) {
                    if (CommonHelper.jsonNullCheck(jsonResponse, "sts").equals("0")) {
                        return true;
                    }
                    if (!jsonResponse.isNull("msg")) {
                        errorMsg = CommonHelper.jsonNullCheck(jsonResponse, "msg");
                    }

                }


            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (success) {
                CommonHelper.sBookingAdded = true;

                // The confirmation dialog opens before the progress dialog is dismissed below.
                showBookingConfirmedDialog();
            } else {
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

}
