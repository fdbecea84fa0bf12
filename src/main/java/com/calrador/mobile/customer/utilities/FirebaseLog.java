package com.calrador.mobile.customer.utilities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs one analytics event when constructed: either a screen view (event id and screen name)
 * or a selected content (item id, item name and content type).
 */
public class FirebaseLog {

    /** A screen view: logs the event eventId with the screen's name. */
    public FirebaseLog(Context context, Activity activity, String eventId, String screenName) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screenName);
        FirebaseAnalytics.getInstance(context).logEvent(eventId, bundle);
    }

    /** A selected content: logs the event itemId with the item's name and content type. */
    public FirebaseLog(Context context, String itemId, String itemName, String contentType) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", itemId);
        bundle.putString("item_name", itemName);
        bundle.putString("content_type", contentType);
        FirebaseAnalytics.getInstance(context).logEvent(itemId, bundle);
    }
}
