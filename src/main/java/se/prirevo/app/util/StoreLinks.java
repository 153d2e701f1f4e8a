/*
 * Builds links to this app's store listing: a web URL made from the package name, and a
 * market-scheme intent for the store app.
 */
package se.prirevo.app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class StoreLinks {

    public static String getStoreUrl(Context context) {
        // The running app's own package name selects the listing.
        final String appPackageName = context.getPackageName();
        return getPlayStoreUri(appPackageName).toString();
    }

    public static Uri getPlayStoreUri(String appPackageName) {
        return Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName);
    }

    public static Intent getMarketIntent(String appPackageName) {
        try {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException ex) {
            return new Intent(Intent.ACTION_VIEW, getPlayStoreUri(appPackageName));
        }
    }
}
