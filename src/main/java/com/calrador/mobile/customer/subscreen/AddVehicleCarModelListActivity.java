/*
 * Shows the car models of one manufacturer in a searchable list and returns RESULT_CANCELED on up
 * navigation. onCreate wires the toolbar, search header and RecyclerView, then runs
 * TaskGetCarModel with the "parent_id" extra. The task fetches the models off the main thread and,
 * on success, copies them into itemCarModels, which the adapter displays, and into
 * allItemCarModels, which is the unfiltered source. Typing filters allItemCarModels into
 * itemCarModels by name, and cancelling the search restores the full list.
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
import com.calrador.mobile.customer.data.ItemCarModel;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddVehicleCarModelListActivity extends AppCompatActivity {
    TaskGetCarModel mTaskGetCarModel;
    RecyclerView mRecyclerView;
    VehicleModelListAdapter mCarModelAdapter;

    /**
     * The adapter was built with this same instance, so it is only cleared and refilled in place
     * and never reassigned.
     */
    ArrayList<ItemCarModel> itemCarModels = new ArrayList<>();
    /**
     * Unfiltered copy of every model loaded; both search and cancel read from here.
     */
    ArrayList<ItemCarModel> allItemCarModels = new ArrayList<>();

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
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        headerLayout = findViewById(R.id.header_layout);
        searchEdtLayout = findViewById(R.id.search_edt_layout);
        searchTv = findViewById(R.id.vehicle_search_tv);
        vehicleSearchEdt = findViewById(R.id.vehicle_search_edt);
        searchCancelTv = findViewById(R.id.search_cancel_tv);

        // Tapping the search label swaps the header for the search input; hideSearch swaps them
        // back.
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
                // Filters after every edit, including when the text becomes empty, which matches
                // every name and so shows the full list again.
                applySearch();
            }
        });

        mRecyclerView = findViewById(R.id.vehicle_list_rv);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mCarModelAdapter = new VehicleModelListAdapter(itemCarModels, this);
        mRecyclerView.setAdapter(mCarModelAdapter);

        // The start intent must carry extras; if the "parent_id" key is absent, getInt yields 0.
        int parentLookupId = getIntent().getExtras().getInt("parent_id");

        if (mTaskGetCarModel != null) {
            mTaskGetCarModel.cancel(true);
        }
        mTaskGetCarModel = new TaskGetCarModel(this, this, parentLookupId);
        mTaskGetCarModel.execute();
    }

    /**
     * Hides the keyboard and the search field, then refills the shown list from allItemCarModels,
     * dropping any filter.
     */
    private void hideSearch() {
        CommonHelper.setupUIHideKeyboard(vehicleSearchEdt, this);
        searchEdtLayout.setVisibility(View.GONE);
        searchTv.setVisibility(View.VISIBLE);
        headerLayout.setVisibility(View.VISIBLE);
        itemCarModels.clear();
        itemCarModels.addAll(allItemCarModels);
        mCarModelAdapter.notifyDataSetChanged();
    }

    /**
     * Case-insensitive substring match on lookupName that keeps the source order; for example,
     * "cor" keeps both "Corolla" and "Accord".
     */
    private void applySearch() {
        String searchStr = vehicleSearchEdt.getText().toString();
        ArrayList<ItemCarModel> items = new ArrayList<>();
        for (int i=0; i<allItemCarModels.size(); i++){
            if (allItemCarModels.get(i).lookupName.toLowerCase().contains(searchStr.toLowerCase())) {
                items.add(allItemCarModels.get(i));
            }
        }
        itemCarModels.clear();
        itemCarModels.addAll(items);
        mCarModelAdapter.notifyDataSetChanged();
    }

    /**
     * Loads the models for lookupParentId. onPreExecute shows a progress dialog on the main
     * thread, doInBackground does the HTTP GET and parsing, and onPostExecute publishes the lists
     * and dismisses the dialog.
     */
    private class TaskGetCarModel extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final Activity activity;
        private Dialog dialog;
        /**
         * Default alert text, kept whenever no server message replaces it, for example after a
         * caught exception.
         */
        String errorMsg = getResources().getString(R.string.error_unknown);
        int lookupParentId;
        // filled off the main thread, handed to the screen's lists in onPostExecute
        ArrayList<ItemCarModel> mItems = new ArrayList<>();
        ArrayList<ItemCarModel> mAllItems = new ArrayList<>();

        public TaskGetCarModel(Context c, Activity activity, int lookupParentId) {
            this.context = c;
            this.activity = activity;
            this.lookupParentId = lookupParentId;
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialogManager.build(context).show();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Integer result = 0;

            try {
                OkHttpClient client = new OkHttpClient();

                MediaType JSON = MediaType.parse("application/json");
                // The parent id is placed in the path, so id 12 requests SERVER +
                // "/api/carmodel/list/12".
                String urlAPI = Constants.SERVER + "/api/carmodel/list/" + lookupParentId;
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
                // result is read, and that Message becomes the alert text.
                if (!jsonObject.isNull("ResponseStatus")) {
                    JSONObject eJsonObject = jsonObject.getJSONObject("ResponseStatus");
                    if (!eJsonObject.isNull("Message")) {
                        errorMsg = eJsonObject.getString("Message");
                        return false;

                    }
                }

                if (!jsonObject.isNull("result")) {
                    JSONArray jArray = jsonObject.getJSONArray("result");
                    mItems.clear();

                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject obj = jArray.getJSONObject(i);

                        String modelId = CommonHelper.jsonNullCheck(obj, "id");
                        String modelName = CommonHelper.jsonNullCheck(obj, "name");
                        String modelType = CommonHelper.jsonNullCheck(obj, "type");
                        String manufacturerId = CommonHelper.jsonNullCheck(obj, "carmake_id");
                        String imagePath = CommonHelper.jsonNullCheck(obj, "image_path");

                        // Each row is built twice from the same fields, so the shown list and the
                        // full list hold separate objects.
                        ItemCarModel itemCarModel = new ItemCarModel(modelId, modelName, modelType, manufacturerId, imagePath);
                        mItems.add(itemCarModel);
                        mAllItems.add(new ItemCarModel(modelId, modelName, modelType, manufacturerId, imagePath));
                    }

                    // Success needs "sts" equal to "0" after the rows are parsed; any other value
                    // makes "msg" the error. If "result" or "sts" is missing, the method falls
                    // through to false with the default message.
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
            // On success the shown list is replaced by the parsed models, while the full list has
            // them appended.
            if (result) {
                itemCarModels.clear();
                itemCarModels.addAll(mItems);
                allItemCarModels.addAll(mAllItems);

                // The adapter is notified only when there are rows, so an empty result leaves the
                // view unchanged.
                if (itemCarModels.size() > 0) {
                    mCarModelAdapter.notifyDataSetChanged();
                }

            } else {
                // A case-insensitive match with the errorAuthorization string chooses the
                // session-expired flow over a plain alert.
                if (errorMsg.equalsIgnoreCase(getString(R.string.errorAuthorization))) {
                    CommonHelper.showSessionExpired(context, AddVehicleCarModelListActivity.this);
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
