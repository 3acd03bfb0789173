/*
 * Single instance that init installs as the process's default handler, remembering the handler it
 * replaced. Per-screen UncaughtExceptionHandler objects forward to it. Each crash is logged here
 * and then passed to the remembered handler, or only printed when there is none.
 */
package com.evlevio.bestpayclientlite.util;

import android.content.Context;

/** App-wide crash handler: logs the crash, then hands it on to the handler that was there before. */
public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final MyUncaughtExceptionHandler INSTANCE = new MyUncaughtExceptionHandler();

	private Thread.UncaughtExceptionHandler previous;

	private MyUncaughtExceptionHandler() {
	}

	public static MyUncaughtExceptionHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context, ApplicationVar app) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// never chain to our own handlers (that would loop)
		if (current != this && !(current instanceof UncaughtExceptionHandler)) {
			// On a second init the current handler is this instance, so previous keeps the handler
			// stored the first time.
			previous = current;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		android.util.Log.e("bestpay", "uncaught exception in thread " + thread.getName(), ex);
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		} else {
			ex.printStackTrace();
		}
	}
}
