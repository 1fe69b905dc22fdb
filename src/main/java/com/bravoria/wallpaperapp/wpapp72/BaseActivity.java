/*
 * Base activity for wallpaper screens. onCreate caches the display metrics and the WebView user
 * agent in statics that later activities share, then builds a Report. setWallpaper and
 * saveWallpaper run on worker threads: they fetch the image at the wallpaper's desired size
 * converted to dp, write it as a JPEG to a wallpapers folder on external storage, and report the
 * action. Toasts go through runOnUiThread. JSON is fetched through JSONDownloaderTask, which calls
 * download in the background and passes the parsed object to the processResponse hook on the UI
 * thread.
 */
package com.bravoria.wallpaperapp.wpapp72;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.bravoria.wallpaperapp.util.Report;
import com.bravoria.wallpaperapp.util.StringUtils;
import com.bravoria.wallpaperapp.util.WallpaperApp;
import com.bravoria.wallpaperapp.util.image.WebImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity {

	public static final String MARKET = "googleplay";
	public static final int APPID = 72;
	public static final String URL = "http://wallpapers.example/" ; 

	/**
	 * Must be set before setWallpaper or saveWallpaper, which read the image ids and URLs from it.
	 */
	public WallpaperApp app;
	public Report report;

	/**
	 * Filled by the first onCreate and reused after that; download builds its client with
	 * USERAGENT.
	 */
	public static String USERAGENT = null;
	public static DisplayMetrics metrics = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (metrics == null) {
			metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}

		if (USERAGENT == null) {
			USERAGENT = new WebView(this).getSettings().getUserAgentString();
		}

		// The Report constructor runs its own one-time init.
		report = new Report(this, APPID, MARKET);

	}

	/**
	 * Converts the desired width from pixels to dp and truncates; 1440 px at density 3.0 gives
	 * 480. metrics must already be set by onCreate, and a density of zero or less leaves the pixel
	 * value unchanged.
	 */
	public int getWidth() {
		int px = WallpaperManager.getInstance(getApplicationContext()).getDesiredMinimumWidth();

		if (metrics.density > 0) {
			px =  (int) (px / metrics.density);
		}
		return px;
	}

	/**
	 * Same conversion as getWidth; 2560 px at density 3.5 gives 731.43, truncated to 731.
	 */
	public int getHeight() {
		int px = WallpaperManager.getInstance(getApplicationContext()).getDesiredMinimumHeight();
		if (metrics.density > 0) {
			px =  (int) (px / metrics.density);
		}
		return px;
	}

	/**
	 * No-op hook. JSONDownloaderTask calls it on the UI thread, and subclasses override it to use
	 * the parsed response.
	 */
	public void processResponse(JSONObject jsonobject) throws JSONException { }

	/**
	 * Set image from server as wallpaper
	 */
	public void setWallpaper(final int index) {
		// Network and file work happen on this thread; anything touching the UI is posted back
		// with runOnUiThread.
		Thread thread = new Thread() {
			public void run() {
				try {
					WallpaperManager wpmanager = WallpaperManager.getInstance(getApplicationContext());
					int width = getWidth();
					int height = getHeight();

					String url = app.getImageUrl(index, ""+width+"x"+height);

					WebImage image = new WebImage(url);
					final Bitmap bmp = image.getBitmap(getApplicationContext());

					if (bmp != null) {							
						// Saving is optional here: if storage is unavailable or the folder cannot
						// be made, the wallpaper is still applied.
						if (isStorageAvailable() && createDirIfNotExists(File.separator+"wallpapers")) {
							try {
								int id = app.image_ids[index];
								// The report is sent before the file is written, so it goes out
								// even if the write fails.
								report.report("wallpaper", ""+id);
								// Named by image id, so saving the same image again overwrites the
								// earlier copy.
								File file = new File(Environment.getExternalStorageDirectory() + File.separator + "wallpapers", id+".jpg");
								FileOutputStream fOut = new FileOutputStream(file);
								try {
									bmp.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
									fOut.flush();
								} finally {
									fOut.close();
								}
								Log.i("wpapp", "wallpaper saved " + file.getAbsolutePath());
								// Reached only after the file has been written and closed.
								BuildinWallpaperActivity.updateLocalWallpaper();
							} catch (Exception e) { 
								e.printStackTrace();
							}
						}

						// Runs whether or not the save succeeded; a failure here is caught below
						// and only printed, with no toast.
						wpmanager.setBitmap(bmp);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), getString(R.string.message_wallpaperchanged), Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						// A null bitmap is treated as a network failure.
						showNetworkError();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}


	/**
	 * Checks storage first, so when it is unavailable nothing is fetched and no message is shown.
	 */
	public void saveWallpaper(final int index) {
		Thread thread = new Thread() {
			public void run() {
				if (isStorageAvailable() && createDirIfNotExists(File.separator+"wallpapers")) { 
					try {
						int width = getWidth();
						int height = getHeight();

						String url = app.getImageUrl(index, ""+width+"x"+height);

						WebImage image = new WebImage(url);
						final Bitmap bmp = image.getBitmap(getApplicationContext()); 
						if (bmp == null) {
							showNetworkError();
							return;
						}

						final int id = app.image_ids[index];
						// Reports only after the image has been fetched successfully.
						report.report("save", ""+id );

						File file = new File(Environment.getExternalStorageDirectory() + File.separator + "wallpapers", id+".jpg");
						FileOutputStream fOut = new FileOutputStream(file);
						try {
							bmp.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
							fOut.flush();
						} finally {
							fOut.close();
						}
						Log.i("wpapp", "wallpaper saved " + file.getAbsolutePath());

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), "wallpaper " + id + ".jpg saved to "+Environment.getExternalStorageDirectory() + File.separator + "wallpapers" ,Toast.LENGTH_SHORT).show();
							}
						});
						// Runs on the worker thread after the toast has been posted.
						BuildinWallpaperActivity.updateLocalWallpaper();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
		};
		thread.start();
	}

	/**
	 * Can be called from any thread because it posts the toast to the UI thread.
	 */
	private void showNetworkError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), getString(R.string.message_networkerror), Toast.LENGTH_SHORT).show();
			}
		});
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	public static boolean isStorageAvailable() {
		// Only MEDIA_MOUNTED yields true; read-only media counts as unavailable.
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else { //Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		return (mExternalStorageAvailable && mExternalStorageWriteable);
	}

	/**
	 * path is resolved against the external storage root. Returns true if it already exists or
	 * mkdirs succeeds, and false only when creation fails.
	 */
	public static boolean createDirIfNotExists(String path) {
		boolean ret = true;

		File file = new File(Environment.getExternalStorageDirectory(), path);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				Log.e("wpapp", "Problem creating folder");
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Reports the click first, then tries the market: URI. If no app handles that URI, it opens
	 * the web store page instead.
	 */
	public void gotoApp(WallpaperApp app) {
		report.report("moreapp", ""+app.id);
		
		String packagename = app.package_name; 
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id="+packagename));
			startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+packagename)); 
			startActivity(i);
		}
	}

	/**
	 * Returns the body as a string only on status 200. A null result means a non-200 status, a
	 * missing entity or any exception. The client is closed in every case.
	 */
	public static String download(String url) {
		AndroidHttpClient client = AndroidHttpClient.newInstance(USERAGENT);
		HttpGet getRequest = new HttpGet(url);

		try {
			HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) { 
				Log.w("Downloader", "Error " + statusCode + " while retrieving from " + url); 
				return null;
			}

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream inputStream = null;
				try {
					inputStream = entity.getContent();
					return StringUtils.inputStreamToString(inputStream);
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					// Runs after the body string has been read and before the method returns it.
					entity.consumeContent();
				}
			}
		} catch (Exception e) {
			getRequest.abort();
			Log.w("Downloader", "Error while retrieving  from " + url);
		} finally {
			if (client != null) {
				client.close();
			}
		}
		return null;
	}

	/**
	 * Execute with one URL; the download runs in the background and onPostExecute parses the
	 * result on the UI thread.
	 */
	class JSONDownloaderTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return download(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			try{ 
				// A null download, a JSON parse error or an exception from processResponse all end
				// in the same network-error toast.
				if (result!=null) {
					JSONObject jo = new JSONObject(result);
					processResponse(jo);
				} else {
					showNetworkError();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showNetworkError();
			}
		}

	}

}
