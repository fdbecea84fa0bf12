/*
 * Robolectric UI tests of app start and sign-in, driven through the shared AppTest base. Each test
 * launches the app with launchApp and uses Host.follow to reach the screen the splash or login
 * screen started. It then reads dialogs through dialogText and Host.latestDialog and presses their
 * buttons to move on. The inherited server field is the BackendServer the app talks to, and its
 * state (the Android version it reports, its accounts) decides which path the app takes. The
 * expired-session test replaces that server with a fresh one on the same port.
 */
package com.calrador.mobile.customer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.calrador.mobile.customer.AppTest;
import com.calrador.mobile.customer.R;
import com.facebook.AccessToken;
import com.google.android.gms.auth.GoogleAccountPicker;

import org.junit.Test;

import host.Host;
import server.BackendServer;

public class StartAndLoginTest extends AppTest {

    @Test
    public void newUserStartsAtLoginOnce() {
        // launchApp returns the splash activity, and Host.follow returns the screen it started; a
        // user with no saved login must land on LoginScreen.
        Activity splash = launchApp();
        assertTrue(Host.follow(splash) instanceof LoginScreen);
        // Idling 300 ms lets any late callback of the version check run; a null next screen then
        // shows the splash started nothing after the login screen.
        Host.idle(300);
        assertNull("the version check moves on once", Host.nextStartedScreen(splash));
    }

    @Test
    public void newerVersionShowsUpdatePrompt() {
        logIn();
        // The server now reports version 2, which the app should treat as newer than its own
        // build, so start-up stops at the update dialog.
        server.setAndroidVersion(2);
        Activity splash = launchApp();
        assertTrue(dialogText().contains("A New Update is Available"));
        // While the prompt shows, the splash must not have moved on to any screen yet.
        assertNull(Host.nextStartedScreen(splash));
        ((AlertDialog) Host.latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining the update lets start-up go on, and since logIn above kept a session it ends
        // at MainActivity rather than LoginScreen.
        assertTrue(Host.follow(splash) instanceof MainActivity);
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        Activity login = Host.follow(launchApp());
        ((EditText) login.findViewById(R.id.login_email_et)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.login_password_et)).setText("wrong");
        // EMAIL comes from AppTest; only the password is wrong, so the refusal text is expected to
        // come from the server's reply.
        login.findViewById(R.id.login_btn).performClick();
        assertTrue(dialogText().contains("Invalid"));
        assertNull(Host.nextStartedScreen(login));
    }

    @Test
    public void emailLoginReachesMainAndSessionIsKept() {
        MainActivity main = logIn();
        // tvUserName is a static view on MainActivity that shows the name the server returned for
        // EMAIL.
        assertEquals("Aina Rahman", MainActivity.tvUserName.getText().toString());
        main.finish();
        // After the main screen is finished, a second launch goes straight to MainActivity, which
        // proves the login was stored between launches.
        assertTrue(Host.follow(launchApp()) instanceof MainActivity);
    }

    @Test
    public void facebookLoginWithKnownAndUnknownToken() {
        Activity login = Host.follow(launchApp());
        // The app reads the current Facebook token when the button is tapped, so setting it first
        // decides which token reaches the server.
        AccessToken.setCurrentAccessToken(facebookToken("unknown-token"));
        login.findViewById(R.id.login_facebook_btn).performClick();
        // Only a non-empty message is required for an unknown token, not any fixed wording.
        assertTrue(dialogText().length() > 0);
        assertNull(Host.nextStartedScreen(login));
        // The error dialog is dismissed so that the next attempt's outcome is not mixed up with
        // it.
        Host.latestDialog().dismiss();

        AccessToken.setCurrentAccessToken(facebookToken("fb-token-aina-0001"));
        login.findViewById(R.id.login_facebook_btn).performClick();
        assertTrue(Host.follow(login) instanceof MainActivity);
    }

    @Test
    public void googleLoginWithKnownAndUnknownAccount() {
        Activity login = Host.follow(launchApp());
        pickGoogleAccount(login, "nobody@gmail.example");
        assertTrue(dialogText().contains("Unknown account"));
        assertNull(Host.nextStartedScreen(login));
        Host.latestDialog().dismiss();

        pickGoogleAccount(login, "aina.rahman@gmail.example");
        assertTrue(Host.follow(login) instanceof MainActivity);
    }

    @Test
    public void expiredSessionGoesBackToLogin() {
        logIn().finish();
        int port = server.port();
        server.stop();
        server = BackendServer.start(port);
        MainActivity main = (MainActivity) Host.follow(launchApp());
        assertTrue(dialogText().contains("session"));
        ((AlertDialog) Host.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.follow(main) instanceof LoginScreen);
    }

    private static AccessToken facebookToken(String token) {
        // Only the token string differs between the two calls; the ids are fixed and every other
        // constructor argument is null.
        return new AccessToken(token, "100000000000001", "1", null, null, null, null, null, null);
    }

    private static void pickGoogleAccount(Activity login, String account) {
        login.findViewById(R.id.login_google_btn).performClick();
        // The account picker shows after the tap rather than during it, so the helper waits for a
        // dialog before casting it.
        Host.waitFor(() -> Host.latestDialog() != null);
        AlertDialog picker = (AlertDialog) Host.latestDialog();
        ((EditText) picker.findViewById(GoogleAccountPicker.ACCOUNT_FIELD_ID)).setText(account);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
