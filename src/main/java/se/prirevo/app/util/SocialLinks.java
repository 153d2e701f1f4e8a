/*
 * Builds view intents for the same social profile page: one any handler such as a browser can
 * open, and one aimed at the service's own app package.
 */
package se.prirevo.app.util;

import android.content.Intent;
import android.net.Uri;

public class SocialLinks {

    public static Intent getInstagramIntent() {
        Uri uri = Uri.parse("http://instagram.com/example_profile");
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    public static Intent getInstagramAppIntent() {
        Uri uri = Uri.parse("http://instagram.com/_u/example_profile");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.instagram.android");
        return intent;
    }
}
