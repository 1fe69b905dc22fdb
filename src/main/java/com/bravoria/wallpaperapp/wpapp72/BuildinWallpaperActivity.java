/*
 * On creation the activity rescans the saved-wallpapers folder, sends a start report and asks the
 * server for this app's record. processResponse turns the JSON reply into a WallpaperApp and
 * publishes it in the app field. localWallpapers is a static snapshot shared by every instance and
 * thread, and it is swapped for a new array rather than changed in place.
 */
package com.bravoria.wallpaperapp.wpapp72;

import android.os.Bundle;
import android.os.Environment;

import com.bravoria.wallpaperapp.util.WallpaperApp;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuildinWallpaperActivity extends BaseActivity {

	/**
	 * Volatile, so an array published by one thread is seen whole by readers on other threads.
	 */
	public static volatile File[] localWallpapers = new File[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateLocalWallpaper();
		report.reportStart();
		new JSONDownloaderTask().execute(URL + "app.php?id=" + APPID);
	}

	@Override
	public void processResponse(JSONObject jsonobject) throws JSONException {
		WallpaperApp wpapp = new WallpaperApp();
		wpapp.id = jsonobject.getInt("id");
		JSONArray ids = jsonobject.getJSONArray("image_ids");
		wpapp.image_count = ids.length();
		wpapp.image_ids = new int[wpapp.image_count];
		for (int i = 0; i < wpapp.image_count; i++) {
			wpapp.image_ids[i] = ids.getInt(i);
		}
		// The field is set only after every id has parsed, so a JSONException part-way through
		// leaves the previous value in place.
		app = wpapp;
	}

	/**
	 * Refresh the list of wallpapers saved on external storage
	 */
	public static void updateLocalWallpaper() {
		// listFiles returns null when the folder is missing or can't be listed; the empty array
		// keeps readers from needing a null check.
		File[] files = new File(Environment.getExternalStorageDirectory(), "wallpapers").listFiles();
		localWallpapers = files != null ? files : new File[0];
	}
}
