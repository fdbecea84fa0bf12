/*
 * Robolectric tests of the current car-service and roadside booking wizard,
 * ServiceBookingActivity2, opened from its tile on MainActivity. Step one takes the vehicle, the
 * package, optional add-ons and a promo code. Step two takes the place, picked on a map screen,
 * and the date and time from material date/time pickers. Step three shows the priced review before
 * confirming. The helpers drive each step: choose for sub-screen choices, next for the promo code
 * and Next, and pickPlace and pickDateTime for step two. Device location is set on the shadow
 * LocationManager before opening, and results are checked against the review texts, dialogs,
 * toasts and the server's service records.
 */
package com.calrador.mobile.customer.booking.flow2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calrador.mobile.customer.AppTest;
import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.android.MainActivity;
import com.calrador.mobile.customer.subscreen.SubBookingConfirmed;
import com.calrador.mobile.customer.subscription.SubscriptionDetailsActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.Host;

public class BookingWizardTest extends AppTest {

    @Test
    public void bookCarServiceWithAddOnPromoAndPickedPlace() throws Exception {
        // indoors: the network has a fix, GPS is on without one; the pick screen opens where the phone is
        placePhone(3.1185, 101.6232, LocationManager.NETWORK_PROVIDER);
        ServiceBookingActivity2 booking = openService(logIn(), R.id.car_service_rl);
        assertEquals("Car Service", booking.getTitle().toString());
        choose(booking, R.id.vehicle_layout, "WXY 1234");
        // a promo code applied to one package is applied again to the package chosen after it
        choose(booking, R.id.service_layout, "Full Service");
        // Moving to step two with Full Service applies SAVE10 to that package before the package
        // changes.
        next(booking, "SAVE10");
        booking.findViewById(R.id.prev_step_ib).performClick();
        choose(booking, R.id.service_layout, "Basic Service");
        // The add-ons row only shows once a package that has add-ons is chosen.
        assertEquals(View.VISIBLE, booking.findViewById(R.id.addons_parent_layout).getVisibility());
        choose(booking, R.id.addons_parent_layout, "Wiper Blades (pair)");
        next(booking, "SAVE10");
        assertEquals(2, booking.currentStep);

        pickPlace(booking);
        LocationManager locations = (LocationManager) booking.getSystemService(Context.LOCATION_SERVICE);
        // A new network location arrives while the pick screen asked for updates; afterwards no
        // listener may stay registered.
        shadowOf(locations).simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
        Host.idle(100);
        assertTrue("a fix ends the updates", shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());
        pickDateTime(booking, daysFromNow(1), 10, 30);
        next(booking, null);

        // Joining with "|" and matching with "|" on both sides pins the address as a whole field.
        // The total is Basic Service 150 + Oil Filter 18 + Drain Plug Washer 2 + wipers 45 = 215,
        // less 15, giving 200.
        String summary = String.join("|", Host.texts(booking.findViewById(R.id.booking_service_content_layout)));
        assertTrue(summary, summary.contains("|Jalan SS 2/24, SS 2, 47300 Petaling Jaya, Selangor Malaysia|"));
        assertTrue(summary, summary.contains("10:30 AM|Vehicle|WXY 1234|Package|Basic Service|MYR 150.00|Oil Filter|MYR 18.00"
                + "|Drain Plug Washer|MYR 2.00|Add-ons|Wiper Blades (pair)|MYR 45.00|Discount|MYR -15.00|Total|MYR 200.00"));

        booking.findViewById(R.id.booking_confirm_btn).performClick();
        assertTrue(dialogText().startsWith("BOOKING IS CONFIRMED"));
        pressOk();
        Intent opened = Host.nextStartedScreen(booking);
        assertEquals(SubBookingConfirmed.class.getName(), opened.getComponent().getClassName());
        // Confirming both opens SubBookingConfirmed and finishes the wizard.
        assertTrue(booking.isFinishing());

        // The first service record is expected to be the booking just made, with the price written
        // as "RM 200.00" rather than the review's "MYR 200.00".
        JSONObject record = new JSONObject(call("/api/getservicerecords", null)).getJSONArray("result").getJSONObject(0);
        assertEquals(opened.getIntExtra("bookingId", 0), record.getInt("bookingId"));
        assertEquals("Basic Service", record.getString("package_name"));
        assertEquals("SAVE10", record.getString("voucher"));
        assertEquals("Jalan SS 2/24, SS 2, 47300 Petaling Jaya, Selangor Malaysia", record.getString("from"));
        assertEquals("RM 200.00", record.getString("pricestr"));
    }

    @Test
    public void addOnsFromTwoCategoriesAreBothKept() {
        ServiceBookingActivity2 booking = openService(logIn(), R.id.car_service_rl);
        choose(booking, R.id.vehicle_layout, "WXY 1234");
        choose(booking, R.id.service_layout, "Basic Service");
        booking.findViewById(R.id.addons_parent_layout).performClick();
        Activity addons = Host.follow(booking);
        tapRow(addons, "Wiper Blades (pair)");
        tapRow(addons, "Interior Vacuum");
        // The menu item with id 1 ends the add-on selection; both rows picked in different
        // categories must come back to the wizard.
        shadowOf(addons).clickMenuItem(1);
        Host.returnTo(booking, addons);
        String chosen = String.join("|", Host.texts(booking.findViewById(R.id.addons_list_layout)));
        assertTrue(chosen, chosen.contains("Wiper Blades (pair)") && chosen.contains("Interior Vacuum"));
    }

    @Test
    public void stepOneRefusesMissingChoicesAndBadPromoCodes() {
        ServiceBookingActivity2 booking = openService(logIn(), R.id.car_service_rl);
        next(booking, null);
        // Next checks the vehicle before the package, so each missing choice shows its own toast
        // in that order.
        assertEquals("Please select service vehicle.", ShadowToast.getTextOfLatestToast());
        choose(booking, R.id.vehicle_layout, "WXY 1234");
        next(booking, null);
        assertEquals("Please select service package.", ShadowToast.getTextOfLatestToast());

        // the membership goes to the subscription screen and leaves the package unchosen
        booking.findViewById(R.id.service_layout).performClick();
        Activity packages = Host.follow(booking);
        tapRow(packages, "Saver Membership (1 year)");
        // The membership row starts SubscriptionDetailsActivity instead of returning a package.
        assertEquals(SubscriptionDetailsActivity.class.getName(), Host.nextStartedScreen(packages).getComponent().getClassName());
        Host.returnTo(booking, packages);
        next(booking, null);
        assertEquals("Please select service package.", ShadowToast.getTextOfLatestToast());

        choose(booking, R.id.service_layout, "Basic Service");
        next(booking, "NOPE");
        // An unknown code shows a dialog; a code valid only for other dates is refused with its
        // own message.
        assertTrue(dialogText().contains("Invalid promo code"));
        Host.latestDialog().dismiss();
        next(booking, "OLDPROMO");
        assertTrue(dialogText().contains("This promo code is not valid for the selected date"));
        // The refused code is cleared and the wizard stays on step one.
        assertEquals("", ((EditText) booking.findViewById(R.id.voucher_edt_tv)).getText().toString());
        assertEquals(1, booking.currentStep);
    }

    @Test
    public void fixedPromoAndTimeRules() {
        ServiceBookingActivity2 booking = openService(logIn(), R.id.car_service_rl);
        // VBN 5678's Full Service adds an Air Filter line that WXY 1234's Basic Service does not
        // have.
        choose(booking, R.id.vehicle_layout, "VBN 5678");
        choose(booking, R.id.service_layout, "Full Service");
        next(booking, "RM20OFF");
        assertTrue(dialogText().contains("RM20 off has been applied to your booking."));
        pressOk();
        assertEquals(2, booking.currentStep);

        // Yesterday at 10:00 is in the past and is refused with a dialog.
        pickDateTime(booking, daysFromNow(-1), 10, 0);
        assertTrue(dialogText().contains("Please choose a later booking time."));
        pressOk();
        Calendar afterPromo = Calendar.getInstance();
        // Only the date is set, so the time of day is kept; 2100-01-01 falls after RM20OFF's
        // window ending 2099-12-31, and the date field is then cleared.
        afterPromo.set(2100, Calendar.JANUARY, 1);
        pickDateTime(booking, afterPromo, 10, 0);
        assertTrue(dialogText().contains("RM20OFF promo code cannot be used for the selected date. Please book between 2020-01-01 to 2099-12-31"));
        Host.latestDialog().dismiss();
        assertEquals("", text(booking, R.id.date_time_value_tv));

        pickPlace(booking);
        pickDateTime(booking, daysFromNow(1), 9, 0);
        next(booking, null);
        String summary = String.join("|", Host.texts(booking.findViewById(R.id.booking_service_content_layout)));
        // 280 + 18 + 35 = 333 before the promo, less RM20, gives 313.
        assertTrue(summary, summary.contains("Full Service|MYR 280.00|Oil Filter|MYR 18.00|Air Filter|MYR 35.00|Discount|MYR -20.00|Total|MYR 313.00"));

        // the code cleared on step 1 takes its discount off the review
        booking.onBackPressed();
        // Two back presses go from step three to step one; an empty code then clears the promo,
        // and the next review totals 333 with no Discount line.
        booking.onBackPressed();
        next(booking, "");
        next(booking, null);
        summary = String.join("|", Host.texts(booking.findViewById(R.id.booking_service_content_layout)));
        assertTrue(summary, summary.contains("Air Filter|MYR 35.00|Total|MYR 333.00"));
    }

    @Test
    public void roadsideAssistanceHasItsTitleNoLeadTimeAndStartsWhereTheUserIs() {
        // All three providers report the point, so the wizard's location field starts at the
        // Bangsar address.
        placePhone(3.1301, 101.6712, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER);
        ServiceBookingActivity2 booking = openService(logIn(), R.id.maxx_hero_rl);
        assertEquals("Roadside Assistance", booking.getTitle().toString());
        // The service is chosen before the vehicle, showing step one accepts either order.
        choose(booking, R.id.service_layout, "Jump Start");
        choose(booking, R.id.vehicle_layout, "WXY 1234");
        next(booking, null);
        assertEquals(2, booking.currentStep);
        assertEquals("Jalan Telawi, Bangsar Baru, 59100 Kuala Lumpur Malaysia", text(booking, R.id.booking_location_tv));

        booking.findViewById(R.id.date_layout).performClick();
        Host.idle(100);
        Calendar now = Calendar.getInstance();
        DatePickerDialog date = (DatePickerDialog) booking.getFragmentManager().findFragmentByTag("Datepickerdialog");
        date.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        Host.idle(100);
        TimePickerDialog time = (TimePickerDialog) booking.getFragmentManager().findFragmentByTag("Timepickerdialog");
        RadialPickerLayout dial = (RadialPickerLayout) time.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker);
        // The time picker opens at the present hour; setting 00:00 today is already past, yet Next
        // still reaches step three.
        assertEquals(now.get(Calendar.HOUR_OF_DAY), dial.getHours());
        dial.setTime(new Timepoint(0, 0));
        time.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        Host.idle(100);
        next(booking, null);
        assertEquals(3, booking.currentStep);
    }

    /** Grants the location permission and gives the providers named a last fix at the point, each on; GPS is on. */
    private static void placePhone(double lat, double lng, String... providers) {
        // Granting fine location lets the app read the last known location and ask for updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is switched on even when not listed, so a network-only call leaves GPS on with no
        // last location.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        for (String provider : providers) {
            Location here = new Location(provider);
            here.setLatitude(lat);
            here.setLongitude(lng);
            shadowOf(locations).setProviderEnabled(provider, true);
            // Each named provider is enabled and returns this point as its last known location.
            shadowOf(locations).setLastKnownLocation(provider, here);
        }
    }

    /** Taps a service tile on Home (a ripple layout that hands the tap to the view it wraps). */
    private static ServiceBookingActivity2 openService(MainActivity main, int tile) {
        ((ViewGroup) main.findViewById(tile)).getChildAt(0).performClick();
        // The tile's tap starts the wizard from MainActivity, so it is the next screen main
        // started.
        return (ServiceBookingActivity2) Host.follow(main);
    }

    /** Picks the place the pick screen finds and brings it back to step 2. */
    private static void pickPlace(ServiceBookingActivity2 booking) {
        booking.findViewById(R.id.location_layout).performClick();
        Activity pick = Host.follow(booking);
        // The pick screen fills its address asynchronously; an address starting with Jalan shows
        // the lookup is done before confirming.
        Host.waitFor(() -> text(pick, R.id.sub_pick_address_tv).startsWith("Jalan"));
        pick.findViewById(R.id.sub_pick_confirm_btn).performClick();
        // returnTo hands the chosen place back to the wizard's step two.
        Host.returnTo(booking, pick);
    }

    /** Types the promo code (when given) and taps Next. */
    private static void next(ServiceBookingActivity2 booking, String code) {
        // null leaves whatever code the field holds, while an empty string clears it.
        if (code != null) {
            ((EditText) booking.findViewById(R.id.voucher_edt_tv)).setText(code);
        }
        booking.findViewById(R.id.next_step_ib).performClick();
        // Idling 300 ms gives the server's check and any resulting dialog or step change time to
        // settle.
        Host.idle(300);
    }

    /** Picks a day and a time on step 2's pickers (tapping the date row unless a date picker shows already). */
    private static void pickDateTime(ServiceBookingActivity2 booking, Calendar day, int hour, int minute) {
        // The date row is only tapped when no date picker is shown, so a second picker is not
        // stacked on one still open.
        if (booking.getFragmentManager().findFragmentByTag("Datepickerdialog") == null) {
            booking.findViewById(R.id.date_layout).performClick();
            Host.idle(100);
        }
        DatePickerDialog date = (DatePickerDialog) booking.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // Calendar.MONTH is zero-based and is passed to onDayOfMonthSelected as is.
        date.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        Host.idle(100);
        // Pressing OK on the date picker opens the time picker under its own tag, after the short
        // idle.
        TimePickerDialog time = (TimePickerDialog) booking.getFragmentManager().findFragmentByTag("Timepickerdialog");
        ((RadialPickerLayout) time.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker))
                .setTime(new Timepoint(hour, minute));
        time.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        Host.idle(100);
    }

    private static void pressOk() {
        ((AlertDialog) Host.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
    }

    private static Calendar daysFromNow(int days) {
        Calendar day = Calendar.getInstance();
        // The current time of day is kept; a negative count gives a past day, such as yesterday
        // for -1.
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }
}
