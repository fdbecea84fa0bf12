/*
 * Shows a screen where the user enters a one-time PIN for the phone number passed in the launching
 * intent's "phone" extra, then posts it to a server for checking. Two inner AsyncTask classes run
 * the network calls off the main thread: one sends the user id, phone and pin, and the other asks
 * for a new code for the same phone. A five-minute CountDownTimer keeps the resend label disabled
 * while it shows the remaining time, and turns it into "RESEND" when it ends. A resend with no
 * error message starts the timer again. Both tasks read the activity's mPhone and views directly
 * because they are non-static inner classes.
 */
package com.calrador.mobile.customer.android;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.View;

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

public class VerifyOTPScreen extends AppCompatActivity {

    AppCompatEditText mOtpEdt;
    AppCompatTextView mOtpVerifyTv,mOtpDescTv,mResendDesTv,mOtpResendReqTv;

    /**
     * Held so that a repeated tap can cancel the previous run before starting a new one.
     */
    TaskVerifyOTP mTaskVerifyOTP;
    TaskResendOTP mTaskResendOTP;

    /**
     * Shared by startTimer, the resend click and onDestroy; each start replaces it, so cancel
     * always targets the latest timer.
     */
    CountDownTimer countDownTimer;

    String mPhone;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_otp_confirmation);

        Bundle params = getIntent().getExtras();
        if (params != null) {
            // If the extra is absent, mPhone stays null and string concatenation puts the text
            // "null" into the description below.
            mPhone = params.getString("phone");
        }

        mOtpVerifyTv = (AppCompatTextView) findViewById(R.id.verify_otp_tv);
        mOtpDescTv = (AppCompatTextView) findViewById(R.id.otp_mobile_desc_tv);
        mResendDesTv = (AppCompatTextView) findViewById(R.id.verify_resend_request_tv);
        mOtpResendReqTv = (AppCompatTextView) findViewById(R.id.resend_otp_tv);
        mOtpEdt = (AppCompatEditText) findViewById(R.id.verify_otp_et);

        String descStart = getResources().getString(R.string.otp_mobile_desc1);
        String descEnd = getResources().getString(R.string.otp_mobile_desc2);
        mOtpDescTv.setText(descStart + " " + mPhone + " " + descEnd);

        mOtpVerifyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String pin = mOtpEdt.getText().toString();
                // Only emptiness is checked; TextUtils.isEmpty is false for "   ", so
                // whitespace-only text is sent as the pin.
                if (TextUtils.isEmpty(pin)) {
                    mOtpEdt.setError(getResources().getString(R.string.error_otp));
                } else {
                    // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the
                    // newest pin's result updates the screen.
                    if (mTaskVerifyOTP != null) {
                        mTaskVerifyOTP.cancel(true);
                    }
                    mTaskVerifyOTP = new TaskVerifyOTP(VerifyOTPScreen.this, pin);
                    mTaskVerifyOTP.execute();
                }

            }
        });

        mOtpResendReqTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stops the countdown first so its ticks cannot overwrite the label during the
                // resend; only a resend that returns no error message restarts it.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                if (mTaskResendOTP != null) {
                    mTaskResendOTP.cancel(true);
                }
                mTaskResendOTP = new TaskResendOTP(VerifyOTPScreen.this);
                mTaskResendOTP.execute();
            }
        });


        // Every tick disables the resend label, so it cannot be tapped until onFinish enables it.
        startTimer();

    }


    /**
     * Builds a fresh timer each call and assigns it to countDownTimer before starting it, so the
     * resend click and onDestroy cancel the one that is running.
     */
    private void startTimer() {
        //Countdown of 5 min
        countDownTimer = new CountDownTimer(300000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Example: 65000 ms left gives 65 seconds, 1 minute and a remainder of 5 seconds,
                // which the else branch shows as "1:05".
                long seconds = millisUntilFinished / 1000;
                long minutes = seconds / 60;

                seconds = seconds % 60;

                // Remainders of 0 to 9 take the else branch and get a leading zero, so 3 shows as
                // ":03" and not ":3".
                if (seconds > 9) {
                    mOtpResendReqTv.setText(minutes + ":" + seconds);

                } else {
                    mOtpResendReqTv.setText(minutes + ":0" + seconds);

                }
                mOtpResendReqTv.setEnabled(false);

            }

            public void onFinish() {
                mOtpResendReqTv.setText("RESEND");
                mOtpResendReqTv.setEnabled(true);
            }
        };
        countDownTimer.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling stops later ticks from writing to this activity's views after it is
        // destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

    }

    /**
     * Posts the typed pin with the current user's id and mPhone, then reads the JSON reply into
     * errorMsg and verify_phone, which onPostExecute checks instead of the returned Boolean.
     */
    private class TaskVerifyOTP extends AsyncTask<Void, Void, Boolean> {

        Context context;
        boolean verify_phone = true;
        String errorMsg, pin;
        private Dialog dialog;

        public TaskVerifyOTP(Context c, String pin) {
            this.context = c;
            this.pin = pin;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Runs on the main thread before doInBackground; the dialog stays up until
            // onPostExecute dismisses it.
            dialog = ProgressDialogManager.build(context).show();
        }


        @Override
        protected Boolean doInBackground(Void... param) {

            try {

                JSONObject phoneObj = new JSONObject();
                // Needs CommonHelper.currentLoginUser to be set before this task is executed.
                phoneObj.put("userid", CommonHelper.currentLoginUser.getUserId());
                phoneObj.put("phone", mPhone);
                phoneObj.put("pin", pin);

                OkHttpClient mHttpClient = new OkHttpClient();

                MediaType mediaType = MediaType.parse("application/json");

                RequestBody body = RequestBody.create(mediaType, phoneObj.toString());

                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api/activate")
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();

                Response response = mHttpClient.newCall(request).execute();
                JSONObject responsePhoneObj = new JSONObject(response.body().string());
                if (!responsePhoneObj.isNull("verify_phone")) {
                    verify_phone = responsePhoneObj.getBoolean("verify_phone");
                }
                if (!responsePhoneObj.isNull("msg")) {
                    errorMsg = responsePhoneObj.getString("msg");
                    return false;
                }

            } catch (Exception ex) {
                errorMsg = getString(R.string.error_unknown);
            }
            return null;
        }


        protected void onPostExecute(final Boolean success) {

            super.onPostExecute(success);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (!verify_phone) {
                onBackPressed();

            } else {
                mOtpEdt.setError(errorMsg);
            }
        }

    }

    /**
     * Posts only mPhone to request a new code; success is judged in onPostExecute by errorMsg
     * being empty, not by the Boolean result.
     */
    private class TaskResendOTP extends AsyncTask<Void, Void, Boolean> {

        Context context;
        boolean verify_phone = false;
        String errorMsg, pin;
        private Dialog dialog;

        public TaskResendOTP(Context c) {
            this.context = c;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            dialog = ProgressDialogManager.build(context).show();
        }


        @Override
        protected Boolean doInBackground(Void... param) {

            try {

                JSONObject phoneObj = new JSONObject();
                phoneObj.put("phone", mPhone);

                OkHttpClient mHttpClient = new OkHttpClient();

                MediaType mediaType = MediaType.parse("application/json");

                RequestBody body = RequestBody.create(mediaType, phoneObj.toString());

                Request request = new Request.Builder()
                        .url(Constants.SERVER + "/api//resend")
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .addHeader("Token", CommonHelper.pref.getApiToken())
                        .build();

                Response response = mHttpClient.newCall(request).execute();
                JSONObject responsePhoneObj = new JSONObject(response.body().string());
                if (!responsePhoneObj.isNull("msg")) {
                    errorMsg = responsePhoneObj.getString("msg");
                    return false;
                }

            } catch (Exception ex) {
                errorMsg = getString(R.string.error_unknown);
            }
            return null;
        }


        protected void onPostExecute(final Boolean success) {

            super.onPostExecute(success);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // Example: a reply with a "msg" value sets errorMsg, so the message appears on the pin
            // field and the timer stays stopped, leaving the label as "RESEND" so the user can try
            // again.
            if (TextUtils.isEmpty(errorMsg)) {
                startTimer();
            } else {
                mOtpEdt.setError(errorMsg);
            }
        }

    }
}
