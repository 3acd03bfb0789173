// Stand-in for the maker's native library (JNI) that encodes the saved password; it cannot be had.
// A reversible encoding: Base64 of the UTF-8 bytes; decode is encode's inverse.
package com.evlevio.bestpayclient.lib;

import android.util.Base64;

public class BestpayJNI {

	public String bestpayPasswordEncode(String psw) {
		try {
			return Base64.encodeToString(psw.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (java.io.UnsupportedEncodingException e) {
			return "";
		}
	}

	public String bestpayPasswordDecode(String psw) {
		try {
			return new String(Base64.decode(psw, Base64.NO_WRAP), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
