/*
 * Lists every driver returned by the server's /api/alldrivers endpoint in a ListView and lets the
 * user mark one as preferred or open its profile. TaskGetAllMechanicList runs when the screen is
 * created and again on each swipe-to-refresh. It parses the response into ItemFavoriteMechanic
 * objects on a background thread and hands them to ItemAdapter on the UI thread. The adapter binds
 * each row, starts TaskPostAddFavoriteMechanic when the favorite icon is tapped, and opens
 * SubMechanicProfile when the row is tapped. Both tasks send the API token from CommonHelper.pref
 * and read the response the same way: a ResponseStatus.Message or a non-"0" sts counts as an
 * error. An error text equal to errorAuthorization opens the session-expired flow.
 */
package com.calrador.mobile.customer.subscreen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.data.ItemFavoriteMechanic;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubAddMechanic extends AppCompatActivity {

    ListView listViewAllMechanic;
    /**
     * Only one list load is tracked at a time; any earlier task is cancelled before this field is
     * replaced.
     */
    TaskGetAllMechanicList mTaskGetAllMechanicList;
    SwipeRefreshLayout swipeRefreshLayout;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_add_mechanic);
        // The toolbar is looked up inside the included layoutToolbar view, not directly in the
        // activity layout.
        Toolbar toolbar = (Toolbar) findViewById(R.id.layoutToolbar).findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Up closes the screen without calling setResult, so a RESULT_OK set by an earlier
                // successful favorite add is still what the caller receives.
                finish();
            }
        });
        initializeForm();
    }

    private void initializeForm() {
        listViewAllMechanic = (ListView) findViewById(R.id.listViewAllMechanic);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the old load
                // never fills the list or stops the spinner; the replacement task does both.
                if (mTaskGetAllMechanicList != null) mTaskGetAllMechanicList.cancel(true);
                // isRefresh is true here because the swipe spinner already shows progress, so no
                // blocking dialog is opened.
                mTaskGetAllMechanicList = new TaskGetAllMechanicList(SubAddMechanic.this, SubAddMechanic.this, true);
                mTaskGetAllMechanicList.execute();
            }
        });
        if (mTaskGetAllMechanicList != null) mTaskGetAllMechanicList.cancel(true);
        // The first load passes isRefresh false, so it shows the modal progress dialog until
        // onPostExecute dismisses it.
        mTaskGetAllMechanicList = new TaskGetAllMechanicList(SubAddMechanic.this, SubAddMechanic.this, false);
        mTaskGetAllMechanicList.execute();
    }








      /**
       * Asks the server to record one driver as the user's preferred driver, using the id captured
       * from the tapped row.
       */
      private class TaskPostAddFavoriteMechanic extends AsyncTask<Void, Void, Boolean> {
        private Dialog dialog;
        private final Context context;
        private final Activity activity;
        /**
         * This generic message stays in place whenever the failure brings no server text, for
         * example after an exception or when the response has no sts.
         */
        String errorMsg = getResources().getString(R.string.error_unknown);


          Integer  inMechanicId;
        public TaskPostAddFavoriteMechanic(Context context, Activity activity, Integer inMechanicId) {
            this.context = context;
            this.activity = activity;
            this.inMechanicId = inMechanicId;
        }

        protected void onPreExecute() {
            // The dialog is kept in a field so onPostExecute can dismiss it whatever the outcome.
            dialog = ProgressDialogManager.build(context).show();
            dialog.show();
        }

        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject json = new JSONObject();
                // The driver id is sent both in this JSON body and as the last path segment of the
                // URL.
                json.put("driverID", inMechanicId);


                OkHttpClient client = new OkHttpClient();
                MediaType mediaType = MediaType.parse("application/json");
                RequestBody body = RequestBody.create(mediaType, json.toString());
                final Request request = new Request.Builder().url(Constants.SERVER + "/api//SetUserPreferredDriver/" +inMechanicId).post(body).addHeader("Content-Type", "application/json").addHeader("Accept", "application/json").addHeader("Token", CommonHelper.pref.getApiToken()).build();
                Response resp = client.newCall(request).execute();
                // A body that is not valid JSON throws here; the catch below then returns false
                // and errorMsg keeps its default.
                JSONObject respJson = new JSONObject(resp.body().string());

                // ResponseStatus.Message takes precedence over sts. For example, {"sts":"0"} gives
                // true, {"sts":"1","msg":"Busy"} gives false with errorMsg "Busy", and a body with
                // neither key falls through to the final return false.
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
                        // getString throws when msg is absent, so a non-"0" sts without msg ends
                        // in the catch block and keeps the default message.
                        errorMsg = respJson.getString("msg");
                        return false;
                    }
                }
            } catch (Exception e) {
                // Network, I/O and JSON errors all end here as a plain false, with errorMsg left
                // unchanged.
                e.printStackTrace();
                return false;
            }
            return false;
        }

        protected void onPostExecute(final Boolean result) {
            if (result) {
                Log.wtf("Add Mech","Success");
                Toast.makeText(context,"Added mechanic to favorite list", Toast.LENGTH_SHORT).show();
                // The result is set but the activity stays open, so the user can add more drivers;
                // RESULT_OK reaches the caller when this screen closes.
                setResult(RESULT_OK);
            } else {
                // Only an exact, case-insensitive match with the errorAuthorization resource text
                // opens the session-expired flow; every other error is shown as an alert.
                if (errorMsg.equalsIgnoreCase(getString(R.string.errorAuthorization))) {
                    CommonHelper.showSessionExpired(context, SubAddMechanic.this);
                } else {
                    CommonHelper.showAlert(context, activity, errorMsg);
                }
            }
            // The dialog is dismissed after either branch has been handled.
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        }

    }




    /**
     * Downloads and parses the full driver list; isRefresh decides whether a modal dialog or the
     * swipe spinner shows progress.
     */
    private class TaskGetAllMechanicList extends AsyncTask<Void, Void, Boolean> {

        private Dialog dialog;
        private final Context context;
        private final Activity activity;
        boolean isRefresh = false;
        String errorMsg = getResources().getString(R.string.error_unknown);


        /**
         * Each task instance has its own list, so a reload builds a new list instead of appending
         * to the previous one.
         */
        ArrayList<ItemFavoriteMechanic> mItems = new ArrayList<ItemFavoriteMechanic>();

        public TaskGetAllMechanicList(Context context, Activity activity, boolean isRefresh) {
            this.context = context;
            this.activity = activity;
            this.isRefresh = isRefresh;
        }

        protected void onPreExecute() {
            if (!isRefresh) {
                dialog = ProgressDialogManager.build(context).show();
                dialog.show();
            }
        }

        protected Boolean doInBackground(Void... params) {
            try {
                OkHttpClient client = new OkHttpClient();
                final Request request = new Request.Builder().url(Constants.SERVER + "/api/alldrivers").get().addHeader("Content-Type", "application/json").addHeader("Accept", "application/json").addHeader("Token", CommonHelper.pref.getApiToken()).build();
                Response resp = client.newCall(request).execute();
                JSONObject respJson = new JSONObject(resp.body().string());

                if (!respJson.isNull("ResponseStatus")) {
                    JSONObject jsonException = respJson.getJSONObject("ResponseStatus");
                    if (!jsonException.isNull("Message")) {
                        errorMsg = jsonException.getString("Message");
                        return false;
                    }
                }
                // getJSONArray throws when "result" is missing or is not an array, and that counts
                // as a failure; an empty array just skips the loop.
                if (respJson.getJSONArray("result").length() > 0) {
                    JSONArray listJson = respJson.getJSONArray("result");
                    for (int posJson = 0; posJson < listJson.length(); posJson++) {
                        JSONObject itemJson = listJson.getJSONObject(posJson);

                        // Each field is read through the CommonHelper null-check helpers using the
                        // server's exact key spelling, such as "car_Plate", "photo_url" and
                        // "car_Type".
                        Integer  driverId = CommonHelper.jsonNullCheckInteger(itemJson,"driverId");
                        String  name = CommonHelper.jsonNullCheck(itemJson,"name");
                        String  ic = CommonHelper.jsonNullCheck(itemJson,"ic");
                        Integer  gender = CommonHelper.jsonNullCheckInteger(itemJson,"gender");
                        String  carPlate = CommonHelper.jsonNullCheck(itemJson,"car_Plate");
                        String  photoUrl = CommonHelper.jsonNullCheck(itemJson,"photo_url");
                        Integer  carType = CommonHelper.jsonNullCheckInteger(itemJson,"car_Type");
                        double distance = CommonHelper.jsonNullCheckDouble(itemJson,"distance");
                        Integer  currentDriverBookingDriverId = CommonHelper.jsonNullCheckInteger(itemJson,"currentDriverBookingDriverId");

                       mItems.add(new ItemFavoriteMechanic(driverId, name, ic, gender, carPlate, photoUrl, carType, distance, currentDriverBookingDriverId));
                    }
                }
                // Success still needs sts "0" after parsing. For example, three parsed drivers
                // with sts "1" are thrown away and the msg text, if present, is shown instead.
                if (!respJson.isNull("sts") && respJson.getString("sts").equals("0")) {
                    return true;
                }
                if (!respJson.isNull("msg")) {
                    errorMsg = respJson.getString("msg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        protected void onPostExecute(final Boolean result) {
            if (result) {
                // On success with zero drivers no adapter is set, so the ListView keeps whatever
                // adapter, and rows, it had before.
                if(mItems.size()> 0) {
                    ItemAdapter mItemAdapterDetails = new ItemAdapter(context, mItems);
                    mItemAdapterDetails.notifyDataSetChanged();
                    listViewAllMechanic.setAdapter(mItemAdapterDetails);
                }
            } else {
                if (errorMsg.equalsIgnoreCase(getString(R.string.errorAuthorization))) {
                    CommonHelper.showSessionExpired(context, SubAddMechanic.this);
                } else {
                    CommonHelper.showAlert(context, activity, errorMsg);
                }
            }
            // The swipe spinner is stopped on both success and failure; otherwise it would keep
            // spinning after a refresh.
            if (swipeRefreshLayout.isRefreshing())
                swipeRefreshLayout.setRefreshing(false);
            // A dialog exists only for non-refresh loads, so the dismiss is limited to that case.
            if (!isRefresh) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
            }
        }
    }

    /**
     * Binds the driver list to rows showing a photo, name and car plate, with a favorite icon and
     * a row click that opens the profile.
     */
    private class ItemAdapter extends BaseAdapter {
        ArrayList<ItemFavoriteMechanic> mItems;
        private Context context;

        class ViewHolder {
            public ImageView  ivMechanicPhoto;
            public TextView tvMechanicName;
            public TextView tvMechanicCarPlate;
            public ImageView ivFavorite;
        }

        public ItemAdapter(Context context, ArrayList<ItemFavoriteMechanic> items) {
            this.context = context;
            // The adapter keeps the list reference it is given; a new load creates a new adapter
            // rather than changing this list.
            mItems = items ;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the item id; the rows have no separate stable ids.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder;
            // A layout is inflated only when the ListView has no recycled view. The ViewHolder
            // stored in the tag saves repeating findViewById on reuse.
            if (convertView == null) {
                vi = LayoutInflater.from(context).inflate(R.layout.item_all_mechanic_list, parent, false);
                holder = new ViewHolder();
                holder.ivMechanicPhoto = (ImageView) vi.findViewById(R.id.ivMechanicPhoto);
                holder.tvMechanicName = (TextView) vi.findViewById(R.id.tvMechanicName);
                holder.tvMechanicCarPlate = (TextView) vi.findViewById(R.id.tvMechanicCarPlate);
                holder.ivFavorite = (ImageView) vi.findViewById(R.id.ivFavorite);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }
            final ItemFavoriteMechanic item = mItems.get(position);

            holder.tvMechanicName.setText(item.name);
            holder.tvMechanicCarPlate.setText(item.carPlate);
            if(!item.photoUrl.isEmpty()) {
                Picasso.with(context).load(item.photoUrl).into(holder.ivMechanicPhoto);
            } else {
                // a recycled row keeps the last photo: show the layout's default picture
                Picasso.with(context).cancelRequest(holder.ivMechanicPhoto);
                holder.ivMechanicPhoto.setImageResource(R.drawable.ic_profile);
            }
            // Both listeners are set again on every bind, so a recycled row always acts on the
            // item now at this position and not on the one it last showed.
            holder.ivFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap starts a new request, so repeated taps send one request each.
                    new TaskPostAddFavoriteMechanic(context, SubAddMechanic.this, item.driverId).execute();
                }
            });

            vi.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(context, SubMechanicProfile.class);
                    // The profile screen receives the driver id as an Integer extra under the key
                    // exMechanicId.
                    intent.putExtra("exMechanicId", item.driverId);
                    startActivity(intent);
                }
            });

            return vi;
        }
    }
}
