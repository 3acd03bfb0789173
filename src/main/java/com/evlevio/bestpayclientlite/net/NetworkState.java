/*
 * Reads the active network type and the mobile APN name from ConnectivityManager, and reads or
 * changes APN rows through the telephony carriers provider. All provider access is wrapped, so any
 * exception, including a missing permission, becomes -1 or is silently ignored. Callers must
 * therefore check ids against -1 before using them. SetDefaultAPN takes an id of the kind returned
 * by the lookups or by the insert.
 */
package com.evlevio.bestpayclientlite.net;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

/** Network state and the China Telecom APN switch (ctnet <-> ctwap). APN ids are -1 when the provider cannot be read. */
public class NetworkState {

	private static final Uri APN_URI = Uri.parse("content://telephony/carriers");
	private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

	/** 2 = Wi-Fi, 1 = mobile, 0 = not connected */
	public static int getState_Bestpay(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// A network that exists but is still connecting counts as not connected.
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Any connected type other than Wi-Fi returns 1, not only mobile.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
	}

	public static boolean isConnectForNet(Context context) {
		return getState_Bestpay(context) > 0;
	}

	/** APN of the mobile connection in lower case ("ctwap", "ctnet", ...); "" when not on mobile data */
	public static String getCtType(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// For mobile networks the extra info carries the APN name; Wi-Fi or a missing value gives
		// "", and "CTWAP" comes back as "ctwap".
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE || info.getExtraInfo() == null) {
			return "";
		}
		return info.getExtraInfo().toLowerCase();
	}

	public static int getPreferApnId(Context context) {
		return queryApnId(context, PREFERRED_APN_URI, null, null);
	}

	/** id of a ctwap APN of the current SIM, -1 if none */
	public static int getApnId_ctwap(Context context) {
		// Matches the exact lower-case apn value on rows flagged current; when several match, the
		// first row's id is returned.
		return queryApnId(context, APN_URI, "apn = ? and current = 1", new String[] { "ctwap" });
	}

	/** adds a ctwap APN (China Telecom, 46003) and returns its id, -1 on failure */
	public static int InsertCtawpAPN(Context context) {
		ContentValues values = new ContentValues();
		values.put("name", "ctwap");
		values.put("apn", "ctwap");
		values.put("mcc", "460");
		values.put("mnc", "03");
		values.put("numeric", "46003");
		try {
			Uri uri = context.getContentResolver().insert(APN_URI, values);
			// The new row id is the last path segment of the returned uri; a null uri, meaning the
			// insert was refused, gives -1.
			return uri == null ? -1 : (int) ContentUris.parseId(uri);
		} catch (Exception e) {
			return -1;
		}
	}

	public static void SetDefaultAPN(Context context, int id) {
		ContentValues values = new ContentValues();
		// apn_id names the row to make preferred; a refused write leaves the current APN unchanged
		// and the caller gets no signal.
		values.put("apn_id", id);
		try {
			context.getContentResolver().update(PREFERRED_APN_URI, values, null, null);
		} catch (Exception e) {
			// APN settings are writable by system apps only
		}
	}

	private static int queryApnId(Context context, Uri uri, String where, String[] args) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[] { "_id" }, where, args, null);
			// Only the first row counts; a null cursor or an empty result gives -1, and the
			// finally block closes the cursor on every path.
			return c != null && c.moveToFirst() ? c.getInt(0) : -1;
		} catch (Exception e) {
			return -1;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
