/*
 * Holds one shared OkHttpClient, built once when the class loads with 15-second connect and read
 * timeouts, and the UTF-8 JSON media type for request bodies.
 */
package app.service.handlers;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public abstract class HttpConfig {
    public static final OkHttpClient httpClient;
    public static final MediaType jsonMediaType;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15L, TimeUnit.SECONDS);
        builder.readTimeout(15L, TimeUnit.SECONDS);
        httpClient = builder.build();
        jsonMediaType = MediaType.get("application/json; charset=utf-8");
    }
}
