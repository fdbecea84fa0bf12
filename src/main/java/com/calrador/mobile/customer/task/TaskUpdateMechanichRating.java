/*
 * Posts a mechanic's rating and feedback for a booking as an Android background task. A progress
 * dialog is shown, the worker thread sends the values together with the saved API token and reads
 * the reply, and the UI thread then finishes the calling activity on success or shows a
 * session-expired or alert dialog. errorMsg is shared between the worker thread and the UI
 * callback.
 */
package com.calrador.mobile.customer.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.ProgressDialogManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class TaskUpdateMechanichRating extends AsyncTask<Void, Void, Boolean> {

	private final Context context;
	private final Activity activity;
	private Dialog dialog;
	float inRating;
	String inRemark;
	int mBookingId;
	int mMechanicId;
	String errorMsg = "";
	
	public TaskUpdateMechanichRating (Context context, Activity activity, float rating, String remark, int mechanicId, int bookingId) {
		this.context = context;
		this.activity = activity;
		this.inRating = rating;
		this.inRemark = remark;
		this.mBookingId = bookingId;
		this.mMechanicId = mechanicId;
		// The empty initial errorMsg is replaced here by the unknown-error text read through the
		// activity, so activity must not be null.
		errorMsg = activity.getResources().getString(R.string.error_unknown);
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
			jsonBodyParam.put("mechanicid", mMechanicId);
			// JSONObject.put widens the float to a double, so a rating of 4.5 is sent as 4.5.
			jsonBodyParam.put("rating", inRating);
			jsonBodyParam.put("feedbacks", inRemark);
			jsonBodyParam.put("bookingid", mBookingId);

			OkHttpClient client = new OkHttpClient();

			MediaType JSON = MediaType.parse("application/json");
			RequestBody body = RequestBody.create(JSON,jsonBodyParam.toString());
			Request request = new Request.Builder()
					.url(Constants.SERVER + "/api/updatemechanicrating")
					.post(body)
					.addHeader("Content-Type", "application/json")
					.addHeader("Accept", "application/json")
					.addHeader("Token", CommonHelper.pref.getApiToken())
					.build();

			Response response = client.newCall(request).execute();

			JSONObject result = new JSONObject(response.body().string());

			// A non-null ResponseStatus.Message wins over sts: it becomes the error text, and the
			// task returns false.
			if (!result.isNull("ResponseStatus")) {
				JSONObject jsonObjStatus = result.getJSONObject("ResponseStatus");
				if (!jsonObjStatus.isNull("Message")) {
					errorMsg = jsonObjStatus.getString("Message");
					return false;
				}
			}
			if (!result.isNull("sts")) {
				if (result.getString("sts").equals("0")) {
					return true;
				} else {
					// getString throws if "msg" is absent. The catch below then returns false with
					// the unknown-error text.
					errorMsg = result.getString("msg");
					return false;
				}
			}
			// A reply with neither a status message nor sts counts as failure and keeps the
			// default error text.
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	protected void onPostExecute(final Boolean result) {		
		if (result) {
			// On success the calling activity is finished, and the dialog is still dismissed below
			// in this same call.
			activity.finish();
		} else {
			if (errorMsg
					.equalsIgnoreCase(activity
							.getString(R.string.errorAuthorization)))
				CommonHelper.showSessionExpired(context, activity);
			else {
				CommonHelper.showAlert(context, activity, errorMsg);
			}
		}
		// The dialog is dismissed after either branch has run.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

}
