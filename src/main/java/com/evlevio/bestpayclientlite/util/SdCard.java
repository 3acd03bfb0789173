/*
 * True only for a writable mount; a read-only card counts as missing.
 */
package com.evlevio.bestpayclientlite.util;

import android.os.Environment;

public class SdCard {

	public static boolean isSdCardExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
