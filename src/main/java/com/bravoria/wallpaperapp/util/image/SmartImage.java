/*
 * Contract for any image source that yields a Bitmap given a Context.
 */
package com.bravoria.wallpaperapp.util.image;

import android.content.Context;
import android.graphics.Bitmap;

public interface SmartImage {
	public Bitmap getBitmap(Context context);
}
