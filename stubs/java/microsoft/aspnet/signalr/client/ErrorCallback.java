/*
 * Stand-in for the SignalR Java client's ErrorCallback (signalr-client-sdk).
 */
package microsoft.aspnet.signalr.client;

public interface ErrorCallback {
    void onError(Throwable error);
}
