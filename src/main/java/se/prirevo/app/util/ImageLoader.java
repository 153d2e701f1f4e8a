/*
 * Loads a URL into an `ImageView` through the app's Glide request manager, with an optional
 * progress view shown until the load ends. `loadImage` builds the request for a fragment, and
 * `applyRequest` adds the progress handling and starts it. `clearCache` frees Glide's memory
 * cache.
 */
package se.prirevo.app.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import se.prirevo.app.network.AppRequestBuilder;
import se.prirevo.app.network.GlideHelper;

public class ImageLoader {

    public static void loadImage(Fragment fragment, String url, ImageView imageView, View progressView) {
        // Skipped for a fragment that is not attached, leaving the image and progress view
        // untouched.
        if (!fragment.isAdded()) {
            return;
        }

        applyRequest(GlideHelper.getRequestManager(fragment).load(url).withDefaultTransition(), imageView, progressView);
    }

    public static void clearCache(Context context) {
        GlideHelper.getGlide(context).clearMemory();
    }

    private static void applyRequest(AppRequestBuilder<Drawable>  builder, ImageView imageView,
                                     final View progressView) {
        if (progressView != null) {
            // Shown before the request starts; the listener hides it on either success or failure.
            progressView.setVisibility(View.VISIBLE);

            builder = builder.withListener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                    progressView.setVisibility(View.GONE);
                    // Returning false lets Glide carry on with its normal handling of the target,
                    // both here and on success.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    progressView.setVisibility(View.GONE);
                    return false;
                }
            });
        }
        // With no progress view, the request starts without a listener.
        builder.into(imageView);
    }
}
