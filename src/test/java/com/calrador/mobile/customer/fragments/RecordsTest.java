/*
 * Tests booking records against the test server. The tabbed screen puts current bookings in the
 * first tab and completed ones in the second. A current row opens the live SubBookingConfirmed
 * screen and a past row opens SubRecordDetails, each with the bookingId. Coming back from the live
 * screen reloads the tabs. The older HistoryFragment shows current and past bookings in two
 * ListViews and reloads them on pull-to-refresh. The last test destroys the main screen while a
 * load against a stopped server is still pending.
 */
package com.calrador.mobile.customer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.calrador.mobile.customer.AppTest;
import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.android.MainActivity;
import com.calrador.mobile.customer.subscreen.SubBookingConfirmed;
import com.calrador.mobile.customer.subscreen.SubRecordDetails;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import host.Host;

public class RecordsTest extends AppTest {

    @Test
    public void eachBookingInItsTabOpensItsScreenAndTabsReloadOnReturn() throws Exception {
        // book returns the new booking's id. The second booking is then dispatched as completed,
        // so it belongs in the Past tab.
        int current = book(server, "WXY 1234");
        int done = book(server, "VBN 5678");
        server.dispatch(done, "completed", null);
        MainActivity main = logIn();
        openRecords(main);
        assertEquals(Arrays.asList("Current", "Past"), Host.texts(main.findViewById(R.id.tabs)));
        // A current row reads plate, slot date and time, then price.
        assertEquals(Arrays.asList("WXY 1234", "Sat, 01 Jun 2030 10:00 AM", "RM 150.00"), Host.texts(tab(main, 0)));
        assertEquals(Arrays.asList("VBN 5678", "Completed", "RM 150.00"), Host.texts(tab(main, 1)).subList(0, 3));
        // Checking the total size pins the whole Past tab, not just the first row checked above.
        assertEquals(9, Host.texts(tab(main, 1)).size());

        tap(tab(main, 0), 0);
        Intent live = Host.nextStartedScreen(main);
        assertEquals(SubBookingConfirmed.class.getName(), live.getComponent().getClassName());
        // The id passed on must be the one book returned.
        assertEquals(current, live.getIntExtra("bookingId", 0));
        // meanwhile another booking is made; coming back from the live screen reloads the tabs
        int added = book(server, "VBN 5678");
        // receiveResult calls the screen's onActivityResult as if the live screen had closed with
        // RESULT_OK.
        shadowOf(main).receiveResult(live, Activity.RESULT_OK, null);
        Host.idle(1000);
        // Six texts at three per current row means two rows: the booking just added and the first
        // one.
        assertEquals(6, Host.texts(tab(main, 0)).size());
        tap(tab(main, 0), 0);
        // The newest booking comes first, so row 0 now opens the one just added.
        assertEquals(added, Host.nextStartedScreen(main).getIntExtra("bookingId", 0));
        // A null here shows the tap started exactly one screen.
        assertNull("one tap opens one screen", Host.nextStartedScreen(main));

        tap(tab(main, 1), 0);
        Intent details = Host.nextStartedScreen(main);
        assertEquals(SubRecordDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(done, details.getIntExtra("bookingId", 0));
    }

    @Test
    public void olderHistoryScreenListsRefreshesAndOpens() throws Exception {
        int current = book(server, "WXY 1234");
        MainActivity main = logIn();
        HistoryFragment history = new HistoryFragment();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, history).commitNow();
        Host.idle(1000);
        ListView currentList = main.findViewById(R.id.listViewCurrent);
        ListView pastList = main.findViewById(R.id.listViewPast);
        // The older layout orders its row as plate, price, then date.
        assertEquals(Arrays.asList("WXY 1234", "RM 150.00", "Sat, 01 Jun 2030 10:00 AM"), Host.texts(currentList));
        // The past list already holds two entries before any booking made here is completed.
        assertEquals(2, pastList.getCount());

        // Completing the first booking and adding another means a refresh must move one row and
        // add one.
        server.dispatch(current, "completed", null);
        int added = book(server, "VBN 5678");
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshLayout);
        Host.pullToRefresh(swipe);
        Host.idle(1000);
        assertFalse(swipe.isRefreshing());
        assertEquals(1, currentList.getCount());
        // One current row (the new booking) and three past rows (the two seeded plus the one just
        // completed).
        assertEquals(3, pastList.getCount());

        currentList.getChildAt(0).performClick();
        Intent live = Host.nextStartedScreen(main);
        assertEquals(SubBookingConfirmed.class.getName(), live.getComponent().getClassName());
        assertEquals(added, live.getIntExtra("bookingId", 0));
        pastList.getChildAt(0).performClick();
        Intent details = Host.nextStartedScreen(main);
        assertEquals(SubRecordDetails.class.getName(), details.getComponent().getClassName());
        // The just-completed booking heads the past list.
        assertEquals(current, details.getIntExtra("bookingId", 0));
    }

    @Test
    public void olderHistoryScreenLeftBeforeAFailedLoadEnds() {
        MainActivity main = logIn();
        // Stopping the server first makes the fragment's initial load fail.
        server.stop(); // the network goes away
        main.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, new HistoryFragment()).commitNow();
        // The screen is destroyed straight after the fragment starts, before its failed load can
        // be handled.
        ReflectionHelpers.<ActivityController<?>>getField(shadowOf(main), "controller").pause().stop().destroy();
        Host.idle(1000); // the left screen's load ends unseen
        assertTrue(main.isDestroyed());
    }
}
