package android.app.wallpaper;

/**
 * Robolectric 4.18.1's shadows name this class of a later SDK than the android-all 35 the tests
 * run on; DroidParts' reflection over the app's classes loads them.
 */
public final class WallpaperDescription {
}
