/*
 * Shows one promotion's title, date, text and photo. The content comes either straight from the
 * caller's extras or, when a positive newsId is passed, from the news endpoint. onCreate reads the
 * extras into the m-fields and, without a positive id, calls setData at once. Otherwise
 * TaskGetPromotionDetails overwrites those fields in the background and calls setData when the
 * response counts as a success. setData alone fills the views, so it must run after onCreate has
 * looked them up.
 */
package com.calrador.mobile.customer.subscreen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.data.ItemOilPackage;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.FirebaseLog;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class SubPromotionDetails extends AppCompatActivity {

    TextView tvTitle, tvDate, tvContent;
    String mTitle = "", mDate = "";
    String mContent = "", mPhoto = "";

    int mNewsId;

    ImageView ivContentImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.sub_promotion_details);

        new FirebaseLog(SubPromotionDetails.this, SubPromotionDetails.this, "FirebaseAnalytics_003", "PromotionDetailsScreen");

        // add toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.layoutToolbar).findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // add back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // display the logo on toolbar
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // if back button is pressed, then finish the Activity
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // read the promotion details passed in by the caller
        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            // A missing string extra becomes null here, replacing the empty-string defaults;
            // setData guards only the photo path against null.
            mTitle = extras.getString("exTitle");
            mDate = extras.getString("exDate");
            mContent = extras.getString("exContent");
            mPhoto = extras.getString("exPhoto");
            // A missing newsId reads as 0, which selects the extras-only path below.
            mNewsId = extras.getInt("newsId");
        }

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvContent = (TextView) findViewById(R.id.tvContent);
        ivContentImage = (ImageView) findViewById(R.id.ivContentImage);

        // A zero or negative id means the caller already passed the content, so nothing is
        // fetched. An error while filling the views is sent to Crashlytics and printed, and the
        // screen stays open.
        if (mNewsId <= 0)
        {
            try {

                setData();

            } catch (Exception e) {
                Crashlytics.logException(new Exception(e.toString()));
                e.printStackTrace();
            }

        } else {
            // The thread pool executor lets this task run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            new TaskGetPromotionDetails(SubPromotionDetails.this, SubPromotionDetails.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    //region -- Methods

    private void setData() {
        // The photo is requested only for a non-empty path, and noFade shows it without the
        // fade-in.
        if ((mPhoto != null) && (!mPhoto.isEmpty())) {
            Picasso.with(SubPromotionDetails.this).
                    load(mPhoto).noFade().into(ivContentImage);
        }

        tvTitle.setText(mTitle);
        tvDate.setText(mDate);
        tvContent.setText(mContent);
    }

    //endregion

    //region - TaskGetPromotionDetails()

    private class TaskGetPromotionDetails extends AsyncTask<Void,Void,Boolean> {

        private final Activity activity;
        private final Context context;

        String errorMsg = getResources().getString(R.string.error_unknown);
        private Dialog dialog;

        String inCarModel;

        HashMap< String, ArrayList<ItemOilPackage> > mapper;
        LinkedHashSet<String> uniqueTypes;

        // constructor
        public TaskGetPromotionDetails(Context context, Activity activity) {

            this.context = context;
            this.activity = activity;
        }

        protected void onPreExecute(){

            dialog = ProgressDialogManager
                    .build(context)
                    .show();
            dialog.show();
        }

        /**
         * Runs off the UI thread and writes the outer m-fields directly; setData reads them again
         * only from onPostExecute, after this method has returned.
         */
        protected Boolean  doInBackground(Void... voids) {

            try {
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/news/" + mNewsId)
                        .get()
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();

                Response response = client.newCall(request).execute();
                String content = response.body().string();
                JSONObject jsonObj = new JSONObject(content);

                // get error message if any
                if (!jsonObj.isNull("ResponseStatus")) {
                    JSONObject responseStatus = jsonObj.getJSONObject("ResponseStatus");
                    if (!responseStatus.isNull("Message")) {
                        errorMsg = responseStatus.getString("Message");
                        return false;
                    }
                }

                // check if "result" object contains any field (success case)
                if (!jsonObj.isNull("result") && jsonObj.getJSONObject("result").length() > 0) {

                    JSONObject jsonObject = jsonObj.getJSONObject("result");

                    mTitle = CommonHelper.jsonNullCheck(jsonObject, "newstitle");
                    mContent = CommonHelper.jsonNullCheck(jsonObject, "newscontent");
                    mDate = CommonHelper.jsonNullCheck(jsonObject, "created_date");
                    mPhoto = CommonHelper.jsonNullCheck(jsonObject, "newsphoto");

                    mDate = CommonHelper.formatIsoDate(mDate);
                }

                if (!jsonObj.isNull("msg")) {
                    errorMsg = jsonObj.getString("msg");
                }

                // check if status code is zero (within the JSON response)
                if (!jsonObj.isNull("sts")) {
                    // Success requires sts to be the string "0"; anything else returns false and
                    // the alert shows errorMsg.
                    if (jsonObj.getString("sts").equals("0")) {
                        return true;
                    }
                }

            } catch (Exception e){
                e.printStackTrace();
            }

            return false;
        }

        protected void onPostExecute(Boolean isSuccess) {

            if ( isSuccess ) {
                setData();
            } else {

                // A message equal to the authorization-error string, ignoring case, is handled as
                // an expired session; any other message is shown as an alert.
                if (errorMsg.equalsIgnoreCase(context.getString(R.string.errorAuthorization))) {
                    CommonHelper.showSessionExpired(context, activity);
                } else {
                    CommonHelper.showAlert(context, activity, errorMsg);
                }

            }

            // hide any ProgressDialog if available
            if ( dialog != null  && dialog.isShowing() ) {
                dialog.dismiss();
            }
        }
    }

    //endregion
}
