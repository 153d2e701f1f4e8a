package se.prirevo.app.network;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * Builder counterpart of AppRequestOptions. Every chained call returns this subtype so app code
 * never needs its own casts. The casts hold only while the base returns an AppRequestBuilder.
 */
public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Named entry point that forwards the listener to the base method and keeps the subtype.
     */
    public AppRequestBuilder<TranscodeType> withListener(RequestListener<TranscodeType> listener) {
        return (AppRequestBuilder<TranscodeType>) super.b(listener);
    }

    /**
     * Only AppRequestManager creates these, which is what keeps its casts valid.
     */
    AppRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context)
    {
        super( glide, requestManager, transcodeClass, context );
    }

    @Override
    public AppRequestBuilder<TranscodeType> G() {
        return (AppRequestBuilder<TranscodeType>) super.G();
    }

    @Override
    public AppRequestBuilder<TranscodeType> H() {
        return (AppRequestBuilder<TranscodeType>) super.H();
    }

    @Override
    public AppRequestBuilder<TranscodeType> I() {
        return (AppRequestBuilder<TranscodeType>) super.I();
    }

    @Override
    public AppRequestBuilder<TranscodeType> b(boolean value) {
        return (AppRequestBuilder<TranscodeType>) super.b(value);
    }

    /**
     * Forwards to the base no-argument call and keeps the subtype.
     */
    public AppRequestBuilder<TranscodeType> withDefaultTransition() {
        return (AppRequestBuilder<TranscodeType>) super.b();
    }

    /**
     * Copies must keep this class so the casts on later calls still hold.
     */
    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(float multiplier) {
        return (AppRequestBuilder<TranscodeType>) super.a(multiplier);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.a(diskCacheStrategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(Priority priority) {
        return (AppRequestBuilder<TranscodeType>) super.a(priority);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(boolean value) {
        return (AppRequestBuilder<TranscodeType>) super.a(value);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(int width, int height) {
        return (AppRequestBuilder<TranscodeType>) super.a(width, height);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(com.bumptech.glide.load.c_2 key) {
        return (AppRequestBuilder<TranscodeType>) super.a(key);
    }

    @Override
    public <Y> AppRequestBuilder<TranscodeType> a(Option<Y> option, Y value) {
        return (AppRequestBuilder<TranscodeType>) super.a(option, value);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(Class<?> resourceClass) {
        return (AppRequestBuilder<TranscodeType>) super.a(resourceClass);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(DownsampleStrategy downsampleStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.a(downsampleStrategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(Transformation<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.a(transformation);
    }

    /**
     * Applies the given options onto this builder and keeps the subtype.
     */
    @Override
    public AppRequestBuilder<TranscodeType> a(BaseRequestOptions<?> options) {
        return (AppRequestBuilder<TranscodeType>) super.a(options);
    }

    /**
     * This override and the next two return this rather than the base result, so callers always
     * keep this builder instance.
     */
    @Override
    public AppRequestBuilder<TranscodeType> a(RequestListener<TranscodeType> listener) {
        super.a(listener);
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(Object model) {
        super.a(model);
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(String url) {
        super.a(url);
        return this;
    }

}
