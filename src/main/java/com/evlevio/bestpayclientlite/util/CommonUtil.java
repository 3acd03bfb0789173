/*
 * Static helpers for the subscriber id, the network type (passed through from NetworkState) and
 * starting the package installer on a file path.
 */
package com.evlevio.bestpayclientlite.util;

import java.io.File;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.evlevio.bestpayclientlite.net.NetworkState;

public class CommonUtil {

	public static String getImsi(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
	}

	/** 2 = Wi-Fi, 1 = mobile, 0 = no network */
	public static int checkNetType(Context context) {
		return NetworkState.getState_Bestpay(context);
	}

	/** opens a downloaded package for installation */
	public static void openFile(String path, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Needed because context may be a non-activity Context, and startActivity from one of
		// those requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
