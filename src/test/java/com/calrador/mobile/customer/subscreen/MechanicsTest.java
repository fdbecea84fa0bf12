/*
 * Opens the mechanics list from the main menu and checks its rows, the photo reset on a reused
 * row, pull-to-refresh, adding a favourite, and the profile with its feedback. A second test
 * restarts the server and expects the session-expired prompt.
 */
package com.calrador.mobile.customer.subscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.calrador.mobile.customer.AppTest;
import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.android.MainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import host.Host;
import server.BackendServer;

public class MechanicsTest extends AppTest {

    @Test
    public void browseRefreshFavouriteAndOpenProfileWithFeedback() {
        MainActivity main = logIn();
        shadowOf(main).clickMenuItem(R.id.action_add_mechanic);
        Activity mechanics = Host.follow(main);
        ListView list = mechanics.findViewById(R.id.listViewAllMechanic);
        Host.waitFor(() -> list.getAdapter() != null);
        // Laying the list out at a screen size makes it create its row views, so getChildAt
        // returns rows to inspect and click.
        list.layout(0, 0, 720, 1280);
        assertEquals(Arrays.asList("Ahmad Faizal", "WMA 1001", "Suresh Kumar", "WMB 2002", "Nurul Huda", "BMC 3003",
                "Lee Wei Ming", "JMD 4004"), Host.texts(list));
        // a row reused for a mechanic without a photo shows the default picture, not the last one's photo
        ImageView photo = list.getChildAt(0).findViewById(R.id.ivMechanicPhoto);
        // Waits until row 0's image is no longer the default picture, which means a mechanic photo
        // has loaded into it.
        assertTrue(Host.waitFor(() -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.ic_profile));
        // Rebinding row 0's view for position 3 (Lee Wei Ming) reuses the same ImageView. The test
        // expects it to be reset to ic_profile for a mechanic without a photo.
        list.getAdapter().getView(3, list.getChildAt(0), list);
        assertEquals(R.drawable.ic_profile, shadowOf(photo.getDrawable()).getCreatedFromResId());

        SwipeRefreshLayout swipe = mechanics.findViewById(R.id.swipeRefreshLayout);
        Host.pullToRefresh(swipe);
        Host.waitFor(() -> !swipe.isRefreshing());
        // The refresh rebuilds the rows, so the list is laid out again before its four children
        // are counted.
        list.layout(0, 0, 720, 1280);
        assertEquals(4, list.getChildCount());

        list.getChildAt(2).findViewById(R.id.ivFavorite).performClick();
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Added mechanic to favorite list", ShadowToast.getTextOfLatestToast());

        list.getChildAt(2).performClick();
        Activity profile = Host.follow(mechanics);
        Host.waitFor(() -> ((ListView) profile.findViewById(R.id.listViewFeedback)).getAdapter() != null);
        // subList(1, 8) skips the first text on the screen and takes the next seven: name, phone,
        // rating, description, the heading and two feedback entries.
        assertEquals(Arrays.asList("Nurul Huda", "+60122000003", "Rating  5",
                "Certified for continental cars. Full service and diagnostics.", "Feedback",
                "Best service so far!", "Very careful with my car."),
                Host.texts(profile.findViewById(R.id.ivMechanicProfile).getRootView()).subList(1, 8));
    }

    @Test
    public void expiredSessionOnTheListShowsTheSessionPrompt() {
        MainActivity main = logIn();
        int port = server.port();
        // Restarting on the same port keeps the app's server address working. The test expects the
        // new instance to reject the earlier login.
        server.stop();
        server = BackendServer.start(port);
        shadowOf(main).clickMenuItem(R.id.action_add_mechanic);
        Host.follow(main);
        assertTrue(dialogText().contains("session has expired"));
    }
}
