/*
 * Logs the user back in without a screen, using either a saved token or a saved password from
 * SharedPreferences. login decides on the calling thread which credential applies, sends the
 * request on a new thread and posts the raw reply to the main looper. There, done parses the
 * reply, writes the new session into ApplicationVar and the preferences, and calls exactly one
 * LoginResult method. The login type ends as 1 after a token login, 2 after a password login and 0
 * after any failure.
 */
package com.evlevio.bestpayclientlite.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.evlevio.bestpayclient.lib.BestpayJNI;
import com.evlevio.bestpayclientlite.net.HttpRequest;
import com.huateng.encrypt.PinkeyEncrypt;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silent re-login after the server reports a lost session (010040): TelecomLogin's token login, or
 * OthersLogin's password login when the user logged in that way (login type 2) with a saved
 * password and "记住密码" on. The request runs on its own thread; the result comes back on the UI thread.
 */
public class AutoLogin {
	/**
	 * Every path through done ends in exactly one of these three calls, made on the main thread.
	 */
	public interface LoginResult {
		void LoginSuccess();

		void LoginFailed(String errorcode);

		/** No saved token, or the server refused it: the user has to log in on the login screen. */
		void LoginDateInvalid();
	}

	private Activity activity;
	private ApplicationVar app;
	private SharedPreferences pref;
	/**
	 * Bound to the main looper so done and the LoginResult callbacks run on the UI thread,
	 * whichever thread called login.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public AutoLogin(Activity activity, ApplicationVar app) {
		this.activity = activity;
		this.app = app;
		pref = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	public void login(final LoginResult result) {
		final String token = pref.getString("bestpay_logintoken", "");
		final String prono = pref.getString("bestpay_productno_token", "");
		final String account = pref.getString("G_Save_Acc", "");
		final String psw = pref.getString("G_Save_Psw", "");
		// only credentials saved for the current number are used
		final boolean byToken = !token.equals("") && prono.equals(app.getProductno());
		// as OthersLogin: the saved password is used only while "记住密码" (isSave_Psw) is on
		final boolean byPsw = !psw.equals("") && account.equals(app.getProductno()) && pref.getBoolean("isSave_Psw", true)
				&& (app.getLoginType() == 2 || !byToken);
		// Example: a token saved for the current number with login type 1 gives byToken true and
		// byPsw false. With login type 2 and a remembered password, byPsw wins and the password
		// request is sent even though a token exists. With neither credential, reply stays null.
		new Thread() {
			public void run() {
				String reply = null;
				if (byPsw || byToken) {
					try {
						List<NameValuePair> params = byPsw ? passwordParams(account, psw)
								: new ParamsList().getLoginTokenParams(activity, prono,
										pref.getString("bestpay_location_token", ""));
						// A null reply and any exception both become "", which done reports as
						// LoginFailed rather than LoginDateInvalid.
						reply = HttpRequest.httpRequest(Util.getUrl(app), params, activity);
						if (reply == null)
							reply = "";
					} catch (Exception e) {
						e.printStackTrace();
						reply = "";
					}
				}
				final String r = reply;
				handler.post(new Runnable() {
					public void run() {
						done(r, byPsw, result);
					}
				});
			}
		}.start();
	}

	/** The login.pw request of OthersLogin.Login_G, with the saved account and password. */
	private List<NameValuePair> passwordParams(String account, String psw) {
		// Any subscriber id that is not exactly 15 digits is replaced by the fixed value below.
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = tm.getSubscriberId();
		if (imsi == null || imsi.equals("") || !Util.isNumeric(imsi) || imsi.length() != 15)
			imsi = "46003";
		// The stored password is decoded first, then encrypted with the public key and modulus
		// held in ApplicationVar, so those keys must already be set.
		String pw = new BestpayJNI().bestpayPasswordDecode(psw);
		List<NameValuePair> p = Util.getJsonHttpParams(activity, "login.pw", "", "");
		p.add(new BasicNameValuePair("CHANNELID", Util.getChanel(activity)));
		p.add(new BasicNameValuePair("PRODUCTNO", account));
		p.add(new BasicNameValuePair("LOGINPASSWORD", new PinkeyEncrypt().encryptLoginPwd(pw, "",
				app.getPublickey(), app.getKeymod())));
		p.add(new BasicNameValuePair("KID", app.getKid()));
		p.add(new BasicNameValuePair("IMSI", imsi));
		p.add(new BasicNameValuePair("IMEI", tm.getDeviceId()));
		p.add(new BasicNameValuePair("BTMAC", Util.getBTMac()));
		p.add(new BasicNameValuePair("WIFIMAC", Util.getWifiMac(activity)));
		return p;
	}

	/** Stores the reply as TelecomLogin.LoginToken / OthersLogin.Login_G do. null: no saved login; "": no answer. */
	private void done(String reply, boolean byPsw, LoginResult result) {
		if (reply == null) {
			app.setLoginType(0);
			result.LoginDateInvalid();
			return;
		}
		if (reply.equals("")) {
			app.setLoginType(0);
			result.LoginFailed(HttpRequest.ERRORCODE_NULL);
			return;
		}
		try {
			JSONObject json = new JSONObject(reply);
			String code = json.getString("ERRORCODE");
			// A refused password is reported with the server's code. A refused token means the
			// saved login can no longer be used.
			if (!"000000".equals(code)) {
				app.setLoginType(0);
				if (byPsw)
					result.LoginFailed(code);
				else
					result.LoginDateInvalid();
				return;
			}
			// Every field is read before anything is written. A reply missing any of them raises
			// JSONException and leaves the preferences and ApplicationVar session values as they
			// were.
			String prno = json.getString("PRODUCTNO");
			String location = json.getString("LOCATION");
			String sessionkey = json.getString("SESSIONKEY");
			String kid = json.getString("KID");
			String publickey = json.getString("PUBLICEKEY");
			String keymod = json.getString("KEYMOD");
			// Account and real-name status are read only from the token reply.
			String accountStatus = byPsw ? null : json.getString("ACCOUNTSTATUS");
			String realNameStatus = byPsw ? null : json.getString("REALNAMESTATUS");
			SharedPreferences.Editor e = pref.edit();
			e.putString("bestpay_productno_update", prno);
			e.putString("bestpay_location_update", location);
			// The token entries and the token time are refreshed only after a token login; both
			// kinds of login update the _update entries.
			if (!byPsw) {
				e.putString("bestpay_productno_token", prno);
				e.putString("bestpay_location_token", location);
				e.putLong("bestpay_logintoken_time", System.currentTimeMillis());
			}
			e.commit();
			app.setKid(kid);
			app.setKeymod(keymod);
			app.setLocation(location);
			app.setProductno(prno);
			app.setPublickey(publickey);
			app.setSessionkey(sessionkey);
			app.setLoginType(byPsw ? 2 : 1);
			if (!byPsw) {
				app.setRealNameStatus(realNameStatus);
				// An accountStatus other than "0" or "1" leaves the account-open flag unchanged.
				if (accountStatus.equals("0"))
					app.setAccountOpen(false);
				else if (accountStatus.equals("1"))
					app.setAccountOpen(true);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
			app.setLoginType(0);
			result.LoginFailed(HttpRequest.ERRORCODE_NOMATCH);
			return;
		}
		result.LoginSuccess();
	}
}
