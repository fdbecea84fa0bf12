/*
 * Collects a new vehicle's manufacturer, model, plate, optional manufacture year and remarks, and
 * posts them to /api/uservehicle/add. Manufacturer and model come from two picker activities
 * started for result, and the model picker can open only after a manufacturer is chosen. Their ids
 * and names are kept in the selected* fields. Save runs validate, which also stores the year text
 * in mCarManufactureYear. TaskPostAddVehicle then reads those fields on its background thread, so
 * validate must run before the task is built. On success the activity sets
 * CommonHelper.sVehicleAdded, returns RESULT_OK and finishes; the toolbar Up button returns
 * RESULT_CANCELED.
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
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class SubAddVehicle extends AppCompatActivity {

    /**
     * Both are plain TextViews used as pickers: tapping one opens a list activity, and the chosen
     * name is written back into it.
     */
    TextView spManufacturer, spModel;

    EditText etPlate;
    EditText etCarManufactureYear;
    EditText etRemarks;
    /**
     * This is written in validate and read later by TaskPostAddVehicle; an empty value means the
     * year is left out of the request.
     */
    String mCarManufactureYear;

    String selectedCarManufacturer;
    /**
     * Both ids start at the int default of 0 until a picker returns a value; validate treats a
     * model id of 0 as nothing chosen.
     */
    int selectedCarManufacturerId;
    String selectedCarModel;

    int selectedCarModelId;

    /**
     * These request codes let onActivityResult tell which picker returned.
     */
    public static final int RC_SELECT_MANUFACTURER = 101;
    public static final int RC_SELECT_MODEL = 201;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_add_vehicle);
        CommonHelper.setupUIHideKeyboard(findViewById(R.id.layoutParent), this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.layoutToolbar).findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Setting RESULT_CANCELED before finish tells the caller that no vehicle was
                // added.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        initializeForm();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);
    }

    private void initializeForm() {
        spManufacturer = (TextView) findViewById(R.id.spManufacturer);
        spModel = (TextView) findViewById(R.id.spModel);
        etPlate = (EditText) findViewById(R.id.etPlate);
        etRemarks = (EditText) findViewById(R.id.etRemarks);
        etCarManufactureYear = (EditText) findViewById(R.id.manufactured_year_edt);
        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(listener);
        spManufacturer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mIntent = new Intent(SubAddVehicle.this, AddVehicleManufaturerListActivity.class);
                // The manufacturer picker is expected to return "id" and "name" extras, which
                // onActivityResult reads.
                startActivityForResult(mIntent, RC_SELECT_MANUFACTURER);
            }
        });
        spModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A model list depends on its manufacturer, so without one only a toast is shown.
                // Otherwise the manufacturer id is passed as parent_id.
                if (TextUtils.isEmpty(selectedCarManufacturer)) {
                    Toast.makeText(getApplicationContext(), "Please select your car manufacturer", Toast.LENGTH_SHORT).show();
                } else {
                    Intent mIntent = new Intent(SubAddVehicle.this, AddVehicleCarModelListActivity.class);
                    mIntent.putExtra("parent_id", selectedCarManufacturerId);
                    startActivityForResult(mIntent, RC_SELECT_MODEL);
                }
            }
        });

    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only btnSave is wired to this listener, so validate is the only action.
            switch (v.getId()) {
                case R.id.btnSave:
                    validate();
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SELECT_MANUFACTURER) {
            // Extras are read only on RESULT_OK; a cancelled picker leaves the earlier selection
            // unchanged.
            if (resultCode == Activity.RESULT_OK) {
                selectedCarManufacturerId = data.getExtras().getInt("id");
                selectedCarManufacturer = data.getExtras().getString("name");
                spManufacturer.setText(selectedCarManufacturer);
                //reset
                spModel.setText("");
                // Clearing the model name after a manufacturer change makes validate reject the
                // form until a model is picked again.
                selectedCarModel = null;
            }
        } else if (requestCode == RC_SELECT_MODEL) {
            if (resultCode == Activity.RESULT_OK) {
                selectedCarModelId = data.getExtras().getInt("id");
                selectedCarModel = data.getExtras().getString("name");
                spModel.setText(selectedCarModel);
            }
        }
    }

    View.OnTouchListener listenerItem = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (view.getId()) {
                case R.id.spManufacturer:
                    CommonHelper.hideSoftKeyboard(SubAddVehicle.this);
                    break;
                case R.id.spModel:
                    CommonHelper.hideSoftKeyboard(SubAddVehicle.this);
                    break;
            }
            return false;
        }
    };

    /**
     * Every check runs, so several problems can be reported at once: the plate error shows on its
     * field, at most one manufacturer or model toast appears, and the year check runs separately.
     */
    private void validate() {
        boolean mIsValidate = true;
        if (TextUtils.isEmpty(etPlate.getText())) {
            etPlate.setError(getResources().getString(R.string.error_vehicle_car_plate));
            mIsValidate = false;
        }
        if (TextUtils.isEmpty(selectedCarManufacturer)) {
            mIsValidate = false;
            Toast.makeText(this, "Please select your car manufacturer", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(selectedCarModel)) {
            mIsValidate = false;
            Toast.makeText(this, "Please select your car model", Toast.LENGTH_SHORT).show();
        } else if (selectedCarModelId == 0) {
            mIsValidate = false;
            Toast.makeText(this, "Please select your car model", Toast.LENGTH_SHORT).show();
        }

        mCarManufactureYear = etCarManufactureYear.getText().toString();
        if (!TextUtils.isEmpty(mCarManufactureYear)){
            // The year may be empty, but if it is entered it must be exactly four characters that
            // parse as an int. For example, "2015" passes, "99" fails on length and "20a5" fails
            // in parseInt.
            if (mCarManufactureYear.length() == 4){
                try {
                    Integer.parseInt(mCarManufactureYear);
                }catch (Exception e){
                    mIsValidate =  false;
                    Toast.makeText(this, "Please enter a valid car manufacture year.", Toast.LENGTH_SHORT).show();
                }
            }else {
                mIsValidate =  false;
                Toast.makeText(this, "Please enter a valid car manufacture year.", Toast.LENGTH_SHORT).show();
            }
        }


        if (mIsValidate) {
            // The plate is upper-cased and then trimmed, so " abc 123 " is sent as "ABC 123";
            // remarks are only trimmed.
            new TaskPostAddVehicle(SubAddVehicle.this, SubAddVehicle.this, etPlate.getText().toString().toUpperCase().trim(), etRemarks.getText().toString().trim()).execute();
        }
    }

    /**
     * Posts the vehicle as JSON. The plate and remarks come in through the constructor, while the
     * manufacturer, model and year are read from the activity's fields at run time.
     */
    private class TaskPostAddVehicle extends AsyncTask<Void, Void, Boolean> {
        String inCarPlate;
        String inRemark;
        private Dialog dialog;
        private final Context context;
        private final Activity activity;
        String errorMsg = getResources().getString(R.string.error_unknown);


        public TaskPostAddVehicle(Context context, Activity activity, String inCarPlate, String inRemark) {
            this.context = context;
            this.activity = activity;
            this.inCarPlate = inCarPlate;
            this.inRemark = inRemark;
        }

        protected void onPreExecute() {
            dialog = ProgressDialogManager.build(context).show();
            dialog.show();
        }

        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject json = new JSONObject();
                json.put("Car_Manufacturer", selectedCarManufacturer);
                if (!TextUtils.isEmpty(mCarManufactureYear)){
                    // The year goes out as the text the user typed, and only when it is not empty.
                    json.put("Car_ManufactureYear", mCarManufactureYear);
                }
                json.put("Car_Model", selectedCarModel);
                // The model id is sent as a number next to the model name; the manufacturer is
                // sent by name only.
                json.put("Car_Model_ID", selectedCarModelId);
                json.put("Car_Plate", inCarPlate);
                json.put("Remarks", inRemark);
                OkHttpClient client = new OkHttpClient();
                MediaType mediaType = MediaType.parse("application/json");
                RequestBody body = RequestBody.create(mediaType, json.toString());
                final Request request = new Request.Builder().url(Constants.SERVER + "/api/uservehicle/add").post(body).addHeader("Content-Type", "application/json").addHeader("Accept", "application/json").addHeader("Token", CommonHelper.pref.getApiToken()).build();
                Response resp = client.newCall(request).execute();
                JSONObject respJson = new JSONObject(resp.body().string());
                // Responses are read the same way as in the other tasks: ResponseStatus.Message
                // first, then sts "0" for success, with msg as the error text otherwise.
                if (!respJson.isNull("ResponseStatus")) {
                    JSONObject jsonException = respJson.getJSONObject("ResponseStatus");
                    if (!jsonException.isNull("Message")) {
                        errorMsg = jsonException.getString("Message");
                        return false;
                    }
                }
                if (!respJson.isNull("sts")) {
                    if (respJson.getString("sts").equals("0")) return true;
                    else {
                        // A non-"0" sts without a msg key throws here and is caught below, so the
                        // default unknown-error message is shown.
                        errorMsg = respJson.getString("msg");
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // A response with no sts and no ResponseStatus message also counts as a failure, with
            // the default message.
            return false;
        }

        protected void onPostExecute(final Boolean result) {
            if (result) {
                // The shared CommonHelper.sVehicleAdded flag is set before RESULT_OK is returned
                // and the screen finishes.
                CommonHelper.sVehicleAdded = true;
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                if (errorMsg.equalsIgnoreCase(getString(R.string.errorAuthorization))) {
                    CommonHelper.showSessionExpired(context, SubAddVehicle.this);
                } else {
                    CommonHelper.showAlert(context, activity, errorMsg);
                }
            }
            // The dialog is dismissed in both outcomes, on success right after finish has been
            // requested.
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        }

    }
}
