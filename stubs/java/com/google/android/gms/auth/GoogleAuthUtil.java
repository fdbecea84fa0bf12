/*
 * Stand-in for Google Play services' GoogleAuthUtil (play-services-auth, not available here):
 * the access token for a Google account comes from the backend stand-in,
 * GET <server>/stub/google/token?account=<account> -> {"token":"..."}.
 */
package com.google.android.gms.auth;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /**
     * Unlike the real GoogleAuthUtil, which asks Google Play services on the device for a token of
     * the given scope, this stub ignores scope and fetches the token over HTTP; error replies
     * become IOException.
     */
    public static String getToken(Context context, String accountName, String scope) throws IOException {
        String server = System.getProperty("calrador.server", "http://127.0.0.1:8089");
        URL url = new URL(server + "/stub/google/token?account=" + URLEncoder.encode(accountName, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(15000);
        try {
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = "";
            if (in != null) {
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                    body = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            }
            JSONObject reply;
            try {
                reply = new JSONObject(body);
            } catch (JSONException e) {
                throw new IOException("HTTP " + code + ": " + body);
            }
            if (code >= 400 || !reply.has("token")) {
                throw new IOException(reply.optString("msg", "HTTP " + code));
            }
            return reply.optString("token");
        } finally {
            connection.disconnect();
        }
    }
}
