/*
 * Lets an app switch off ad caching per request through a manifest flag. The flag is read once
 * from the application meta-data when the modifier is built. On each request, if the flag is set
 * and the request carries a non-empty value under a specific custom parameter key, that key is
 * removed from the custom parameters and the request is marked with a DISABLE_CACHE extra.
 */
package com.fyber.requesters.request;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.fyber.utils.CollectionUtils;
import com.fyber.utils.StringUtils;

import java.util.Map;

public final class GlobalCacheDisabler implements RequestModifier {
    private final boolean globalCacheDisabled;

    public GlobalCacheDisabler(Context context) {
        globalCacheDisabled = isGlobalCacheDisabled(context);
    }

    @Override
    public final void apply(RequestBuilder builder, RequestSession requestSession) {
        final Map<String, String> customParams = builder.getCustomParams();
        // All three conditions must hold, so with the manifest flag off, the custom parameter
        // stays in place.
        if (globalCacheDisabled
                && CollectionUtils.isNotEmpty(customParams)
                && StringUtils.isNotEmpty(customParams.get("nevergonnagiveyouup"))) {
            builder.removeCustomParam("nevergonnagiveyouup");
            builder.putExtra("DISABLE_CACHE", true);
        }
    }

    private static boolean isGlobalCacheDisabled(Context context) {
        if (context != null) {
            try {
                final ApplicationInfo appInfo = context.getPackageManager().
                        getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // A missing meta-data bundle throws NullPointerException here, which is caught
                // below and treated as not disabled.
                return appInfo.metaData.getBoolean("FyberDisableGlobalCache", false);
            } catch (PackageManager.NameNotFoundException | NullPointerException e) {
                return false;
            }
        }
        return false;
    }
}
