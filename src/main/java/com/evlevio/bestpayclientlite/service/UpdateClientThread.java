package com.evlevio.bestpayclientlite.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.evlevio.bestpayclientlite.net.HttpRequest;

/** Downloads url to <sd card>/<fileName>.apk: 901001 progress text, 901002 file path, 901003 failure. */
public class UpdateClientThread implements Runnable {

	private Handler handler;
	private String url;
	private String fileName;

	public UpdateClientThread(Context context, Handler handler, String url, String fileName) {
		this.handler = handler;
		// as in HttpRequest, a non-empty pref "bestpay_server" names the host: only the path of url is kept
		String server = PreferenceManager.getDefaultSharedPreferences(context).getString("bestpay_server", "");
		this.url = server.length() > 0 ? server.replaceFirst("^(\\w+://[^/]*).*", "$1") + URI.create(url).getRawPath() : url;
		this.fileName = fileName;
	}

	public void run() {
		CloseableHttpClient client = HttpRequest.newClient();
		try {
			HttpResponse resp = client.execute(new HttpGet(url));
			HttpEntity entity = resp.getEntity();
			if (resp.getStatusLine().getStatusCode() != 200 || entity == null) {
				throw new IOException("HTTP " + resp.getStatusLine().getStatusCode());
			}
			long total = entity.getContentLength();
			File file = new File(Environment.getExternalStorageDirectory(), fileName + ".apk");
			InputStream in = entity.getContent();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			long done = 0, shown = 0;
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
				done += n;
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
			handler.sendEmptyMessage(901003);
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}

	/* callers read the numbers after the first and the last ':' up to the following 'k' */
	private void progress(long total, long done) {
		handler.obtainMessage(901001, "文件大小:" + total / 1024 + "k, 已下载:" + done / 1024 + "k").sendToTarget();
	}
}
