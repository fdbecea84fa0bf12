/*
 * Stand-in for the SignalR Java client's Credentials (signalr-client-sdk).
 */
package microsoft.aspnet.signalr.client;

import microsoft.aspnet.signalr.client.http.Request;

public interface Credentials {
    void prepareRequest(Request request);
}
