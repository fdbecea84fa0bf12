/*
 * Exchanges a Facebook access token for an app session. It posts the token, the push device id,
 * the app version and an app type to the Facebook login endpoint, then copies the returned token
 * and user fields into CommonHelper.currentLoginUser. On success it records login and
 * Facebook-login flags in preferences and starts MainActivity as a fresh task. A progress dialog
 * covers the request from onPreExecute until the end of onPostExecute. On failure the user sees
 * either the session-expired flow or an alert with the server's message.
 */
package com.calrador.mobile.customer.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.android.MainActivity;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class TaskPostFacebookLogin extends AsyncTask<Void, Void, Boolean> {

    private Dialog dialog;
    private static final String TAG = "Login";
    private Context context = null;
    private Activity activity = null;

    /**
     * Leaves the context, token and errorMsg unset, but the callbacks read them, so executed tasks
     * use the four-argument constructor.
     */
    public TaskPostFacebookLogin() {

    }

    public TaskPostFacebookLogin(Context context, Activity activity, String access_token, String app_version) {
        errorMsg = context.getString(R.string.error_unknown);
        this.context = context;
        this.activity = activity;
        this.mAccessToken = access_token;
        this.mAppVersion = app_version;
    }

    String mAccessToken;
    String mAppVersion;
    String errorMsg;
    String apiToken;

    @Override
    protected void onPreExecute() {

        dialog = ProgressDialogManager.build(context).show();
        dialog.show();

        super.onPreExecute();

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {

            JSONObject jObject = new JSONObject();
            jObject.put("accesstoken", mAccessToken);
            // The push registration id held in CommonHelper is sent so the server can link this
            // device to the account.
            jObject.put("deviceId", CommonHelper.GCMDeviceId);
            jObject.put("app_version", mAppVersion);
            jObject.put("app_type", 1);
            JSONObject jsonObject;
            Response response;


            OkHttpClient client = new OkHttpClient();
            OkHttpClient.Builder clientBuilder = Constants.getOkHttpClientBuilder();
            if (clientBuilder != null)
                client = clientBuilder.build();


            MediaType JSON = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(JSON, jObject.toString());

            // No Token header is sent, because the API token is what this call obtains.
            Request request = new Request.Builder()
                    .url(Constants.SERVER + "/api//loginwithfacebook")
                    .post(body)

                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .build();
            response = client.newCall(request).execute();
            jsonObject = new JSONObject(response.body().string());
            // The token is read before any status check but only stored through setUserData, which
            // runs only when a result object is present.
            apiToken = CommonHelper.jsonNullCheck(jsonObject, "token");

            if (!jsonObject.isNull("ResponseStatus")) {
                JSONObject objStatus = jsonObject.getJSONObject("ResponseStatus");
                if (!objStatus.isNull("Message")) {
                    errorMsg = objStatus.getString("Message");
                    return false;
                }
            }

            if (!jsonObject.isNull("result")) {
                JSONObject objResult = jsonObject.getJSONObject("result");

                String userId = CommonHelper.jsonNullCheck(objResult, "userId");
                String username = CommonHelper.jsonNullCheck(objResult, "username");
                String email = CommonHelper.jsonNullCheck(objResult, "email");
                String name = CommonHelper.jsonNullCheck(objResult, "name");
                String phone = CommonHelper.jsonNullCheck(objResult, "phone");
                CommonHelper.jsonNullCheckInteger(objResult, "status");
                CommonHelper.jsonNullCheck(objResult, "deviceId");
                CommonHelper.jsonNullCheck(objResult, "activation_code");
                CommonHelper.jsonNullCheck(objResult, "password");

                // This runs before the sts check, so a response carrying result with a non-"0" sts
                // still updates currentLoginUser while the task reports failure.
                CommonHelper.currentLoginUser.setUserData(apiToken,userId,username,email,name,phone);
            }

            // As in the other tasks, only sts "0" counts as success. A missing sts without msg
            // falls through to failure with the default message.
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

            // result is true on this branch, so both session flags are stored as true.
            CommonHelper.pref.createLoginSession(result);
            CommonHelper.pref.createFacebookLoginSession(result);
            Intent nextActivity = new Intent(context, MainActivity.class);
            // NEW_TASK with CLEAR_TASK removes the login screens from the back stack. NEW_TASK
            // also lets the start succeed when context is not an Activity.
            nextActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(nextActivity);


        } else {
            if (errorMsg.equalsIgnoreCase(context.getString(R.string.errorAuthorization))) {
                CommonHelper.showSessionExpired(context, activity);
            } else {
                CommonHelper.showAlert(context, activity, errorMsg);
            }
            Log.e(TAG + " ErrorPost", errorMsg);
        }

        // Dismissed last, after MainActivity has been started or the error UI shown.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
