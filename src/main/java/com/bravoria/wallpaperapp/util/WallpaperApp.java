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
	
	public String getImageUrl(int index, String resolution) {
		String s = "";
		int id = image_ids[index];
		s = image_url+"image.php?id="+this.id+"&image_id="+id+"&size="+resolution;
		return s;
	}
}
