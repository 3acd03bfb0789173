/*
 * Reports a package as installed when PackageManager returns its ApplicationInfo;
 * NameNotFoundException means it is absent.
 */
package com.evlevio.bestpayclientlite.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class UPPayUtils {

	/** is the package installed */
	public static boolean checkApkExist(Context context, String packageName) {
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
