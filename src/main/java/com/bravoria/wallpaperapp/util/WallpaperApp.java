/*
 * Holds one app's catalogue entry and builds its icon and image URLs from id and image_ids;
 * image_url is the host prefix used for images.
 */
package com.bravoria.wallpaperapp.util;

public class WallpaperApp {

	public static final String MOREURL = "http://vendor.example/wpapp/more.php"; 

	public int id;
	public String name;
	public String category;
	public String markets;
	public String type;
	public String package_name;
	public int [] image_ids;
	public int image_count; 
	public String image_url = "http://wallpapers.example/";

	public String getIconUrl() {
		return "http://wallpapers.example/logo/t"+id+".jpg";
	}
	
	/**
	 * index selects from image_ids and throws if it is out of range; id 72, image_ids[0]=15 and
	 * "480x800" give image.php?id=72&image_id=15&size=480x800.
	 */
	public String getImageUrl(int index, String resolution) {
		int image_id = image_ids[index];
		return image_url+"image.php?id="+id+"&image_id="+image_id+"&size="+resolution;
	}
}
