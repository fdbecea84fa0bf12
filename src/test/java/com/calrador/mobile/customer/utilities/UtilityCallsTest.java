/*
 * Robolectric tests for three static helpers: TaskLocation.getLocation, TypeFaceUtil.overrideFont
 * and the two UtilityListview height setters. Each test builds its inputs on the test application,
 * through shadows or hand-made views, and compares the helper's result with known numbers.
 */
package com.calrador.mobile.customer.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calrador.mobile.customer.task.TaskLocation;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The public utility calls nothing in the app calls yet. */
@RunWith(RobolectricTestRunner.class)
public class UtilityCallsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void getLocationGivesTheLastKnownFix() {
        // The permission, the GPS provider state and the last fix are all set on shadows, so the
        // test reads no real hardware.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(3.1390);
        fix.setLongitude(101.6869);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        Location location = TaskLocation.getLocation(app);
        // The 1e-9 tolerance only absorbs double rounding, so the helper must hand back the fix
        // placed above unchanged.
        assertEquals(3.1390, location.getLatitude(), 1e-9);
        assertEquals(101.6869, location.getLongitude(), 1e-9);
    }

    @Test
    public void overrideFontReplacesTheNamedTypeface() {
        Typeface before = Typeface.MONOSPACE;
        TypeFaceUtil.overrideFont(app, "MONOSPACE", "fonts/TitilliumText22L-800wt.otf");
        assertNotSame(before, Typeface.MONOSPACE);
        // Restores the original MONOSPACE because the field is static, and the override would
        // otherwise carry into later tests in this JVM.
        ReflectionHelpers.setStaticField(Typeface.class, "MONOSPACE", before);
    }

    @Test
    public void listViewHeightIsTheSumOfItsRows() {
        // Variant 0 tests the plain setter and variant 1 the fragment one, each on a fresh
        // ListView, so one call's result cannot pass the other's check.
        for (int variant = 0; variant < 2; variant++) {
            ListView list = new ListView(app);
            list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            list.setDividerHeight(4);
            list.setAdapter(new ArrayAdapter<String>(app, 0, Arrays.asList("a", "b", "c")) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View row = new View(app);
                    row.setMinimumHeight(100);
                    return row;
                }
            });
            if (variant == 0) {
                UtilityListview.setListViewHeightBasedOnChildren(list);
            } else {
                UtilityListview.setFragmentListViewHeightBasedOnChildren(list);
            }
            // Three 100-pixel rows plus the two 4-pixel dividers between them give 300 + 8 = 308.
            assertEquals(3 * 100 + 2 * 4, list.getLayoutParams().height);
        }
    }
}
