/*
 * Stand-in for the SignalR Java client's Platform (signalr-client-sdk): the stand-in client needs
 * no platform parts, so loading one does nothing.
 */
package microsoft.aspnet.signalr.client;

import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;

public class Platform {
    private Platform() {
    }

    public static void loadPlatformComponent(AndroidPlatformComponent component) {
    }
}
