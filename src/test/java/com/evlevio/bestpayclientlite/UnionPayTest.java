package com.evlevio.bestpayclientlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J9: UnionPay needs its genuine plugin app; the plugin's result broadcast ends the pay screen. */
@RunWith(RobolectricTestRunner.class)
public class UnionPayTest extends StubServerTestBase {

	@Test
	public void offersPluginDownloadOrUninstallOfForgedOne() throws Exception {
		PaymentActivityReal real = payScreen("U1");
		real.findViewById(R.id.btn_unionpay).performClick();
		waitFor(() -> dialogText().contains("请下载银联支付插件"));
		press(R.string.cancel);

		PackageInfo plugin = new PackageInfo(); // the plugin's package name, signed by someone else
		plugin.packageName = "com.unionpay.uppay";
		plugin.versionName = "1.0.7";
		plugin.signatures = new Signature[] { new Signature(new byte[] { 1, 2, 3, 4 }) };
		shadowOf(real.getPackageManager()).installPackage(plugin);
		real.findViewById(R.id.btn_unionpay).performClick();
		String warning = real.getString(R.string.app_index_key_error, "银联手机支付服务");
		waitFor(() -> dialogText().contains(warning));
		press(R.string.app_uninstall);
		assertEquals("package:com.unionpay.uppay", started(Intent.ACTION_DELETE).getDataString());
		assertNull(server.orderState("U1")); // no unionpay request went out for it
	}

	@Test
	public void pluginResultBroadcastSetsPayResult() throws Exception {
		assertEquals(0, resultOf("success"));
		assertEquals(2, resultOf("cancel"));
	}

	/** The result code PaymentActivityReal returns when the plugin broadcasts this PayResult. */
	private int resultOf(String payResult) {
		PaymentActivityReal real = Robolectric.buildActivity(PaymentActivityReal.class,
				order(PaymentActivityReal.class, NO, "U" + payResult)).setup().get();
		assertFalse(PaymentActivityReal.isInFromPay);
		PaymentActivityReal.registerReceiver = true; // as UPPay does before it starts the plugin
		UnionPayResultReceiver receiver = new UnionPayResultReceiver(0);
		real.registerReceiver(receiver, new IntentFilter("com.unionpay.uppay.payResult"));
		// Android hands a receiver registered by an activity that activity; Robolectric's broadcast would hand its base context
		receiver.onReceive(real, new Intent("com.unionpay.uppay.payResult").putExtra("PayResult", payResult));
		assertTrue(real.isFinishing());
		assertFalse(PaymentActivityReal.registerReceiver);
		return shadowOf(real).getResultCode();
	}
}
