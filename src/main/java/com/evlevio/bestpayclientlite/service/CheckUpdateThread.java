/*
 * Runnable that makes one blocking update request and reports the outcome to a handler. run must
 * execute on a worker thread, because the request can block up to the timeout. The body is parsed
 * only to prove it is JSON; the text itself is passed on, so the handler parses it again.
 */
package com.evlevio.bestpayclientlite.service;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evlevio.bestpayclientlite.net.HttpRequest;

/** Plugin update check: posts 9052701 with the reply JSON text, 9052702/9052703/9052704 on protocol error/network error/no JSON. */
public class CheckUpdateThread implements Runnable {

	private Context context;
	private Handler handler;
	private List<NameValuePair> params;
	private String url;

	public CheckUpdateThread(Context context, Handler handler, List<NameValuePair> params, String url) {
		this.context = context;
		this.handler = handler;
		this.params = params;
		this.url = url;
	}

	public void run() {
		// Obtained before the request so that exactly one message is sent on every path.
		Message msg = handler.obtainMessage();
		try {
			String body = HttpRequest.httpRequest(url, params, context);
			new JSONObject(body);
			msg.what = 9052701;
			msg.obj = body;
		} catch (ClientProtocolException e) {
			msg.what = 9052702;
		} catch (IOException e) {
			msg.what = 9052703;
		} catch (JSONException e) {
			msg.what = 9052704;
		}
		handler.sendMessage(msg);
	}
}
