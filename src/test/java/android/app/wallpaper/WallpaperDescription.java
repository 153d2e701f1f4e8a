package android.app.wallpaper;

/**
 * Stand-in for a class of Android 16 that Robolectric's wallpaper shadow names in its methods; on
 * SDK 35 the class is missing, and any WallpaperManager call then fails while the shadow is looked
 * up. Nothing uses it.
 */
public final class WallpaperDescription {
}
