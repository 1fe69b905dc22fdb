/*
 * Builds a category's icon URL from its name, lowercased under US locale rules.
 */
package com.bravoria.wallpaperapp.util;

import java.util.Locale;

public class WallpaperCategory {
	
	public String name;
	
	public String getIconUrl() {
		return "http://wallpapers.example/logo/category/t"+name.toLowerCase(Locale.US)+".png";
	}
}
