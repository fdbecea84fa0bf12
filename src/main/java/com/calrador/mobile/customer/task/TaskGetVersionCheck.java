/*
 * Compares the installed app's versionCode with the "android_version" reported by the server's
 * systeminfo endpoint, and tells a listener whether a newer build exists. onPreExecute reads the
 * installed version on the main thread. doInBackground stores the server value in version.
 * onPostExecute compares the two and, when the server is ahead, shows a dialog offering the store
 * listing. In that case the listener is first called with true, and again with false if the user
 * taps Cancel.
 */
package com.calrador.mobile.customer.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.utilities.CommonHelper;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class TaskGetVersionCheck extends AsyncTask<Void, Void, Boolean> {
    /**
     * version stays 0 unless the server supplies android_version, and 0 skips the comparison in
     * onPostExecute.
     */
    Integer version = 0, currentAppVersion;

    public TaskGetVersionCheck(OnTaskResponseListener listener, Context context, Activity activity) {
        TAG = context.getClass().getSimpleName();
        mResponseListener = listener;
        errorMsg = context.getString(R.string.error_unknown);
        this.context = context;
        this.activity = activity;
    }

    private final Context context;
    private final Activity activity;
    private ProgressDialog dialog;

    OnTaskResponseListener mResponseListener;
    String errorMsg, TAG;

    public interface OnTaskResponseListener {
        public void OnTaskGetVersionCheckResponseListener(boolean isNewVersionAvailable);
    }


    @Override
    protected void onPreExecute() {
        // Runs before doInBackground so currentAppVersion is set by the time onPostExecute
        // compares against it.
        checkingCurrentAppVersion();
        super.onPreExecute();

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {

            JSONObject jsonObject;
            Response response;


            OkHttpClient client = new OkHttpClient();
            OkHttpClient.Builder clientBuilder = Constants.getOkHttpClientBuilder();
            if (clientBuilder != null)
                client = clientBuilder.build();


            MediaType JSON = MediaType.parse("application/json");

            Request request = new Request.Builder()
                    .url(Constants.SERVER + "/api//systeminfo")
                    .get()

                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .addHeader("Token", CommonHelper.pref.getApiToken())
                    .build();
            response = client.newCall(request).execute();
            jsonObject = new JSONObject(response.body().string());

            // Returns true only when the key is present. A missing key, HTTP error body or parse
            // exception gives false.
            if (!jsonObject.isNull("android_version")) {
                version = CommonHelper.jsonNullCheckInteger(jsonObject, "android_version");
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        // A cancelled task never notifies the listener.
        if (!isCancelled()) {
            if (result) {

                // For example, server 42 against installed 40 shows the dialog and reports true. A
                // server value of 40 or 0 reports false.
                if (version != 0 && version > currentAppVersion) {
                    showAlertUpdateDialog(context, activity);
                    mResponseListener.OnTaskGetVersionCheckResponseListener(true);
                } else {
                    mResponseListener.OnTaskGetVersionCheckResponseListener(false);
                }


            } else {
                // errorMsg is only set in the constructor, so this always logs the default
                // unknown-error text.
                Log.e("Check Version", errorMsg);
                mResponseListener.OnTaskGetVersionCheckResponseListener(false);
            }
        }
    }

    private void checkingCurrentAppVersion() {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // versionCode is the integer build number, the same kind of value the server's
        // android_version is compared against.
        currentAppVersion = pi.versionCode;
    }

    private void showAlertUpdateDialog(final Context context, final Activity activity) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("A New Update is Available");
        // The dialog is cancelable, so dismissing it with back or an outside touch runs neither
        // button and sends no second listener call.
        alertDialogBuilder.setCancelable(true).setPositiveButton(
                "Update",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String appPackageName = "com.calrador.mobile.customer";
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The market: scheme asks an installed store app to open this package's
                        // details page.
                        intent.setData(Uri.parse("market://details?id=" + appPackageName));
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            // With no app able to handle the URI, the failure is only logged and
                            // the dialog is still dismissed below.
                            Log.w("Update App", "Android Market is not installed");
                        }
                        dialog.dismiss();

                    }


                });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The listener already received true when the dialog appeared, so it must be able
                // to handle this follow-up false.
                mResponseListener.OnTaskGetVersionCheckResponseListener(false);
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
