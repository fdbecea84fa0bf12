/*
 * Tests the enquiry tab's send button end to end. After logging in and opening the tab, a blank
 * message gets an inline error and starts nothing. A typed message starts a SENDTO mail intent
 * with the text as its body.
 */
package com.calrador.mobile.customer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.calrador.mobile.customer.AppTest;
import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.android.MainActivity;

import org.junit.Test;

import host.Host;

public class ChatFragmentTest extends AppTest {

    @Test
    public void enquirySendsTypedMessageToMailAppAndRefusesEmpty() {
        MainActivity main = logIn();
        main.findViewById(R.id.bb_menu_enquiry).performClick();
        Host.idle(100);
        // The empty body is deliberate: each getNextStartedActivity call removes one queued
        // intent, so the loop empties the queue before the send checks below read from it.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // skip what the start opened (e.g. the location permission request)
        }
        EditText message = main.findViewById(R.id.chat_message_edt);

        // Spaces alone must count as an empty message, so the check has to trim the text before
        // testing it.
        message.setText("   ");
        main.findViewById(R.id.chat_send_btn).performClick();
        assertEquals("Please enter your message.", String.valueOf(message.getError()));
        // A null here shows that the refused send started no activity at all.
        assertNull(shadowOf(main).getNextStartedActivity());

        message.setText("My car makes a noise when braking.");
        main.findViewById(R.id.chat_send_btn).performClick();
        // The queue was emptied above, so the next started activity can only be the mail app from
        // this tap.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@calrador.example", mail.getDataString());
        assertEquals("My car makes a noise when braking.", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
