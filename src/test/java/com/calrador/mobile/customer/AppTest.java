package com.calrador.mobile.customer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.calrador.mobile.customer.android.MainActivity;
import com.calrador.mobile.customer.android.SplashScreen;
import com.calrador.mobile.customer.data.Constants;
import com.calrador.mobile.customer.service.SignalRService;

import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import host.Host;
import server.BackendServer;

/** Runs the app from its start against a fresh backend stand-in for each test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
    protected static final String EMAIL = "aina@example.com";
    protected static final String PASSWORD = "secret123";

    protected BackendServer server;
    private ServiceController<SignalRService> signalR;

    @Before
    public void startServer() {
        server = BackendServer.start(URI.create(Constants.SERVER).getPort());
        signalR = Host.serve(SignalRService.class);
    }

    @After
    public void stopServer() {
        signalR.destroy();
        server.stop();
    }

    protected static Activity launchApp() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashScreen.class.getName());
        return Host.launch(SplashScreen.class, launcher);
    }

    /** From the app's start, logs in on the login screen and returns the screen that opens. */
    protected static Activity logIn(String email, String password) {
        Activity login = Host.follow(launchApp());
        ((EditText) login.findViewById(R.id.login_email_et)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_et)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        return Host.follow(login);
    }

    protected static MainActivity logIn() {
        MainActivity main = (MainActivity) logIn(EMAIL, PASSWORD);
        Host.idle(500);
        return main;
    }

    /** The texts of the dialog showing now, or "" when none shows. */
    protected static String dialogText() {
        Host.waitFor(() -> Host.latestDialog() != null && !Host.texts(Host.latestDialog().getWindow().getDecorView()).isEmpty());
        Dialog dialog = Host.latestDialog();
        return dialog == null ? "" : String.join("|", Host.texts(dialog.getWindow().getDecorView()));
    }
}
