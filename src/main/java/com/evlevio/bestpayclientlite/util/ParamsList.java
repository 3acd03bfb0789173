/*
 * Builds request parameter lists. Each one starts from Util.getJsonHttpParams with empty ENCRYPT
 * and SESSIONKEY and appends its business fields in a fixed order.
 */
package com.evlevio.bestpayclientlite.util;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import android.content.Context;
import android.preference.PreferenceManager;

public class ParamsList {

	/** Plugin update check and key distribution (no session). */
	public List<NameValuePair> CheckUpdatePluginParams(Context ctx, String productno, String location,
			String type, String curVersion) {
		List<NameValuePair> p = Util.getJsonHttpParams(ctx, "checkupdate.plugin", "", "");
		p.add(new BasicNameValuePair("PRODUCTNO", productno));
		p.add(new BasicNameValuePair("LOCATION", location));
		p.add(new BasicNameValuePair("TYPE", type));
		p.add(new BasicNameValuePair("CURRENTVERSION", curVersion));
		return p;
	}

	/** Login with the token stored by the last SMS-code login. */
	public List<NameValuePair> getLoginTokenParams(Context ctx, String productno, String location) {
		// The token is read here from the bestpay_logintoken preference rather than passed in, so
		// it is always the last one stored. AutoLogin's token path sends it with the saved product
		// number and location.
		List<NameValuePair> p = Util.getJsonHttpParams(ctx, "login.token", "", "");
		p.add(new BasicNameValuePair("PRODUCTNO", productno));
		p.add(new BasicNameValuePair("LOCATION", location));
		p.add(new BasicNameValuePair("LOGINTOKEN",
				PreferenceManager.getDefaultSharedPreferences(ctx).getString("bestpay_logintoken", "")));
		return p;
	}
}
