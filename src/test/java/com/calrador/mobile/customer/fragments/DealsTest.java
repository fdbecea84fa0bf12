/*
 * Exercises the deals tab against the test server. The list shows each deal's title followed by
 * its date, newest first. Tapping a row, or a tray launch with a deal id, opens the details
 * screen. A refresh after the server drops its news shows the empty text. The home banner pager
 * holds the same three deals and advances by itself. The helpers open the tab and wait for three
 * rows, build a splash launch with push extras, and check a details screen's title, its
 * date-then-text order and its loaded picture.
 */
package com.calrador.mobile.customer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.calrador.mobile.customer.AppTest;
import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.android.MainActivity;
import com.calrador.mobile.customer.android.SplashScreen;
import com.calrador.mobile.customer.subscreen.SubPromotionDetails;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import host.Host;

public class DealsTest extends AppTest {

    @Test
    public void dealsTabListsNewsAndRowOpensDetails() {
        MainActivity main = logIn();
        ListView list = openDeals(main);
        // Host.texts flattens the rows in order, so the list alternates title and date. The dates
        // run 01 Mar, 10 Feb, 05 Jan, which pins the newest-first order.
        assertEquals(Arrays.asList("Saver Membership is here", "01 Mar 2024", "Battery check on the spot", "10 Feb 2024",
                "10% off every car service", "05 Jan 2024"), Host.texts(list));

        // Child 1 is the second row, the 10 Feb deal, so its details must show the battery item.
        list.getChildAt(1).performClick();
        assertDetails(Host.follow(main), "Battery check on the spot", "10 Feb 2024", "Our mechanics now carry battery testers.");
    }

    @Test
    public void refreshReloadsAndShowsTheEmptyText() {
        MainActivity main = logIn();
        openDeals(main);
        // After this the server has no news, so the refresh below must come back empty.
        server.unpublishNews();

        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshLayout);
        Host.pullToRefresh(swipe);

        View noResult = main.findViewById(R.id.tvNoResult);
        assertTrue(Host.waitFor(() -> noResult.getVisibility() == View.VISIBLE));
        // The spinner must also stop when the reload returns nothing.
        assertTrue(!swipe.isRefreshing());
    }

    @Test
    public void leavingDealsBeforeAFailedLoadEnds() {
        leaveTabBeforeAFailedLoadEnds(R.id.bb_menu_deals);
    }

    @Test
    public void trayLaunchOpensDetailsById() {
        // Logs in and closes the main screen, so each tray launch below starts from the splash
        // screen alone.
        logIn().finish();
        assertDetails(Host.follow(trayLaunch("3")), "Saver Membership is here", "01 Mar 2024", "Join the Saver Membership");

        // Id 99 matches no deal and must end in a "News not found" dialog, not an empty details
        // screen.
        Host.follow(trayLaunch("99"));
        assertTrue(dialogText().contains("News not found"));
    }

    @Test
    public void homeBannersHoldTheDealsCycleAndOpenOnTap() {
        MainActivity main = logIn();
        ViewPager pager = main.findViewById(R.id.home_banner_pager);
        // The pager fills asynchronously, so the test waits until it has one page per deal.
        assertTrue(Host.waitFor(() -> pager.getAdapter().getCount() == 3));

        pager.getChildAt(0).performClick();
        assertDetails(Host.follow(main), "Saver Membership is here", "01 Mar 2024", "Join the Saver Membership");

        // every 5 s (the first after 2 s) the pager moves on, through the last deal
        assertTrue(Host.waitFor(() -> pager.getCurrentItem() == 2));
    }

    private static ListView openDeals(MainActivity main) {
        main.findViewById(R.id.bb_menu_deals).performClick();
        // Waiting for exactly three children ties this helper to the three seeded deals; with more
        // or fewer deals it would time out.
        assertTrue(Host.waitFor(() -> ((ListView) main.findViewById(R.id.promotionList)).getChildCount() == 3));
        return main.findViewById(R.id.promotionList);
    }

    private static Activity trayLaunch(String newsId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class)
                .putExtra("click_action", "OPEN_PROMO_DETAILS").putExtra("newsId", newsId);
        return Host.launch(SplashScreen.class, intent);
    }

    private static void assertDetails(Activity details, String title, String date, String text) {
        assertTrue(details instanceof SubPromotionDetails);
        // Waits on the title because the details screen fills it only after its own load.
        assertTrue(Host.waitFor(() -> Host.texts(details.findViewById(R.id.tvTitle)).contains(title)));
        List<String> texts = Host.texts(details.getWindow().getDecorView());
        // The text list goes in the failure message. The entry right after the date must begin
        // with the body text; startsWith allows the body to run on.
        assertTrue(texts.toString(), texts.contains(date) && texts.get(texts.indexOf(date) + 1).startsWith(text));
        ImageView picture = details.findViewById(R.id.ivContentImage);
        assertTrue("the deal's picture", Host.waitFor(() -> picture.getDrawable() != null));
    }
}
