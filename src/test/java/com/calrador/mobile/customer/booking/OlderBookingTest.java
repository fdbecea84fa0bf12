/*
 * Robolectric tests of the two older booking flows: the three-step ServiceBookingActivity wizard
 * and the one-form SubNewBookingLv1 screen. Both flows log in, choose the vehicle WXY 1234 and the
 * Basic Service package from sub-screens, and check the promo codes and prices shown. They then
 * confirm the booking. Sub-screens are reached with Host.follow and closed with Host.returnTo,
 * which passes their result back to the caller. bookingOpened checks that the flow started
 * SubBookingConfirmed and reads the created booking from the test server.
 */
package com.calrador.mobile.customer.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.calrador.mobile.customer.AppTest;
import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.subscreen.SubBookingConfirmed;
import com.calrador.mobile.customer.subscreen.SubNewBookingLv1;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

public class OlderBookingTest extends AppTest {
    /**
     * The map's address is shown with " Malaysia" appended, so assertions compare against BANGSAR
     * plus that suffix.
     */
    private static final String BANGSAR = "Jalan Telawi, Bangsar Baru, 59100 Kuala Lumpur";

    @Test
    public void threeStepWizardCreatesBooking() throws Exception {
        logIn().finish();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ServiceBookingActivity.class)
                .putExtra("booking_type", BookingType.CARSERVICE.getValue());
        ServiceBookingActivity wizard = Host.launch(ServiceBookingActivity.class, start);
        // Moving the map camera to these coordinates makes the location step look up the address
        // there; the wait below passes once the chosen location reads BANGSAR Malaysia.
        wizard.mLocationStepView.mapFragment.getMapAsync(map -> map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(3.1300, 101.6710), 16)));
        assertTrue(Host.waitFor(() -> wizard.mLocationStepView.getSlectedLocation().equals(BANGSAR + " Malaysia")));

        wizard.findViewById(R.id.vehicle_layout).performClick();
        Activity vehicles = Host.follow(wizard);
        ListView list = vehicles.findViewById(R.id.vehicles_list_lv);
        // The vehicle list fills from the server after the screen opens, so the tap waits for at
        // least one row.
        Host.waitFor(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        // returnTo hands the vehicle screen's result back to the wizard, which is what sets the
        // vehicle for step one.
        Host.returnTo(wizard, vehicles);
        wizard.mNextStepBtn.performClick();
        // The Previous button only shows once Next has moved past step one.
        assertEquals(View.VISIBLE, wizard.mPreviousBtn.getVisibility());
        wizard.findViewById(R.id.service_layout).performClick();
        pickBasicService(wizard);
        ((EditText) wizard.findViewById(R.id.voucher_edt_tv)).setText("SAVE10");
        wizard.mNextStepBtn.performClick();
        // The review fills after the server replies; Oil Filter is one of its last lines, so
        // waiting for it means the prices are there too.
        Host.waitFor(() -> Host.texts(wizard.mContentLayout).contains("Oil Filter"));
        List<String> review = Host.texts(wizard.mContentLayout);
        // The items add up to 170 (Basic Service 150, Oil Filter 18, Drain Plug Washer 2); with
        // SAVE10's 15 off, the total is 155.
        assertTrue(review.toString(), review.containsAll(Arrays.asList("WXY 1234", "Basic Service", "MYR -15.00", "MYR155.00")));

        wizard.mConfirmBtn.performClick();
        assertTrue(dialogText().startsWith("BOOKING IS CONFIRMED"));
        Host.idle(1000);
        // After a further second of idling, exactly one shown dialog may carry the confirmation
        // text, so a repeated confirm would fail here.
        assertEquals("confirmed once", 1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> Host.texts(d.getWindow().getDecorView()).contains("BOOKING IS CONFIRMED")).count());
        ((AlertDialog) Host.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the confirmation should open SubBookingConfirmed, and the booking the server
        // holds keeps the voucher and the map address.
        JSONObject booking = bookingOpened(wizard);
        assertEquals("SAVE10", booking.getString("voucher"));
        assertEquals(BANGSAR + " Malaysia", booking.getString("from"));
    }

    @Test
    public void oneFormBookingRefusesStalePromoThenCreatesBooking() throws Exception {
        SubNewBookingLv1 form = openOneFormWithBasicService();

        EditText promo = form.findViewById(R.id.etCouponCode);
        promo.setText("OLDPROMO");
        form.findViewById(R.id.btnProceed).performClick();
        // dialogText joins the dialog's texts with "|", here the message and then its OK button.
        assertEquals("This promo code is not valid for the selected date|OK", dialogText());
        // A refused code is cleared from the field and the form stays put.
        assertEquals("", promo.getText().toString());
        assertNull(Host.nextStartedScreen(form));
        Host.latestDialog().dismiss();

        promo.setText("RM20OFF");
        form.findViewById(R.id.btnProceed).performClick();
        assertTrue(dialogText().startsWith("RM20 off has been applied"));
        ((AlertDialog) Host.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity confirm = Host.follow(form);
        // 130.00 is Basic Service's 150 less the RM20 of RM20OFF.
        assertEquals("130.00", text(confirm, R.id.total));
        confirm.findViewById(R.id.btnConfirm).performClick();
        JSONObject booking = bookingOpened(confirm);
        assertEquals("RM20OFF", booking.getString("voucher"));
        assertEquals("WXY 1234", booking.getString("client_carplate"));
    }

    @Test
    public void oneFormNowAndCancelledPickersBookNow() throws Exception {
        SubNewBookingLv1 form = openOneFormWithBasicService();
        // Now with no picker involved must give a booking time within the present minute.
        form.findViewById(R.id.radNow).performClick();
        assertBookedNow(form);

        // prebook, then cancel the date picker; then a day picked and the time picker cancelled
        form.findViewById(R.id.radPrebook).performClick();
        // Cancelling the date picker leaves the form booking for now, not for an unset date.
        picker(form, "Datepickerdialog").getDialog().cancel();
        assertBookedNow(form);
        form.findViewById(R.id.radPrebook).performClick();
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 3);
        DatePickerDialog date = (DatePickerDialog) picker(form, "Datepickerdialog");
        // onDayOfMonthSelected takes Calendar's zero-based month as is; OK then opens the time
        // picker, and cancelling that also falls back to now.
        date.onDayOfMonthSelected(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        date.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        Host.idle(100);
        picker(form, "Timepickerdialog").getDialog().cancel();
        assertBookedNow(form);
    }

    /** Logs in, opens the one-form booking (a prebook at Bangsar) and picks Basic Service. */
    private static SubNewBookingLv1 openOneFormWithBasicService() {
        logIn().finish();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SubNewBookingLv1.class)
                .putExtra("exLocation", "Bangsar").putExtra("exAddress", BANGSAR)
                .putExtra("exLat", 3.1300).putExtra("exLng", 101.6710).putExtra("exIsPrebook", true);
        SubNewBookingLv1 form = Host.launch(SubNewBookingLv1.class, start);
        // The vehicle spinner fills from the server; waiting for the plate makes sure the vehicle
        // is set before the package is picked.
        Host.waitFor(() -> Host.texts(form.findViewById(R.id.spinnerVehicle)).contains("WXY 1234"));
        form.findViewById(R.id.layoutProducts).performClick();
        pickBasicService(form);
        return form;
    }

    private static DialogFragment picker(Activity screen, String tag) {
        // The picker is added as a fragment through the looper, so a short idle runs that
        // transaction before the lookup by tag.
        Host.idle(100);
        return (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
    }

    /** Proceed on the form opens the confirmation for the present minute. */
    private static void assertBookedNow(SubNewBookingLv1 form) throws Exception {
        Host.idle(100);
        form.findViewById(R.id.btnProceed).performClick();
        Intent confirm = Host.nextStartedScreen(form);
        assertNotNull("Proceed is refused", confirm);
        Date date = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).parse(confirm.getStringExtra("exDate"));
        // exDate has only minute precision, so a two-minute window (120000 ms) allows for
        // truncation and a minute boundary: 10:31:59 is sent as 10:31, 59 s early.
        assertTrue(confirm.getStringExtra("exDate"), Math.abs(date.getTime() - System.currentTimeMillis()) < 120000);
    }

    /** In the package list the caller opened (for the car's model: no continental package), picks Basic Service. */
    private static void pickBasicService(Activity caller) {
        Activity products = Host.follow(caller);
        ViewGroup lists = products.findViewById(R.id.ll);
        // The package screen's lists arrive from the server; more than one child means the list at
        // index 1, which holds Basic Service first, is there.
        Host.waitFor(() -> lists.getChildCount() > 1);
        List<String> offered = Host.texts(lists);
        assertTrue(offered.toString(), offered.contains("Basic Service"));
        // WXY 1234's model is not offered the continental package, so that list must leave it out.
        assertFalse(offered.contains("Continental Service"));
        ((ListView) lists.getChildAt(1)).performItemClick(null, 0, 0);
        Host.returnTo(caller, products);
    }

    /** The booking screen the flow opened, and the booking as the server holds it. */
    private JSONObject bookingOpened(Activity from) throws Exception {
        // A one-slot array lets the wait's lambda store the intent it found.
        Intent[] next = new Intent[1];
        assertTrue(Host.waitFor(() -> (next[0] = Host.nextStartedScreen(from)) != null));
        assertEquals(SubBookingConfirmed.class.getName(), next[0].getComponent().getClassName());
        // A missing bookingId extra reads as 0; dispatch returns the booking the server holds for
        // that id as JSON.
        JSONObject booking = server.dispatch(next[0].getIntExtra("bookingId", 0), "pending", null);
        assertEquals("Basic Service", booking.getString("package_name"));
        return booking;
    }
}
