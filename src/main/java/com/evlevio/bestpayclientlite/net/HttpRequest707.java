package com.evlevio.bestpayclientlite.net;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;

import android.content.Context;

/** The login requests of TelecomLogin; same transport as HttpRequest. */
public class HttpRequest707 {

	public static String httpRequest(String url, List<NameValuePair> params, Context ctx)
			throws ClientProtocolException, IOException {
		return HttpRequest.httpRequest(url, params, ctx);
	}
}
