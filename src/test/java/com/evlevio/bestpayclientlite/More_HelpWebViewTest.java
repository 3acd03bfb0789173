package com.evlevio.bestpayclientlite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class More_HelpWebViewTest {

	@Test
	public void loadsAgreementFromAssets() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), More_HelpWebView.class);
		intent.putExtra("WEBVIEW", "BIBestpay_openAccountAgree.html");
		More_HelpWebView activity = Robolectric.buildActivity(More_HelpWebView.class, intent).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.bestpaywebview);
		assertEquals("file:///android_asset/BIBestpay_openAccountAgree.html", shadowOf(webView).getLastLoadedUrl());
	}
}
