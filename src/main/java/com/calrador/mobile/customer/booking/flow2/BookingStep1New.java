/*
 * Builds and drives the first booking screen, where the user picks a vehicle, a service package
 * and optional add-ons and may enter a promo code. Clicks on the vehicle, package and add-on rows
 * launch picker activities for a result; the host activity must forward those results to
 * onActivityResult, which updates the selection fields and redraws the matching views. validate
 * gates moving on. When a code is typed but not yet applied, it starts a background request whose
 * success stores the discount and advances the host to content view 2 itself. The voucher period
 * fetched by that request is kept for a later date check in showAppliedVoucherDateErrorDialog.
 */
package com.calrador.mobile.customer.booking.flow2;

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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.booking.BookingBaseActivity;
import com.calrador.mobile.customer.booking.BookingType;
import com.calrador.mobile.customer.booking.vehicles.VehiclesListActivity;
import com.calrador.mobile.customer.data.ItemOilPackage;
import com.calrador.mobile.customer.data.ItemVehicle;
import com.calrador.mobile.customer.subscreen.SubProductList;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class BookingStep1New {

    Activity mActivity;
    View mContentView;
    AppCompatEditText mVoucherCodeEdt;
    /**
     * Set from the package picker result and reset to an empty string by removePackage.
     */
    public String mSelectedProductName;
    /**
     * Package id sent with the voucher request; zero means no package is chosen.
     */
    int mSelectedPackageOilId;
    public ItemVehicle mSelectedVehicle;
    CircleImageView mPackageIv;
    AppCompatTextView mVehicleValueTv,mPackageNameTv,mPackageDescTv, mAddonsTv, mAddonSelectTv, mPackageSelectTv;
    LinearLayout mVehicleLayout,mPackageLayout, mAddonsLayout, mAddonsParentLayout, mPackageDetailsLayout;
    /**
     * Becomes true only when the package picker returns the selected flag, and false again after
     * removePackage; validate blocks on false.
     */
    boolean isSelectedPackage = false;
    /**
     * Set to true only by a successful voucher response, and false again when the package changes
     * or validate finds the code cleared; validate treats a typed code as unapplied until then.
     */
    public boolean isVoucherApply = false;
    /**
     * Discount amount computed in onPostExecute from the voucher type and value; it stays
     * unchanged for an unknown type.
     */
    public double mDiscountPrice = 0;
    /**
     * Package price from the picker result, used as the base for percentage vouchers.
     */
    public double mTotalBookingPrice;

    /**
     * Holds the latest voucher request so a new one can cancel it, keeping at most one running.
     */
    TaskPostApplyVoucher mTaskPostApplyVoucher = null;
    /**
     * Add-ons keyed by Integer; replaced wholesale by the add-on picker's result and edited in
     * place by the remove buttons.
     */
    public HashMap<Integer, ItemOilPackage> mAddonsList = new HashMap<>();

    /**
     * The four voucher period fields are written on the request's worker thread and read later on
     * the UI thread by the date check; they keep old values if a later response omits the dates.
     */
    String mVoucherStartDate;
    String mVoucherEndDate;
    String mVoucherStartDateTime;
    String mVoucherEndDateTime;
    /**
     * Optional text from the voucher response; when non-empty it is shown before advancing.
     */
    String mDiscountMessage;


    public BookingStep1New(Activity activity) {
        mActivity = activity;
        initView();
    }

    /**
     * Inflates the layout without a parent, because the host places it via getView, and wires the
     * three click targets. The add-ons row starts hidden.
     */
    private void initView() {
        LayoutInflater inflater = mActivity.getLayoutInflater();
        mContentView = inflater.inflate(R.layout.booking_step1_new, null, false);

        mPackageNameTv = (AppCompatTextView) mContentView.findViewById(R.id.package_name_tv);
        mPackageDescTv = (AppCompatTextView) mContentView.findViewById(R.id.package_desc_tv);
        mPackageIv = (CircleImageView) mContentView.findViewById(R.id.package_iv);
        mVoucherCodeEdt = (AppCompatEditText)mContentView.findViewById(R.id.voucher_edt_tv);
        mVehicleValueTv = (AppCompatTextView) mContentView.findViewById(R.id.vehicle_number_tv);
        mVehicleLayout = (LinearLayout) mContentView.findViewById(R.id.vehicle_layout);
        // Shows the plate only; the picker is reached through the row's click listener.
        mVehicleValueTv.setEnabled(false);
        mAddonsTv = (AppCompatTextView) mContentView.findViewById(R.id.addons_text_view);
        mAddonSelectTv = (AppCompatTextView) mContentView.findViewById(R.id.addon_select_tv);
        mAddonsLayout = (LinearLayout) mContentView.findViewById(R.id.addons_list_layout);
        mAddonsParentLayout = (LinearLayout) mContentView.findViewById(R.id.addons_parent_layout);

        mAddonsParentLayout.setVisibility(View.GONE);
        mVehicleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Vehicle list
                Intent vehicleListIntent = new Intent(mActivity, VehiclesListActivity.class);
                mActivity.startActivityForResult(vehicleListIntent, BookingBaseActivity.REQUEST_SELECT_VEHICLE.intValue());
            }
        });

        mPackageLayout = (LinearLayout) mContentView.findViewById(R.id.service_layout);
        mPackageDetailsLayout = (LinearLayout) mContentView.findViewById(R.id.package_details_layout);
        mPackageSelectTv = (AppCompatTextView) mContentView.findViewById(R.id.service_select_tv);
        // Packages are listed per car model, so a vehicle is required unless the host is in hero
        // booking mode, which sends model id 0 instead.
        mPackageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Package view clicked - Require vehicle #
                if (mSelectedVehicle == null && !ServiceBookingActivity2.getInstance().isMaxxHeroBooking){
                    Toast.makeText(mActivity, "Please select service vehicle.", Toast.LENGTH_LONG).show();
                } else {

                    Intent productListIntent = new Intent(mActivity, SubProductList.class);
                    productListIntent.putExtra("Car_Model_ID", mSelectedVehicle != null ? mSelectedVehicle.carModelId : 0);
                    productListIntent.putExtra("bookingtype",ServiceBookingActivity2.getInstance().bookingType);
                    productListIntent.putExtra("booking_mode_max_hero", ServiceBookingActivity2.getInstance().isMaxxHeroBooking);
                    mActivity.startActivityForResult(productListIntent, BookingBaseActivity.REQUEST_SELECT_PACKAGE.intValue());
                }
            }
        });

        // Same vehicle rule as the package row, but always asks the list for the add-ons booking
        // type rather than the host's own type.
        mAddonsParentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Addons view clicked - Require vehicle #
                if (mSelectedVehicle == null && !ServiceBookingActivity2.getInstance().isMaxxHeroBooking) {
                    Toast.makeText(mActivity, "Please select service vehicle.", Toast.LENGTH_LONG).show();
                } else {
                    // Addons list
                    Intent productListIntent = new Intent(mActivity, SubProductList.class);
                    productListIntent.putExtra("Car_Model_ID", mSelectedVehicle != null ? mSelectedVehicle.carModelId : 0);
                    productListIntent.putExtra("bookingtype",BookingType.ADDONS.getValue());
                    productListIntent.putExtra("booking_mode_max_hero", ServiceBookingActivity2.getInstance().isMaxxHeroBooking);
                    mActivity.startActivityForResult(productListIntent, BookingBaseActivity.REQUEST_SELECT_ADDONS.intValue());
                }
            }
        });
    }

    /**
     * Whitespace is trimmed, so a code of only spaces reads as empty here, though validate tests
     * the untrimmed text.
     */
    public String getVoucherCode() {
        return mVoucherCodeEdt.getText().toString().trim();
    }

    /**
     * Empty or null text blanks the field and paints it with the step indicator colour as a
     * placeholder bar; real text clears that background.
     */
    private void setPackageNameText(String name) {
        if(!TextUtils.isEmpty(name)) {
            mPackageNameTv.setText(name);
            mPackageNameTv.setBackgroundColor(Color.TRANSPARENT);
        }else {
            mPackageNameTv.setText("");
            mPackageNameTv.setBackgroundColor(mActivity.getResources().getColor(R.color.step_indicator_color));
        }
    }

    private void setPackageDescText(String desc) {
        if(!TextUtils.isEmpty(desc)) {
            mPackageDescTv.setText(desc);
            mPackageDescTv.setBackgroundColor(Color.TRANSPARENT);
        }else {
            mPackageDescTv.setText("");
            mPackageDescTv.setBackgroundColor(mActivity.getResources().getColor(R.color.step_indicator_color));
        }
    }

    /**
     * Clears every package field and shows the select prompt again. Add-ons go too, since they
     * were chosen for the old package, and setAddOns redraws the empty state.
     */
    public void removePackage() {
        isSelectedPackage = false;
        isVoucherApply = false;
        mDiscountPrice = 0;
        mSelectedPackageOilId = 0;
        mSelectedProductName = "";
        setPackageDescText("");
        setPackageNameText("");
        mPackageSelectTv.setVisibility(View.VISIBLE);
        mPackageDetailsLayout.setVisibility(View.GONE);
        mAddonsParentLayout.setVisibility(View.GONE);
        Picasso.with(mActivity).load("na").into(mPackageIv);
        mAddonsList.clear();
        setAddOns();
    }

    /**
     * Unlike the package setters, empty input only changes the background and leaves any previous
     * plate text in place.
     */
    private void setVehicleText(String vehicle) {
        if(!TextUtils.isEmpty(vehicle)) {
            mVehicleValueTv.setText(vehicle);
            mVehicleValueTv.setBackgroundColor(Color.TRANSPARENT);
        }else {
            mVehicleValueTv.setBackgroundColor(mActivity.getResources().getColor(R.color.step_indicator_color));
        }
    }

    public ItemVehicle getSlectedVehicle() {
        return mSelectedVehicle;
    }

    public View getView() {
        return mContentView;
    }

    /**
     * Checks run in order vehicle, package, voucher, and the first failure wins. A typed but
     * unapplied code starts the voucher request and returns false; the step then moves on from
     * that request's success path, not from this caller.
     */
    public boolean validate(){
        if (mSelectedVehicle == null){
            Toast.makeText(mActivity, "Please select service vehicle.", Toast.LENGTH_LONG).show();
            return false;
        } else if (!isSelectedPackage){
            Toast.makeText(mActivity, "Please select service package.", Toast.LENGTH_LONG).show();
            return false;
        }  else if(!TextUtils.isEmpty(mVoucherCodeEdt.getText()) && !isVoucherApply){
            isApplyVoucher();
            return false;
        }
        // A cleared code no longer counts as applied
        isVoucherApply = isVoucherApply && !TextUtils.isEmpty(mVoucherCodeEdt.getText());
        return true;
    }

    /**
     * When a request is started, the return value is the flag's state before the response arrives,
     * so callers learn the outcome only through the task's callbacks.
     */
    public boolean isApplyVoucher(){
        if (!TextUtils.isEmpty(mVoucherCodeEdt.getText())) {
            if (!isVoucherApply) {
                isVoucherApply = false;
                if(mTaskPostApplyVoucher != null){
                    // An AsyncTask cancelled this way skips onPostExecute, so a stale response
                    // cannot overwrite the newer one.
                    mTaskPostApplyVoucher.cancel(true);
                }
                mTaskPostApplyVoucher = new TaskPostApplyVoucher(mActivity, mActivity, mVoucherCodeEdt.getText().toString().trim());
                mTaskPostApplyVoucher.execute();
            }else {
                isVoucherApply = true;
            }
        }else {
            isVoucherApply = false;
        }
        return isVoucherApply;
    }

    /**
     * Must be called by the host activity with every result it receives; request codes are
     * compared against the BookingBaseActivity constants, unboxed.
     */
    protected void onActivityResult(int nRequestCode, int nResultCode, Intent data) {
        // This branch ignores the result code and relies on the exIsSelectedPackage extra, so a
        // cancelled picker that returns no flag leaves the current package untouched.
        if (nRequestCode == BookingBaseActivity.REQUEST_SELECT_PACKAGE) {
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    if (extras.getBoolean("exIsSelectedPackage")) {
                        isSelectedPackage = extras.getBoolean("exIsSelectedPackage");
                        isVoucherApply = false;
                        mDiscountPrice = 0;
                        mTotalBookingPrice = extras.getDouble("exTotalBookingPrice");
                        mSelectedPackageOilId = extras.getInt("exSelectedPackageOilId");
                        mSelectedProductName = extras.getString("exSelectedProductName");
                        String productImageUrl = extras.getString("exSelectedProductImageURL");
                        String productDesc = extras.getString("exSelectedProductDescription");

                        Picasso.with(mActivity).load(productImageUrl).into(mPackageIv);
                        setPackageNameText(mSelectedProductName);
                        setPackageDescText(productDesc);
                        mPackageSelectTv.setVisibility(View.GONE);
                        mPackageDetailsLayout.setVisibility(View.VISIBLE);
                        mAddonsParentLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if (nRequestCode == BookingBaseActivity.REQUEST_SELECT_VEHICLE) {
            // A vehicle change outside hero mode drops the package and add-ons, because they were
            // listed for the old car model.
            if (nResultCode == mActivity.RESULT_OK) {
                if (null != data && data.getExtras() != null) {
                    mSelectedVehicle = (ItemVehicle) data.getSerializableExtra("selected_vehicle");
                    if (mSelectedVehicle != null) {
                        setVehicleText(mSelectedVehicle.carPlate);
                        if(!ServiceBookingActivity2.getInstance().isMaxxHeroBooking) {
                            removePackage();
                        }
                    }
                }
            }
        } else if (nRequestCode == BookingBaseActivity.REQUEST_SELECT_ADDONS) {
            // If the picker returns no extras, setAddOns still runs and redraws the existing list
            // unchanged.
            if (nResultCode == mActivity.RESULT_OK) {
                if (null != data && data.getExtras() != null) {
                    // Unchecked cast of the serialized map; a missing extra leaves an empty list.
                    mAddonsList = (HashMap<Integer, ItemOilPackage>) data.getSerializableExtra("booking_addon_products");
                    if (mAddonsList == null) mAddonsList = new HashMap<>();
                }
                setAddOns();
            }
        }
    }

    /**
     * Rebuilds every add-on row from the map on each call instead of patching rows, so the screen
     * always matches mAddonsList after an add or remove.
     */
    private void setAddOns() {
        if (mAddonsList != null && mAddonsList.size() > 0) {

            mAddonSelectTv.setVisibility(View.GONE);
            mAddonsLayout.removeAllViews();
            mAddonsLayout.setVisibility(View.VISIBLE);
            for (final Integer addonKey : mAddonsList.keySet()) {
                View addonView = LayoutInflater.from(ServiceBookingActivity2.getInstance()).inflate(R.layout.item_booking_adons, null, false);
                final ImageView addonIv = (ImageView) addonView.findViewById(R.id.addon_booking_iv);
                final TextView addonTitleTv = (TextView) addonView.findViewById(R.id.addon_title_tv);
                final TextView addonPriceTv = (TextView) addonView.findViewById(R.id.addon_price_tv);
                final ImageButton addonRemoveIb = (ImageButton) addonView.findViewById(R.id.addon_remove_ib);
                // The tag carries the map key, so the shared listener knows which entry to remove
                // before re-rendering.
                addonRemoveIb.setTag(addonKey);
                addonRemoveIb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Integer key = (Integer) view.getTag();
                        mAddonsList.remove(key);
                        setAddOns();
                    }
                });
                ItemOilPackage lAddon = mAddonsList.get(addonKey);
                final String title = lAddon.getPackageName();
                final String url = lAddon.getUrl();
                final double price = lAddon.getPackagePrice();

                // Shows two decimals in the default locale; for example 12.5 is shown as 12.50.
                addonPriceTv.setText(String.format("%.2f", price));
                addonTitleTv.setText(title);
                Picasso.with(mActivity).load(url).into(addonIv);
                mAddonsLayout.addView(addonView);
            }
        } else {
            mAddonSelectTv.setVisibility(View.VISIBLE);
            mAddonsLayout.removeAllViews();
            mAddonsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Not cancelable, so the user must press OK, and that press is what advances the booking.
     */
    private void showApplyVoucherMessageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setCancelable(false);
        builder.setMessage(mDiscountMessage);

        builder.setPositiveButton(mActivity.getString(R.string.btnOk), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                proceedBookingWithSelectedMethod();
            }
        });
        builder.create().show();
    }

    /**
     * Returns true and shows an error when an applied voucher's period excludes the chosen slot.
     * With no applied voucher, or with no stored period, it returns false and performs no check.
     */
    public boolean showAppliedVoucherDateErrorDialog(String selectedDateTime){
        if(!isVoucherApply) return false;

        boolean isInvalidDate = false;
        if(!TextUtils.isEmpty(mVoucherStartDateTime) && !TextUtils.isEmpty(mVoucherEndDateTime)){
            // Dates that cannot be parsed count as outside the voucher period
            isInvalidDate = true;
            try {
                DateTime stDate = CommonHelper.getDateFromServerString(mVoucherStartDateTime);
                DateTime endDate = CommonHelper.getDateFromServerString(mVoucherEndDateTime);
                DateTime selDate = CommonHelper.getDateFromString(selectedDateTime);
                int startCheck = stDate.compareTo(selDate);
                int endCheck = endDate.compareTo(selDate);
                // The product is positive only when both bounds lie on the same side of the chosen
                // time. If the slot is before the start, both compares are positive; if it is
                // after the end, both are negative. A slot inside the period, or exactly on a
                // bound, gives zero or a negative product and passes.
                int result = startCheck * endCheck;
                if(result > 0){
                    isInvalidDate = true;
                }else {
                    isInvalidDate = false;
                }
            }catch (Exception e){

            }

        }

        if(isInvalidDate) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setCancelable(false);
            builder.setMessage("Oops! " + mVoucherCodeEdt.getText().toString().toUpperCase() + " promo code cannot be used for the selected date. Please book between " + mVoucherStartDate + " to " + mVoucherEndDate + " within our operating hours to proceed.");
            builder.setPositiveButton(mActivity.getString(R.string.btnOk), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });
            builder.create().show();
        }

        return isInvalidDate;
    }

    /**
     * Runs the voucher request off the UI thread, then applies the discount or shows the error on
     * the UI thread. It writes the enclosing screen's voucher fields directly.
     */
    private class TaskPostApplyVoucher extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final Activity activity;
        private Dialog dialog;
        String errorMsg = "";
        String inVoucher;
        /**
         * Zero means a fixed amount and one means a percentage, as onPostExecute reads them; other
         * values apply no discount.
         */
        Integer discountType = 0;
        double voucherDiscount = 0.0;

        public TaskPostApplyVoucher(Context context, Activity activity, String voucher) {
            this.context = context;
            this.activity = activity;
            this.inVoucher = voucher;
            // Default message shown if the request throws or the response carries no message.
            this.errorMsg = activity.getResources().getString(R.string.error_unknown);
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialogManager.build(context).show();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject dataObj = new JSONObject();

                // Needs a vehicle; validate only reaches the request after one is set.
                String selectedVehicleNo = getSlectedVehicle().carPlate;

                ServiceBookingActivity2.getInstance().mBookingStep2New.getSlectedDateTime();

                dataObj.put("vouchercode", inVoucher);
                dataObj.put("date", "");
                dataObj.put("car_plate", selectedVehicleNo);
                dataObj.put("package_id", mSelectedPackageOilId);
                dataObj.put("userid", CommonHelper.currentLoginUser.getUserId());

                OkHttpClient client = new OkHttpClient();

                MediaType JSON = MediaType.parse("application/json");

                RequestBody body = RequestBody.create(JSON, dataObj.toString());
                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/Voucher/apply")
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();

                // A synchronous call is acceptable here because doInBackground runs on a worker
                // thread.
                Response response = client.newCall(request).execute();
                JSONObject resObj = new JSONObject(response.body().string());

                // A non-null ResponseStatus with a Message is treated as a server error and ends
                // the request before any voucher fields are read.
                if (!resObj.isNull("ResponseStatus")) {
                    JSONObject exceptionObj = resObj.getJSONObject("ResponseStatus");
                    if (!exceptionObj.isNull("Message")) {
                        errorMsg = exceptionObj.getString("Message");
                        return false;
                    }
                }

                discountType = CommonHelper.jsonNullCheckInteger(resObj, "discount_type");
                voucherDiscount = CommonHelper.jsonNullCheckDouble(resObj, "voucher_discount");
                String start = CommonHelper.jsonNullCheck(resObj, "booking_start");
                String end = CommonHelper.jsonNullCheck(resObj, "booking_end");
                String startTime = CommonHelper.jsonNullCheck(resObj, "time_start");
                String endTime = CommonHelper.jsonNullCheck(resObj, "time_end");

                // Missing times default to midnight, so the period becomes the booking_start value
                // followed by " 00:00". That keeps the date parsable by the later check.
                if(TextUtils.isEmpty(startTime)){
                    startTime = "00:00";
                }
                if(TextUtils.isEmpty(endTime)){
                    endTime = "00:00";
                }
                // Start and end are stored independently; if only one is present, the date check
                // sees an empty bound and skips the period test.
                if(!TextUtils.isEmpty(start) && !TextUtils.isEmpty(startTime)) {
                    mVoucherStartDate = start;
                    mVoucherStartDateTime = start + " " + startTime;
                }
                if(!TextUtils.isEmpty(end) && !TextUtils.isEmpty(endTime)) {
                    mVoucherEndDate = end;
                    mVoucherEndDateTime = end + " " + endTime;
                }

                if (!resObj.isNull("sts")) {
                    String status = CommonHelper.jsonNullCheck(resObj, "sts");
                    mDiscountMessage = CommonHelper.jsonNullCheck(resObj, "discount_message");
                    // Only the status string "0" counts as success; any other value keeps errorMsg
                    // as the response's msg, or the default if msg is absent.
                    if(status.equals("0")){
                        return true;
                    }
                    if(!resObj.isNull("msg")) {
                        errorMsg = CommonHelper.jsonNullCheck(resObj, "msg");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Reached on exceptions and on responses without sts, both treated as failure.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {

                // Example: total 200 with a type 1 value of 15 gives 200 * 15 / 100 = 30; type 0
                // with value 15 gives a flat 15.
                switch (discountType){
                    case 0 :
                        mDiscountPrice = voucherDiscount;
                        break;

                    case 1 :
                        mDiscountPrice = (mTotalBookingPrice * voucherDiscount) / 100;
                        break;
                }
                Log.i("Book Lv1" , "Discount = " + mDiscountPrice);
                // Set before advancing, so the later validate call and the date check see the
                // voucher as applied.
                isVoucherApply = true;
                if(!TextUtils.isEmpty(mDiscountMessage)) {
                    showApplyVoucherMessageDialog();
                }else {
                    proceedBookingWithSelectedMethod();
                }

            } else {
                // Clearing the box resets the voucher step, so the user can continue without a
                // code.
                mVoucherCodeEdt.setText("");
                // The authorization error text triggers the session-expired flow instead of a
                // plain alert.
                if (errorMsg.equalsIgnoreCase(context.getString(R.string.errorAuthorization)))
                    CommonHelper.showSessionExpired(context, activity);
                else
                    CommonHelper.showAlert(context, activity, errorMsg);
            }
            // Dismissed on both outcomes, after any dialog above has been opened.
            if (dialog != null) {
                if (dialog.isShowing()) dialog.dismiss();
            }
        }
    }

    /**
     * Switches the host activity to content view 2, the next booking step.
     */
    private void proceedBookingWithSelectedMethod() {
        ServiceBookingActivity2.getInstance().setupContentView(2);
    }
}
