/*
 * Runnable that sends one payment-result query and turns the reply into a single handler message.
 * type is echoed in arg2 so the handler can tell which query answered. The url is read from the
 * application object at run time, so the application must be an ApplicationVar. run must execute
 * on a worker thread.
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
import com.evlevio.bestpayclientlite.util.ApplicationVar;
import com.evlevio.bestpayclientlite.util.Util;

/** Sends the prepared payqueryresult request; posts 627 paid, 628 not paid, 629/630 network error, 631 no usable reply. */
public class PayQueryResultThread implements Runnable {

	private Context context;
	private Handler handler;
	private List<NameValuePair> params;
	private int type;

	public PayQueryResultThread(Context context, Handler handler, List<NameValuePair> params, int type) {
		this.context = context;
		this.handler = handler;
		this.params = params;
		this.type = type;
	}

	public void run() {
		Message msg = handler.obtainMessage();
		msg.arg2 = type;
		try {
			String url = ((ApplicationVar) context.getApplicationContext()).getUrl();
			JSONObject json = new JSONObject(HttpRequest.httpRequest(url, params, context));
			// A reply without ERRORCODE throws JSONException here and is reported as 631.
			String code = json.getString("ERRORCODE");
			// Only the exact code "000000" counts as paid; any other code puts its numeric form in
			// arg1 and the server message in obj, which is empty when ERRORMSG is absent.
			if ("000000".equals(code)) {
				msg.what = 627;
			} else {
				msg.what = 628;
				msg.arg1 = Util.getErrorCode(code);
				msg.obj = json.optString("ERRORMSG");
			}
		} catch (ClientProtocolException e) {
			msg.what = 629;
		} catch (IOException e) {
			msg.what = 630;
		} catch (JSONException e) {
			msg.what = 631;
		}
		handler.sendMessage(msg);
	}
}
