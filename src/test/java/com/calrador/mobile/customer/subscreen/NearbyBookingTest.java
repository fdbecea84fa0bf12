/*
 * Launches the nearby-mechanic step of booking directly, with the extras the earlier booking form
 * would supply. It then plays the flow: choose a mechanic, confirm the price and wait for an
 * answer, which the test server sends on demand through dispatch. An assigned answer must open the
 * confirmed-booking screen with the same booking id. A no-response answer or a lapsed wait must
 * close the waiting dialog and show a retry message. pickSecondMechanic and confirm hold the steps
 * both tests need, in that order.
 */
package com.calrador.mobile.customer.subscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.calrador.mobile.customer.AppTest;
import com.calrador.mobile.customer.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.Host;

public class NearbyBookingTest extends AppTest {
    @Test
    public void pickNearbyMechanicConfirmAndOpenBookingWhenDispatched() throws Exception {
        // Logging in stores the session. The main screen itself is not needed, so it is finished
        // before the booking screen is launched on its own.
        logIn().finish();
        SubNewBookingLv2 nearby = Host.launch(SubNewBookingLv2.class, withBookingPlace());
        ListView list = nearby.findViewById(R.id.nearbyMechanicList);
        Host.waitFor(() -> list.getAdapter() != null);
        list.layout(0, 0, 720, 1280);
        assertEquals(Arrays.asList("Suresh Kumar", "Nurul Huda", "Ahmad Faizal", "Lee Wei Ming"), Host.texts(list));

        // Selecting with no row chosen is refused by a toast and opens no price dialog.
        nearby.findViewById(R.id.btnSelect).performClick();
        assertEquals("Please select your mechanic", ShadowToast.getTextOfLatestToast());
        assertNull(Host.latestDialog());

        list.getChildAt(1).performClick();
        nearby.findViewById(R.id.btnSelect).performClick();
        // With an estimate of 150.0 and no discount, the expected total is 159.00, which is 9.00
        // above the estimate.
        assertTrue(dialogText().startsWith("Your total is RM 159.00 (inclusive GST)."));
        ((AlertDialog) Host.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> dialogText().startsWith("Waiting for the mechanic to answer")));
        assertNull(Host.nextStartedScreen(nearby));

        // Passing null for the mechanic leaves the choice to the server. Row 1 is Nurul Huda, whom
        // the test expects to carry id 3.
        JSONObject booking = server.dispatch(nearby.mBookingId, "assigned", null);
        assertEquals(3, booking.getInt("assigned_driverId"));
        // A one-slot array lets the lambda below store the started intent, because a lambda may
        // only read local variables that are effectively final.
        Intent[] next = new Intent[1];
        Host.waitFor(() -> (next[0] = Host.nextStartedScreen(nearby)) != null);
        assertEquals(SubBookingConfirmed.class.getName(), next[0].getComponent().getClassName());
        assertEquals(nearby.mBookingId, next[0].getExtras().get("bookingId"));
    }

    @Test
    public void noAnswerOrTimeOutShowsNoResponse() {
        logIn().finish();
        SubNewBookingLv2 nearby = pickSecondMechanic(withBookingPlace());
        Dialog waiting = confirm(nearby);
        server.dispatch(nearby.mBookingId, "noresponse", null);
        // The expected string holds the message and its OK button label, joined by a bar.
        assertTrue(Host.waitFor(() -> dialogText().equals("No mechanic responded. Please try again.|OK")));
        assertNull(Host.nextStartedScreen(nearby));
        assertFalse("the waiting dialog goes with the answer", waiting.isShowing());
        ((AlertDialog) Host.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Dialog again = confirm(nearby);
        // No server answer is sent this time. Advancing the main looper by 61 seconds lets the
        // screen's wait run out instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("No mechanic responded. Please try again.|OK", dialogText());
        assertFalse("the waiting dialog goes when the time is up", again.isShowing());
    }

    /**
     * Row 1 is the second mechanic listed. Laying the list out first makes that row's view exist
     * so it can be clicked.
     */
    private static SubNewBookingLv2 pickSecondMechanic(Intent extras) {
        SubNewBookingLv2 nearby = Host.launch(SubNewBookingLv2.class, extras);
        ListView list = nearby.findViewById(R.id.nearbyMechanicList);
        Host.waitFor(() -> list.getAdapter() != null);
        list.layout(0, 0, 720, 1280);
        list.getChildAt(1).performClick();
        return nearby;
    }

    /** Confirms the booking; returns the dialog that waits for the mechanic's answer. */
    private static Dialog confirm(SubNewBookingLv2 nearby) {
        nearby.findViewById(R.id.btnSelect).performClick();
        ((AlertDialog) Host.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> dialogText().startsWith("Waiting for the mechanic to answer")));
        return Host.latestDialog();
    }

    /** The extras the booking form (SubNewBookingLv1) hands on with a chosen place, car and package. */
    private static Intent withBookingPlace() {
        // Books three hours ahead: 3 × 3600000 ms = 10800000 ms added to now. The US locale keeps
        // the dd-MM-yyyy HH:mm digits independent of the machine's locale.
        String date = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).format(new Date(System.currentTimeMillis() + 3 * 3600000L));
        return new Intent(RuntimeEnvironment.getApplication(), SubNewBookingLv2.class)
                .putExtra("exLocation", "Bangsar").putExtra("exAddress", "Jalan Telawi, Bangsar Baru, 59100 Kuala Lumpur, Malaysia")
                .putExtra("exLat", 3.1300).putExtra("exLng", 101.6710).putExtra("exDate", date)
                .putExtra("exRemark", "").putExtra("exVoucher", "").putExtra("exPackageId", Integer.valueOf(11))
                .putExtra("exCarplate", "WXY 1234").putExtra("exEstimateFares", 150.0).putExtra("exDiscount", 0.0);
    }
}
