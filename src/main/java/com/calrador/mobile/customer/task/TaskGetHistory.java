/*
 * Fetches the user's service records from "/api/getservicerecords" on a background thread and
 * hands them to a listener on the main thread as ItemHistory objects. onPreExecute shows a
 * progress dialog unless isRefresh is set. doInBackground sends the GET with the stored API token,
 * fills mItems and may replace errorMsg. onPostExecute then either passes the list to the listener
 * or shows a session-expired or generic alert, and dismisses the dialog last. As an AsyncTask,
 * each instance runs at most once.
 */
package com.calrador.mobile.customer.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.data.ItemHistory;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskGetHistory extends AsyncTask<Void, Void, Boolean> {

    private Dialog dialog;
    private Context context = null;
    private Activity activity = null;

    /**
     * Leaves the listener, context and errorMsg unset, but the callbacks read all three, so a task
     * that will be executed needs the four-argument constructor.
     */
    public TaskGetHistory() {

    }
    public TaskGetHistory(OnTaskResponseListener listener, Context context, Activity activity, boolean isRefresh) {
        TAG = context.getClass().getSimpleName();
        mResponseListener = listener;
        // This default message survives only when no server message replaces it, for example when
        // a network or JSON exception is caught.
        errorMsg = context.getString(R.string.error_unknown);
        this.context = context;
        this.activity = activity;
        this.isRefresh = isRefresh;
    }

    OnTaskResponseListener mResponseListener;
    String errorMsg, TAG;
    /**
     * When true, no progress dialog is shown or dismissed.
     */
    boolean isRefresh = false;

    public interface OnTaskResponseListener {
        public void OnTaskGetHistoryResponseListener(ArrayList<ItemHistory> items);
    }

    /**
     * Filled on the worker thread and read in onPostExecute, which AsyncTask runs only after
     * doInBackground has returned.
     */
    ArrayList<ItemHistory> mItems = new ArrayList<>();

    @Override
    protected void onPreExecute() {
        if(!isRefresh) {
            dialog = ProgressDialogManager.build(context).show();
            dialog.show();
        }
        super.onPreExecute();

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {

            JSONObject jsonObject;
            JSONArray jsonArray;
            Response response;


            OkHttpClient client = new OkHttpClient();
            // A shared builder from Constants is preferred when it exists. Otherwise the default
            // client built above is used.
            OkHttpClient.Builder clientBuilder = Constants.getOkHttpClientBuilder();
            if (clientBuilder != null)
                client = clientBuilder.build();


            MediaType JSON = MediaType.parse("application/json");


            // The Token header carries the API token held in preferences, which ties the records
            // to the logged-in user.
            Request request = new Request.Builder()
                    .url(Constants.SERVER + "/api/getservicerecords")
                    .get()

                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .addHeader("Token", CommonHelper.pref.getApiToken())
                    .build();
            response = client.newCall(request).execute();
            jsonObject = new JSONObject(response.body().string());

            // A ResponseStatus object with a Message wins over everything else: the task fails
            // with that text even if records are present.
            if (!jsonObject.isNull("ResponseStatus")) {
                JSONObject objStatus = jsonObject.getJSONObject("ResponseStatus");
                if (!objStatus.isNull("Message")) {
                    errorMsg = objStatus.getString("Message");
                    return false;
                }
            }
            // getJSONArray throws when "result" is missing or not an array. The catch below then
            // turns this into a failure with the default message. An empty array adds no items.
            if(jsonObject.getJSONArray("result").length() > 0 ) {
                jsonArray = jsonObject.getJSONArray("result");

                for (int i =0; i < jsonArray.length(); i++ ) {

                    JSONObject j = jsonArray.getJSONObject(i);
                    Integer bookingId = CommonHelper.jsonNullCheckInteger(j, "bookingId");
                    Integer booking_status = CommonHelper.jsonNullCheckInteger(j, "booking_status");
                    String booking_statusstr = CommonHelper.jsonNullCheck(j, "booking_statusstr");
                    String booking_datetime = CommonHelper.jsonNullCheck(j, "booking_datetime");
                    String booking_datetimestr = CommonHelper.jsonNullCheck(j, "booking_datetimestr");
                    Integer driver_rating = CommonHelper.jsonNullCheckInteger(j, "driver_rating");
                    String client_carplate = CommonHelper.jsonNullCheck(j, "client_carplate");
                    String price = CommonHelper.jsonNullCheck(j, "pricestr");
                    String package_name = CommonHelper.jsonNullCheck(j, "package_name");
                    double package_price = CommonHelper.jsonNullCheckDouble(j, "package_price");
                    String voucher = CommonHelper.jsonNullCheck(j, "voucher");
                    double discounted_price = CommonHelper.jsonNullCheckDouble(j, "discounted_price");
                    double booking_price = CommonHelper.jsonNullCheckDouble(j, "booking_price");

                    // Only the display date string goes through formatDateTimeStr, and the raw
                    // booking_datetime is kept as is. The constructor takes booking_price before
                    // voucher, unlike the order of parsing above.
                    ItemHistory itemHistory = new ItemHistory(bookingId,booking_status,booking_statusstr,booking_datetime,
                            CommonHelper.formatDateTimeStr(booking_datetimestr),driver_rating,
                            client_carplate,price,package_name,package_price,booking_price,voucher,discounted_price);
                    mItems.add(itemHistory);

                }
            }

            // Success needs "sts" to be the string "0". For example, sts "1" with msg "No data"
            // fails with "No data", and if neither key is present the task fails with the default
            // message even though mItems may already hold records.
            if (!jsonObject.isNull("sts") && jsonObject.getString("sts").equals("0")) {
                return true;
            } else if (!jsonObject.isNull("msg")) {
                errorMsg = jsonObject.getString("msg");
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

        return false;
    }

    @Override
    protected void onPostExecute(final Boolean result) {

        if (result) {
            mResponseListener.OnTaskGetHistoryResponseListener(mItems);
        } else {
            // A case-insensitive match with the errorAuthorization resource text is what sends the
            // user to the session-expired flow instead of a plain alert.
            if (errorMsg.equalsIgnoreCase(context.getString(R.string.errorAuthorization))) {
                CommonHelper.showSessionExpired(context, activity);
            } else {
                CommonHelper.showAlert(context, activity, errorMsg);
            }
            Log.e(TAG +" ErrorPost", errorMsg);
        }

        // The dialog is dismissed after the listener or alert has run, and only in the non-refresh
        // mode that created it.
        if(!isRefresh){
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
