/*
 * Loads one mechanic's profile by id from the server and fills in the name, phone, description,
 * rating, photo and a list of feedback texts. onCreate reads the id extra and calls
 * initializeForm, which binds the views before starting TaskGetMechanicById, since that task's
 * onPostExecute writes into them. The task keeps every parsed value in its own fields and hands
 * its feedback list to ItemAdapter, which backs the ListView. onDestroy cancels the task and
 * closes its progress dialog.
 */
package com.calrador.mobile.customer.subscreen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubMechanicProfile extends AppCompatActivity {

    String mMechanicName;
    Integer mMechanicId;
    String mMechanicPhone;
    String mBookingStatus;
    String mServiceLocation;

    TextView tvRating;
    TextView tvMechanicName;
    TextView tvMechanicPhone;
    TextView tvMechanicDesc;
    ImageView ivMechanicProfile;
    ListView listViewFeedback;
    /**
     * Set in initializeForm, which onCreate always calls, and used again in onDestroy.
     */
    TaskGetMechanicById taskGetMechanicById;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_mechanic_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.layoutToolbar).findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Bundle extras = getIntent().getExtras();
        // Without extras mMechanicId stays null and the request URL ends in the text "null"; with
        // extras but no such key, getInt gives 0.
        if (extras != null) {
            this.mMechanicId = extras.getInt("exMechanicId");
        }
        initializeForm();
    }

    /**
     * After cancel(true) onPostExecute does not run, so its dialog dismissal is skipped; the
     * dialog is closed here instead.
     */
    @Override
    protected void onDestroy() {
        // a request still running when the screen goes is dropped with its progress dialog
        taskGetMechanicById.cancel(true);
        if (taskGetMechanicById.dialog != null && taskGetMechanicById.dialog.isShowing()) {
            taskGetMechanicById.dialog.dismiss();
        }
        super.onDestroy();
    }

    private void initializeForm() {
        tvRating = (TextView) findViewById(R.id.tvRating);
        tvMechanicName = (TextView) findViewById(R.id.tvMechanicName);
        tvMechanicPhone = (TextView) findViewById(R.id.tvMechanicPhone);
        tvMechanicDesc = (TextView) findViewById(R.id.tvMechanicDesc);
        ivMechanicProfile = (ImageView) findViewById(R.id.ivMechanicProfile);
        listViewFeedback = (ListView) findViewById(R.id.listViewFeedback);
        // The views are looked up first because the task's onPostExecute writes straight into
        // these fields.
        taskGetMechanicById = new TaskGetMechanicById(this, this, this.mMechanicId);
        taskGetMechanicById.execute();
    }

    private class TaskGetMechanicById extends AsyncTask<Void, Void, Boolean> {

        /**
         * Generic message kept when the call throws or the response has neither
         * ResponseStatus.Message nor msg.
         */
        String errorMsg = getResources().getString(R.string.error_unknown);

        // in parameters
        Integer inMechanicId;
        /**
         * Filled in doInBackground and handed by reference to ItemAdapter on success.
         */
        List<String> feedbackItems = new ArrayList<>();

        /**
         * Parsed from the response's result object; of these, only name, phone, desc, photoUrl and
         * userRating are shown.
         */
        Integer driverId;
        String name, ic, photoUrl;
        double distance;
        Integer currentDriverBookingDriverId;
        String phone;
        Integer userRating;
        String desc;

        private final Context context;
        private final Activity activity;
        private Dialog dialog;

        public TaskGetMechanicById(Context context, Activity activity, Integer inMechanicId) {
            this.context = context;
            this.activity = activity;
            this.inMechanicId = inMechanicId;
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialogManager.build(context).show();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The outcome is decided in this order: a ResponseStatus with a Message fails with
            // that message; the result fields are parsed next, whatever sts says; an sts of
            // exactly "0" succeeds; anything else fails, using msg when present.
            try {

                OkHttpClient client = new OkHttpClient();

                MediaType.parse("application/json");

                // GET to the profile endpoint with the mechanic id as the last path segment,
                // authenticated by the stored API token in the Token header.
                Request requestDetail = new Request.Builder()
                        .url(Constants.SERVER + "/api/getdriverprofile/" + inMechanicId)
                        .get()
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();

                Response responseDetail = client.newCall(requestDetail).execute();

                // A body that is not a JSON object throws here and ends in the catch with the
                // default message.
                JSONObject jsonRoot = new JSONObject(responseDetail.body().string());

                if (!jsonRoot.isNull("ResponseStatus")) {
                    JSONObject objectResponse = jsonRoot.getJSONObject("ResponseStatus");
                    if (!objectResponse.isNull("Message")) {
                        errorMsg = objectResponse.getString("Message");
                        return false;
                    }
                }

                if (!jsonRoot.isNull("result")) {
                    JSONObject objectResult = jsonRoot.getJSONObject("result");
                    driverId = CommonHelper.jsonNullCheckInteger(objectResult, "driverId");
                    name = CommonHelper.jsonNullCheck(objectResult, "name");
                    ic = CommonHelper.jsonNullCheck(objectResult, "ic");
                    photoUrl = CommonHelper.jsonNullCheck(objectResult, "photo_url");
                    distance = CommonHelper.jsonNullCheckDouble(objectResult, "distance");
                    currentDriverBookingDriverId = CommonHelper.jsonNullCheckInteger(objectResult, "currentDriverBookingDriverId");
                    phone = CommonHelper.jsonNullCheck(objectResult, "phone");
                    userRating = CommonHelper.jsonNullCheckInteger(objectResult, "UserRating");
                    desc = CommonHelper.jsonNullCheck(objectResult, "description");

                    // Each array element is read with getString, so non-string entries are coerced
                    // to their text form.
                    if (!objectResult.isNull("Feedbacks_list") && objectResult.getJSONArray("Feedbacks_list").length() > 0) {
                        JSONArray feedbackArr = objectResult.getJSONArray("Feedbacks_list");

                        for (int i = 0; i < feedbackArr.length(); i++) {
                            String feedbackItem = feedbackArr.getString(i);
                            feedbackItems.add(feedbackItem);
                        }
                    }
                }

                // sts must be present and equal the string "0"; a non-string sts is coerced by
                // getString before the comparison.
                if (!jsonRoot.isNull("sts") && jsonRoot.getString("sts").equals("0")) {
                    return true;
                }
                if (!jsonRoot.isNull("msg")) {
                    errorMsg = jsonRoot.getString("msg");
                }
            } catch (Exception e) {
                // Only printed; a failure partway through parsing can leave some profile fields
                // set while the task reports failure.
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {

                // A rating of 0 leaves the rating view's existing text unchanged.
                if (userRating != 0) {
                    tvRating.setText("Rating  " + userRating);
                }

                tvMechanicName.setText(name);
                tvMechanicPhone.setText(phone);
                tvMechanicDesc.setText(desc);

                // Picasso is used only for a non-empty URL; otherwise the image view keeps
                // whatever it already showed.
                if (!photoUrl.isEmpty()) {
                    Picasso.with(context).load(photoUrl).noFade().into(ivMechanicProfile);
                }

                // The adapter shares the task's list, so the ListView shows the feedback parsed
                // above in the server's order.
                final ItemAdapter adapter = new ItemAdapter(context, feedbackItems);
                adapter.notifyDataSetChanged();
                listViewFeedback.setAdapter(adapter);
                System.out.println("<ImageList>"+feedbackItems+"<Size>"+feedbackItems.size());

            } else {
                // A case-insensitive match with the authorization error string shows the
                // expired-session flow instead of a plain alert.
                if (errorMsg.equalsIgnoreCase(getString(R.string.errorAuthorization))) {
                    CommonHelper.showSessionExpired(context, activity);
                } else {
                    CommonHelper.showAlert(context, activity, errorMsg);
                }
                Log.e(getLocalClassName(), errorMsg);
            }
            // Dismissed on both the success and the failure path.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Presents each feedback string as one row of item_mechanic_feedback, reading straight from
     * the list it was given.
     */
    private class ItemAdapter extends BaseAdapter {
        List<String> mItems;

        private Context context;

        public ItemAdapter(Context c, List<String> items) {
            context = c;
            mItems = items;
        }

        public int getCount() {
            return mItems.size();
        }

        public Object getItem(int position) {
            return mItems.get(position);
        }

        public long getItemId(int position) {
            // The position doubles as the id, since the feedback strings carry no id of their own.
            return position;
        }

        // create or reuse a row view for each feedback item
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            // Only a new row is inflated and given a ViewHolder; a recycled row reuses the holder
            // stored in its tag, so every row has to be created through this branch first.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(R.layout.item_mechanic_feedback, parent, false);
                holder = new ViewHolder();

                //Referencing Items
                holder.tvContent = (TextView) row.findViewById(R.id.tvContent);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String item = mItems.get(position);

            //Passing values to the ViewHolder
            holder.tvContent.setText(item);

            return row;
        }

        // ViewHolder pattern to avoid repeated view lookups
        class ViewHolder {
            public TextView tvContent;
        }
    }
}
