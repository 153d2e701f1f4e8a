package se.prirevo.app.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request manager that only creates AppRequestBuilder instances, so every chain started from
 * GlideHelper stays in the app's types.
 */
public class AppRequestManager extends RequestManager
{
    public AppRequestManager( Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context )
    {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> a( Class<ResourceType> resourceClass )
    {
        // Every builder comes from here, which lets the casts in b(), c() and loadFromUrl hold.
        return new AppRequestBuilder<>( a, this, resourceClass, b );
    }

    @Override
    public AppRequestBuilder<Bitmap> b() {
        return ( AppRequestBuilder<Bitmap> ) super.b();
    }

    @Override
    public AppRequestBuilder<Drawable> c() {
        return ( AppRequestBuilder<Drawable> ) super.c();
    }


    public AppRequestBuilder<Drawable> loadFromUrl(String str) {
        // Starts a Drawable load for the given URL string and keeps the builder subtype.
        return (AppRequestBuilder<Drawable>) super.a( str );
    }

    // Wraps plain options so that every request uses AppRequestOptions
    @Override
    protected void a( RequestOptions options )
    {
        // An AppRequestOptions passes through unchanged. Anything else is merged into a new one,
        // so the base always receives this type.
        if ( options instanceof AppRequestOptions )
            super.a( options );
        else
            super.a( ( new AppRequestOptions() ).a( options ) );
    }

}
