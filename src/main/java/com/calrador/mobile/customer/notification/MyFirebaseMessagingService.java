/*
 * Turns Firebase Cloud Messaging pushes into tapped-notification navigation for the customer app.
 * onMessageReceived pulls booking and promotion values out of the data payload and passes them to
 * sendNotification. sendNotification picks a target activity from the click action and shows one
 * high-priority notification that opens it. handleNotificationIntent applies the same click-action
 * routing to an activity's launch extras, so an activity can hand off to the matching screen. The
 * two routes share only the click-action constants and the rule that booking status 3 selects the
 * record screen.
 */
package com.calrador.mobile.customer.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calrador.mobile.customer.R;
import com.calrador.mobile.customer.android.SplashScreen;
import com.calrador.mobile.customer.subscreen.SubBookingConfirmed;
import com.calrador.mobile.customer.subscreen.SubPromotionDetails;
import com.calrador.mobile.customer.subscreen.SubRecordDetails;
import com.calrador.mobile.customer.utilities.CommonHelper;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCM Service";
    private static final String BOOKING_DETAILS = "OPEN_BOOKING_DETAILS";
    private static final String PROMO_DETAILS = "OPEN_PROMO_DETAILS";
    /**
     * Every notification is posted under this one id, so a new message replaces any notification
     * from this service still shown.
     */
    private static final Integer NOTIFICATION_ID = 192;

    /**
     * Data messages carry booking and news values and a click action into sendNotification.
     * Notification-only messages pass zeros and an empty click action, which makes the tap open
     * SplashScreen. The title is always the app name, not the pushed title.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Message data payload: " + remoteMessage.getData());

            // The data map is wrapped as JSON so CommonHelper can read each field by key,
            // including the numeric ids.
            JSONObject json = new JSONObject(remoteMessage.getData());
            Integer bookingId = CommonHelper.jsonNullCheckInteger(json, "bookingId");
            Integer bookingStatus = CommonHelper.jsonNullCheckInteger(json, "booking_status");
            Integer newsId = CommonHelper.jsonNullCheckInteger(json, "newsId");
            String click_action = CommonHelper.jsonNullCheck(json, "click_action");

            sendNotification(getString(R.string.app_name), remoteMessage.getNotification() != null
                    ? remoteMessage.getNotification().getBody() : null, bookingId
                    , bookingStatus, newsId, click_action);
        } else if (remoteMessage.getNotification() != null) {
            // Check if message contains a notification payload.

            Log.e(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // The zero ids are never read, because the empty click action selects the SplashScreen
            // branch before any id is used.
            sendNotification(getString(R.string.app_name), remoteMessage.getNotification().getBody(), 0,
                    0, 0, "");
        }

        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Notification Click Action: " + remoteMessage.getNotification().getClickAction());
        }
    }

    /**
     * Create and show a notification that opens the screen selected by the click action.
     *
     * @param messageTitle notification title.
     * @param messageBody  FCM message body received.
     */
    private void sendNotification(String messageTitle, String messageBody, Integer bookingId, Integer bookingStatus
            , Integer newsId, String click_action) {

        // Without a known click action the notification opens the splash screen
        Intent intent = new Intent(this, SplashScreen.class);
        // TextUtils.isEmpty is true for both null and an empty string, so a missing click_action
        // key and an empty value both open the splash screen.
        if (TextUtils.isEmpty(click_action)) {
            intent = new Intent(this, SplashScreen.class);
        } else if (click_action.equals(BOOKING_DETAILS)) {
            // Status 3 opens the booking record instead of the confirmation screen
            if (bookingStatus.intValue() == 3) {
                intent = new Intent(this, SubRecordDetails.class);
                intent.putExtra("bookingId", bookingId);
            } else {
                intent = new Intent(this, SubBookingConfirmed.class);
                intent.putExtra("bookingId", bookingId);
            }
        } else if (click_action.equals(PROMO_DETAILS)) {
            intent = new Intent(this, SubPromotionDetails.class);
            intent.putExtra("newsId", newsId);
        }

        // With CLEAR_TOP and SINGLE_TOP, an instance of the target already in the task is brought
        // forward. Activities above it are cleared, and it receives the intent rather than a new
        // instance being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder;

        // From Android O a notification must belong to a channel. The channel is created on the
        // first message only, named after that message's title. Later messages reuse it unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id));

            NotificationChannel channel;
            // getNotificationChannel returns null until the channel id has been registered, so
            // this check limits creation to one time.
            if (notificationManager.getNotificationChannel(getString(R.string.default_notification_channel_id)) == null) {
                channel = new NotificationChannel(getString(R.string.default_notification_channel_id), messageTitle, NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(channel);
            }

            // The PendingIntent lets the system start the chosen activity when the user taps.
            // setAutoCancel then removes the notification after that tap.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentTitle(messageTitle)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentText(messageBody)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setTicker(messageTitle)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        } else {
            // Before Android O the channel id passed to the builder has no effect. setPriority
            // with PRIORITY_HIGH takes the place of channel importance, and the ticker shows the
            // body instead of the title.
            notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id));
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setContentTitle(messageTitle)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentText(messageBody)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setTicker(messageBody)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        Notification notification = notificationBuilder.build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Returns true only after it has started another activity and finished the caller. It returns
     * false when there are no extras, the click action is empty, or any exception occurs. The
     * caller then keeps its normal flow.
     */
    public static boolean handleNotificationIntent(Activity context, Intent intent) {
        boolean result = false;

        Log.e("MyFCMService", "handleIntent : " + intent.getExtras());

        try {
            if (intent.getExtras() != null) {

                RemoteMessage remoteMessage;
                // The builder needs a destination string, but only the data map built below is
                // read afterwards.
                RemoteMessage.Builder builder = new RemoteMessage.Builder("MyFirebaseMessagingService");
                for (String key : intent.getExtras().keySet()) {
                    // Extras are stored as strings because the RemoteMessage data map holds only
                    // strings. An extra with a null value throws here and the catch makes the
                    // method return false.
                    builder.addData(key, intent.getExtras().get(key).toString());
                }

                remoteMessage = builder.build();

                if (remoteMessage.getData().size() > 0) {
                    Log.e(TAG, "Message data payload: " + remoteMessage.getData());

                    JSONObject json = new JSONObject(remoteMessage.getData());
                    Integer bookingId = CommonHelper.jsonNullCheckInteger(json, "bookingId");
                    Integer bookingStatus = CommonHelper.jsonNullCheckInteger(json, "booking_status");
                    Integer newsId = CommonHelper.jsonNullCheckInteger(json, "newsId");
                    String click_action = CommonHelper.jsonNullCheck(json, "click_action");

                    // Unknown click actions restart the received intent without its click action
                    Intent strartIntent = new Intent(intent);
                    strartIntent.removeExtra("click_action");
                    // For example, click_action "OPEN_PROMO_DETAILS" starts SubPromotionDetails
                    // with the newsId extra. "OPEN_BOOKING_DETAILS" with booking_status 5 starts
                    // SubBookingConfirmed. Any other non-empty value restarts the received intent.
                    if (!TextUtils.isEmpty(click_action)) {
                        if (click_action.equals(BOOKING_DETAILS)) {
                            if (bookingStatus.intValue() == 3) {
                                strartIntent = new Intent(context, SubRecordDetails.class);
                                strartIntent.putExtra("bookingId", bookingId);
                            } else {
                                strartIntent = new Intent(context, SubBookingConfirmed.class);
                                strartIntent.putExtra("bookingId", bookingId);
                            }
                        } else if (click_action.equals(PROMO_DETAILS)) {
                            strartIntent = new Intent(context, SubPromotionDetails.class);
                            strartIntent.putExtra("newsId", newsId);
                        }

                        // addFlags keeps whatever flags the reused incoming intent already had and
                        // adds CLEAR_TOP.
                        strartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(strartIntent);
                        // Finishing the caller removes it from the back stack, so Back from the
                        // opened screen does not return to it.
                        context.finish();
                        result = true;
                    }

                }
            }

        } catch (Exception ex) {
            // Malformed extras are ignored and the intent is reported as not handled
        }

        return result;
    }
}
