/*
 * Stand-in for Android's AndroidHttpClient, which android-all 15 leaves out (it lives in the
 * optional org.apache.http.legacy library) and no registry serves. Only what the app calls:
 * it hands on to Apache's DefaultHttpClient with the given user agent, and routes through the
 * JVM's proxy settings (http.proxyHost, http.proxyPort).
 */
package android.net.http;

import java.io.IOException;
import java.net.ProxySelector;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {

	private final DefaultHttpClient client = new DefaultHttpClient();

	/**
	 * Unlike Android's newInstance, no 60-second connection and socket timeouts are set, and
	 * redirects are followed instead of returned to the caller.
	 */
	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient c = new AndroidHttpClient();
		HttpProtocolParams.setUserAgent(c.client.getParams(), userAgent);
		c.client.setRoutePlanner(new ProxySelectorRoutePlanner(
				c.client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
		return c;
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}

	public void close() {
		client.getConnectionManager().shutdown();
	}
}
