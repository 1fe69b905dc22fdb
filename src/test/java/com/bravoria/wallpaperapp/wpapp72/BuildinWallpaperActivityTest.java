/*
 * Robolectric tests that run the activity against a local HTTP server serving a temporary folder
 * of JPEGs. Each test starts the activity, which fetches the app record and sends reports in the
 * background. The helpers then poll until the observable effects appear: the app field, toasts,
 * saved files or recorded reports. The JVM proxy settings send the app's plain-HTTP requests to
 * that server, whatever host they name.
 */
package com.bravoria.wallpaperapp.wpapp72;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.bravoria.wallpaperapp.util.WallpaperApp;
import com.bravoria.wallpaperapp.util.WallpaperCategory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.WallpaperServer;

@RunWith(RobolectricTestRunner.class)
public class BuildinWallpaperActivityTest {

	/**
	 * Each test gets a fresh folder, so a file deleted in one test is back for the next.
	 */
	@Rule
	public TemporaryFolder images = new TemporaryFolder();

	private WallpaperServer server;

	/**
	 * Writes three 8x6 images named 5, 6 and 7, so the app record lists image ids [5, 6, 7], and
	 * routes HTTP through the server's port.
	 */
	@Before
	public void startServer() throws Exception {
		for (int id = 5; id <= 7; id++) {
			ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", new File(images.getRoot(), id + ".jpg"));
		}
		server = new WallpaperServer(images.getRoot());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getPort());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Polls for up to 400 × 25 ms, about ten seconds, and idles the main looper each round so
	 * results posted back to the main thread get to run. The closing assert fails the test if the
	 * condition never came true.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Recorded reports are the query, a space, then the headers. Matching on "query " keeps
	 * "type=save&data=7" from also matching a longer query such as "type=save&data=70".
	 */
	private String reportWith(String query) throws InterruptedException {
		waitFor(() -> server.reports.stream().anyMatch(r -> r.startsWith(query + " ")));
		return server.reports.stream().filter(r -> r.startsWith(query + " ")).findFirst().get();
	}

	/**
	 * length() is 0 for a missing file, so this also checks the file exists. Waiting on
	 * localWallpapers proves the folder was rescanned after the save.
	 */
	private void assertSavedAndReported(String name, String query) throws InterruptedException {
		File file = new File(Environment.getExternalStorageDirectory(), "wallpapers/" + name);
		assertTrue(file.length() > 0);
		waitFor(() -> Arrays.asList(BuildinWallpaperActivity.localWallpapers).contains(file));
		reportWith(query);
	}

	/**
	 * setup() runs onCreate, which starts the download. Either processResponse sets app or a
	 * failure shows a toast, so waiting on both covers the success and error tests.
	 */
	private BuildinWallpaperActivity start() throws InterruptedException {
		BuildinWallpaperActivity activity = Robolectric.buildActivity(BuildinWallpaperActivity.class).setup().get();
		waitFor(() -> activity.app != null || ShadowToast.getLatestToast() != null);
		return activity;
	}

	@Test
	public void startReportsAndLoadsTheAppsImages() throws Exception {
		BuildinWallpaperActivity activity = start();
		assertArrayEquals(new int[] {5, 6, 7}, activity.app.image_ids);
		assertEquals(3, activity.app.image_count);
		String report = reportWith("type=start");
		// The start report's headers must carry the app id 72 and the market name.
		assertTrue(report, report.contains("\"app_id\":72") && report.contains("\"market\": \"googleplay\""));
	}

	@Test
	public void startWithoutServerShowsNetworkError() throws Exception {
		// With the server down, the app.php request fails, start() returns on the error toast and
		// app stays unset.
		server.stop();
		BuildinWallpaperActivity activity = start();
		assertEquals(activity.getString(R.string.message_networkerror), ShadowToast.getTextOfLatestToast());
		assertNull(activity.app);
	}

	@Test
	public void setWallpaperSetsSavesAndReportsIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BuildinWallpaperActivity activity = start();
		// 5.jpg is deleted only after start, so the app record still lists id 5 while image.php
		// answers 404 for it. Index 0 then fails with the network error, and index 1 (image 6)
		// succeeds.
		new File(images.getRoot(), "5.jpg").delete();
		activity.setWallpaper(0);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.message_networkerror), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		activity.setWallpaper(1);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.message_wallpaperchanged), ShadowToast.getTextOfLatestToast());
		assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
		assertSavedAndReported("6.jpg", "type=wallpaper&data=6");
	}

	@Test
	public void saveWallpaperWritesTheFileOnlyOnWritableStorage() throws Exception {
		BuildinWallpaperActivity activity = start();
		File folder = new File(Environment.getExternalStorageDirectory(), "wallpapers");
		for (String state : new String[] {Environment.MEDIA_REMOVED, Environment.MEDIA_MOUNTED_READ_ONLY}) {
			ShadowEnvironment.setExternalStorageState(state);
			activity.saveWallpaper(2);
			// With no toast to wait on, a fixed half second gives any background save time to act
			// before the folder is checked. Index 2 below picks image 7 from [5, 6, 7].
			Thread.sleep(500);
			assertFalse(folder.exists());
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(images.getRoot(), "5.jpg").delete();
		activity.saveWallpaper(0);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.message_networkerror), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(folder, "5.jpg").exists());
		ShadowToast.reset();
		activity.saveWallpaper(2);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		// The success toast names the file and the full folder path.
		assertEquals("wallpaper 7.jpg saved to " + folder, ShadowToast.getTextOfLatestToast());
		assertSavedAndReported("7.jpg", "type=save&data=7");
	}

	@Test
	public void gotoAppOpensTheMarketOrElseThePlayStoreLink() throws Exception {
		BuildinWallpaperActivity activity = start();
		WallpaperApp other = new WallpaperApp();
		other.id = 9;
		other.package_name = "com.example.other";
		activity.gotoApp(other);
		assertEquals("market://details?id=com.example.other", shadowOf(activity).getNextStartedActivity().getDataString());
		reportWith("type=moreapp&data=9");

		Application application = RuntimeEnvironment.getApplication();
		// checkActivities(true) makes startActivity fail when nothing resolves the intent. The
		// market: intent then has no handler, and the app falls back to the web link registered
		// below.
		shadowOf(application).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/details?id=com.example.other"));
		shadowOf(application.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
		activity.gotoApp(other);
		assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void reportSendsHeadersAndNothingWithoutNetwork() throws Exception {
		BuildinWallpaperActivity activity = start();
		activity.report.reportWallpaper(6);
		String report = reportWith("type=wallpaper&image=6");
		// The server writes "=null" for any absent header, so this checks every report header was
		// sent.
		assertFalse(report, report.contains("=null"));

		ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.report.report("offline", "1");
		activity.report.reportWallpaper(5);
		reportWith("type=wallpaper&image=5");
		// Waiting for the later image-5 report first gives the offline report time to arrive if it
		// had been sent.
		assertFalse(server.reports.stream().anyMatch(r -> r.startsWith("type=offline")));
	}

	@Test
	public void iconUrls() {
		WallpaperApp app = new WallpaperApp();
		app.id = 72;
		// The app icon URL is built from the id; the category icon uses the lower-cased name with
		// a png extension.
		assertEquals("http://wallpapers.example/logo/t72.jpg", app.getIconUrl());
		WallpaperCategory category = new WallpaperCategory();
		category.name = "Nature";
		assertEquals("http://wallpapers.example/logo/category/tnature.png", category.getIconUrl());
	}
}
