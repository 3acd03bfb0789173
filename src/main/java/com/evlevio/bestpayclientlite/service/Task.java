/*
 * Each Task is one server call, chosen by id from a fixed table whose row gives the server method,
 * the what code of the reply message and the default field list. The constructor builds the
 * request parameters at once, either from the caller's list or from the row's field names resolved
 * by value. run posts the parameters and copies every top-level reply field into a Bundle as a
 * string. It turns network or parse failures into client-side error codes and sends the Bundle to
 * the activity's handler.
 */
package com.evlevio.bestpayclientlite.service;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import android.os.Bundle;
import android.os.Message;

import com.evlevio.bestpayclientlite.R;
import com.evlevio.bestpayclientlite.domain.Order;
import com.evlevio.bestpayclientlite.impl.ActivityImpl;
import com.evlevio.bestpayclientlite.net.HttpRequest;
import com.evlevio.bestpayclientlite.util.Util;

/** One server request; the reply goes to the activity's handler as Message{what, Bundle of the reply fields}. */
public class Task implements Runnable {

	/* task id, server method, reply msg.what, fields sent when the caller gives no list */
	private static final Object[][] TABLE = {
		{ 1001, "authenticateLogin.ctwap", 1001, "TYPE,PRODUCTNO,LOCATION,IMSI,CURRENTVERSION" },
		{ 1002, "queryaccount", 1002, "PRODUCTNO,ACCOUNT,LOCATION" },
		{ 1004, "pay.account", 1004, "" },
		{ 1005, "pay.credit", 1005, "" },
		{ 1007, "checkupdate.plugin", 11026, "PRODUCTNO,LOCATION,TYPE,CURRENTVERSION" },
		{ 1008, "queryaccount", 1002, "PRODUCTNO,ACCOUNT,LOCATION" },
		{ 1012, "wappay.url", 1006, "" },
		{ 1013, "pay.card", 1004, "" },
		{ 1014, "sendauthcode.credit", 1010, "PRODUCTNO,ORDERID,LOCATION" },
		{ 1015, "querycreditprice", 1011, "PRODUCTNO,ORDERID,TXNAMOUNT,PARTNERID,LOCATION" },
		{ 1016, "payqueryresult", 1012, "" },
		{ 1017, "recharge.order", 1018, "" },
		{ 1018, "recharge.11888", 1019, "PRODUCTNO,LOCATION" },
		{ 1019, "checkupdate.plugin", 1022, "PRODUCTNO,LOCATION,TYPE,CURRENTVERSION" },
		{ 1023, "login.token", 1023, "PRODUCTNO,LOCATION,LOGINTOKEN" },
		{ 1024, "sendauthcode.login", 1024, "" },
		{ 1025, "login.ac", 1025, "" } };

	private final ActivityImpl act;
	/**
	 * Extra inputs for value: "order" overrides the application's order and "imsi" supplies IMSI;
	 * a null map is replaced by an empty one.
	 */
	private final HashMap<String, Object> data;
	private final List<NameValuePair> params;
	private int reply;

	public Task(int id, ActivityImpl act) {
		this(id, act, null, null);
	}

	public Task(int id, ActivityImpl act, List<BasicNameValuePair> list) {
		this(id, act, list, null);
	}

	public Task(int id, ActivityImpl act, HashMap<String, Object> map) {
		this(id, act, null, map);
	}

	private Task(int id, ActivityImpl act, List<BasicNameValuePair> list, HashMap<String, Object> map) {
		this.act = act;
		this.data = map == null ? new HashMap<String, Object>() : map;
		Object[] row = null;
		// Scans every row without stopping, so the last matching row would win if an id appeared
		// twice.
		for (Object[] r : TABLE) {
			if (r[0].equals(id)) {
				row = r;
			}
		}
		if (row == null) {
			// An unknown id fails at construction, before any thread starts.
			throw new IllegalArgumentException("unknown task " + id);
		}
		reply = (Integer) row[2];
		// The base parameters for the row's method, with the session key, come first; the listed
		// fields are appended after them.
		params = Util.getJsonHttpParams(act, (String) row[1], "", act.av.getSessionkey());
		if (list != null) {
			// A caller's list replaces the default fields entirely, e.g. task 1024 sends only the
			// PRODUCTNO and LOCATION given by TaskGetSmsCode.
			params.addAll(list);
		} else if (((String) row[3]).length() > 0) {
			// Each field is resolved now, on the caller's thread, so later changes to the order or
			// the session do not affect this request.
			for (String f : ((String) row[3]).split(",")) {
				params.add(new BasicNameValuePair(f, value(f)));
			}
		}
	}

	private String value(String f) {
		// Uses the map's order when one is present, else the application's; a null order makes
		// ORDERID, TXNAMOUNT or PARTNERID throw NullPointerException.
		Order order = data.get("order") != null ? (Order) data.get("order") : act.av.getOrder();
		if ("PRODUCTNO".equals(f)) { // the order handed to the task names the payer
			return data.get("order") != null ? order.getPRODUCTNO() : act.av.getProductno();
		} else if ("LOCATION".equals(f)) {
			return act.av.getLocation();
		} else if ("ORDERID".equals(f)) {
			return order.getORDERID();
		} else if ("TXNAMOUNT".equals(f)) {
			return order.getTXNAMOUNT();
		} else if ("PARTNERID".equals(f)) {
			return order.getPARTNERID();
		} else if ("ACCOUNT".equals(f)) {
			return "00";
		} else if ("TYPE".equals(f)) {
			return "01";
		} else if ("IMSI".equals(f)) {
			return (String) data.get("imsi");
		} else if ("LOGINTOKEN".equals(f)) {
			return act.av.getLoginToken();
		}
		// Every name not matched above gets the app's version name, or "0.0.0" if it cannot be
		// read.
		try { // CURRENTVERSION
			return act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "0.0.0";
		}
	}

	public void doTask() {
		// Each call starts a new thread rather than queueing, so replies from several tasks can
		// arrive in any order.
		new Thread(this).start();
	}

	public void run() {
		Bundle b = new Bundle();
		try {
			JSONObject json = new JSONObject(HttpRequest.httpRequest(act.av.getUrl(), params, act));
			for (Iterator<String> it = json.keys(); it.hasNext();) {
				String k = it.next();
				// Numbers and nested objects are stored in their string form through optString.
				b.putString(k, json.optString(k));
			}
		} catch (IOException e) {
			// Every network failure is reported as the no-reply code with the text from
			// HttpRequest; a non-JSON body gets the no-match code instead.
			b.putString("ERRORCODE", HttpRequest.ERRORCODE_NULL);
			b.putString("ERRORMSG", e.getMessage());
		} catch (JSONException e) {
			b.putString("ERRORCODE", HttpRequest.ERRORCODE_NOMATCH);
			b.putString("ERRORMSG", act.getString(R.string.response_null));
		}
		// The what comes from the table row, so tasks 1002 and 1008 both arrive as 1002 and cannot
		// be told apart by what alone.
		Message m = act.getH().obtainMessage(reply);
		m.setData(b);
		m.sendToTarget();
	}
}
