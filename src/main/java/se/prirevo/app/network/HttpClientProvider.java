/*
 * Builds one default OkHttp client the first time it is asked for and then returns that same
 * instance to every caller.
 */
package se.prirevo.app.network;

import android.content.Context;

import java.io.IOException;

import okhttp3.OkHttpClient;

/**
 * The app's shared OkHttp client, which Glide's URL loads go through (GlidePrireVoTrustModule).
 */
public final class HttpClientProvider {
    private static OkHttpClient client;

    /**
     * Synchronized so that two threads making the first call cannot each build a client.
     */
    public static synchronized OkHttpClient getClient(Context context) throws IOException {
        if (client == null) {
            client = new OkHttpClient.Builder().build();
        }
        return client;
    }
}
