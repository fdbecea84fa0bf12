/*
 * Checks the main screen after a full login through the app's screens, against the backend server
 * that AppTest starts for each test. It covers which fragment and toolbar items each bottom tab
 * shows, the menu entries for Records, Profile and Add Mechanic, and the Home content: vehicles,
 * banners that cycle, service tiles and the bookings row. It also covers a second account's path
 * to Profile and when the location permission is requested. Each test taps views and then waits
 * with Host.idle or Host.waitFor, so loads and fragment transactions finish before the assertions
 * read the view tree.
 */
package com.calrador.mobile.customer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.calrador.mobile.customer.AppTest;
import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.booking.flow2.ServiceBookingActivity2;
import com.calrador.mobile.customer.fragments.ChatFragment;
import com.calrador.mobile.customer.fragments.HomeFragmentNew;
import com.calrador.mobile.customer.fragments.MainRecordsFragment;
import com.calrador.mobile.customer.fragments.MainScreenFragmentNew;
import com.calrador.mobile.customer.fragments.ProfileFragmentNew;
import com.calrador.mobile.customer.fragments.PromotionFragment;
import com.calrador.mobile.customer.fragments.VehicleFragment;
import com.calrador.mobile.customer.subscreen.SubAddMechanic;
import com.calrador.mobile.customer.subscreen.SubBookingConfirmed;
import com.calrador.mobile.customer.utilities.CommonHelper;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import host.Host;

public class MainScreenTest extends AppTest {

    @Test
    public void eachTabShowsItsScreenAndMenu() {
        MainActivity main = logIn();
        assertTrue(tab(main) instanceof HomeFragmentNew);
        // assertMenu checks all five toolbar items, so here Settings and Add Mechanic must be
        // visible and the other three hidden.
        assertMenu(main, R.id.action_settings, R.id.action_add_mechanic);

        click(main, R.id.bb_menu_mycar);
        assertTrue(tab(main) instanceof VehicleFragment);
        // My Car swaps those two for Add Vehicle alone.
        assertMenu(main, R.id.action_add_vehicle);

        click(main, R.id.bb_menu_enquiry);
        assertTrue(tab(main) instanceof ChatFragment);
        assertMenu(main, R.id.action_settings, R.id.action_add_mechanic);
        ((EditText) main.findViewById(R.id.chat_message_edt)).setText("Is my car ready?");
        // The send is checked only through the started intent: a SENDTO action carrying the typed
        // text as EXTRA_TEXT.
        click(main, R.id.chat_send_btn);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Is my car ready?", mail.getStringExtra(Intent.EXTRA_TEXT));

        click(main, R.id.bb_menu_deals);
        assertTrue(tab(main) instanceof PromotionFragment);
    }

    @Test
    public void menuOpensRecordsProfileAndAddMechanic() {
        MainActivity main = logIn();
        // Records and Profile replace the whole main_content fragment, so shown() is checked here
        // rather than the inner tab.
        shadowOf(main).clickMenuItem(R.id.nav_records);
        Host.idle(300);
        assertTrue(shown(main) instanceof MainRecordsFragment);

        main.onBackPressed();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Host.idle(300);
        assertTrue(shown(main) instanceof ProfileFragmentNew);

        shadowOf(main).clickMenuItem(R.id.action_add_mechanic);
        // Add Mechanic is a separate activity, so Host.follow picks up the screen that was
        // started.
        assertTrue(Host.follow(main) instanceof SubAddMechanic);
    }

    @Test
    public void homeShowsVehiclesCyclingBannersAndServiceTiles() {
        MainActivity main = logIn();
        List<String> texts = Host.texts(main.findViewById(R.id.main_content));
        // Both vehicles of the default account show with plate and model, while the welcome line
        // that the second account gets is absent.
        assertTrue(texts.containsAll(Arrays.asList("My Vehicles", "WXY 1234", "Myvi", "VBN 5678", "City")));
        assertFalse(texts.contains("Welcome Aina Rahman!"));

        ViewPager banners = main.findViewById(R.id.home_banner_pager);
        assertEquals(3, banners.getAdapter().getCount());
        // Waits for the first banner picture, then for the pager to move on its own to item 1 and
        // then 2, so all three pages come round without a swipe.
        assertTrue("banner pictures load", Host.waitFor(() ->
                ((ImageView) banners.getChildAt(0).findViewById(R.id.banner_iv)).getDrawable() != null));
        assertTrue(Host.waitFor(() -> banners.getCurrentItem() == 1));
        assertTrue("every banner comes round", Host.waitFor(() -> banners.getCurrentItem() == 2));

        click(main, R.id.package_button_box_layout);
        assertTrue(dialogText().contains(main.getString(R.string.value_pack_desc)));
        Host.latestDialog().dismiss();

        click(main, R.id.carservice_box_layout);
        Intent booking = Host.nextStartedScreen(main);
        assertEquals(ServiceBookingActivity2.class.getName(), booking.getComponent().getClassName());
        // getIntExtra falls back to 0, so a missing booking_type extra fails this check.
        assertEquals(1, booking.getIntExtra("booking_type", 0));
    }

    @Test
    public void bookingAddedShowsOnHomeOnReturn() {
        MainActivity main = logIn();
        // After the server update for booking 1001, sBookingAdded is set so Home reloads its
        // bookings when the test returns to it.
        server.dispatch(1001, "assigned", null);
        CommonHelper.sBookingAdded = true;
        Host.returnTo(main);
        assertTrue(Host.waitFor(() -> Host.texts(main.findViewById(R.id.main_content)).contains("My Bookings")));
        assertFalse(Host.texts(main.findViewById(R.id.main_content)).contains("VBN 5678"));

        View tile = ((ViewGroup) main.findViewById(R.id.my_bookings)).getChildAt(0);
        assertTrue(Host.texts(tile).contains("WXY 1234"));
        tile.performClick();
        Intent details = Host.nextStartedScreen(main);
        assertEquals(SubBookingConfirmed.class.getName(), details.getComponent().getClassName());
        // The first tile opens booking details with 1001 passed as bookingId.
        assertEquals(1001, details.getIntExtra("bookingId", 0));

        // past three bookings the row scrolls sideways to a "View all" tile that opens Records
        for (int i = 0; i < 3; i++) server.createBooking(EMAIL);
        CommonHelper.sBookingAdded = true;
        Host.returnTo(main);
        ViewGroup row = main.findViewById(R.id.my_bookings);
        // Booking 1001 plus the three new ones gives four tiles, so index 4 is the View all tile.
        assertTrue(Host.waitFor(() -> row.getChildCount() == 5));
        HorizontalScrollView scroller = (HorizontalScrollView) row.getParent();
        scroller.fullScroll(View.FOCUS_RIGHT);
        Host.idle(300);
        View viewAll = row.getChildAt(4);
        // After scrolling fully right, View all must be laid out, and its right edge, less the
        // scroll offset, must lie within the scroller's width, so it is fully in view.
        assertTrue(viewAll.getWidth() > 0 && viewAll.getRight() - scroller.getScrollX() <= scroller.getWidth());
        viewAll.performClick();
        Host.idle(300);
        assertTrue(shown(main) instanceof MainRecordsFragment);
    }

    @Test
    public void userWithoutPhoneIsWelcomedAndTakenToProfileForAService() {
        // The two-argument logIn returns whatever screen opens; the cast and the idle repeat what
        // the default logIn does.
        MainActivity main = (MainActivity) logIn("ben@example.com", "secret456");
        Host.idle(500);
        assertTrue(Host.texts(main.findViewById(R.id.main_content)).contains("Welcome Ben Lim!"));

        // For this account the service tile opens Profile inside main_content and starts no
        // activity.
        click(main, R.id.maxxhero_box_layout);
        assertTrue(shown(main) instanceof ProfileFragmentNew);
        assertNull(Host.nextStartedScreen(main));
    }

    @Test
    public void locationPermissionAskedOnlyWhenNotGranted() {
        MainActivity main = logIn();
        // The first run has no location grant, so a permission request is expected.
        assertNotNull(shadowOf(main).getLastRequestedPermission());
        main.finish();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The cast needs the new launch to reach MainActivity directly, without logging in again;
        // with the permission granted, no request may follow.
        MainActivity again = (MainActivity) Host.follow(launchApp());
        Host.idle(300);
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    private static Fragment tab(MainActivity main) {
        // MainScreenFragmentNew keeps its current bottom tab in the field fragment.
        return ((MainScreenFragmentNew) shown(main)).fragment;
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Each click is followed by a 300 ms Host.idle, so fragment changes and loads settle
        // before the caller asserts.
        Host.idle(300);
    }

    /** The toolbar menu shows exactly these of the main menu's items. */
    private static void assertMenu(MainActivity main, Integer... visible) {
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        List<Integer> expected = Arrays.asList(visible);
        // All five items are checked each time; the resource entry name labels a mismatch, and an
        // item missing from the menu makes findItem return null.
        for (int id : new int[]{R.id.action_settings, R.id.action_add_mechanic, R.id.action_add_vehicle,
                R.id.action_edit_profile, R.id.action_save_profile}) {
            assertEquals(main.getResources().getResourceEntryName(id), expected.contains(id), menu.findItem(id).isVisible());
        }
    }
}
