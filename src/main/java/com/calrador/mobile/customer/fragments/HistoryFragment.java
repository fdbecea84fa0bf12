/*
 * Loads the customer's booking history from the server and shows it in two lists: bookings with
 * status 0, 1 or 2 go to the current list, and every other booking goes to the past list. A
 * TaskGetHistory fetch starts when the view is created, on pull-to-refresh, and when the
 * booking-confirmed screen returns RESULT_OK. Each start first cancels the task held in
 * mTaskGetHistory, so only one fetch is live. The task parses the JSON in the background, then
 * splits the items and binds an ItemAdapter per list on the UI thread; on failure it shows an
 * alert with the server message. Tapping a current row opens SubBookingConfirmed for a result, and
 * tapping a past row opens SubRecordDetails.
 */
package com.calrador.mobile.customer.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.data.ItemHistory;
import com.calrador.mobile.customer.subscreen.SubBookingConfirmed;
import com.calrador.mobile.customer.subscreen.SubRecordDetails;
import com.calrador.mobile.customer.utilities.FirebaseLog;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.calrador.mobile.customer.utilities.CommonHelper.formatDateTimeStr;
import static com.calrador.mobile.customer.utilities.CommonHelper.jsonNullCheck;
import static com.calrador.mobile.customer.utilities.CommonHelper.jsonNullCheckDouble;
import static com.calrador.mobile.customer.utilities.CommonHelper.jsonNullCheckInteger;
import static com.calrador.mobile.customer.utilities.CommonHelper.pref;

public class HistoryFragment extends Fragment {

    /**
     * The same code is passed to startActivityForResult in the adapter's click handler and checked
     * in onActivityResult, so both places must keep using this field.
     */
    private final Integer REQUEST_BOOKING_CONFIRMED = 101;
    SwipeRefreshLayout swipeRefreshLayout;
    ListView listViewCurrent;
    ListView listViewPast;
    /**
     * Holds the most recent fetch so the next start, or onDestroyView, can cancel it; a cancelled
     * AsyncTask runs onCancelled instead of onPostExecute, so a stale fetch cannot overwrite the
     * lists.
     */
    TaskGetHistory mTaskGetHistory;
    /**
     * Static, so it is shared across instances; onPostExecute resets it to false after every load
     * that finishes, whether it succeeded or failed.
     */
    public static boolean historyUpdated;

    public HistoryFragment() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the booking-confirmed screen reloads the lists. Other request
        // codes and cancelled results go straight to super. The reload passes isRefresh false, so
        // it shows the progress dialog.
        if (requestCode == REQUEST_BOOKING_CONFIRMED) {
            if (resultCode == Activity.RESULT_OK) {
                if (mTaskGetHistory != null) mTaskGetHistory.cancel(true);

                mTaskGetHistory = new TaskGetHistory(getContext(), getActivity(), false);
                mTaskGetHistory.execute((Void) null);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        // Built only for its constructor's side effect; the instance is not kept.
        new FirebaseLog(getContext(), getActivity(), "FirebaseAnalytics_007", "RecordListScreen");

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        listViewCurrent = (ListView) view.findViewById(R.id.listViewCurrent);
        listViewPast = (ListView) view.findViewById(R.id.listViewPast);

        // A swipe reload passes isRefresh true, so no progress dialog appears; the swipe spinner
        // itself is stopped at the end of onPostExecute.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mTaskGetHistory != null) mTaskGetHistory.cancel(true);

                mTaskGetHistory = new TaskGetHistory(getActivity(), getActivity(), true);
                mTaskGetHistory.execute((Void) null);
            }
        });

        // The field is null on first creation, but it still holds the old task if the view is
        // recreated on the same fragment instance.
        if (mTaskGetHistory != null) mTaskGetHistory.cancel(true);

        mTaskGetHistory = new TaskGetHistory(getActivity(), getActivity(), false);
        mTaskGetHistory.execute((Void) null);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending fetch so its result is not applied to list views that are being torn
        // down.
        if (mTaskGetHistory != null) mTaskGetHistory.cancel(true);
        super.onDestroyView();
    }

    public void showAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Because setCancelable is false, the back button does not close the alert; only the OK
        // button, whose listener does nothing beyond closing it, does.
        builder.setMessage(msg).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Renders one list of ItemHistory rows. isCurrentRecord decides both what the status column
     * shows and which screen a tap opens.
     */
    private class ItemAdapter extends BaseAdapter {
        private Context context;
        boolean isCurrentRecord = false;

        ArrayList<ItemHistory> mItems;

        public ItemAdapter(Context c, ArrayList<ItemHistory> items, boolean isCurrentRecord) {
            context = c;
            mItems = items;
            this.isCurrentRecord = isCurrentRecord;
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
            // Row position doubles as the id, so ids are not stable across reloads.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Inflates and caches the three TextViews on the first use of a row view; recycled
            // views reuse the holder stored in the tag instead of calling findViewById again.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity().getBaseContext()).inflate(R.layout.item_history, viewGroup, false);
                holder = new ViewHolder();
                holder.tvCarPlate = (TextView) convertView.findViewById(R.id.tvCarPlate);
                holder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
                holder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);

                convertView.setTag(holder); //bind the holder object to the tag so we can get it back later on
            } else {
                //get the holder back
                holder = (ViewHolder) convertView.getTag();
            }

            final ItemHistory item = mItems.get(i);

            // The switch has only a default branch, so every booking status is rendered the same
            // way.
            switch (item.bookingStatus) {
                default:
                    holder.tvCarPlate.setText(item.clientCarPlate);
                    // A non-empty voucher shows discountedPrice, otherwise packagePrice, both to
                    // two decimals; for example a packagePrice of 45.5 with no voucher shows "RM
                    // 45.50".
                    if (!TextUtils.isEmpty(item.voucher))
                        holder.tvPrice.setText("RM " + String.format("%.2f", item.discountedPrice));
                    else
                        holder.tvPrice.setText("RM " + String.format("%.2f", item.packagePrice));

                    // Current rows show the formatted booking date and time in green. Past rows
                    // show the status text in white, and both colours are set each time because
                    // recycled views keep the previous row's colours.
                    if (isCurrentRecord) {
                        holder.tvStatus.setText(item.bookingDateTimeStr);
                        holder.tvPrice.setTextColor(ContextCompat.getColor(context, R.color.materialLightGreen));
                        holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.materialLightGreen));
                    } else {
                        holder.tvStatus.setText(item.bookingStatusStr);
                        holder.tvPrice.setTextColor(ContextCompat.getColor(context, R.color.white));
                        holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.white));
                    }

                    // The listener is replaced on every bind so a recycled view never opens the
                    // booking of the row it showed before; it captures the final item for this
                    // position.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isCurrentRecord) {
                                // Passes the booking's status text as "exBookingStatus". A
                                // RESULT_OK from this screen triggers a reload through
                                // onActivityResult.
                                Intent i = new Intent(context, SubBookingConfirmed.class);
                                i.putExtra("bookingId", item.bookingId);
                                i.putExtra("exBookingStatus", item.bookingStatusStr);
                                startActivityForResult(i, REQUEST_BOOKING_CONFIRMED);
                            } else {
                                Intent i = new Intent(context, SubRecordDetails.class);
                                i.putExtra("bookingId", item.bookingId);
                                startActivity(i);
                            }
                        }
                    });

                    break;
            }

            return convertView;
        }

        class ViewHolder {
            public TextView tvStatus;
            public TextView tvCarPlate;
            public TextView tvPrice;
        }
    }

    /**
     * doInBackground fills mItems and reports success; onPostExecute runs on the UI thread and is
     * the only place that reads mItems, so the lists change only there.
     */
    private class TaskGetHistory extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final Activity activity;
        private Dialog dialog;
        /**
         * Read through getResources when the task is built, so the fragment must be attached at
         * that point. This default message stays in place when an exception occurs or when the
         * response carries no message.
         */
        String errorMsg = getResources().getString(R.string.error_unknown);
        boolean isRefresh = false;
        ArrayList<ItemHistory> mItems = new ArrayList<>();

        public TaskGetHistory(Context context, Activity activity, boolean isRefresh) {
            this.context = context;
            this.activity = activity;
            this.isRefresh = isRefresh;
        }

        @Override
        protected void onPreExecute() {
            // The dialog exists only for non-refresh loads and stays null otherwise, which is why
            // every dismiss checks for null.
            if (!isRefresh) {
                dialog = ProgressDialogManager.build(context).show();
                dialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                OkHttpClient client = new OkHttpClient();

                MediaType JSON = MediaType.parse("application/json");

                String url = Constants.SERVER + "/api/getservicerecords";

                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", pref.getApiToken())
                        .build();

                Response response = client.newCall(request).execute();

                // The whole body is read into a string and parsed; any network, I/O or JSON error
                // falls to the catch and returns false with the current errorMsg.
                JSONObject object = new JSONObject(response.body().string());
                // A non-null ResponseStatus.Message counts as an error: its text becomes the alert
                // message and parsing stops before any items are read.
                if (!object.isNull("ResponseStatus")) {
                    JSONObject json = object.getJSONObject("ResponseStatus");
                    if (!json.isNull("Message")) {
                        errorMsg = json.getString("Message");
                        return false;
                    }
                }

                // getJSONArray throws if "result" is missing, and that also ends in the catch as a
                // failure.
                if (object.getJSONArray("result").length() > 0) {
                    JSONArray jsonArray = object.getJSONArray("result");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);

                        Integer bookingId = jsonNullCheckInteger(json, "bookingId");
                        Integer bookingStatus = jsonNullCheckInteger(json, "booking_status");
                        String bookingStatusStr = jsonNullCheck(json, "booking_statusstr");
                        String bookingDateTime = jsonNullCheck(json, "booking_datetime");
                        String bookingDateTimeStr = jsonNullCheck(json, "booking_datetimestr");
                        Integer driverRating = jsonNullCheckInteger(json, "driver_rating");
                        String clientCarPlate = jsonNullCheck(json, "client_carplate");
                        String priceStr = jsonNullCheck(json, "pricestr");
                        String packageName = jsonNullCheck(json, "package_name");

                        double packagePrice = jsonNullCheckDouble(json, "package_price");
                        String voucher = jsonNullCheck(json, "voucher");
                        double discountedPrice = jsonNullCheckDouble(json, "discounted_price");
                        double bookingPrice = jsonNullCheckDouble(json, "booking_price");

                        // The display date goes through formatDateTimeStr before it is stored,
                        // while the raw booking_datetime value is kept alongside it.
                        ItemHistory item = new ItemHistory(bookingId, bookingStatus, bookingStatusStr, bookingDateTime, formatDateTimeStr(bookingDateTimeStr), driverRating, clientCarPlate, priceStr, packageName, packagePrice, bookingPrice, voucher, discountedPrice);
                        mItems.add(item);
                    }
                }

                // Success needs sts to equal the string "0". Items parsed under any other sts are
                // discarded, because onPostExecute reads them only on success; in that case a
                // non-null msg replaces the error text.
                if (!object.isNull("sts")) {
                    if (object.getString("sts").equals("0"))
                        return true;
                }
                if (!object.isNull("msg")) {
                    errorMsg = object.getString("msg");
                }
                return false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                ArrayList<ItemHistory> mItemsCurr = new ArrayList<>();
                ArrayList<ItemHistory> mItemsPast = new ArrayList<>();
                for (int i = 0; i < mItems.size(); i++) {
                    ItemHistory item = mItems.get(i);
                    switch (item.bookingStatus) {
                        default:
                            // For example, a status of 2 puts the booking in the current list and
                            // a status of 3 in the past list.
                            if (item.bookingStatus == 0 || item.bookingStatus == 1 || item.bookingStatus == 2) {
                                mItemsCurr.add(item);
                            } else {
                                mItemsPast.add(item);
                            }
                            break;
                    }
                }

                // The current list gets isCurrentRecord true, so its rows open the
                // booking-confirmed screen; the past adapter below gets false.
                ItemAdapter adapter = new ItemAdapter(getActivity(), mItemsCurr, true);
                adapter.notifyDataSetChanged();
                listViewCurrent.setAdapter(adapter);

                Log.wtf("Current", "curr <> " + mItemsCurr.size());

                adapter = new ItemAdapter(getActivity(), mItemsPast, false);
                adapter.notifyDataSetChanged();
                listViewPast.setAdapter(adapter);
            } else {
                showAlert(errorMsg);
            }

            // The swipe spinner is stopped whether the load succeeded or failed.
            if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
            // Only non-refresh loads created a dialog, so only they dismiss one.
            if (!isRefresh && dialog != null && dialog.isShowing()) dialog.dismiss();

            historyUpdated = false;
        }

        @Override
        protected void onCancelled() {
            // On cancellation only the dialog is closed; the lists, the swipe spinner and
            // historyUpdated are left as they were.
            if (!isRefresh && dialog != null && dialog.isShowing()) dialog.dismiss();
        }
    }
}
