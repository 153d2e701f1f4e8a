/*
 * Supplies AppRequestBuilder for every load by overriding Glide's RequestManager.as, which
 * asBitmap, asDrawable and load route through, so those methods can narrow their return types by
 * cast. It also wraps default request options in AppRequestOptions before storing them.
 */
package se.prirevo.app.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class AppRequestManager extends RequestManager
{
    public AppRequestManager( Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context )
    {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> as( Class<ResourceType> resourceClass )
    {
        // Every builder comes from here, which lets the casts in asBitmap(), asDrawable() and load(String) hold.
        return new AppRequestBuilder<>( glide, this, resourceClass, context );
    }

    @Override
    public AppRequestBuilder<Bitmap> asBitmap() {
        return ( AppRequestBuilder<Bitmap> ) super.asBitmap();
    }

    @Override
    public AppRequestBuilder<Drawable> asDrawable() {
        return ( AppRequestBuilder<Drawable> ) super.asDrawable();
    }


    public AppRequestBuilder<Drawable> load(String url) {
        return (AppRequestBuilder<Drawable>) super.load( url );
    }

    // Wraps plain options so that every request uses AppRequestOptions
    @Override
    protected void setRequestOptions( RequestOptions options )
    {
        // An AppRequestOptions is stored as is; any other RequestOptions is copied into a fresh
        // AppRequestOptions with apply, which keeps its values.
        if ( options instanceof AppRequestOptions )
            super.setRequestOptions( options );
        else
            super.setRequestOptions( ( new AppRequestOptions() ).apply( options ) );
    }

}
