/*
 * Stand-in for the wallpaper server at http://wallpapers.example/, which can't be had here.
 * It serves a folder of images named <id>.jpg on a loopback port; the app reaches it through
 * the JVM's http.proxyHost and http.proxyPort settings. Only what the app calls:
 *   app.php?id=N                the app's info, with the ids of the images in the folder
 *   image.php?image_id=N&size=WxH  image N as JPEG, scaled to WxH when both are above 0
 *   report.php?...              records the query and the report headers
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class WallpaperServer {

	public final List<String> reports = new CopyOnWriteArrayList<String>();

	private final File folder;
	private final HttpServer server;

	public WallpaperServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body = null;
		if (path.equals("/app.php")) {
			body = ("{\"id\":" + Integer.parseInt(param(query, "id")) + ",\"image_ids\":" + imageIds() + "}").getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/image.php")) {
			body = image(Integer.parseInt(param(query, "image_id")), param(query, "size"));
		} else if (path.equals("/report.php")) {
			Headers headers = exchange.getRequestHeaders();
			String report = query;
			for (String name : new String[] {"ANDROID_ID", "SCREEN_INFO", "APP_INFO", "DEVICE_INFO"}) {
				report += " " + name + "=" + headers.getFirst(name);
			}
			reports.add(report);
			System.out.println("report: " + report);
			body = new byte[0];
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private static String param(String query, String name) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return null;
	}

	private List<Integer> imageIds() {
		List<Integer> ids = new ArrayList<Integer>();
		for (String name : folder.list()) {
			if (name.matches("[0-9]+\\.jpg")) {
				ids.add(Integer.valueOf(name.substring(0, name.length() - 4)));
			}
		}
		Collections.sort(ids);
		return ids;
	}

	private byte[] image(int id, String size) throws IOException {
		File file = new File(folder, id + ".jpg");
		if (!file.exists()) {
			return null;
		}
		BufferedImage image = ImageIO.read(file);
		String[] wh = size.split("x");
		int width = Integer.parseInt(wh[0]);
		int height = Integer.parseInt(wh[1]);
		if (width > 0 && height > 0) {
			BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			scaled.createGraphics().drawImage(image, 0, 0, width, height, null);
			image = scaled;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
