/*
 * Stand-in for the SignalR Java client's HubProxy (signalr-client-sdk): invoke sends a hub call
 * through the connection; handlers registered with on(...) get the first argument of each message
 * for their method name (any case), converted to the requested class, on the main looper.
 */
package microsoft.aspnet.signalr.client.hubs;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import microsoft.aspnet.signalr.client.SignalRFuture;

public class HubProxy {
    private final HubConnection mConnection;
    private final String mHubName;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Subscription<?>> mSubscriptions = new ArrayList<>();

    HubProxy(HubConnection connection, String hubName) {
        mConnection = connection;
        mHubName = hubName;
    }

    String getHubName() {
        return mHubName;
    }

    public <E1> void on(String eventName, SubscriptionHandler1<E1> handler, Class<E1> parameter1) {
        synchronized (mSubscriptions) {
            mSubscriptions.add(new Subscription<>(eventName, handler, parameter1));
        }
    }

    public SignalRFuture<Void> invoke(String method, Object... args) {
        JSONObject message = new JSONObject();
        try {
            JSONArray jsonArgs = new JSONArray();
            for (Object arg : args) {
                jsonArgs.put(JSONObject.wrap(arg));
            }
            message.put("H", mHubName);
            message.put("M", method);
            message.put("A", jsonArgs);
        } catch (JSONException e) {
            SignalRFuture<Void> failed = new SignalRFuture<>();
            failed.triggerError(e);
            return failed;
        }
        return mConnection.send(message);
    }

    void dispatch(String method, JSONArray args) {
        List<Subscription<?>> subscriptions;
        synchronized (mSubscriptions) {
            subscriptions = new ArrayList<>(mSubscriptions);
        }
        for (Subscription<?> subscription : subscriptions) {
            if (subscription.mEventName.equalsIgnoreCase(method)) {
                subscription.deliver(args.opt(0));
            }
        }
    }

    private class Subscription<E1> {
        final String mEventName;
        final SubscriptionHandler1<E1> mHandler;
        final Class<E1> mType;

        Subscription(String eventName, SubscriptionHandler1<E1> handler, Class<E1> type) {
            mEventName = eventName;
            mHandler = handler;
            mType = type;
        }

        void deliver(Object value) {
            final E1 converted;
            try {
                converted = convert(value);
            } catch (RuntimeException e) {
                Log.e("SignalR", "Cannot read " + mEventName + " argument " + value, e);
                return;
            }
            // Handlers are posted to the main looper here, whereas the real client calls them on
            // its own receiving thread, not the UI thread.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mHandler.run(converted);
                }
            });
        }

        private E1 convert(Object value) {
            if (value == null || value == JSONObject.NULL) {
                return null;
            }
            if (mType == Integer.class) {
                if (value instanceof Number) {
                    return mType.cast(((Number) value).intValue());
                }
                return mType.cast(Integer.valueOf(value.toString().trim()));
            }
            if (mType == String.class) {
                return mType.cast(value.toString());
            }
            // Any other class is only cast from the raw org.json value, so a custom class gets a
            // ClassCastException that deliver logs before dropping the message; the real client
            // builds such objects from the JSON with Gson.
            return mType.cast(value);
        }
    }
}
