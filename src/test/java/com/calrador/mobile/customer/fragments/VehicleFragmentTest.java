/*
 * Tests the My Car tab and the vehicle pickers. The tab lists the user's cars, picks up a
 * server-side addition on a real pull-down gesture, and shows an empty text for a user with no
 * cars. Adding a car goes through manufacturer and model pickers with search; the new car then
 * shows on the list and the home tab. Deleting asks first and updates the list only after the
 * server answers. The booking wizard's vehicle chooser returns the picked car. The public helpers
 * open the add form, search a picker and read its rows.
 */
package com.calrador.mobile.customer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.calrador.mobile.customer.AppTest;
import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.android.MainActivity;
import com.calrador.mobile.customer.data.ItemVehicle;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import host.Host;

public class VehicleFragmentTest extends AppTest {

    @Test
    public void myCarListsTheUsersCarsAndRefreshes() throws Exception {
        MainActivity main = logIn();
        List<String> texts = myCar(main);
        assertTrue(texts.containsAll(Arrays.asList("WXY 1234", "Myvi", "VBN 5678", "City")));

        // the same user adds a car elsewhere; pulling the list down shows it
        call("/api/uservehicle/add", "{\"Car_Plate\":\"JKL 42\",\"Car_Model_ID\":702}");
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshLayout);
        pullDown(swipe);
        // the answer comes in the background; until the screen takes it, the list's rows stay the ones it was told of
        Thread.sleep(1000);
        ListView list = main.findViewById(R.id.vehicleList);
        // Equal counts show the adapter's rows were not changed before the list was told of them.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        assertTrue(Host.waitFor(() -> screen(main).contains("JKL 42") && !swipe.isRefreshing()));
    }

    @Test
    public void addFromMenuPicksMakerAndModelAndShowsOnListAndHome() {
        MainActivity main = logIn();
        Activity form = openAddVehicle(main);

        form.findViewById(R.id.spManufacturer).performClick();
        Activity makers = Host.follow(form);
        // "TO" matches both Proton and Toyota, so the match is not only at the start of a name.
        // The FEATURE and CAR MAKE headers stay in the filtered list.
        search(makers, "TO");
        assertEquals(Arrays.asList("FEATURE", "Proton", "Toyota", "CAR MAKE"), listTexts(makers));
        tapRow(makers, "Toyota");
        // returnTo delivers the picker's result back to the form.
        Host.returnTo(form, makers);

        form.findViewById(R.id.spModel).performClick();
        Activity models = Host.follow(form);
        // Only the chosen maker's models are offered.
        assertEquals(Arrays.asList("Vios", "Camry", "Hilux"), listTexts(models));
        search(models, "i");
        // "i" keeps Vios and Hilux and drops Camry.
        assertEquals(Arrays.asList("Vios", "Hilux"), listTexts(models));
        tapRow(models, "Hilux");
        Host.returnTo(form, models);

        ((EditText) form.findViewById(R.id.etPlate)).setText(" abc 123 ");
        ((EditText) form.findViewById(R.id.manufactured_year_edt)).setText("2019");
        form.findViewById(R.id.btnSave).performClick();
        Host.returnTo(main, form);

        assertTrue(Host.waitFor(() -> screen(main).containsAll(Arrays.asList("ABC 123", "Hilux"))));
        main.findViewById(R.id.bb_menu_home).performClick();
        // The home tab must show the same new car under My Vehicles, with both maker and model.
        assertTrue(Host.waitFor(() -> screen(main).containsAll(Arrays.asList("My Vehicles", "ABC 123", "Toyota", "Hilux"))));
    }

    @Test
    public void deleteAsksFirstAndRemovesTheCar() {
        MainActivity main = logIn();
        myCar(main);
        View row = row(main.findViewById(R.id.vehicleList), "WXY 1234");
        row.findViewById(R.id.ivDelete).performClick();
        // The dialog text comes back with its parts joined by "|", and the first part is the
        // message.
        assertEquals("Delete vehicle \"WXY 1234\" ?", dialogText().split("\\|")[0]);

        ((AlertDialog) Host.latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle(300);
        assertTrue(screen(main).contains("WXY 1234"));

        row.findViewById(R.id.ivDelete).performClick();
        AlertDialog ask = (AlertDialog) Host.latestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper one task at a time and stops as soon as the dialog closes, so the
        // list is checked before the delete's answer is handled.
        while (ask.isShowing()) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // up to the button's listener
        }
        assertEquals("the tap does not wait for the server", 2, ((ListView) main.findViewById(R.id.vehicleList)).getCount());
        assertTrue(Host.waitFor(() -> "Vehicle removed".equals(ShadowToast.getTextOfLatestToast())));
        // Once the removal toast shows, only the deleted car is gone.
        assertFalse(screen(main).contains("WXY 1234"));
        assertTrue(screen(main).contains("VBN 5678"));
        main.finish();
        // After a relaunch, a fresh load from the server still lacks the car.
        assertFalse(myCar((MainActivity) Host.follow(launchApp())).contains("WXY 1234"));
    }

    @Test
    public void leavingMyCarBeforeAFailedLoadEnds() {
        leaveTabBeforeAFailedLoadEnds(R.id.bb_menu_mycar);
    }

    @Test
    public void userWithoutCarsSeesTheEmptyText() {
        // Signs in as a second seeded user who owns no cars.
        MainActivity main = (MainActivity) logIn("ben@example.com", "secret456");
        assertTrue(myCar(main).contains("No vehicles yet. Add one from the menu."));
    }

    @Test
    public void bookingVehicleRowOpensTheChooserAndShowsThePickedPlate() {
        MainActivity main = logIn();
        // the tile is a ripple layout: a tap ends as a click on the view it wraps
        ((ViewGroup) main.findViewById(R.id.car_service_rl)).getChildAt(0).performClick();
        Activity wizard = Host.follow(main);
        wizard.findViewById(R.id.vehicle_layout).performClick();
        Activity chooser = Host.follow(wizard);
        tapRow(chooser, "VBN 5678");

        // The chooser sets its result to an intent carrying the chosen ItemVehicle under
        // "selected_vehicle", with model id 301 for this car.
        ItemVehicle picked = (ItemVehicle) shadowOf(chooser).getResultIntent().getSerializableExtra("selected_vehicle");
        assertEquals(301, picked.carModelId);
        Host.returnTo(wizard, chooser);
        assertEquals("VBN 5678", text(wizard, R.id.vehicle_number_tv));
    }

    // ---- helpers, also used by AddVehicleTest ----

    public static Activity openAddVehicle(MainActivity main) {
        // The add action is only looked up after the My Car tab is open.
        myCar(main);
        main.findViewById(R.id.action_add_vehicle).performClick();
        return Host.follow(main);
    }

    private static List<String> myCar(MainActivity main) {
        main.findViewById(R.id.bb_menu_mycar).performClick();
        // A fixed idle stands in for waiting on the tab's load.
        Host.idle(500);
        return screen(main);
    }

    private static List<String> screen(Activity activity) {
        return Host.texts(activity.getWindow().getDecorView());
    }

    public static void search(Activity picker, String text) {
        // Waits for rows first, so the search filters a loaded list.
        Host.waitFor(() -> ((ViewGroup) picker.findViewById(R.id.vehicle_list_rv)).getChildCount() > 0);
        // Tapping the search label brings up the edit field that takes the query.
        picker.findViewById(R.id.vehicle_search_tv).performClick();
        ((EditText) picker.findViewById(R.id.vehicle_search_edt)).setText(text);
        // Idling lets the filter run before the rows are read.
        Host.idle(200);
    }

    public static List<String> listTexts(Activity picker) {
        // Idles first so a pending filter has been applied.
        Host.idle(200);
        return Host.texts(picker.findViewById(R.id.vehicle_list_rv));
    }

    /** Pulls the list down; the spinner's animation end, which Robolectric does not draw, then calls the listener. */
    private static void pullDown(SwipeRefreshLayout view) {
        // All events share down time t. The touch goes down at y 10, moves from 50 to 800 in steps
        // of 50 (sixteen moves), and lifts at 800 at t + 900, far enough for the layout to start
        // refreshing.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 50; y <= 800; y += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 100, 800, 0));
        assertTrue(view.isRefreshing());
        Host.pullToRefresh(view);
    }
}
