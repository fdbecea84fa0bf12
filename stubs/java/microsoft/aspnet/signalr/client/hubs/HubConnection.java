/*
 * Stand-in for the SignalR Java client's HubConnection (signalr-client-sdk), talking the backend
 * stand-in's simple HTTP protocol under the base url given:
 *   POST <base>/connect                         -> {"connectionId":"<id>"}
 *   GET  <base>/poll?connectionId=<id>          -> [{"H":hub,"M":method,"A":[args]}...] (waits ~1 s)
 *   POST <base>/send?connectionId=<id>          body {"H":hub,"M":method,"A":[args]} -> {}
 *   POST <base>/disconnect?connectionId=<id>
 * After start a daemon thread polls until stop() and hands each message to its hub proxy.
 */
package microsoft.aspnet.signalr.client.hubs;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.transport.ServerSentEventsTransport;

public class HubConnection {
    private final String mUrl;
    private final List<HubProxy> mProxies = new ArrayList<>();
    private final Logger mLogger = new Logger() {
        @Override
        public void log(String message) {
            Log.d("SignalR", message);
        }
    };
    private volatile String mConnectionId;
    private volatile boolean mStopped;
    private volatile Thread mPollThread;

    public HubConnection(String url) {
        // The url is used as given, so every request goes to <url>/connect, <url>/poll and so on;
        // the real client's one-argument constructor instead adds its default signalr path to the
        // url.
        mUrl = url;
    }

    public HubProxy createHubProxy(String hubName) {
        // Each call adds another proxy, so asking twice for the same hub name gives two proxies
        // that both get that hub's messages; the real client keeps one proxy per hub name (any
        // case) and hands back that one.
        HubProxy proxy = new HubProxy(this, hubName);
        synchronized (mProxies) {
            mProxies.add(proxy);
        }
        return proxy;
    }

    public Logger getLogger() {
        return mLogger;
    }

    public String getConnectionId() {
        return mConnectionId;
    }

    /**
     * The transport argument is ignored and the poll protocol is always used, whereas the real
     * client connects over the transport it is given.
     */
    public SignalRFuture<Void> start(ServerSentEventsTransport transport) {
        final SignalRFuture<Void> future = new SignalRFuture<>();
        Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject reply = new JSONObject(post(mUrl + "/connect", "{}"));
                    mConnectionId = reply.getString("connectionId");
                } catch (Exception e) {
                    mLogger.log("Connect failed: " + e);
                    future.triggerError(e);
                    return;
                }
                mLogger.log("Connected, id " + mConnectionId);
                startPolling();
                future.setResult(null);
            }
        }, "SignalR-connect");
        connectThread.setDaemon(true);
        connectThread.start();
        return future;
    }

    public void stop() {
        mStopped = true;
        if (mPollThread != null) {
            mPollThread.interrupt();
        }
        final String connectionId = mConnectionId;
        if (connectionId == null) {
            return;
        }
        Thread disconnectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    post(mUrl + "/disconnect?connectionId=" + URLEncoder.encode(connectionId, "UTF-8"), "{}");
                } catch (IOException e) {
                    mLogger.log("Disconnect failed: " + e);
                }
            }
        }, "SignalR-disconnect");
        disconnectThread.setDaemon(true);
        disconnectThread.start();
    }

    private void startPolling() {
        mPollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!mStopped) {
                    try {
                        JSONArray messages = new JSONArray(get(mUrl + "/poll?connectionId="
                                + URLEncoder.encode(mConnectionId, "UTF-8")));
                        for (int i = 0; i < messages.length(); i++) {
                            dispatch(messages.getJSONObject(i));
                        }
                    } catch (Exception e) {
                        if (mStopped) {
                            break;
                        }
                        mLogger.log("Poll failed: " + e);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException interrupted) {
                            break;
                        }
                    }
                }
            }
        }, "SignalR-poll");
        mPollThread.setDaemon(true);
        mPollThread.start();
    }

    private void dispatch(JSONObject message) {
        String hub = message.optString("H");
        String method = message.optString("M");
        JSONArray args = message.optJSONArray("A");
        if (args == null) {
            args = new JSONArray();
        }
        List<HubProxy> proxies;
        synchronized (mProxies) {
            proxies = new ArrayList<>(mProxies);
        }
        for (HubProxy proxy : proxies) {
            if (hub.isEmpty() || hub.equalsIgnoreCase(proxy.getHubName())) {
                proxy.dispatch(method, args);
            }
        }
    }

    SignalRFuture<Void> send(final JSONObject message) {
        final SignalRFuture<Void> future = new SignalRFuture<>();
        Thread sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    post(mUrl + "/send?connectionId=" + URLEncoder.encode(String.valueOf(mConnectionId), "UTF-8"),
                            message.toString());
                } catch (IOException e) {
                    future.triggerError(e);
                    return;
                }
                future.setResult(null);
            }
        }, "SignalR-send");
        sendThread.setDaemon(true);
        sendThread.start();
        return future;
    }

    private static String post(String url, String body) throws IOException {
        HttpURLConnection connection = open(url);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return readReply(connection);
    }

    private static String get(String url) throws IOException {
        return readReply(open(url));
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(15000);
        return connection;
    }

    private static String readReply(HttpURLConnection connection) throws IOException {
        try {
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String reply = "";
            if (in != null) {
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                    reply = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            }
            if (code >= 400) {
                throw new IOException("HTTP " + code + " from " + connection.getURL() + ": " + reply);
            }
            return reply;
        } finally {
            connection.disconnect();
        }
    }
}
