/*
 * Each override passes its arguments unchanged to one delegate held for the module's lifetime, so
 * options, registrations and the manifest-parsing answer all come from the same object. No module
 * class is left out. The factory returned last builds a new AppRequestManager for each request
 * from the Glide, lifecycle, tree node and context it is given.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.util.Collections;
import java.util.Set;

import se.prirevo.app.network.AppRequestManager;
import se.prirevo.app.network.GlidePrireVoTrustModule;

/**
 * The app's generated Glide module, which Glide looks up by this name: it hands on to
 * GlidePrireVoTrustModule and makes Glide hand out AppRequestManager instances.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final GlidePrireVoTrustModule appGlideModule = new GlidePrireVoTrustModule();

    /**
     * The context is neither kept nor read; the delegate is built by the field initializer.
     */
    GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // A new anonymous factory object on each call; it holds no state of its own.
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
                return new AppRequestManager(glide, lifecycle, treeNode, context);
            }
        };
    }
}
