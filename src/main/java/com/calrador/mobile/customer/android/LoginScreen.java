package com.calrador.mobile.customer.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.View;

import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.task.TaskPostFacebookLogin;
import com.calrador.mobile.customer.task.TaskPostGoogleLogin;
import com.calrador.mobile.customer.task.TaskPostLogin;
import com.calrador.mobile.customer.utilities.CommonHelper;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAccountPicker;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.util.Arrays;

public class LoginScreen extends AppCompatActivity {

    private AppCompatEditText mEmailEdt, mPasswordEdt;
    private CallbackManager mCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        FacebookSdk.sdkInitialize(getApplicationContext());

        mEmailEdt = (AppCompatEditText) findViewById(R.id.login_email_et);
        mPasswordEdt = (AppCompatEditText) findViewById(R.id.login_password_et);

        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = mEmailEdt.getText().toString().trim();
                String password = mPasswordEdt.getText().toString();
                if (TextUtils.isEmpty(email)) {
                    mEmailEdt.setError(getString(R.string.error_email));
                } else if (TextUtils.isEmpty(password)) {
                    mPasswordEdt.setError(getString(R.string.error_password));
                } else {
                    new TaskPostLogin(LoginScreen.this, LoginScreen.this, email, password, getAppVersion()).execute();
                }
            }
        });

        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                facebookLogin(loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                CommonHelper.showAlert(LoginScreen.this, LoginScreen.this, error.getMessage());
            }
        });
        findViewById(R.id.login_facebook_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken != null && !accessToken.isExpired()) {
                    facebookLogin(accessToken.getToken());
                } else {
                    LoginManager.getInstance().logInWithReadPermissions(LoginScreen.this, Arrays.asList("email"));
                }
            }
        });

        findViewById(R.id.login_google_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoogleAccountPicker.pick(LoginScreen.this, new GoogleAccountPicker.Callback() {
                    @Override
                    public void onAccountPicked(String accountName) {
                        new TaskGetGoogleToken().execute(accountName);
                    }
                });
            }
        });
    }

    private void facebookLogin(String accessToken) {
        new TaskPostFacebookLogin(this, this, accessToken, getAppVersion()).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Asks Google for the picked account's access token, then logs in with it. */
    private class TaskGetGoogleToken extends AsyncTask<String, Void, String> {
        private String errorMsg = getString(R.string.error_unknown);

        @Override
        protected String doInBackground(String... accounts) {
            try {
                return GoogleAuthUtil.getToken(LoginScreen.this, accounts[0], "oauth2:email");
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    errorMsg = e.getMessage();
                }
                return null;
            }
        }

        @Override
        protected void onPostExecute(String token) {
            if (token != null) {
                new TaskPostGoogleLogin(LoginScreen.this, LoginScreen.this, token, getAppVersion()).execute();
            } else {
                CommonHelper.showAlert(LoginScreen.this, LoginScreen.this, errorMsg);
            }
        }
    }
}
