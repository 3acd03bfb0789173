package com.evlevio.bestpayclientlite.util;

import android.app.Activity;

/** Per-screen crash handler (ActivityImpl): logs which screen crashed, then hands the crash on. */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Activity activity;

	private Thread.UncaughtExceptionHandler previous;

	public UncaughtExceptionHandler(Activity activity, ApplicationVar app) {
		this.activity = activity;
		Thread.UncaughtExceptionHandler d = Thread.getDefaultUncaughtExceptionHandler();
		// skip the handlers of earlier screens, so no finished screen stays referenced
		previous = d instanceof UncaughtExceptionHandler ? ((UncaughtExceptionHandler) d).previous : d;
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		android.util.Log.e("bestpay", activity.getClass().getSimpleName() + " crashed in thread " + thread.getName(), ex);
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		} else {
			ex.printStackTrace();
		}
	}
}
