/*
 * Drives the add-vehicle form after logging in, checking the toast or field error each wrong entry
 * gives and that the maker and model pickers filter by search text. The form's checks come in a
 * fixed order, so each step fixes only the field the last message named before the next save
 * click. toastAfterClick clears the recorded toasts before each click, so each message it reads
 * belongs to that click.
 */
package com.calrador.mobile.customer.subscreen;

import static com.calrador.mobile.customer.fragments.VehicleFragmentTest.listTexts;
import static com.calrador.mobile.customer.fragments.VehicleFragmentTest.openAddVehicle;
import static com.calrador.mobile.customer.fragments.VehicleFragmentTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.calrador.mobile.customer.AppTest;
import com.calrador.mobile.customer.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import host.Host;

public class AddVehicleTest extends AppTest {

    @Test
    public void formRefusesBadInputWithTheCodesMessages() {
        Activity form = openAddVehicle(logIn());
        EditText plate = form.findViewById(R.id.etPlate);
        EditText year = form.findViewById(R.id.manufactured_year_edt);

        // Opening the model picker before a maker is chosen is refused with the maker message. The
        // next assertion confirms no picker screen was started.
        assertEquals("Please select your car manufacturer", toastAfterClick(form, R.id.spModel));
        assertNull("no model list without a maker", Host.nextStartedScreen(form));
        assertEquals("Please select your car manufacturer", toastAfterClick(form, R.id.btnSave));
        // One save click both shows the maker toast and marks the empty plate field with its own
        // error text.
        assertEquals("Please enter the car plate.", String.valueOf(plate.getError()));

        choose(form, R.id.spManufacturer, "Honda");
        plate.setText("qq 1");
        assertEquals("Please select your car model", toastAfterClick(form, R.id.btnSave));
        choose(form, R.id.spModel, "City");
        year.setText("201");
        // A three-digit year such as 201 is refused even though maker, model and plate are now
        // set.
        assertEquals("Please enter a valid car manufacture year.", toastAfterClick(form, R.id.btnSave));

        // another maker drops the model chosen for the old one
        choose(form, R.id.spManufacturer, "Toyota");
        assertEquals("", text(form, R.id.spModel));
        year.setText("2019");
        assertEquals("Please select your car model", toastAfterClick(form, R.id.btnSave));
        assertFalse(form.isFinishing());

        // the server's refusal is shown and the form stays
        choose(form, R.id.spModel, "Vios");
        // The plate is typed in lower case, yet the test expects it to match a car already on the
        // account, so the server's refusal shows in a dialog.
        plate.setText("wxy 1234");
        form.findViewById(R.id.btnSave).performClick();
        assertTrue(dialogText().contains("This car plate is already in your list"));
        assertFalse(form.isFinishing());
    }

    @Test
    public void pickerFiltersKeepHeadersAndCancelOrBackRestores() {
        Activity form = openAddVehicle(logIn());
        form.findViewById(R.id.spManufacturer).performClick();
        Activity makers = Host.follow(form);
        search(makers, "m");
        // The search keeps both section headers and matches m in either case: of the seven makers
        // only Mazda and BMW contain it.
        assertEquals(Arrays.asList("FEATURE", "CAR MAKE", "Mazda", "BMW"), listTexts(makers));
        makers.findViewById(R.id.search_cancel_tv).performClick();
        List<String> all = Arrays.asList("FEATURE", "Perodua", "Proton", "Honda", "Toyota", "CAR MAKE", "Nissan", "Mazda", "BMW");
        assertEquals(all, listTexts(makers));
        search(makers, "xyz");
        assertEquals(Arrays.asList("FEATURE", "CAR MAKE"), listTexts(makers));
        // With a search still active, back restores the full list instead of closing the picker.
        makers.onBackPressed();
        assertFalse(makers.isFinishing());
        assertEquals(all, listTexts(makers));
        tapRow(makers, "Perodua");
        Host.returnTo(form, makers);

        form.findViewById(R.id.spModel).performClick();
        Activity models = Host.follow(form);
        search(models, "B");
        // The Perodua model list has no headers, and B matches Bezza alone.
        assertEquals(Arrays.asList("Bezza"), listTexts(models));
        models.findViewById(R.id.search_cancel_tv).performClick();
        assertEquals(Arrays.asList("Myvi", "Axia", "Bezza"), listTexts(models));
    }

    /**
     * A null result means this click showed no toast, not that an older toast was returned. Idling
     * 100 ms lets work posted by the click run first.
     */
    private static String toastAfterClick(Activity form, int id) {
        ShadowToast.reset();
        form.findViewById(id).performClick();
        Host.idle(100);
        return ShadowToast.getTextOfLatestToast();
    }
}
