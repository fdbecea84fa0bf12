/*
 * Opens a completed booking from the past tab of the records screen and checks its details, map
 * position and one-time rating form, then runs the rating task on its own. Submitting needs both
 * stars and a remark. Once a rating is stored, reopening the record shows it with the form
 * disabled, and a second submission for the same booking is refused with a dialog.
 */
package com.calrador.mobile.customer.subscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;

import com.calrador.mobile.customer.AppTest;
import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.android.MainActivity;
import com.calrador.mobile.customer.task.TaskUpdateMechanichRating;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import host.Host;

public class SubRecordDetailsTest extends AppTest {

    @Test
    public void pastRecordShowsDetailsTakesOneRatingAndIsLockedAfter() throws Exception {
        int done = book(server, "VBN 5678");
        // Completing the booking with mechanic 2 makes the record a past one; the test expects
        // that mechanic to be Suresh Kumar.
        server.dispatch(done, "completed", 2);
        MainActivity main = logIn();
        openRecords(main);
        Activity details = openPast(main);
        assertEquals("VBN 5678", text(details, R.id.tvCarPlate));
        assertEquals("01-06-2030 10:00", text(details, R.id.tvDate));
        assertEquals("RM 150.00", text(details, R.id.tvPrice));
        assertEquals("Suresh Kumar", text(details, R.id.tvMechanicName));
        // The next service date is expected two months after the 01-06-2030 service.
        assertEquals("Thursday, 01 August 2030", text(details, R.id.tvNextServiceDate));
        LatLng marked = map(details).getCameraPosition().target;
        // A tolerance of 1e-9 absorbs double rounding while still pinning the marked point.
        assertEquals(3.13, marked.latitude, 1e-9);
        assertEquals(101.671, marked.longitude, 1e-9);

        RatingBar stars = details.findViewById(R.id.ratingBar);
        EditText remark = details.findViewById(R.id.etFeedback);
        remark.setText("Quick and tidy");
        // The first try has a remark but no stars, and the second has four stars but an empty
        // remark. Each must be refused with a toast, two in all.
        details.findViewById(R.id.btnSubmit).performClick();
        stars.setRating(4);
        remark.setText("");
        details.findViewById(R.id.btnSubmit).performClick();
        Host.idle(500);
        assertEquals("both refused", 2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("feedback and rating"));
        assertFalse("no stars or no remark is refused", details.isFinishing());

        remark.setText("Quick and tidy");
        details.findViewById(R.id.btnSubmit).performClick();
        Host.returnTo(main, details);
        // A stored rating ends the screen with RESULT_OK, and returning to the main screen hands
        // that result back.
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        Host.idle(1000);

        Activity again = openPast(main);
        // Reopened, the same record reads back the four stars and the remark, and its field, stars
        // and button are all disabled.
        assertEquals(4f, ((RatingBar) again.findViewById(R.id.ratingBar)).getRating(), 0);
        assertEquals("Quick and tidy", text(again, R.id.etFeedback));
        assertEquals("RATING SUBMITTED", text(again, R.id.btnSubmit));
        assertFalse(again.findViewById(R.id.etFeedback).isEnabled());
        assertFalse(again.findViewById(R.id.ratingBar).isEnabled());
        assertFalse(again.findViewById(R.id.btnSubmit).isEnabled());
    }

    @Test
    public void taskUpdateMechanichRatingStoresARatingOrShowsTheRefusal() {
        MainActivity main = logIn();
        // On success the task is expected to finish the activity it was given, which the wait on
        // isFinishing detects.
        new TaskUpdateMechanichRating(main, main, 3, "Fine work", 2, 1001).execute();
        assertTrue(Host.waitFor(main::isFinishing));
        // Opening booking 1001 directly shows the 3 stars and the remark the task stored.
        Activity details = Host.launch(SubRecordDetails.class,
                new Intent(main, SubRecordDetails.class).putExtra("bookingId", 1001));
        Host.idle(500);
        assertEquals(3f, ((RatingBar) details.findViewById(R.id.ratingBar)).getRating(), 0);
        assertEquals("Fine work", text(details, R.id.etFeedback));

        // A second rating for the same booking is refused: a dialog reports it and the screen
        // stays open.
        new TaskUpdateMechanichRating(details, details, 5, "Again", 2, 1001).execute();
        assertTrue(dialogText().contains("Rating already submitted"));
        assertFalse(details.isFinishing());
    }

    private static Activity openPast(MainActivity main) {
        tap(tab(main, 1), 0);
        Activity details = Host.follow(main);
        Host.idle(500);
        return details;
    }

    private static GoogleMap map(Activity details) {
        // getMapAsync hands the map to a callback, so a one-slot array carries it out. Idling 100
        // ms lets the callback run before the slot is read.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((SubRecordDetails) details).getSupportFragmentManager().findFragmentById(R.id.maps))
                .getMapAsync(googleMap -> map[0] = googleMap);
        Host.idle(100);
        return map[0];
    }
}
