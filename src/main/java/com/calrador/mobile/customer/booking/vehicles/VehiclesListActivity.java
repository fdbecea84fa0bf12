/*
 * Fetches the user's vehicles from the backend and hands the tapped one back to the caller.
 * onCreate sets up the toolbar and binds ItemAdapter to the shared mItems list, then starts
 * TaskGetVehicleList. The task's background step fills its own list from the JSON reply.
 * onPostExecute copies that list into mItems and notifies the adapter, so the list view and the
 * click handler read the same list object. A failed load shows either the session-expired flow or
 * an alert with the server's message. onDestroy cancels the task if it is still running.
 */
package com.calrador.mobile.customer.booking.vehicles;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.data.ItemVehicle;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the user's vehicles; a tap returns RESULT_OK with the chosen ItemVehicle as the
 * serializable extra "selected_vehicle". Back or the toolbar arrow returns RESULT_CANCELED.
 */
public class VehiclesListActivity extends AppCompatActivity {

    ListView mVehicleList;
    TextView mNoResultTv;
    /**
     * Shared by reference with ItemAdapter and read by the click handler, so it is only ever
     * changed in place and never reassigned.
     */
    ArrayList<ItemVehicle> mItems = new ArrayList<>();
    ItemAdapter mAdapter;
    TaskGetVehicleList mTaskGetVehicleList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicles_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(R.string.vehicles_list_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        mVehicleList = (ListView) findViewById(R.id.vehicles_list_lv);
        mNoResultTv = (TextView) findViewById(R.id.vehicles_list_no_result_tv);

        // The adapter starts around the still-empty mItems; rows appear only after the task fills
        // that list and calls notifyDataSetChanged.
        mAdapter = new ItemAdapter(this, mItems);
        mVehicleList.setAdapter(mAdapter);
        mVehicleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // position indexes mItems directly, the same list ItemAdapter.getItem reads.
                // ItemVehicle being Serializable is what lets it go in as an extra.
                intent.putExtra("selected_vehicle", mItems.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // The activity is passed both as the Context for the progress dialog and as the Activity
        // for CommonHelper's alerts. Each creation of the activity, including a recreation,
        // fetches the list again.
        mTaskGetVehicleList = new TaskGetVehicleList(this, this);
        mTaskGetVehicleList.execute();
    }

    @Override
    protected void onDestroy() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a request still
        // running here never updates the views of a destroyed activity.
        if (mTaskGetVehicleList != null) {
            mTaskGetVehicleList.cancel(true);
        }
        super.onDestroy();
    }

    private class TaskGetVehicleList extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final Activity activity;
        private Dialog dialog;
        /**
         * Starts as the generic unknown-error text and is overwritten only by a server message. It
         * stays generic when the request or the parsing throws.
         */
        String errorMsg = getResources().getString(R.string.error_unknown);
        /**
         * Filled on the background thread and handed to mItems only in onPostExecute, so the
         * adapter's list is changed only on the main thread.
         */
        ArrayList<ItemVehicle> items = new ArrayList<>();

        public TaskGetVehicleList(Context context, Activity activity) {
            this.context = context;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialogManager.build(context).show();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns true only when there is no ResponseStatus.Message and sts is "0". Any
            // exception, such as a network error, a missing body or bad JSON, falls through to
            // false with errorMsg unchanged.
            try {
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/uservehicle/list")
                        .get()
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();
                Response response = client.newCall(request).execute();

                JSONObject responseData = new JSONObject(response.body().string());
                // A non-null ResponseStatus.Message ends the call as a failure before result is
                // read. That message becomes the error that onPostExecute shows or matches against
                // the authorization text.
                if (!responseData.isNull("ResponseStatus")) {
                    JSONObject responseStatus = responseData.getJSONObject("ResponseStatus");
                    if (!responseStatus.isNull("Message")) {
                        errorMsg = responseStatus.getString("Message");
                        return false;
                    }
                }

                // Rows are parsed before sts is checked, so a failing reply can still fill items,
                // but onPostExecute uses them only on success. A missing result leaves items
                // empty, which on success shows the no-result text.
                if (!responseData.isNull("result")) {
                    JSONArray result = responseData.getJSONArray("result");
                    for (int i = 0; i < result.length(); i++) {
                        items.add(ItemVehicle.fromJson(result.getJSONObject(i)));
                    }
                }

                if (!responseData.isNull("sts")) {
                    // Example: {"sts":"0","result":[...]} returns true. {"sts":"1","msg":"X"} sets
                    // errorMsg to X and returns false.
                    if (responseData.getString("sts").equals("0")) {
                        return true;
                    } else if (!responseData.isNull("msg")) {
                        errorMsg = responseData.getString("msg");
                    }
                } else if (!responseData.isNull("msg")) {
                    errorMsg = responseData.getString("msg");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (success) {
                // clear plus addAll keeps the list object the adapter holds; assigning a new list
                // to mItems would leave the adapter on the old one.
                mItems.clear();
                mItems.addAll(items);
                mAdapter.notifyDataSetChanged();
                // Example: 0 rows makes the no-result text VISIBLE; 3 rows make it GONE.
                mNoResultTv.setVisibility(mItems.size() > 0 ? View.GONE : View.VISIBLE);
            } else {
                // The server message is compared case-insensitively with the app's authorization
                // error text. A match goes to the session-expired flow; any other text is shown as
                // a plain alert.
                if (errorMsg.equalsIgnoreCase(getString(R.string.errorAuthorization))) {
                    CommonHelper.showSessionExpired(context, activity);
                } else {
                    CommonHelper.showAlert(context, activity, errorMsg);
                }
            }
        }
    }

    /**
     * Row adapter over the activity's list. Item ids are simply positions, so they change whenever
     * the list contents change.
     */
    private class ItemAdapter extends BaseAdapter {
        private Context _context;
        private ArrayList<ItemVehicle> mItems;

        public ItemAdapter(Context c, ArrayList<ItemVehicle> items) {
            _context = c;
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflated with attachToRoot false because ListView adds the row itself. The
                // holder is stored as the tag so that recycled rows skip the findViewById lookups.
                convertView = LayoutInflater.from(_context).inflate(R.layout.item_vehicles_list, parent, false);
                holder = new ViewHolder();
                holder.tvCarModel = (TextView) convertView.findViewById(R.id.item_vehicles_list_model_tv);
                holder.tvCarPlate = (TextView) convertView.findViewById(R.id.item_vehicles_list_plate_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ItemVehicle item = mItems.get(position);
            // The first line shows maker and model joined by one space; the plate goes on its own
            // line.
            holder.tvCarModel.setText(item.carManufacturer + " " + item.carModel);
            holder.tvCarPlate.setText(item.carPlate);
            return convertView;
        }

        class ViewHolder {
            TextView tvCarModel;
            TextView tvCarPlate;
        }
    }
}
