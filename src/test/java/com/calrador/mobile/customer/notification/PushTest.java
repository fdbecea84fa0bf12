/*
 * Tests push handling. Robolectric builds MyFirebaseMessagingService, and the test hands it
 * messages shaped like FCM's. Each message posts a notification under id 192, and its tap intent
 * depends on click_action and booking_status. In this test, status 1 or 2 opens
 * SubBookingConfirmed, status 3 opens SubRecordDetails, and OPEN_PROMO_DETAILS opens
 * SubPromotionDetails. No action or OPEN_CHAT falls back to SplashScreen. The second test starts
 * the splash screen the way a tray tap does, with string extras, and checks that it forwards with
 * int ids and finishes.
 */
package com.calrador.mobile.customer.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calrador.mobile.customer.AppTest;
import com.calrador.mobile.customer.android.LoginScreen;
import com.calrador.mobile.customer.android.SplashScreen;
import com.calrador.mobile.customer.subscreen.SubBookingConfirmed;
import com.calrador.mobile.customer.subscreen.SubPromotionDetails;
import com.calrador.mobile.customer.subscreen.SubRecordDetails;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import host.Host;

public class PushTest extends AppTest {

    @Test
    public void eachPushPostsNotificationOpeningItsScreen() {
        // create() runs onCreate once, and the same service instance takes every message below.
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        fcm.onMessageReceived(push("Your mechanic is on the way", "click_action", "OPEN_BOOKING_DETAILS",
                "bookingId", "1003", "booking_status", "1"));
        // Every post reuses id 192, so each new notification replaces the last and tapIntent
        // always reads the latest.
        Intent open = tapIntent("Your mechanic is on the way");
        assertEquals(SubBookingConfirmed.class.getName(), open.getComponent().getClassName());
        // The id comes in as the string "1003" and must go out as an int extra.
        assertEquals(1003, open.getIntExtra("bookingId", 0));

        fcm.onMessageReceived(push("Your service has started", "click_action", "OPEN_BOOKING_DETAILS",
                "bookingId", "1004", "booking_status", "2"));
        assertEquals(1004, tapIntent("Your service has started").getIntExtra("bookingId", 0));

        fcm.onMessageReceived(push("Service completed", "click_action", "OPEN_BOOKING_DETAILS",
                "bookingId", "1001", "booking_status", "3"));
        // Status 3 switches the target from the live screen to the record details.
        open = tapIntent("Service completed");
        assertEquals(SubRecordDetails.class.getName(), open.getComponent().getClassName());
        assertEquals(1001, open.getIntExtra("bookingId", 0));

        fcm.onMessageReceived(push("New deal", "click_action", "OPEN_PROMO_DETAILS", "newsId", "2"));
        open = tapIntent("New deal");
        assertEquals(SubPromotionDetails.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("newsId", 0));

        fcm.onMessageReceived(push("Hello"));
        // Without click_action, a tap opens the splash screen.
        assertEquals(SplashScreen.class.getName(), tapIntent("Hello").getComponent().getClassName());

        fcm.onMessageReceived(push(null, "click_action", "OPEN_PROMO_DETAILS", "newsId", "1"));
        // A data-only push still posts a notification, with null content text, whose tap opens the
        // deal.
        assertEquals("a data-only push", 1, tapIntent(null).getIntExtra("newsId", 0));
        fcm.onMessageReceived(push("Chat with us", "click_action", "OPEN_CHAT"));
        assertEquals(SplashScreen.class.getName(), tapIntent("Chat with us").getComponent().getClassName());
    }

    @Test
    public void trayLaunchOpensBookingOrDeal() {
        Activity splash = launchApp(new Intent().putExtra("click_action", "OPEN_BOOKING_DETAILS")
                .putExtra("bookingId", "1002").putExtra("booking_status", "2"));
        Intent next = Host.nextStartedScreen(splash);
        assertEquals(SubBookingConfirmed.class.getName(), next.getComponent().getClassName());
        assertEquals(1002, next.getIntExtra("bookingId", 0));
        // The splash screen finishes itself after forwarding, so back does not return to it.
        assertTrue(splash.isFinishing());

        splash = launchApp(new Intent().putExtra("click_action", "OPEN_PROMO_DETAILS").putExtra("newsId", "3"));
        next = Host.nextStartedScreen(splash);
        assertEquals(SubPromotionDetails.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("newsId", 0));

        Activity restarted = Host.follow(launchApp(new Intent().putExtra("click_action", "OPEN_CHAT")));
        // The unknown action must not loop through the splash screen: the screen it starts leads
        // on to login.
        assertTrue("an unknown action goes on once", Host.follow(restarted) instanceof LoginScreen);
    }

    /** An FCM message with a notification body (none if null) and these data pairs, as FCM hands it to the service. */
    private static RemoteMessage push(String body, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/customers");
        // The "gcm.n.e" flag marks the bundle as carrying a notification payload, and "gcm.n.body"
        // holds its body text. A null body leaves a data-only message.
        if (body != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.body", body);
        }
        // data is read as key/value pairs, so it needs an even length: ("newsId", "2") becomes one
        // extra.
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /** The intent the posted notification starts when tapped. */
    private static Intent tapIntent(String body) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads whatever is currently posted under id 192.
        Notification notification = shadowOf(manager).getNotification(192);
        CharSequence text = shadowOf(notification).getContentText();
        // A data-only push has null content text, so null is compared as null rather than turned
        // into a string.
        assertEquals(body, text == null ? null : text.toString());
        // getSavedIntent returns the intent wrapped in the notification's PendingIntent.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** The launcher's start as the tray's tap makes it, the push's data as extras. */
    private static Activity launchApp(Intent tap) {
        // ACTION_MAIN with CATEGORY_LAUNCHER, aimed at SplashScreen, matches a launcher start; the
        // tray's extras ride along unchanged.
        tap.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashScreen.class.getName());
        return Host.launch(SplashScreen.class, tap);
    }
}
