/*
 * Empty stand-in for SDK 36's WallpaperDescription. Robolectric 4.18.1's shadow of
 * WallpaperManager names it in its methods, so without it WallpaperManager can't load on SDK 35.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
