/*
 * Stand-in for the SignalR Java client's Action (signalr-client-sdk): run when a future completes.
 */
package microsoft.aspnet.signalr.client;

public interface Action<E> {
    void run(E obj) throws Exception;
}
