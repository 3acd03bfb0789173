/*
 * Logs the crashing activity's class name, then forwards the crash to the singleton handler. That
 * handler never stores an instance of this class as its previous one, so forwarding cannot come
 * back here.
 */
package com.evlevio.bestpayclientlite.util;

import android.app.Activity;

/** Per-screen crash handler (ActivityImpl): names the screen that crashed, then lets the app-wide handler take the crash. */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Activity activity;

	public UncaughtExceptionHandler(Activity activity, ApplicationVar app) {
		this.activity = activity;
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		android.util.Log.e("bestpay", activity.getClass().getSimpleName() + " crashed");
		MyUncaughtExceptionHandler.getInstance().uncaughtException(thread, ex);
	}
}
