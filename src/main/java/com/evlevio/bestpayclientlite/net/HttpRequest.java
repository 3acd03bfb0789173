/*
 * Sends form-encoded POST requests and opens the connections for the client's network calls, with
 * one shared timeout. httpRequest takes its target from a preference override or from the given
 * url, writes the parameters and returns the body for both success and error statuses. Callers put
 * the error-code constants into reply bundles when no usable reply arrived.
 */
package com.evlevio.bestpayclientlite.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.utils.URLEncodedUtils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.evlevio.bestpayclientlite.R;
import com.evlevio.bestpayclientlite.util.Util;

public class HttpRequest {

	/* client-side pseudo codes, never sent by the server */
	public static final String ERRORCODE_NULL = "999901"; // no reply
	public static final String ERRORCODE_CTNET = "999902"; // network (APN) failure
	public static final String ERRORCODE_NOMATCH = "999903"; // reply is not the expected JSON

	/**
	 * Milliseconds, used by open for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * Form POST (UTF-8) of params, returns the reply body. A non-empty pref "bestpay_server" replaces url.
	 * A failure is thrown with the conntect_time_out text as its message (callers show or compare it).
	 */
	public static String httpRequest(String url, List<NameValuePair> params, Context ctx)
			throws ClientProtocolException, IOException {
		String server = PreferenceManager.getDefaultSharedPreferences(ctx).getString("bestpay_server", "");
		HttpURLConnection conn = null;
		try {
			conn = open(server.length() > 0 ? server : url);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(URLEncodedUtils.format(params, "UTF-8").getBytes("UTF-8"));
			out.close();
			// A status of 400 or above reads the error stream, so a server error body still
			// reaches the caller as text; a null stream gives an empty string, which JSON parsing
			// then rejects.
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			return in == null ? "" : new String(Util.readAll(in), "UTF-8");
		} catch (IOException e) {
			// Every I/O failure, timeouts included, becomes one IOException carrying the
			// user-facing text, with the original kept as its cause.
			throw new IOException(ctx.getString(R.string.conntect_time_out), e);
		} finally {
			// Runs on both success and failure, after the body has been fully read.
			if (conn != null)
				conn.disconnect();
		}
	}

	/** A connection to url (http or https) with the request timeouts. */
	public static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}
}
