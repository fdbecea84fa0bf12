/*
 * Stand-in for the SignalR Java client's http.Request (signalr-client-sdk): the headers a
 * Credentials object adds.
 */
package microsoft.aspnet.signalr.client.http;

import java.util.HashMap;
import java.util.Map;

public class Request {
    private final Map<String, String> mHeaders = new HashMap<>();

    public void addHeader(String name, String value) {
        mHeaders.put(name, value);
    }
}
