/*
 * Lists car manufacturers in a searchable list, grouped into a featured section followed by a
 * regular section. onCreate sets up the toolbar, search controls and RecyclerView, then runs
 * TaskGetCarManufacturer to fetch every manufacturer in the background. On success the rows are
 * split by flagFeatured, and each non-empty group is preceded by a header row; every row is added
 * to both mManufacturersListItems, which the adapter shows, and mAllManufacturersListItems, the
 * unfiltered source. Search filters the full list by manufacturer name while keeping the headers,
 * and either Back or cancel leaves search and restores every row.
 */
package com.calrador.mobile.customer.subscreen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.data.ItemCarManufacturer;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddVehicleManufaturerListActivity extends AppCompatActivity {
    TaskGetCarManufacturer mTaskGetCarManufacturer;
    RecyclerView mRecyclerView;
    VehicleManufaturerListAdapter mManufaturerListAdapter;

    /**
     * The adapter holds this same instance, so the list is only cleared and refilled in place.
     */
    ArrayList<ManufacturersListItem> mManufacturersListItems = new ArrayList<>();
    /**
     * Unfiltered rows including headers; it shares row objects with the shown list, and filtering
     * reads from here.
     */
    ArrayList<ManufacturersListItem> mAllManufacturersListItems = new ArrayList<>();

    FrameLayout headerLayout;
    LinearLayout searchEdtLayout;
    EditText vehicleSearchEdt;
    TextView searchTv, searchCancelTv;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_manufacturer);

        Toolbar toolbar = findViewById(R.id.layoutToolbar).findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Up navigation reports RESULT_CANCELED so the caller knows no manufacturer was picked.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        mRecyclerView = findViewById(R.id.vehicle_list_rv);
        headerLayout = findViewById(R.id.header_layout);
        searchEdtLayout = findViewById(R.id.search_edt_layout);
        searchTv = findViewById(R.id.vehicle_search_tv);
        vehicleSearchEdt = findViewById(R.id.vehicle_search_edt);
        searchCancelTv = findViewById(R.id.search_cancel_tv);

        searchTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchTv.setVisibility(View.GONE);
                headerLayout.setVisibility(View.GONE);
                searchEdtLayout.setVisibility(View.VISIBLE);
            }
        });
        searchCancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearch();
            }
        });
        vehicleSearchEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters after every edit; empty text matches every name and so shows all rows
                // again.
                applySearch();
            }
        });

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mManufaturerListAdapter = new VehicleManufaturerListAdapter(this, mManufacturersListItems);
        mRecyclerView.setAdapter(mManufaturerListAdapter);

        if (mTaskGetCarManufacturer != null) {
            mTaskGetCarManufacturer.cancel(true);
        }
        mTaskGetCarManufacturer = new TaskGetCarManufacturer(this, this);
        mTaskGetCarManufacturer.execute();
    }

    /**
     * Hides the keyboard and search field, then refills the shown list from the full list,
     * dropping any filter.
     */
    private void hideSearch() {
        CommonHelper.setupUIHideKeyboard(vehicleSearchEdt, this);
        searchEdtLayout.setVisibility(View.GONE);
        searchTv.setVisibility(View.VISIBLE);
        headerLayout.setVisibility(View.VISIBLE);
        mManufacturersListItems.clear();
        mManufacturersListItems.addAll(mAllManufacturersListItems);
        mManufaturerListAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps, in their original order, the rows whose manufacturer name contains the text
     * case-insensitively, plus every header row. For example, "al" keeps a maker "Alpha" and both
     * headers but drops "Beta"; a header stays even when nothing under it matches.
     */
    private void applySearch() {
        String searchStr = vehicleSearchEdt.getText().toString();
        ArrayList<ManufacturersListItem> items = new ArrayList<>();
        for (int i=0; i<mAllManufacturersListItems.size(); i++){
            if (mAllManufacturersListItems.get(i).getItemCarManufacturer() != null && mAllManufacturersListItems.get(i).getItemCarManufacturer().name.toLowerCase().contains(searchStr.toLowerCase())) {
                items.add(mAllManufacturersListItems.get(i));
            } else if (mAllManufacturersListItems.get(i).isHeader) {
                // Section headers stay visible while filtering
                items.add(mAllManufacturersListItems.get(i));
            }
        }
        mManufacturersListItems.clear();
        mManufacturersListItems.addAll(items);
        mManufaturerListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // While the search field is open, Back closes the search instead of leaving the screen.
        if (searchEdtLayout.getVisibility() == View.VISIBLE) {
            hideSearch();
        } else {
            super.onBackPressed();
        }
    }

    private class TaskGetCarManufacturer extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final Activity activity;
        private Dialog dialog;
        /**
         * Default alert text, kept whenever no server message replaces it, for example after a
         * caught exception.
         */
        String errorMsg = getResources().getString(R.string.error_unknown);
        ArrayList<ItemCarManufacturer> mItems = new ArrayList<>();

        public TaskGetCarManufacturer(Context c, Activity activity) {
            this.context = c;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialogManager.build(context).show();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The whole manufacturer list is requested; unlike the model screen, the path takes no
            // id.
            Integer result = 0;

            try {

                OkHttpClient client = new OkHttpClient();

                MediaType JSON = MediaType.parse("application/json");
                String urlAPI = Constants.SERVER + "/api//carmanufacturer/list";
                Request request = new Request.Builder()
                        .url(urlAPI)
                        .get()
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();
                Response response = client.newCall(request).execute();

                JSONObject jsonObject = new JSONObject(response.body().string());

                // A ResponseStatus object that carries a Message is treated as a failure before
                // result is read.
                if (!jsonObject.isNull("ResponseStatus")) {
                    JSONObject eJsonObject = jsonObject.getJSONObject("ResponseStatus");
                    if (!eJsonObject.isNull("Message")) {
                        errorMsg = eJsonObject.getString("Message");
                        return false;
                    }
                }



                if (!jsonObject.isNull("result")) {
                    JSONArray jArray = jsonObject.getJSONArray("result");

                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject obj = jArray.getJSONObject(i);

                        // Fields are read with the strict getters, so a missing or mistyped field
                        // throws, and the whole load ends as a failure with the default message.
                        int id = obj.getInt("id");
                        String name = obj.getString("name");
                        String imagePath = obj.getString("image_path");
                        boolean flagFeatured = obj.getBoolean("flag_featured");
                        mItems.add(new ItemCarManufacturer(id, name, imagePath, flagFeatured));
                    }

                    // Success needs "sts" equal to "0" after parsing; any other value makes "msg"
                    // the error, and a missing "result" or "sts" falls through to false.
                    if (!jsonObject.isNull("sts")) {
                        if (jsonObject.getString("sts").equals("0")) {
                            return true;
                        } else {
                            errorMsg = jsonObject.getString("msg");
                            return false;
                        }

                    }
                }


            } catch (Exception e) {
                // Any exception, whether from the network, the body or the JSON, ends in false
                // with the default message.
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // A successful response with no rows leaves the current list and adapter
                // unchanged.
                if (mItems.size() > 0) {
                    // Split into featured and regular makers, each under its own header
                    ArrayList<ItemCarManufacturer> itemFeatures = new ArrayList<>();
                    ArrayList<ItemCarManufacturer> itemMakers = new ArrayList<>();
                    for (ItemCarManufacturer item : mItems) {
                        if (item.flagFeatured) {
                            itemFeatures.add(item);
                        } else {
                            itemMakers.add(item);
                        }
                    }

                    // Only the shown list is cleared; the full list has the new rows appended to
                    // whatever it already held.
                    mManufacturersListItems.clear();
                    // The featured section comes first: a "FEATURE" header, then its makers in
                    // server order. For example, 2 featured and 5 regular makers give 9 rows:
                    // header, 2 makers, header, 5 makers.
                    if (itemFeatures.size() > 0){
                        ManufacturersListItem manufacturersListItem = new ManufacturersListItem();
                        manufacturersListItem.setHeader("FEATURE");
                        manufacturersListItem.setHeader(true);
                        mManufacturersListItems.add(manufacturersListItem);
                        mAllManufacturersListItems.add(manufacturersListItem);
                        for (ItemCarManufacturer item : itemFeatures) {
                            ManufacturersListItem listItem = new ManufacturersListItem();
                            // The featured flag is copied onto the row as well as kept inside the
                            // manufacturer.
                            listItem.setFlagFeatured(item.flagFeatured);
                            listItem.setItemCarManufacturer(item);
                            mManufacturersListItems.add(listItem);
                            mAllManufacturersListItems.add(listItem);
                        }
                    }

                    // The regular section uses the same layout under "CAR MAKE"; adding to the two
                    // lists in the other order does not change their contents.
                    if (itemMakers.size() > 0) {
                        ManufacturersListItem manufacturersListItem = new ManufacturersListItem();
                        manufacturersListItem.setHeader("CAR MAKE");
                        manufacturersListItem.setHeader(true);
                        mAllManufacturersListItems.add(manufacturersListItem);
                        mManufacturersListItems.add(manufacturersListItem);
                        for (ItemCarManufacturer item : itemMakers) {
                            ManufacturersListItem listItem = new ManufacturersListItem();
                            listItem.setFlagFeatured(item.flagFeatured);
                            listItem.setItemCarManufacturer(item);
                            mAllManufacturersListItems.add(listItem);
                            mManufacturersListItems.add(listItem);
                        }
                    }

                    // The adapter is notified only when at least one row was built.
                    if (mManufacturersListItems != null && mManufacturersListItems.size() > 0) {
                        mManufaturerListAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                // A case-insensitive match with the errorAuthorization string chooses the
                // session-expired flow over a plain alert.
                if (errorMsg.equalsIgnoreCase(getString(R.string.errorAuthorization))) {
                    CommonHelper.showSessionExpired(context, AddVehicleManufaturerListActivity.this);
                } else {
                    CommonHelper.showAlert(context, activity, errorMsg);
                }
            }

            // The dialog is dismissed after both outcomes, once the list or the alert has been
            // handled.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
