package com.calrador.mobile.customer.data;

import okhttp3.OkHttpClient;

/**
 * App-wide settings: the backend's base address and the HTTP client builder some tasks use.
 */
public class Constants {

    /** Base address of the backend, without a trailing slash; every URL in the app starts with it. */
    public static final String SERVER = System.getProperty("calrador.server", "http://127.0.0.1:8089");

    /**
     * The OkHttp builder some tasks build their client from, with the platform's certificate and host
     * name checks.
     */
    public static OkHttpClient.Builder getOkHttpClientBuilder() {
        return new OkHttpClient.Builder();
    }
}
