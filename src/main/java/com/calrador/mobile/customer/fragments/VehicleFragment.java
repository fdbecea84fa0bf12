/*
 * Shows the signed-in user's vehicles in a swipe-to-refresh list loaded from the server, and lets
 * the user open the add-vehicle screen or delete a vehicle. TaskGetVehicleList runs when the view
 * is created, on pull-to-refresh, and when the add screen returns RESULT_OK. It rebuilds mItems in
 * the background and, on success, wraps that list in a new ItemAdapter. Each row's delete icon
 * asks for confirmation and then runs TaskDeleteVehicle, which removes that row from the current
 * adapter's list when the server reports success. Both tasks send the stored API token as a
 * header, treat a ResponseStatus Message or a non-"0" sts as failure, and show a session-expired
 * prompt or an alert with the message.
 */
package com.calrador.mobile.customer.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.data.ItemVehicle;
import com.calrador.mobile.customer.subscreen.SubAddVehicle;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.FirebaseLog;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class VehicleFragment extends Fragment {

    /**
     * Prefix for the error logs written by both tasks' onPostExecute.
     */
    private final String TAG = "Vehicle Frag";
    /**
     * Sent with startActivityForResult and matched in onActivityResult; the Integer is unboxed
     * when compared with the int request code.
     */
    private final Integer REQUEST_ADD_VEHICLE = 100;

    SwipeRefreshLayout swipeRefreshLayout;

    TaskGetVehicleList mTaskGetVehicleList;
    ListView vehicleList;
    TextView tvNoResult;
    /**
     * Replaced by a new list at the start of every fetch and then handed to the new adapter, so
     * the adapter and this field hold the same list object until the next fetch.
     */
    ArrayList<ItemVehicle> mItems = new ArrayList<>();
    ItemAdapter adapter;

    @Override
    public void onResume(){
        super.onResume();

        // Redraws existing rows without refetching; adapter stays null until the first successful
        // fetch.
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Only the add-vehicle action is shown on this screen; the menu must contain all five
        // items, since findItem returns null for a missing id.
        menu.findItem(R.id.action_settings).setVisible(false);
        menu.findItem(R.id.action_add_vehicle).setVisible(true);
        menu.findItem(R.id.action_add_mechanic).setVisible(false);
        menu.findItem(R.id.action_edit_profile).setVisible(false);
        menu.findItem(R.id.action_save_profile).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent newPage;
        switch (item.getItemId()) {
            case R.id.action_add_vehicle:
                // The add screen's result comes back through onActivityResult with request code
                // 100.
                newPage = new Intent(getActivity(), SubAddVehicle.class);
                startActivityForResult(newPage, REQUEST_ADD_VEHICLE);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vehicle, container, false);

        // Without this the fragment's onPrepareOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);

        new FirebaseLog(getContext(),getActivity(),"FirebaseAnalytics_010","MyVehicleScreen");

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh mode shows no progress dialog; the swipe spinner serves as the indicator
                // and is stopped in onPostExecute.
                mTaskGetVehicleList = new TaskGetVehicleList(getActivity(), true);
                mTaskGetVehicleList.execute();
            }
        });

        vehicleList = (ListView) view.findViewById(R.id.vehicleList);
        tvNoResult = (TextView) view.findViewById(R.id.tvNoResult);

        // Cancels any earlier load before starting the initial one, which shows the blocking
        // progress dialog.
        if(mTaskGetVehicleList!=null){
            mTaskGetVehicleList.cancel(true);
        }
        mTaskGetVehicleList = new TaskGetVehicleList(getActivity(), false);
        mTaskGetVehicleList.execute();

        return view;
    }

    @Override
    public void onDestroyView() {
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the task does not
        // update views from a destroyed layout; onCancelled still dismisses its dialog.
        if(mTaskGetVehicleList!=null){
            mTaskGetVehicleList.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_ADD_VEHICLE){
            // Reloads only when the add screen reports success; a cancelled add leaves the list as
            // it is.
            if(resultCode == getActivity().RESULT_OK){

                if(mTaskGetVehicleList!=null){
                    mTaskGetVehicleList.cancel(true);
                }
                mTaskGetVehicleList = new TaskGetVehicleList(getActivity(), false);
                mTaskGetVehicleList.execute();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fetches the vehicle list off the main thread and shows it, or an error, on the main thread.
     */
    private class TaskGetVehicleList extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private Dialog dialog;
        /**
         * Kept as the message when nothing more specific is read, for example when the request or
         * JSON parsing throws.
         */
        String errorMsg =  getResources().getString(R.string.error_unknown);
        /**
         * True for pull-to-refresh, where no progress dialog is shown.
         */
        boolean isRefresh = false;

        public TaskGetVehicleList(Context c, boolean isRefresh) {
            this.context = c;
            this.isRefresh = isRefresh;
        }

        @Override
        protected void onPreExecute() {

            if(!isRefresh) {
                dialog = ProgressDialogManager.build(context).show();
                dialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Each fetch starts from an empty list, so rows from an earlier load are not
                // carried over.
                mItems = new ArrayList<>();
                OkHttpClient client = new OkHttpClient();

                MediaType mediaType = MediaType.parse("application/json");
                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/uservehicle/list")
                        .get()
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();
                Response response = client.newCall(request).execute();

                // The whole body is read as a string; a body that is not a JSON object throws and
                // ends in the catch, giving false with the default message.
                JSONObject responseData = new JSONObject(response.body().string());
                // A non-null Message under ResponseStatus counts as failure, and its text becomes
                // errorMsg; onPostExecute compares it with the authorization-error string.
                if (!responseData.isNull("ResponseStatus")) {
                    JSONObject responseStatus = responseData.getJSONObject("ResponseStatus");
                    if (!responseStatus.isNull("Message")) {
                        errorMsg = responseStatus.getString("Message");
                        return false;
                    }
                }

                // Rows are parsed before sts is checked, so a failing sts still leaves parsed rows
                // in mItems, but onPostExecute does not show them.
                if (!responseData.isNull("result")) {
                    JSONArray result = responseData.getJSONArray("result");
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject item = result.getJSONObject(i);
                        Integer userId = CommonHelper.jsonNullCheckInteger(item, "UserId");
                        Integer userVehicleId = CommonHelper.jsonNullCheckInteger(item, "UserVehicleId");
                        String carManufacturer = CommonHelper.jsonNullCheck(item, "Car_Manufacturer");
                        String carModel = CommonHelper.jsonNullCheck(item, "Car_Model");
                        String carPlate = CommonHelper.jsonNullCheck(item, "Car_Plate");
                        String remarks = CommonHelper.jsonNullCheck(item, "Remarks");
                        int carModelId = CommonHelper.jsonNullCheckInteger(item, "Car_Model_ID");

                        mItems.add(new ItemVehicle(userId, userVehicleId, carManufacturer, carModel, carPlate, remarks, carModelId));
                    }

                    // Success needs both a non-null result and sts "0". For example,
                    // {"result":[],"sts":"0"} returns true with zero rows, and the no-result text
                    // is shown. A missing sts returns false with the default message.
                    if (!responseData.isNull("sts")) {
                        if (responseData.getString("sts").equals("0")) {
                            return true;
                        } else {
                            errorMsg = responseData.getString("msg");
                        }
                    }
                }
            } catch (Exception ex) {
                // Exceptions are logged and swallowed; errorMsg keeps whatever value it had when
                // the exception was thrown.
                ex.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if(success) {

                // A new adapter is created on each success, replacing the one that onResume and
                // TaskDeleteVehicle use.
                adapter = new ItemAdapter(context, mItems);
                adapter.notifyDataSetChanged();
                vehicleList.setAdapter(adapter);
                // The no-result text is visible only for an empty list.
                if(mItems.size()>0) {
                    tvNoResult.setVisibility(View.GONE);
                } else {
                    tvNoResult.setVisibility(View.VISIBLE);
                }
            } else {
                // A case-insensitive match with the authorization-error text leads to the
                // session-expired flow instead of a plain alert.
                if(errorMsg.equalsIgnoreCase(getString(R.string.errorAuthorization))) {
                    CommonHelper.showSessionExpired(context,getActivity());
                } else {
                    CommonHelper.showAlert(context, getActivity(), errorMsg);
                }
                Log.e(TAG + " ErrorPost",errorMsg);
            }
            // The spinner is stopped in both modes, since the initial load may overlap a pull.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            if(!isRefresh) {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Only the dialog is cleaned up here; no list or view changes are made for a cancelled
            // load.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Binds vehicles to rows; it keeps a reference to the list it is given, not a copy.
     */
    private class ItemAdapter extends BaseAdapter {
        private Context _context;
        public ArrayList<ItemVehicle> mItems;

        public ItemAdapter(Context c, ArrayList<ItemVehicle> items) {
            _context = c;
            mItems = items;
        }

        /**
         * Swaps the list reference only; notifyDataSetChanged must follow for the rows to change.
         */
        public void setAdapterList(ArrayList<ItemVehicle> list){
            mItems = list;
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
            // IDs are positions, so they shift after a row is deleted.
            return position;
        }

        /****** Creates or reuses the row view for each vehicle *****/
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder;

            // Inflates and looks up the child views only when there is no recycled row; a recycled
            // row reuses the holder stored in its tag.
            if (convertView == null) {
                vi = LayoutInflater.from(_context).inflate(R.layout.item_vehicle_list, parent, false);

                holder = new ViewHolder();
                holder.tvCarModel = (TextView) vi.findViewById(R.id.tvCarModel);
                holder.tvCarPlate = (TextView) vi.findViewById(R.id.tvCarPlate);
                holder.ivDelete = (ImageView) vi.findViewById(R.id.ivDelete);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            // Guards get(position) against a null or empty list.
            if (mItems!=null && mItems.size() > 0) {
                final ItemVehicle item = mItems.get(position);
                holder.tvCarModel.setText(item.carModel);
                holder.tvCarPlate.setText(item.carPlate);

                // The listener is replaced on every bind, so a recycled row's icon targets the
                // vehicle and position it currently shows.
                holder.ivDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The question joins two resource strings around the quoted plate, for
                        // example: first text, then "ABC123", then second text.
                        String question = getResources().getString(R.string.dialogVehicleDelete1)+" \""+item.carPlate+"\" "+ getResources().getString(R.string.dialogVehicleDelete2);

                        final AlertDialog.Builder alert = new AlertDialog.Builder(_context);
                        // setCancelable(false) means the dialog closes only through Yes or No.
                        alert.setMessage(question).setCancelable(
                                false).setPositiveButton(
                                getString(R.string.btnYes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int whichButton) {
                                        // Passes the position captured at bind time, so the task
                                        // can remove that row after the server deletes it.
                                        TaskDeleteVehicle delVh = new TaskDeleteVehicle(_context,item.userVehicleId,position);
                                        delVh.execute();
                                    }

                                })
                                .setNegativeButton(
                                        getResources()
                                                .getString(R.string.btnNo),
                                        new DialogInterface.OnClickListener() {
                                            // No does nothing beyond closing the dialog.
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                            }
                                        });
                        final AlertDialog deleteDialog = alert.create();
                        deleteDialog.show();
                    }
                });
            }
            return vi;
        }

        class ViewHolder {
            public TextView tvCarManufacturer;
            public TextView tvCarModel;
            public TextView tvCarPlate;
            public ImageView ivDelete;
        }
    }

    /**
     * Deletes one vehicle on the server, then removes its row locally on success.
     */
    private class TaskDeleteVehicle extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private Dialog dialog;
        String errorMsg =  getResources().getString(R.string.error_unknown);
        Integer UserVehicleId;
        /**
         * The index of the row to remove from the adapter's list on success.
         */
        Integer position = null;

        public TaskDeleteVehicle(Context c, Integer userVehicleId, Integer pos) {
            this.context = c;
            this.UserVehicleId = userVehicleId;
            this.position = pos;
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialogManager.build(context).show();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try{
                OkHttpClient client = new OkHttpClient();
                JSONObject json = new JSONObject();
                // The request body is {"UserVehicleId": id}, posted as JSON.
                json.put("UserVehicleId",UserVehicleId);

                MediaType mediaType = MediaType.parse("application/json");

                RequestBody body = RequestBody.create(mediaType, json.toString());

                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/uservehicle/delete")
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();

                Response response = client.newCall(request).execute();

                JSONObject responseData = new JSONObject(response.body().string());
                // Applies the same failure rules as the list fetch: a ResponseStatus Message fails
                // first, then sts must be "0".
                if (!responseData.isNull("ResponseStatus")) {
                    JSONObject responseStatus = responseData.getJSONObject("ResponseStatus");
                    if (!responseStatus.isNull("Message")) {
                        errorMsg = responseStatus.getString("Message");
                        return false;
                    }
                }

                if (!responseData.isNull("sts")) {
                    if (responseData.getString("sts").equals("0")) {
                        return true;
                    } else {
                        errorMsg = responseData.getString("msg");
                    }
                }

            } catch(Exception ex){
                ex.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                // The success text is a literal here, unlike the resource strings used elsewhere.
                Toast.makeText(context,"Vehicle removed",Toast.LENGTH_SHORT).show();
                // intValue makes this call remove(int), which deletes by index, rather than
                // remove(Object) with the Integer; for example, position 2 removes the third row.
                adapter.mItems.remove(position.intValue());
                adapter.notifyDataSetChanged();
            } else {
                if(errorMsg.equalsIgnoreCase(getString(R.string.errorAuthorization))) {
                    CommonHelper.showSessionExpired(context,getActivity());
                } else {
                    CommonHelper.showAlert(context, getActivity(), errorMsg);
                }
                Log.e(TAG + " ErrorPost",errorMsg);
            }

            // The dialog is dismissed after either outcome, once the result has been shown.
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }
}
