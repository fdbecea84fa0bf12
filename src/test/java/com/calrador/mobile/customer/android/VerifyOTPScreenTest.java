/*
 * Robolectric tests of the PIN screen that opens when a logged-in user saves a new phone number on
 * the profile. Each test logs in, opens the profile with openProfile, and goes through
 * saveNewPhone to reach VerifyOTPScreen. It then types PINs and checks the field's error, whether
 * the screen finishes, and the resend countdown. The correct PIN is read from the test server by
 * phone number. Time is moved by idling the Robolectric main looper, so the five-minute countdown
 * runs out without waiting.
 */
package com.calrador.mobile.customer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calrador.mobile.customer.AppTest;
import com.calrador.mobile.customer.R;

import java.time.Duration;

import org.junit.Test;

import host.Host;

public class VerifyOTPScreenTest extends AppTest {
    /**
     * The number saved on the profile; it is also the key for server.pinFor, so both must stay the
     * same.
     */
    private static final String PHONE = "+60198765432";

    @Test
    public void changedPhoneIsVerifiedByPin() {
        MainActivity main = logIn();
        View profile = openProfile(main);
        VerifyOTPScreen otp = saveNewPhone(main, profile);
        assertTrue(text(otp, R.id.otp_mobile_desc_tv).contains(PHONE));

        EditText pin = otp.findViewById(R.id.verify_otp_et);
        // 12345 is expected not to match the issued PIN; the answer comes back asynchronously, so
        // the test waits for the field error.
        pin.setText("12345");
        otp.findViewById(R.id.verify_otp_tv).performClick();
        assertTrue(Host.waitFor(() -> pin.getError() != null));
        assertFalse("a wrong PIN keeps the screen", otp.isFinishing());

        // server.pinFor returns the PIN the server issued for PHONE; a correct PIN finishes the
        // PIN screen.
        pin.setText(server.pinFor(PHONE));
        otp.findViewById(R.id.verify_otp_tv).performClick();
        assertTrue(Host.waitFor(otp::isFinishing));

        // Saving again with the same, now verified, number must not open the PIN screen a second
        // time within the 1000 ms idle.
        profile.findViewById(R.id.profile_save_tv).performClick();
        Host.idle(1000);
        assertNull("a verified phone needs no PIN again", Host.nextStartedScreen(main));
    }

    @Test
    public void emptyPinCountdownAndResend() {
        MainActivity main = logIn();
        VerifyOTPScreen otp = saveNewPhone(main, openProfile(main));
        EditText pin = otp.findViewById(R.id.verify_otp_et);
        TextView resend = otp.findViewById(R.id.resend_otp_tv);

        otp.findViewById(R.id.verify_otp_tv).performClick();
        // An empty PIN is refused with the error_otp string right away, without the wait the
        // server-checked cases need.
        assertEquals(otp.getString(R.string.error_otp), String.valueOf(pin.getError()));

        // The countdown label reads minutes:seconds and starts near five minutes, so just after
        // opening it matches 4:xx or 5:xx, for example 4:59; resend stays disabled while it runs.
        assertTrue(resend.getText().toString().matches("[45]:[0-5][0-9]"));
        assertFalse(resend.isEnabled());
        // Advancing the main looper five minutes runs the countdown out, so the label turns to
        // RESEND and the button is enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals("RESEND", resend.getText().toString());
        assertTrue(resend.isEnabled());

        resend.performClick();
        // A successful resend disables the button again while a new countdown starts, and the PIN
        // checked afterwards is the one the server holds then.
        assertTrue("the countdown starts again", Host.waitFor(() -> !resend.isEnabled()));
        pin.setText(server.pinFor(PHONE));
        otp.findViewById(R.id.verify_otp_tv).performClick();
        assertTrue(Host.waitFor(otp::isFinishing));
    }

    @Test
    public void unreachableServerKeepsPinScreenAndResend() {
        MainActivity main = logIn();
        VerifyOTPScreen otp = saveNewPhone(main, openProfile(main));
        EditText pin = otp.findViewById(R.id.verify_otp_et);
        TextView resend = otp.findViewById(R.id.resend_otp_tv);
        // With the server stopped, both verify and resend fail on the network call.
        server.stop();

        pin.setText("1234");
        otp.findViewById(R.id.verify_otp_tv).performClick();
        assertTrue(Host.waitFor(() -> pin.getError() != null));
        assertFalse(otp.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // The old error is cleared so that the next wait only passes on a new error set by the
        // failed resend.
        pin.setError(null);
        resend.performClick();
        assertTrue(Host.waitFor(() -> pin.getError() != null));
        // The label staying RESEND shows a failed resend starts no new countdown.
        assertEquals("no PIN was sent", "RESEND", resend.getText().toString());
    }

    /** Enables the phone on the profile, enters the new number, saves and follows to the PIN screen. */
    private static VerifyOTPScreen saveNewPhone(MainActivity main, View profile) {
        // The phone field only takes a new number after its edit icon has been tapped.
        profile.findViewById(R.id.profile_enable_phone_edit_iv).performClick();
        ((EditText) profile.findViewById(R.id.profile_phonenumber_et)).setText(PHONE);
        profile.findViewById(R.id.profile_save_tv).performClick();
        // The profile is a view inside MainActivity, so the PIN screen is the next screen started
        // by main.
        return (VerifyOTPScreen) Host.follow(main);
    }
}
