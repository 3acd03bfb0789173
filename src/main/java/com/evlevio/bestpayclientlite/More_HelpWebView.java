/*
 * Shows a help page bundled with the app. The launching intent must carry a "WEBVIEW" extra naming
 * a file under the assets folder. That file is loaded into a title-less web view with zoom,
 * JavaScript and script-opened windows all turned off.
 */
package com.evlevio.bestpayclientlite;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;

public class More_HelpWebView extends Activity implements OnClickListener {

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, because the platform rejects window features
		// requested after content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bestpaywebview);
		String url = getIntent().getExtras().getString("WEBVIEW");
		WebView bestpayWebView = (WebView) findViewById(R.id.bestpaywebview);
		bestpayWebView.getSettings().setSupportZoom(false);
		bestpayWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
				false);
		bestpayWebView.getSettings().setJavaScriptEnabled(false);
		bestpayWebView.loadUrl("file:///android_asset/" + url);
	}

	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}

	}

}
