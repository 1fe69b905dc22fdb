/*
 * Reads a stream to its end in 4 KB chunks and returns the bytes decoded as UTF-8 text; the caller
 * still has to close the stream.
 */
package com.bravoria.wallpaperapp.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtils {

	public static String inputStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = is.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		// The bytes are decoded only once they have all been read, so a multi-byte character that
		// straddles two chunks is still decoded correctly.
		return out.toString("UTF-8");
	}
}
