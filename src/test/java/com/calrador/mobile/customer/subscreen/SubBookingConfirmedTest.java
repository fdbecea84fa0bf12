/*
 * Checks the confirmed-booking screen reached from the home tile and from the records list, using
 * a booking the test server creates for the logged-in user. Status changes pushed with dispatch
 * must appear on the open screen, and the cancel button must hide once the job has started. A
 * cancelled booking must leave the current-records list.
 */
package com.calrador.mobile.customer.subscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.calrador.mobile.customer.AppTest;
import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.android.MainActivity;

import org.junit.Test;

import host.Host;

public class SubBookingConfirmedTest extends AppTest {
    @Test
    public void homeTileShowsLiveStatusAndDialsMechanic() {
        // The booking is created before logging in, so the home screen has one tile to show.
        int id = server.createBooking(EMAIL);
        MainActivity main = logIn();
        Activity booking = openHomeTile(main);
        assertEquals(id, booking.getIntent().getIntExtra("bookingId", 0));
        assertTrue(Host.waitFor(() -> text(booking, R.id.tvPackage).equals("Basic Service")));
        assertEquals("Pending", text(booking, R.id.tvBookingStatus));
        assertEquals(View.VISIBLE, booking.findViewById(R.id.btnCancel).getVisibility());

        // Assigning mechanic 1 still allows cancelling; only the later started status hides the
        // button.
        server.dispatch(id, "assigned", 1);
        assertTrue(Host.waitFor(() -> text(booking, R.id.tvBookingStatus).equals("Assigned")));
        assertEquals(View.VISIBLE, booking.findViewById(R.id.btnCancel).getVisibility());
        server.dispatch(id, "started", null);
        assertTrue(Host.waitFor(() -> text(booking, R.id.tvBookingStatus).equals("Started")));
        assertEquals(View.GONE, booking.findViewById(R.id.btnCancel).getVisibility());
        booking.finish();

        Activity again = openHomeTile(main);
        // On reopening, the tile's screen is expected to show the assigned mechanic's name and the
        // started status without any new dispatch.
        assertTrue(Host.waitFor(() -> text(again, R.id.tvMechanicName).equals("Ahmad Faizal")));
        assertEquals("Started", text(again, R.id.tvBookingStatus));
        assertEquals(View.GONE, again.findViewById(R.id.btnCancel).getVisibility());
        again.findViewById(R.id.tvMechanicPhone).performClick();
        // Tapping the phone number starts a dial intent with the mechanic's number rather than
        // placing a call.
        Intent dial = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+60122000001", dial.getDataString());
    }

    @Test
    public void cancelFromRecordsLeavesCurrentList() {
        int id = server.createBooking(EMAIL);
        MainActivity main = logIn();
        main.navigate(R.id.nav_records);
        RecyclerView current = currentList(main);
        assertTrue(Host.waitFor(() -> current.getChildCount() == 1));
        tap(current, 0);
        Activity booking = Host.follow(main);
        assertEquals(id, booking.getIntent().getIntExtra("bookingId", 0));
        assertTrue(Host.waitFor(() -> booking.findViewById(R.id.btnCancel).getVisibility() == View.VISIBLE));

        booking.findViewById(R.id.btnCancel).performClick();
        ((AlertDialog) Host.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the cancel is confirmed, control returns to the main screen, whose current list is
        // then expected to become empty.
        Host.returnTo(main, booking);
        assertTrue(Host.waitFor(() -> currentList(main).getAdapter().getItemCount() == 0));
    }

    private static Activity openHomeTile(MainActivity main) {
        ViewGroup tiles = main.findViewById(R.id.my_bookings);
        assertTrue(Host.waitFor(() -> tiles.getChildCount() == 1));
        tiles.getChildAt(0).performClick();
        return Host.follow(main);
    }

    private static RecyclerView currentList(MainActivity main) {
        // The records list exists only once navigation has created it, so the lookup waits for it.
        // If it never appears, the result is null.
        Host.waitFor(() -> main.findViewById(R.id.rvCurrentRecord) != null);
        return main.findViewById(R.id.rvCurrentRecord);
    }
}
