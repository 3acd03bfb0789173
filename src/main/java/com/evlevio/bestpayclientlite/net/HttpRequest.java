package com.evlevio.bestpayclientlite.net;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.evlevio.bestpayclientlite.R;

public class HttpRequest {

	/* client-side pseudo codes, never sent by the server */
	public static final String ERRORCODE_NULL = "999901"; // no reply
	public static final String ERRORCODE_CTNET = "999902"; // network (APN) failure
	public static final String ERRORCODE_NOMATCH = "999903"; // reply is not the expected JSON

	private static final int TIMEOUT = 15000;

	/**
	 * Form POST (UTF-8) of params, returns the reply body. A non-empty pref "bestpay_server" replaces url.
	 * A failure is thrown with the conntect_time_out text as its message (callers show or compare it).
	 */
	public static String httpRequest(String url, List<NameValuePair> params, Context ctx)
			throws ClientProtocolException, IOException {
		String server = PreferenceManager.getDefaultSharedPreferences(ctx).getString("bestpay_server", "");
		HttpPost post = new HttpPost(server.length() > 0 ? server : url);
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		CloseableHttpClient client = newClient();
		try {
			HttpEntity entity = client.execute(post).getEntity();
			return entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(ctx.getString(R.string.conntect_time_out), e);
		} catch (IOException e) {
			throw new IOException(ctx.getString(R.string.conntect_time_out), e);
		} finally {
			client.close();
		}
	}

	/** Plain http only (the stand-in): android-all's old org.apache.http.conn.ssl classes break httpclient's SSL factory. */
	public static CloseableHttpClient newClient() {
		return HttpClients.custom()
				.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
				.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT)
						.setSocketTimeout(TIMEOUT).setConnectionRequestTimeout(TIMEOUT).build())
				.build();
	}
}
