/*
 * Keeps one SignalR hub connection open inside an Android service so screens can send booking
 * responses to the server. The first onStartCommand or onBind builds the connection to the hub
 * path under Constants.SERVER, creates a proxy for "BookingResponseHub" and waits for it to start
 * over server-sent events; later starts or binds reuse that connection. Bound clients reach the
 * instance through LocalBinder and then call sendMessage, getHubProxy or getSignalRConnectionId,
 * which all read the fields set by that first start. onDestroy stops the connection.
 */
package com.calrador.mobile.customer.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.calrador.mobile.customer.data.Constants;

import java.util.concurrent.ExecutionException;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.Credentials;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.http.Request;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.transport.ServerSentEventsTransport;

public class SignalRService extends Service {
    /**
     * Set once by startSignalR and used as its already-started guard; it stays null until the
     * first start or bind.
     */
    private HubConnection mHubConnection;
    private HubProxy mHubProxy;
    private Handler mHandler;

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();


    @Override
    public void onCreate() {
        super.onCreate();
        // The service is being created
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The superclass result is returned unchanged, so the service keeps the platform's default
        // restart behaviour.
        int res = super.onStartCommand(intent, flags, startId);
        startSignalR();
        return res;
    }

    @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed
        mHubConnection.stop();
        super.onDestroy();
    }
    /**
     * Binder that hands clients this service instance.
     */
    public class LocalBinder extends Binder {
        public SignalRService getService() {
            // Return this instance so clients can call public methods
            return SignalRService.this;
        }
    }

    /**
     * Binding also opens the connection, so a client that only binds, without starting the
     * service, still finds the hub proxy set up.
     */
    @Override
    public IBinder onBind(Intent intent) {
        startSignalR();
        return mBinder;
    }

    public void sendMessage(String message) {
        // Calls the hub method "BookingResponse" with the message asynchronously; success and
        // failure are only logged and nothing is reported back to the caller.
        mHubProxy.invoke("BookingResponse", message).done(new Action<Void>() {
            @Override
            public void run(Void aVoid) throws Exception {
                Log.d("SignalR-Test", "Done ");
            }
        }).onError(new ErrorCallback() {
            @Override
            public void onError(Throwable error) {
                Log.d("SignalR-Test", "Error  " + error);
            }
        });


    }


    public String getSignalRConnectionId() {
        return(mHubConnection.getConnectionId());
    }
    public HubProxy getHubProxy() {
        return(mHubProxy);
    }

    private void startSignalR() {
        // one hub connection for the service's life: a later start or bind keeps it
        if (mHubConnection != null) {
            return;
        }
        // Registers the Android HTTP components with the SignalR client before any connection is
        // created.
        Platform.loadPlatformComponent(new AndroidPlatformComponent());

        String serverUrl = Constants.SERVER + "/app/signalr/hubs";

        Credentials credentials = new Credentials() {
            @Override
            public void prepareRequest(Request request) {
                request.addHeader("User-Name", "app-user");
            }
        };

        mHubConnection = new HubConnection(serverUrl);

        mHubProxy = mHubConnection.createHubProxy("BookingResponseHub");
        ServerSentEventsTransport clientTransport = new ServerSentEventsTransport(mHubConnection.getLogger());
        // Starts on the server-sent events transport rather than letting the client choose one.
        SignalRFuture<Void> signalRFuture = mHubConnection.start(clientTransport);

        try {
            // Blocks the calling thread until the start finishes. On interruption or failure the
            // stack trace is printed, but the fields keep the new connection, so later calls
            // return at the null check without retrying.
            signalRFuture.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return;
        }
    }



}
