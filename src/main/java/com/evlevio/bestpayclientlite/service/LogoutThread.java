/*
 * Fire-and-forget logout: the url is read from the application object at construction, and run
 * blocks on the request, then drops both the reply and any failure.
 */
package com.evlevio.bestpayclientlite.service;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;

import android.content.Context;

import com.evlevio.bestpayclientlite.net.HttpRequest;
import com.evlevio.bestpayclientlite.util.ApplicationVar;

/** Sends the prepared logout request; the reply is not read. */
public class LogoutThread implements Runnable {

	private List<NameValuePair> params;
	private Context context;
	private String url;

	public LogoutThread(List<NameValuePair> params, Context context) {
		this.params = params;
		this.context = context;
		// The application context must be an ApplicationVar, otherwise the constructor throws
		// ClassCastException.
		this.url = ((ApplicationVar) context.getApplicationContext()).getUrl();
	}

	public void run() {
		try {
			HttpRequest.httpRequest(url, params, context);
		} catch (IOException e) {
		}
	}
}
