/*
 * Downloads an image from a URL and decodes it into a Bitmap, closing the connection's stream
 * whether or not decoding succeeds; any failure, from a malformed URL to a network error, is
 * logged and gives null.
 */
package com.bravoria.wallpaperapp.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

public class WebImage implements SmartImage {

	private String url;

	public WebImage(String url) {
		this.url = url;
	}

	public Bitmap getBitmap(Context context) {
		try {
			InputStream inputStream = new URL(url).openStream();
			try {
				// decodeStream also returns null when the bytes are not an image it can decode, so
				// null reaches the caller by both routes.
				return BitmapFactory.decodeStream(inputStream);
			} finally {
				inputStream.close();
			}
		} catch (Exception e) {
			Log.w("wpapp", "Error while retrieving image from " + url);
			return null;
		}
	}
}
