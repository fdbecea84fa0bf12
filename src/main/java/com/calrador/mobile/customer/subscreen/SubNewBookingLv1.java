/*
 * Runs the first step of making a booking. The user picks one of their vehicles (loaded from the
 * server), a product package from a separate list screen, a service location, and either the
 * current time or a prebooked date and time. An optional voucher is then checked with the server
 * before everything goes to a confirmation screen. Child screens report back through
 * onActivityResult, keyed by the request codes, and update shared fields such as the package,
 * price and location. Two AsyncTasks do the network calls and report back in onPostExecute. The
 * flags isSelectedVehicle, isSelectedPackage and isBookingTimeValid must all hold before
 * validate() lets the booking go on.
 */
package com.calrador.mobile.customer.subscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.booking.BookingType;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.data.ItemVehicle;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.FirebaseLog;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;
import com.squareup.picasso.Picasso;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.joda.time.LocalDateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All form state lives in fields so that the shared click listener, the dialog callbacks,
 * onActivityResult and both background tasks read and write the same booking values.
 */
public class SubNewBookingLv1 extends AppCompatActivity {
    final private String TAG = "Screen Confimation";

    LinearLayout layoutProducts;
    LinearLayout layoutLocation;
    Button btnApplyVoucher;
    Button btnProceed;

    ImageView tempImageHolder;
    EditText etCouponCode;
    TextView tvServiceLocation;
    RadioButton radNow;
    RadioButton radPrebook;

    /**
     * Kept as zero-padded "dd-MM-yyyy" and "HH:mm" strings. They are always joined with one space
     * before use, both for the confirmation screen's exDate and for the voucher request's date.
     */
    String selectedDate;
    String selectedTime;

    EditText etNotes;
    Spinner spinnerVehicle;

    // Intent variable
    String mServiceLocation;
    String mServiceAddress;
    String mSelectedCarPlate;
    /**
     * Stays null until the product list returns a package. It is sent as-is to the confirmation
     * screen and in the voucher request body.
     */
    Integer mSelectedPackageOilId;
    String mSelectedVechileModel;
    String mSelectedProductName;
    /**
     * Package price returned by the product list. A percentage voucher is computed from this
     * value, so it must be set before a voucher is applied, which validate() ensures by requiring
     * a package first.
     */
    double mTotalBookingPrice;
    /**
     * Reset to 0 in validate() when no coupon is typed. Otherwise only the voucher task sets it,
     * and the confirmation screen receives it as exDiscount.
     */
    double mDiscountPrice = 0;
    double mServiceLat;
    double mServiceLng;
    String mDiscountMessage;

    /**
     * Distinct codes that onActivityResult uses to tell which child screen has returned.
     */
    private final Integer REQUEST_BOOKING = 201;
    private final Integer REQUEST_ADD_VEHICLE = 202;
    private final Integer REQUEST_PICK_LOCATION = 203;
    private final Integer PRODUCT_LIST = 204;

    /**
     * Taken from the launching Intent and read only by fillForm, which then preselects the
     * two-hours-ahead slot instead of now; the first fill clears it, so a later Now stays now.
     */
    boolean isPrebook = false;

    boolean isSelectedPackage = false;
    boolean isSelectedVehicle = false;
    /**
     * Starts true because the default "now" slot is valid. Choosing prebook sets it false until a
     * picked time passes CommonHelper.isBookingTimeValid or either picker is cancelled.
     */
    boolean isBookingTimeValid = true;
    ItemVehicle selectedVehicle = null;

    ArrayAdapter<ItemVehicle> adapterVehicle = null;

    TaskGetVehicleList mTaskGetVehicleList = null;
    TaskPostApplyVoucher mTaskPostApplyVoucher = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishes this step only when the confirmation succeeded. A cancelled confirmation keeps
        // the form, with all its selections, for editing.
        if (requestCode == REQUEST_BOOKING) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else if (requestCode == REQUEST_ADD_VEHICLE) {
            // The vehicle list is reloaded whether a vehicle was added or the add screen was
            // cancelled; any other result code does nothing. The previous task is cancelled first
            // so that only one list task is tracked and fills the spinner.
            if (resultCode == RESULT_OK) {
                if (mTaskGetVehicleList != null) {
                    mTaskGetVehicleList.cancel(true);
                }
                mTaskGetVehicleList = new TaskGetVehicleList(this, this);
                mTaskGetVehicleList.execute();
            } else if (resultCode == RESULT_CANCELED) {
                if (mTaskGetVehicleList != null) {
                    mTaskGetVehicleList.cancel(true);
                }
                mTaskGetVehicleList = new TaskGetVehicleList(this, this);
                mTaskGetVehicleList.execute();
            }
        } else if (requestCode == REQUEST_PICK_LOCATION) {
            // The location picker returns its choice through the shared login-user object, not the
            // result Intent, so all four location values are copied from there. A null pickup name
            // keeps the current location.
            if (CommonHelper.currentLoginUser.getLocPickUp() != null) {
                tvServiceLocation.setText(CommonHelper.currentLoginUser.getLocPickUp());
                mServiceLocation = CommonHelper.currentLoginUser.getLocPickUp();
                mServiceAddress = CommonHelper.currentLoginUser.getLocPickAddress();
                mServiceLat = CommonHelper.currentLoginUser.getPicklat();
                mServiceLng = CommonHelper.currentLoginUser.getPicklng();

                // Marks this screen's own result as OK for whichever screen launched it, once a
                // location has been picked.
                setResult(RESULT_OK);
            }
        } else if (requestCode == PRODUCT_LIST) {
            // The package is applied only when exIsSelectedPackage is true. A return without a
            // selection leaves any earlier package, price and card untouched.
            if (data != null) {
                Bundle bundle = data.getExtras();
                Log.wtf(TAG, "returnedFormActivity");
                if (bundle != null) {
                    if (bundle.getBoolean("exIsSelectedPackage")) {
                        isSelectedPackage = bundle.getBoolean("exIsSelectedPackage");
                        mTotalBookingPrice = bundle.getDouble("exTotalBookingPrice");
                        mSelectedPackageOilId = bundle.getInt("exSelectedPackageOilId");
                        mSelectedProductName = bundle.getString("exSelectedProductName");

                        final ImageView imageView = (ImageView) findViewById(R.id.productImage);
                        String productImageUrl = "" + bundle.getString("exSelectedProductImageURL");
                        String productDesc = bundle.getString("exSelectedProductDescription");
                        Picasso.with(this).load(productImageUrl).into(imageView);

                        TextView productName = (TextView) findViewById(R.id.productName);
                        productName.setText(mSelectedProductName);
                        TextView productPrice = (TextView) findViewById(R.id.productPrice);
                        // "%.0f" rounds half up to a whole number, so a price of 89.5 shows as "RM
                        // 90", while mTotalBookingPrice keeps the exact value.
                        productPrice.setText("RM " + String.format("%.0f", mTotalBookingPrice));
                        TextView productDescription = (TextView) findViewById(R.id.productDesc);
                        // After the details are filled, the selected-product card is shown in
                        // place of the select prompt. Both views stay clickable and reopen the
                        // product list.
                        productDescription.setText(productDesc);

                        ((LinearLayout) findViewById(R.id.selectedProduct)).setVisibility(View.VISIBLE);
                        ((LinearLayout) findViewById(R.id.select_prompt)).setVisibility(View.GONE);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before initializeForm because fillForm uses mServiceLocation for the
        // label and isPrebook for the default slot.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_new_booking_lv1);
        // The FirebaseLog instance is created only for its constructor's effect and is not kept.
        new FirebaseLog(this, this, "FirebaseAnalytics_002", "BookingScreen-002");

        CommonHelper.setupUIHideKeyboard(findViewById(R.id.layoutParent), this);

        // The toolbar sits inside an included layout, so it is looked up through that container.
        Toolbar toolbar = (Toolbar) findViewById(R.id.layoutToolbar).findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow finishes without setting a result, so the caller sees the default cancelled
        // result unless a location was picked earlier.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // With no extras, the location stays null, the coordinates stay 0 and prebook stays false.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mServiceLocation = bundle.getString("exLocation");
            mServiceAddress = bundle.getString("exAddress");
            mServiceLat = bundle.getDouble("exLat");
            mServiceLng = bundle.getDouble("exLng");
            isPrebook = bundle.getBoolean("exIsPrebook", false);
        }

        initializeForm();
        if (mTaskGetVehicleList != null) {
            mTaskGetVehicleList.cancel(true);
        }

        // Load vehicle
        mTaskGetVehicleList = new TaskGetVehicleList(this, this);
        // Loading starts after the form is wired, because onPostExecute fills the spinner or shows
        // the no-vehicle dialog.
        mTaskGetVehicleList.execute();
    }

    /**
     * Must run before anything that touches the view fields. Every clickable view shares the one
     * listener, which dispatches on the view id.
     */
    private void initializeForm() {
        layoutLocation = (LinearLayout) findViewById(R.id.layoutLocation);
        tvServiceLocation = (TextView) findViewById(R.id.tvServiceLocation);
        radNow = (RadioButton) findViewById(R.id.radNow);
        radPrebook = (RadioButton) findViewById(R.id.radPrebook);
        etCouponCode = (EditText) findViewById(R.id.etCouponCode);
        etNotes = (EditText) findViewById(R.id.etNotes);
        btnApplyVoucher = (Button) findViewById(R.id.btnApplyVoucher);
        btnProceed = (Button) findViewById(R.id.btnProceed);

        ImageView vehicleSelect = (ImageView) findViewById(R.id.vehicleSelect);
        CircleImageView plus_image = (CircleImageView) findViewById(R.id.plus_image);
        plus_image.setOnClickListener(listener);
        layoutProducts = (LinearLayout) findViewById(R.id.layoutProducts);
        layoutProducts.setOnClickListener(listener);
        (findViewById(R.id.select_prompt)).setOnClickListener(listener);
        (findViewById(R.id.selectedProduct)).setOnClickListener(listener);
        vehicleSelect.setOnClickListener(listener);
        layoutLocation.setOnClickListener(listener);
        btnApplyVoucher.setOnClickListener(listener);
        btnProceed.setOnClickListener(listener);
        radNow.setOnClickListener(listener);
        radPrebook.setOnClickListener(listener);

        fillForm();
    }

    /**
     * Builds two zero-padded slots: now, and now plus two hours. For example, at 9:05 the labels
     * use "09:05" and "11:05". At 23:30 the prebook slot becomes "01:30", and its day, month and
     * year come from the shifted value, so the date moves forward too. Because radNow calls this
     * again, choosing Now always resets selectedDate and selectedTime to the current minute.
     */
    private void fillForm() {
        LocalDateTime dateTimeNow = new LocalDateTime();

        String dateStart = "";
        String monthStart = "";
        String timeHour = "";
        String timeMinute = "";
        String dateStartPrebook = "";
        String monthStartPrebook = "";
        String timeHourPrebook = "";
        String timeMinutePrebook = "";
        String prebookDate = "";
        String prebookTime = "";

        // Pads single digits, so day 7 becomes "07" and month 3 becomes "03"; the year is used
        // unpadded.
        dateStart = ((dateTimeNow.getDayOfMonth() < 10) ? "0" : "") + dateTimeNow.getDayOfMonth();
        monthStart = ((dateTimeNow.getMonthOfYear() < 10) ? "0" : "") + dateTimeNow.getMonthOfYear();
        timeHour = ((dateTimeNow.getHourOfDay() < 10) ? "0" : "") + dateTimeNow.getHourOfDay();
        timeMinute = ((dateTimeNow.getMinuteOfHour() < 10) ? "0" : "") + dateTimeNow.getMinuteOfHour();

        selectedDate = dateStart + "-" + monthStart + "-" + dateTimeNow.getYear();
        selectedTime = timeHour + ":" + timeMinute;

        LocalDateTime dateTimePrebook = new LocalDateTime().plusHours(2);

        dateStartPrebook = ((dateTimePrebook.getDayOfMonth() < 10) ? "0" : "") + dateTimePrebook.getDayOfMonth();
        monthStartPrebook = ((dateTimePrebook.getMonthOfYear() < 10) ? "0" : "") + dateTimePrebook.getMonthOfYear();
        timeHourPrebook = ((dateTimePrebook.getHourOfDay() < 10) ? "0" : "") + dateTimePrebook.getHourOfDay();
        timeMinutePrebook = ((dateTimePrebook.getMinuteOfHour() < 10) ? "0" : "") + dateTimePrebook.getMinuteOfHour();

        prebookDate = dateStartPrebook + "-" + monthStartPrebook + "-" + dateTimePrebook.getYear();
        prebookTime = timeHourPrebook + ":" + timeMinutePrebook;

        // Both radio labels pass the same "dd-MM-yyyy HH:mm" string form to
        // CommonHelper.formatJodaDateTime that the rest of the screen uses.
        radNow.setText(getString(R.string.confNow) + " " + CommonHelper.formatJodaDateTime(selectedDate + " " + selectedTime));
        radPrebook.setText(getString(R.string.confPrebook) + " " + CommonHelper.formatJodaDateTime(prebookDate + " " + prebookTime));
        tvServiceLocation.setText(mServiceLocation);
        // Only the prebook case changes the selection here, swapping in the two-hours-ahead date
        // and time.
        if (isPrebook) {
            radPrebook.setChecked(isPrebook);
            selectedDate = prebookDate;
            selectedTime = prebookTime;
            isPrebook = false;
        }
    }

    /**
     * Called on every successful vehicle load, replacing the adapter. spinnerVehicle is assigned
     * here, so it stays null until the first list arrives, which the vehicleSelect click checks
     * for.
     */
    private void initSpinnerVehicle(ArrayList<ItemVehicle> carPlates) {
        spinnerVehicle = (Spinner) findViewById(R.id.spinnerVehicle);
        adapterVehicle = new CustomSpinnerAdapter(this, R.layout.spinner_item, carPlates);
        adapterVehicle.setDropDownViewResource(R.layout.spinner_dropdown);//your custom layout inside
        spinnerVehicle.setAdapter(adapterVehicle);

        // Android's Spinner reports its initial selection through this callback as well, so the
        // first vehicle becomes selected and isSelectedVehicle true without a tap.
        spinnerVehicle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedVehicle = (ItemVehicle) parent.getSelectedItem();
                mSelectedCarPlate = selectedVehicle.carPlate;
                mSelectedVechileModel = selectedVehicle.carModel;
                isSelectedVehicle = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinnerVehicle.setPrompt("My Vehicle");
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layoutLocation:
                    startActivityForResult(new Intent(SubNewBookingLv1.this, SubPickLocation.class), REQUEST_PICK_LOCATION);
                    break;
                case R.id.btnProceed:
                    validate();
                    break;
                case R.id.layoutProducts:
                case R.id.select_prompt:
                case R.id.selectedProduct:
                    // A vehicle must be chosen first because its car model is passed to the
                    // product list. "booking_mode_max_hero" is always sent as false from this
                    // screen.
                    if (isSelectedVehicle) {
                        Intent intent = new Intent(SubNewBookingLv1.this, SubProductList.class);
                        intent.putExtra("Car_Model_ID", selectedVehicle.carModelId);
                        intent.putExtra("bookingtype", BookingType.CARSERVICE.getValue());
                        intent.putExtra("booking_mode_max_hero", false);
                        startActivityForResult(intent, PRODUCT_LIST);
                    } else {
                        Toast.makeText(SubNewBookingLv1.this, "Please select your vehicle", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // The add-vehicle result, OK or cancelled, triggers a reload of the list in
                // onActivityResult.
                case R.id.plus_image:
                    startActivityForResult(new Intent(SubNewBookingLv1.this, SubAddVehicle.class), REQUEST_ADD_VEHICLE);
                    break;
                case R.id.radNow:
                    // Now is always valid, and fillForm resets the selection to the current
                    // minute.
                    isBookingTimeValid = true;
                    fillForm();
                    Log.wtf("Time", selectedDate + " " + selectedTime);
                    break;
                case R.id.radPrebook:
                    // The flag stays false until the date-then-time picker chain produces a valid
                    // time. Cancelling either picker falls back to Now.
                    isBookingTimeValid = false;
                    showDatePickerDialog();
                    break;
                case R.id.vehicleSelect:
                    // Opens the spinner's drop-down from the icon. Before the first load finishes
                    // the spinner is null and nothing happens.
                    if (spinnerVehicle != null)
                        spinnerVehicle.performClick();
                default:
                    break;
            }
        }
    };

    /**
     * Starts the two-step prebook flow: the date chosen here is stored, then the time picker opens
     * from the date callback. The picker opens on today's date.
     */
    public void showDatePickerDialog() {

        Calendar now = Calendar.getInstance();
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                        // We need to increase month counter by 1, since this starts from 0
                        month = month + 1;
                        // The picker's month is zero-based, so picking March gives 2, which
                        // becomes 3 and then "03". Day 5 of that month gives "05-03-" followed by
                        // the year.
                        selectedDate = ((day < 10) ? "0" : "") + day + "-" + ((month < 10) ? "0" : "") + month + "-" + year;
                        showTimePickerDialog();
                    }
                },
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
        dpd.setThemeDark(false);
        dpd.vibrate(true);
        dpd.dismissOnPause(true);
        dpd.showYearPickerFirst(false);

        // Cancelling the date step returns to Now, as the Now radio does: the time is valid and
        // fillForm resets selectedDate and selectedTime to the current minute.
        dpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                radNow.setChecked(true);
                isBookingTimeValid = true;
                fillForm();
            }
        });
        dpd.show(getFragmentManager(), "Datepickerdialog");
    }

    /**
     * Second step of prebooking. The last argument is the library's 24-hour flag, so the dial
     * shows 12-hour mode, starting two hours ahead of the current hour to match the default
     * prebook offset.
     */
    public void showTimePickerDialog() {
        Calendar now = Calendar.getInstance();
        // add 2 hour
        TimePickerDialog tpd = TimePickerDialog.newInstance(
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout radialPickerLayout, int h, int m, int s) {
                        // The callback's hour is hour-of-day, so 2:05 PM becomes "14:05".
                        selectedTime = ((h < 10) ? "0" : "") + h + ":" + ((m < 10) ? "0" : "") + m;
                        // The label is updated before the check, so a rejected time still shows on
                        // the prebook radio until a new one is chosen.
                        radPrebook.setText(getString(R.string.confPrebook) + " " + CommonHelper.formatJodaDateTime(selectedDate + " " + selectedTime));
                        // Check is selected booking time
                        isBookingTimeValid = CommonHelper.isBookingTimeValid(selectedDate + " " + selectedTime);
                        if (!isBookingTimeValid) {
                            alertDialogBookingTimeIsPast(SubNewBookingLv1.this, SubNewBookingLv1.this);
                        }
                    }
                },
                now.get(Calendar.HOUR_OF_DAY) + 2,
                now.get(Calendar.MINUTE),
                false
        );
        tpd.setThemeDark(false);
        tpd.vibrate(true);

        tpd.dismissOnPause(true);

        // Cancelling the time step returns to Now and marks the time valid; fillForm drops the
        // date picked in the first step.
        tpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                radNow.setChecked(true);
                isBookingTimeValid = true;
                fillForm();
                Log.d("TimePicker", "Dialog was cancelled");
            }
        });
        tpd.show(getFragmentManager(), "Timepickerdialog");
    }

    /**
     * Hands every booking value to the confirmation screen. exDiscount is 0 without a voucher, or
     * the amount the voucher task computed. Its OK result finishes this screen through
     * REQUEST_BOOKING.
     */
    private void startConfirmActivityPopup() {
        Intent i = new Intent(SubNewBookingLv1.this, SubConfirmBooking.class);
        i.putExtra("exLocation", mServiceLocation);
        i.putExtra("exAddress", mServiceAddress);
        i.putExtra("exLat", mServiceLat);
        i.putExtra("exLng", mServiceLng);
        i.putExtra("exDate", selectedDate + " " + selectedTime);
        i.putExtra("exRemark", etNotes.getText().toString().trim());
        i.putExtra("exVoucher", etCouponCode.getText().toString().trim());
        i.putExtra("exPackageId", mSelectedPackageOilId);
        i.putExtra("exSelectedProductName", mSelectedProductName);
        i.putExtra("exCarplate", mSelectedCarPlate);
        i.putExtra("exEstimateFares", mTotalBookingPrice);
        i.putExtra("exDiscount", mDiscountPrice);

        startActivityForResult(i, REQUEST_BOOKING);
    }

    /**
     * Non-cancelable, so its only exit opens the add-vehicle screen. Because any result from that
     * screen reloads the list, a user with no vehicles sees this prompt again until one is added.
     */
    private void alertDialogNoVehicle(final Context context/* context is referred as this with the current activity*/, Activity activity/* activity calls from*/) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.dialogNoVehicle))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.btnOk), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, SubAddVehicle.class);
                        startActivityForResult(intent, REQUEST_ADD_VEHICLE);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shown when a picked prebook time fails the check. The only button reopens the date picker,
     * so the flag stays false until a valid pick.
     */
    private void alertDialogBookingTimeIsPast(Context context/* context is referred as this with the current activity*/, Activity activity/* activity calls from*/) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getString(R.string.dialogPrebookNotValid))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.btnOk), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDatePickerDialog();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The checks run in a fixed order and only the first failure is shown. With a coupon code
     * typed, the booking waits for the server's voucher answer. Without one, the discount is reset
     * to 0 and the booking goes on at once.
     */
    private void validate() {
        boolean status = true;

        // Check is selected vehicle
        if (!isSelectedVehicle) {
            Toast.makeText(this, "Please select your vehicle", Toast.LENGTH_SHORT).show();
            status = false;
        } else if (!isSelectedPackage) {
            Toast.makeText(this, "Please select your package", Toast.LENGTH_SHORT).show();
            status = false;
        } else if (!isBookingTimeValid) {
            Toast.makeText(this, "Booking time should not be past time", Toast.LENGTH_SHORT).show();
            status = false;
        }

        if (status) {
            if (!TextUtils.isEmpty(etCouponCode.getText())) {
                // A cancelled AsyncTask does not run onPostExecute, so only the latest voucher
                // request can move on to confirmation.
                if (mTaskPostApplyVoucher != null) {
                    mTaskPostApplyVoucher.cancel(true);
                }
                mTaskPostApplyVoucher = new TaskPostApplyVoucher(SubNewBookingLv1.this, SubNewBookingLv1.this, etCouponCode.getText().toString().trim());
                mTaskPostApplyVoucher.execute();
            } else {
                mDiscountPrice = 0;
                proceedBookingWithSelectedMethod();
            }
        }
    }

    /**
     * The single point where the voucher and no-voucher paths meet before confirmation.
     */
    private void proceedBookingWithSelectedMethod() {
        startConfirmActivityPopup();
    }

    /**
     * Shows the server's discount message. OK continues to confirmation with mDiscountPrice
     * already set. Cancel only closes the dialog and keeps the form, and the next Proceed
     * recomputes the discount.
     */
    private void showApplyVoucherMessageDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set dialog message
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(mDiscountMessage);

        alertDialogBuilder.setPositiveButton(getString(R.string.btnOk),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        proceedBookingWithSelectedMethod();
                    }
                });
        alertDialogBuilder.setNegativeButton(getString(R.string.btnCancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Shows a progress dialog, fetches the user's vehicles with a GET carrying the stored API
     * token, and parses them off the main thread. It then fills the spinner or reports the error
     * in onPostExecute.
     */
    private class TaskGetVehicleList extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final Activity activity;
        private Dialog dialog;
        /**
         * Default message used when the failure comes from an exception. It is replaced by a
         * server message when one is present.
         */
        String errorMsg = getResources().getString(R.string.error_unknown);
        ArrayList<ItemVehicle> vehicleItems = new ArrayList<>();

        public TaskGetVehicleList(Context context, Activity activity) {
            this.context = context;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialogManager.build(this.context).show();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            boolean status = false;
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/uservehicle/list")
                        .get()
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();

                // A blocking call, allowed here because doInBackground runs off the main thread.
                Response response = client.newCall(request).execute();

                // Any network, parse or missing-key exception lands in the catch below, which
                // returns false with the default error message.
                JSONObject outerObj = new JSONObject(response.body().string());
                // A ResponseStatus object with a Message counts as a failure and returns at once,
                // whatever "sts" says.
                if (!outerObj.isNull("ResponseStatus")) {
                    JSONObject errObj = outerObj.getJSONObject("ResponseStatus");
                    if (!errObj.isNull("Message")) {
                        errorMsg = errObj.getString("Message");
                        status = false;
                        return false;
                    }
                }
                // getJSONArray throws when "result" is absent, which sends control to the catch.
                // Vehicles are collected before "sts" is checked, but onPostExecute uses them only
                // on success.
                if (outerObj.getJSONArray("result").length() > 0) {
                    JSONArray arrVehicleItem = outerObj.getJSONArray("result");
                    JSONObject obj;
                    Integer user_id, user_vehicle_id, carModelId;
                    String mfr, model, plate, remarks;
                    for (int i = 0; i < arrVehicleItem.length(); i++) {
                        obj = arrVehicleItem.getJSONObject(i);
                        user_id = CommonHelper.jsonNullCheckInteger(obj, "UserId");
                        user_vehicle_id = CommonHelper.jsonNullCheckInteger(obj, "UserVehicleId");
                        mfr = CommonHelper.jsonNullCheck(obj, "Car_Manufacturer");
                        model = CommonHelper.jsonNullCheck(obj, "Car_Model");
                        plate = CommonHelper.jsonNullCheck(obj, "Car_Plate");
                        remarks = CommonHelper.jsonNullCheck(obj, "Remarks");
                        carModelId = CommonHelper.jsonNullCheckInteger(obj, "Car_Model_ID");
                        vehicleItems.add(new ItemVehicle(user_id, user_vehicle_id, mfr, model, plate, remarks, carModelId));
                    }
                }
                // Only an "sts" value of exactly "0" counts as success. Otherwise the server's
                // "msg", if present, becomes the error message.
                if (!outerObj.isNull("sts") && outerObj.getString("sts").equals("0")) {
                    status = true;
                } else {
                    if (!outerObj.isNull("msg")) {
                        errorMsg = outerObj.getString("msg");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return status;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // A successful but empty list opens the no-vehicle prompt. On failure, the message is
            // compared case-insensitively with the authorization error string to choose between
            // the session-expired handling and a plain alert.
            if (success) {
                if (vehicleItems.size() > 0) {
                    initSpinnerVehicle(vehicleItems);
                } else {
                    alertDialogNoVehicle(context, activity);
                }
            } else {
                if (errorMsg.equalsIgnoreCase(context.getString(R.string.errorAuthorization))) {
                    CommonHelper.showSessionExpired(context, activity);
                } else {
                    CommonHelper.showAlert(context, activity, errorMsg);
                }
                Log.e(TAG, errorMsg);
            }
            // The progress dialog is dismissed on both the success and failure paths.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Posts the voucher code with the booking time, car plate, package id and user id. It reads
     * these activity fields when it runs, then turns the server's discount type and value into
     * mDiscountPrice.
     */
    private class TaskPostApplyVoucher extends AsyncTask<Void, Void, Boolean> {
        String inVoucher;
        private final Context context;
        private final Activity activity;
        private Dialog dialog;
        String errorMsg = getResources().getString(R.string.error_unknown);
        /**
         * Both default to 0, so a response without these keys yields a fixed discount of 0.
         */
        Integer discountType = 0;
        double voucherDiscount = 0;

        public TaskPostApplyVoucher(Context context, Activity activity, String inVoucher) {
            this.context = context;
            this.activity = activity;
            this.inVoucher = inVoucher;
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialogManager.build(this.context).show();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            boolean status = false;
            try {
                JSONObject jObj = new JSONObject();
                // The date is the same space-joined string that the confirmation screen receives.
                jObj.put("vouchercode", inVoucher);
                jObj.put("date", selectedDate + " " + selectedTime);
                jObj.put("car_plate", mSelectedCarPlate);
                jObj.put("package_id", mSelectedPackageOilId);
                jObj.put("userid", CommonHelper.currentLoginUser.getUserId());

                OkHttpClient client = new OkHttpClient();
                Response response;
                MediaType JSON = MediaType.parse("application/json");
                RequestBody body = RequestBody.create(JSON, jObj.toString());
                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/Voucher/apply")
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();

                response = client.newCall(request).execute();

                JSONObject outerObj = new JSONObject(response.body().string());
                if (!outerObj.isNull("ResponseStatus")) {
                    JSONObject errObj = outerObj.getJSONObject("ResponseStatus");
                    if (!errObj.isNull("Message")) {
                        errorMsg = errObj.getString("Message");
                        status = false;
                        return false;
                    }
                }
                // The discount values are read before "sts". mDiscountMessage is written straight
                // into the activity field, and only when "sts" is present.
                discountType = CommonHelper.jsonNullCheckInteger(outerObj, "discount_type");
                voucherDiscount = CommonHelper.jsonNullCheckDouble(outerObj, "voucher_discount");
                if (!outerObj.isNull("sts")) {
                    String strSts = CommonHelper.jsonNullCheck(outerObj, "sts");
                    mDiscountMessage = CommonHelper.jsonNullCheck(outerObj, "discount_message");
                    // As with the vehicle list, only "sts" equal to "0" is a success.
                    if (strSts.equals("0")) {
                        status = true;
                    } else {
                        if (!outerObj.isNull("msg")) {
                            errorMsg = CommonHelper.jsonNullCheck(outerObj, "msg");
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return status;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                // 0: fixed amount, 1: percentage of the booking price
                switch (discountType) {
                    // For example, with a booking price of 120 and a voucher_discount of 10, type
                    // 0 gives 10 and type 1 gives 120 × 10 / 100 = 12.0. Any other type leaves
                    // mDiscountPrice unchanged.
                    case 0:
                        mDiscountPrice = voucherDiscount;
                        break;
                    case 1:
                        mDiscountPrice = mTotalBookingPrice * voucherDiscount / 100.0;
                        break;
                }

                Log.i("Book Lv1", "Discount = " + mDiscountPrice);
                // A non-empty server message needs the user's OK before continuing. Without one,
                // the booking goes straight to confirmation.
                if (!TextUtils.isEmpty(mDiscountMessage)) {
                    showApplyVoucherMessageDialog();
                } else {
                    proceedBookingWithSelectedMethod();
                }
            } else {
                // The rejected code is cleared, so the next Proceed takes the no-voucher path
                // unless a new code is typed.
                etCouponCode.setText("");
                if (errorMsg.equalsIgnoreCase(context.getString(R.string.errorAuthorization))) {
                    CommonHelper.showSessionExpired(context, activity);
                } else {
                    CommonHelper.showAlert(context, activity, errorMsg);
                }
                Log.e(TAG, errorMsg);
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Shows each vehicle's plate in the spinner. The context must be an Activity because of the
     * cast used to get its inflater.
     */
    public class CustomSpinnerAdapter extends ArrayAdapter<ItemVehicle> {
        ArrayList<ItemVehicle> objects;
        LayoutInflater inflater;

        public CustomSpinnerAdapter(Context context, int textViewResourceId,
                                    ArrayList<ItemVehicle> objects) {
            super(context, textViewResourceId, objects);
            inflater = ((Activity) context).getLayoutInflater();
            this.objects = objects;
        }


        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            return getCustomView(position, convertView, parent, true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            return getCustomView(position, convertView, parent, false);
        }

        /**
         * The closed spinner and the drop-down rows use the same row layout, reused through the
         * ViewHolder tag. The background is reset before the highlight is applied because a
         * recycled row may still carry the highlight from another position. spinnerVehicle is
         * already assigned when the adapter is attached, so it is set whenever rows are drawn.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent, Boolean isDropDown) {
            ItemVehicle object = objects.get(position);
            parent.setBackgroundColor(Color.parseColor("#5C5957"));
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.spinner_item, parent, false);
                holder.name = (TextView) convertView.findViewById(R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(object.carPlate);
            convertView.setBackgroundColor(Color.parseColor("#5C5957"));
            // Highlight the selected vehicle in the drop-down list
            if (position == spinnerVehicle.getSelectedItemPosition() && isDropDown)
                convertView.setBackgroundColor(Color.parseColor("#DD2227"));
            return convertView;
        }

        /**
         * Caches the row's text view so that reused rows skip findViewById.
         */
        class ViewHolder {
            TextView name;
        }
    }
}
