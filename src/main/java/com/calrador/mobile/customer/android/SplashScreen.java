package com.calrador.mobile.customer.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.notification.MyFirebaseMessagingService;
import com.calrador.mobile.customer.task.TaskGetVersionCheck;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.calrador.mobile.customer.utilities.SharedPreference;

public class SplashScreen extends AppCompatActivity implements TaskGetVersionCheck.OnTaskResponseListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        CommonHelper.pref = new SharedPreference(getApplicationContext());
        CommonHelper.pref.getUserDetail();

        // a launch from a tray notification goes straight to its screen
        if (MyFirebaseMessagingService.handleNotificationIntent(this, getIntent())) {
            return;
        }
        new TaskGetVersionCheck(this, this, this).execute();
    }

    @Override
    public void OnTaskGetVersionCheckResponseListener(boolean isNewVersionAvailable) {
        if (isNewVersionAvailable) {
            // the task shows its update prompt
            return;
        }
        Intent intent = new Intent(this, CommonHelper.pref.isLoggedIn() ? MainActivity.class : LoginScreen.class);
        startActivity(intent);
        finish();
    }
}
