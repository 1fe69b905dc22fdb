/*
 * Sends usage events over HTTP GET to a fixed reporting endpoint, with device and app details
 * attached as request headers. Each constructor calls init, which fills the static fields once per
 * process: the WebView user agent, the device ID, a screen and wallpaper size summary, app version
 * details and a device model string. Because these fields are static, every Report instance shares
 * them. The report methods build a query URL and pass it to ReportTask, which calls download on a
 * background thread. download adds the static fields as headers and logs the response status.
 */
package com.bravoria.wallpaperapp.util;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.webkit.WebView;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class Report {

	/**
	 * Doubles as the "already initialised" flag: init only runs its body while this is null.
	 */
	private static String useragent = null;
	private static String android_id = null;
	private static String screen_info = null;
	private static String app_info = null;
	private static String device_info = null;

	public static final String URL="http://wallpapers.example/report.php"; 

	private Activity act;
	private int app_id;
	/**
	 * The two-argument constructor fixes this to one preset value; the other constructor takes it
	 * from the caller.
	 */
	private String market = null;

	public Report(Activity act, int app_id) {
		this.act = act;
		this.app_id = app_id;
		this.market = "googleplay";	
		init();
	}
	
	public Report(Activity act, int app_id, String market) {
		this.act = act;
		this.app_id = app_id;
		this.market = market;	
		init();
	}
	
	/**
	 * Creates a WebView, so it must run on the UI thread, as it does when called from an
	 * activity's onCreate. Any exception is swallowed, and fields not yet assigned stay null and
	 * are sent that way.
	 */
	public void init() {
		if (useragent == null) {
			try {
				useragent = new WebView(act).getSettings().getUserAgentString();
				Log.i("wpapp", useragent);

				android_id = Settings.Secure.getString(act.getContentResolver(),Settings.Secure.ANDROID_ID); 
				Log.i("wpapp", android_id);

				DisplayMetrics metrics = new DisplayMetrics();
				act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				Log.i("wpapp",metrics.toString());

				WallpaperManager wpmanager = WallpaperManager.getInstance(act);
				Log.i("wpapp", ""+ wpmanager.getDesiredMinimumWidth() + "x" + wpmanager.getDesiredMinimumHeight() );

				Display display = act.getWindowManager().getDefaultDisplay(); 
				Log.i("wpapp", ""+ display.getWidth() + "x" + display.getHeight() );

				// Built by string concatenation. For example, density 2.0, 1080x1920 pixels and a
				// desired wallpaper size of 2160x1920 give {"density":2.0, "width":1080, "height":
				// 1920, "wpwidth":2160, "wpheight":1920 }.
				screen_info = "{\"density\":"+metrics.density + ", \"width\":"+metrics.widthPixels + ", \"height\": " + metrics.heightPixels+", \"wpwidth\":"+wpmanager.getDesiredMinimumWidth()+", \"wpheight\":"+wpmanager.getDesiredMinimumHeight() + " }";
				Log.i("wpapp", screen_info);

				int versionCode = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionCode;
				// Static, so it keeps the app_id and market of whichever Report ran init first in
				// the process.
				app_info = "{\"version_code\":"+versionCode+", \"app_id\":"+app_id+", \"market\": \""+market+"\" }";
				Log.i("wpapp", app_info);

				device_info = Build.MANUFACTURER+" "+Build.MODEL+" "+Build.PRODUCT;
				Log.i("wpapp", device_info);

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Unlike report, this and reportWallpaper send without the connectivity check.
	 */
	public void reportStart() {
		String url = URL+"?type=start";
		new ReportTask().execute(url);
	}
	
	public void reportWallpaper(int image_id) {
		String url = URL+"?type=wallpaper&image="+image_id;
		new ReportTask().execute(url);
	}
	
	/**
	 * type and data are appended as given; report("save", "15") requests URL?type=save&data=15,
	 * and only when a network is reported.
	 */
	public void report(String type, String data) {
		String url = URL+"?type="+type+"&data="+data;
		if (isNetworkAvailable()) {
			new ReportTask().execute(url);
		}
	}
	
	/**
	 * Returns true whenever the system reports any active network.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}
	
	/**
	 * Each execute call sends one URL; the result is ignored.
	 */
	class ReportTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			download(params[0]);
			return null;
		}
	}
	
	/**
	 * Sends the GET with the four cached headers and never reads the response body. A non-200
	 * status is only logged, any exception aborts the request, and the client is closed in every
	 * case.
	 */
	static void download(String url) {
		AndroidHttpClient client = AndroidHttpClient.newInstance(useragent);
		HttpGet getRequest = new HttpGet(url);

		try {
			getRequest.setHeader("ANDROID_ID", android_id);
			getRequest.setHeader("SCREEN_INFO", screen_info);
			getRequest.setHeader("APP_INFO", app_info);
			getRequest.setHeader("DEVICE_INFO", device_info);

			HttpResponse response = client.execute(getRequest);

			final int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode != HttpStatus.SC_OK) { 
				Log.w("wpapp", "Error " + statusCode + " while retrieving from " + url); 
				return;
			}
			else {
				Log.i("wpapp", "Report sent" + url); 
			}
		} catch (Exception e) {
			getRequest.abort();
			Log.w("wpapp", "Error while retrieving  from " + url);
		} finally {
			if (client != null) {
				client.close();
			}
		}
	}
}
