/*
 * Sends URL-encoded form POSTs and returns the response body decoded as UTF-8, throwing
 * IOException for any status outside 2xx. The version stored by setAppVersion goes out on every
 * request as a header. createCookies builds the session cookie list that post joins into a Cookie
 * header. The only shared state is that single static version string, which every caller uses.
 */
package jp.valdefen.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.valdefen.config.Config;

/**
 * フォーム形式のPOST。アプリのバージョンをヘッダで、セッションをクッキーで送る。
 */
public class HTTP {

	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * Empty until setAppVersion runs, so requests sent before that carry an empty version header.
	 */
	private static String appVersion = "";

	public static void setAppVersion(String version) {
		appVersion = version;
	}

	/**
	 * Builds a one-entry list such as sid=abc from the config's session, ready to pass to post.
	 */
	public static List<String> createCookies(Config config) {
		List<String> cookies = new ArrayList<String>();
		cookies.add("sid=" + config.getSession().getSid());
		return cookies;
	}

	/**
	 * 成功(2xx)ならレスポンスの本文を返す。それ以外は IOException。
	 */
	public static String post(String url, Map<String, String> postData, List<String> cookies) throws IOException {
		StringBuilder body = new StringBuilder();
		// Pairs are joined in the map's iteration order, for example {a: "x y"} encodes as a=x+y;
		// an empty map sends an empty body.
		for (Map.Entry<String, String> e : postData.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			connection.setRequestProperty("X-App-Version", appVersion);
			// A null or empty list sends no Cookie header; several entries join as sid=1; k=2.
			if (cookies != null && !cookies.isEmpty()) {
				connection.setRequestProperty("Cookie", String.join("; ", cookies));
			}
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			int status = connection.getResponseCode();
			// Redirects and errors outside 200-299 end here, before the body is read, with the
			// status and URL in the message.
			if (status < 200 || status >= 300) {
				throw new IOException("HTTP " + status + " " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				result.write(buffer, 0, n);
			}
			in.close();
			return result.toString("UTF-8");
		} finally {
			// Runs after success and after any exception, so the connection is released on every
			// path.
			connection.disconnect();
		}
	}
}
