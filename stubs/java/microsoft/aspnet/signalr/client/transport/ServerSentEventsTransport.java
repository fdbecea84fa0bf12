/*
 * Stand-in for the SignalR Java client's ServerSentEventsTransport (signalr-client-sdk). The
 * stand-in connection always talks the backend stand-in's own poll protocol (see HubConnection),
 * so the transport only marks the choice.
 */
package microsoft.aspnet.signalr.client.transport;

import microsoft.aspnet.signalr.client.Logger;

public class ServerSentEventsTransport {
    public ServerSentEventsTransport(Logger logger) {
    }
}
