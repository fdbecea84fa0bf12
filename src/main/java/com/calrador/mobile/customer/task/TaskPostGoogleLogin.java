/*
 * Signs the user in with a Google access token as an Android background task. onPreExecute shows a
 * progress dialog, doInBackground posts the token with device and app details as JSON to
 * /api/loginwithgoogle and parses the reply, and onPostExecute either opens MainActivity in a
 * cleared task or shows an error. The worker thread writes errorMsg and the shared
 * CommonHelper.currentLoginUser, and the UI-thread callback reads errorMsg afterwards. On success
 * both the login session and the Google login session are recorded through CommonHelper.pref.
 */
package com.calrador.mobile.customer.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.android.MainActivity;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class TaskPostGoogleLogin extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "Login";
	private Context context = null;
	private Activity activity = null;
	String errorMsg ;
	String mAccessToken;
	String apiToken;
	String mAppVersion;

	private Dialog dialog;

	public TaskPostGoogleLogin(Context context, Activity activity, String accessToken, String appVersion)
	{
		// The unknown-error text is the fallback message, shown when the request throws or the
		// reply holds neither a status message nor "msg".
		errorMsg = context.getString(R.string.error_unknown);
		this.context = context;
		this.activity = activity;
		this.mAccessToken = accessToken;
		this.mAppVersion = appVersion;
	}

	@Override
	protected void onPreExecute() {
		dialog = ProgressDialogManager.build(context).show();
		dialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {


			JSONObject jsonBodyParam = new JSONObject();
			// The Google access token goes in the body next to the device id, the app version and
			// app_type, which is always the constant 1.
			jsonBodyParam.put("accesstoken", mAccessToken);
			jsonBodyParam.put("deviceId", CommonHelper.GCMDeviceId);
			jsonBodyParam.put("app_version", mAppVersion);
			jsonBodyParam.put("app_type", 1);

			OkHttpClient client = new OkHttpClient();

			MediaType JSON = MediaType.parse("application/json");

			RequestBody body = RequestBody.create(JSON,jsonBodyParam.toString());

			Request request = new Request.Builder()
					.url(Constants.SERVER + "/api/loginwithgoogle")
					.post(body)
					.addHeader("Content-Type", "application/json")
					.addHeader("Accept", "application/json")
					.build();

			// This is a blocking call, which is allowed here because doInBackground runs off the
			// main thread.
			Response response = client.newCall(request).execute();

			JSONObject result = new JSONObject(response.body().string());

			// The token is read before any status check, so it is captured even from a reply that
			// then reports failure.
			apiToken = CommonHelper.jsonNullCheck(result,"token");
			// A non-null ResponseStatus.Message takes precedence over everything else: it becomes
			// the error text, and the task returns false before the user data or sts are read.
			if (!result.isNull("ResponseStatus")) {
				JSONObject jsonObjStatus = result.getJSONObject("ResponseStatus");
				if (!jsonObjStatus.isNull("Message")) {
					errorMsg = jsonObjStatus.getString("Message");
					return false;
				}
			}
			if (!result.isNull("result")) {
				JSONObject jsonObj = result.getJSONObject("result");

				String strUserId = CommonHelper.jsonNullCheck(jsonObj,"userId");
				String strUserName = CommonHelper.jsonNullCheck(jsonObj,"username");
				String strEmail = CommonHelper.jsonNullCheck(jsonObj,"email");
				String strName = CommonHelper.jsonNullCheck(jsonObj,"name");
				String strMobileNo = CommonHelper.jsonNullCheck(jsonObj,"phone");
				CommonHelper.jsonNullCheckInteger(jsonObj,"status");
				CommonHelper.jsonNullCheck(jsonObj,"deviceId");
				CommonHelper.jsonNullCheck(jsonObj,"activation_code");
				CommonHelper.jsonNullCheck(jsonObj,"password");

				// This runs before sts is checked, so the current user is updated whenever a
				// "result" object is present, whatever sts says.
				CommonHelper.currentLoginUser.setUserData(apiToken,strUserId,strUserName,strEmail,strName,strMobileNo);
			}

			// Only an sts equal to the string "0" counts as success. For example, a reply with sts
			// "1" and msg "Denied" sets errorMsg to "Denied" and ends in false.
			if (!result.isNull("sts") && result.getString("sts").equals("0")) {
				return true;
			} else if (!result.isNull("msg")) {
				errorMsg = result.getString("msg");
			}
		} catch (Exception e) {
			// Any exception, such as a network error or a body that is not JSON, ends in false,
			// with errorMsg still holding the last value set.
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {

			CommonHelper.pref.createLoginSession(result);
			CommonHelper.pref.createGoogleLoginSession(result);

			Intent i = new Intent(context, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
			// This closes the calling activity and the activities below it in its task that share
			// its affinity.
			activity.finishAffinity();
		} else {
			// An error text matching errorAuthorization, ignoring case, leads to the
			// session-expired flow instead of a plain alert.
			if (errorMsg.equalsIgnoreCase(context.getString(R.string.errorAuthorization))) {
				CommonHelper.showSessionExpired(context, activity);
			} else {
				CommonHelper.showAlert(context, activity, errorMsg);
			}
			Log.e("Login ErrorPost", errorMsg);
		}

		// The dialog is dismissed last, after MainActivity is started or the alert is shown.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		
	}

}
