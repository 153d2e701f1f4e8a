/*
 * Registers an OkHttp-backed loader for GlideUrl streams during Glide setup, so Glide fetches
 * images with the client from HttpClientProvider. If creating that client throws IOException, the
 * error is logged and Glide keeps its default network loader.
 */
package se.prirevo.app.network;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import se.prirevo.app.util.Logger;

public class GlidePrireVoTrustModule extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        try {
            OkHttpClient client = HttpClientProvider.getClient(context);
            registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
        } catch (IOException e) {
            Logger.logException("Failed to create the OKHttpClient.", e);
        }
    }

}
