/*
 * Stand-in for the SignalR Java client's AndroidPlatformComponent (signalr-client-sdk-android);
 * the stand-in client needs nothing from it.
 */
package microsoft.aspnet.signalr.client.http.android;

public class AndroidPlatformComponent {
}
