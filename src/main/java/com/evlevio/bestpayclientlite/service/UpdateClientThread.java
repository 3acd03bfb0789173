/*
 * Runnable that streams a file download to external storage and reports through handler messages.
 * The constructor resolves the final url once, using the same server preference as HttpRequest.
 * run posts a zero progress message before connecting and writes the body in 8 KB reads. It then
 * posts progress about every 50 KB and once more at the end.
 */
package com.evlevio.bestpayclientlite.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.evlevio.bestpayclientlite.net.HttpRequest;

/** Downloads url to <sd card>/<fileName>.apk: 901001 progress text (a first one before connecting), 901002 file path,
 *  901003 failure. */
public class UpdateClientThread implements Runnable {

	private Handler handler;
	private String url;
	private String fileName;

	public UpdateClientThread(Context context, Handler handler, String url, String fileName) {
		this.handler = handler;
		// as in HttpRequest, a non-empty pref "bestpay_server" names the host: only the path of url is kept
		String server = PreferenceManager.getDefaultSharedPreferences(context).getString("bestpay_server", "");
		// Keeps the scheme and host of the preference and the raw path of url; the preference's
		// own path and url's query are dropped.
		this.url = server.length() > 0 ? server.replaceFirst("^(\\w+://[^/]*).*", "$1") + URI.create(url).getRawPath() : url;
		this.fileName = fileName;
	}

	public void run() {
		progress(0, 0); // the screens create their progress dialog on the first 901001
		HttpURLConnection conn = null;
		try {
			conn = HttpRequest.open(url);
			// Any status other than 200 counts as failure, including redirects and partial
			// content.
			if (conn.getResponseCode() != 200) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			// This is -1 when the server sends no length, and the progress text then shows a size
			// of 0k.
			long total = conn.getContentLength();
			File file = new File(Environment.getExternalStorageDirectory(), fileName + ".apk");
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			long done = 0, shown = 0;
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
				done += n;
				// Posts once at least 51200 bytes have arrived since the last post, e.g. with full
				// 8192-byte reads at 57344 bytes, then at 114688.
				if (done - shown >= 51200) {
					progress(total, done);
					shown = done;
				}
			}
			out.close();
			in.close();
			progress(total, done);
			handler.obtainMessage(901002, file.getAbsolutePath()).sendToTarget();
		} catch (IOException e) {
			// Every I/O failure, the status check included, is reported with no detail.
			handler.sendEmptyMessage(901003);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/* callers read the numbers after the first and the last ':' up to the following 'k' */
	private void progress(long total, long done) {
		// Sizes are whole KB by integer division, e.g. 1535 bytes show as 1k.
		handler.obtainMessage(901001, "文件大小:" + total / 1024 + "k, 已下载:" + done / 1024 + "k").sendToTarget();
	}
}
