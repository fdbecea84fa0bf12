/*
 * Stand-in for the SignalR Java client's Logger (signalr-client-sdk): the connection's log.
 */
package microsoft.aspnet.signalr.client;

public interface Logger {
    void log(String message);
}
