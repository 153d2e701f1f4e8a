package se.prirevo.app.network;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Re-declares the chained option setters with this class as the return type, so chains keep the
 * subtype. A new override in the base must be added here too, or a chain falls back to
 * RequestOptions.
 */
public final class AppRequestOptions extends RequestOptions implements Cloneable {
    @Override
    public AppRequestOptions F() {
        // Returns this after the super call instead of casting the base result.
        super.F();
        return this;
    }

    @Override
    public AppRequestOptions G() {
        // Each cast holds only if the base returns an AppRequestOptions. A plain RequestOptions
        // would throw ClassCastException here.
        return (AppRequestOptions) super.G();
    }

    @Override
    public AppRequestOptions H() {
        return (AppRequestOptions) super.H();
    }

    @Override
    public AppRequestOptions I() {
        return (AppRequestOptions) super.I();
    }

    @Override
    public AppRequestOptions b(boolean value) {
        return (AppRequestOptions) super.b(value);
    }

    /**
     * Copies must keep this class, or later chained calls on the copy would fail their casts.
     */
    @Override
    public AppRequestOptions clone() {
        return (AppRequestOptions) super.clone();
    }

    @Override
    public AppRequestOptions a(float multiplier) {
        return (AppRequestOptions) super.a(multiplier);
    }

    @Override
    public AppRequestOptions a(DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestOptions) super.a(diskCacheStrategy);
    }

    @Override
    public AppRequestOptions a(Priority priority) {
        return (AppRequestOptions) super.a(priority);
    }

    @Override
    public AppRequestOptions a(boolean value) {
        return (AppRequestOptions) super.a(value);
    }

    @Override
    public AppRequestOptions a(int width, int height) {
        return (AppRequestOptions) super.a(width, height);
    }

    @Override
    public AppRequestOptions a(com.bumptech.glide.load.c_2 key) {
        return (AppRequestOptions) super.a(key);
    }

    @Override
    public <Y> AppRequestOptions a(Option<Y> option, Y value) {
        return (AppRequestOptions) super.a(option, value);
    }

    @Override
    public AppRequestOptions a(Class<?> resourceClass) {
        return (AppRequestOptions) super.a(resourceClass);
    }

    @Override
    public AppRequestOptions a(DownsampleStrategy downsampleStrategy) {
        return (AppRequestOptions) super.a(downsampleStrategy);
    }

    @Override
    public AppRequestOptions a(Transformation<Bitmap> transformation) {
        return (AppRequestOptions) super.a(transformation);
    }

    /**
     * Merges another options object into this one. AppRequestManager relies on this to wrap plain
     * options into this type.
     */
    @Override
    public AppRequestOptions a(BaseRequestOptions<?> options) {
        return (AppRequestOptions) super.a(options);
    }

    @Override
    public AppRequestOptions a() {
        return (AppRequestOptions) super.a();
    }
}
