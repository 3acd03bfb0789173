package com.evlevio.bestpayclientlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** J13/J14: paying an order through the bank (generic, CCB) and Alipay pages. */
@RunWith(RobolectricTestRunner.class)
public class WapPayTest extends StubServerTestBase {
	static final String NO = "18900000001";

	@Test
	public void paysThroughBankPage() throws Exception {
		payThroughBank(R.id.payment_wap_btn, "W1", "6200000000000001");
		payThroughBank(R.id.payment_ccb_wap_btn, "W2", "6217000000000001");
	}

	private void payThroughBank(int button, String orderId, String acct) throws Exception {
		PaymentActivityReal real = payScreen(orderId);
		real.findViewById(button).performClick();
		Intent bankIntent = started(WapBankActivity.class.getName());
		WapBankActivity bank = Robolectric.buildActivity(WapBankActivity.class, bankIntent).setup().get();
		bank.findViewById(R.id.lite_button_ok).performClick();
		Intent i = started(WapPayConfirmActivity.class.getName());
		WapPayConfirmActivity confirm = Robolectric.buildActivity(WapPayConfirmActivity.class, i).setup().get();
		String url = started(Intent.ACTION_VIEW).getDataString(); // the bank page, in the browser

		confirm.findViewById(R.id.wappay_has_pay).performClick(); // not paid yet: says so and stays
		waitFor(() -> dialogText().contains("020009"));
		assertFalse(confirm.isFinishing());
		assertEquals("unpaid", server.orderState(orderId));

		assertTrue(get(url + "&action=confirm&acct=" + acct).contains("支付成功"));
		confirm.findViewById(R.id.wappay_has_pay).performClick();
		waitFor(confirm::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(confirm).getResultCode()); // 0 = paid
		assertEquals("paid", server.orderState(orderId));
		shadowOf(bank).receiveResult(i, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
		assertEquals(0, shadowOf(bank).getResultCode());
		assertTrue(bank.isFinishing());
		shadowOf(real).receiveResult(bankIntent, 0, shadowOf(bank).getResultIntent());
		assertTrue(dialogText().contains("支付成功"));
	}

	@Test
	public void paysWithAlipay() throws Exception {
		PaymentActivityReal real = payScreen("A1");
		real.findViewById(R.id.payment_alipay_btn).performClick();
		AliPayActivity ali = Robolectric.buildActivity(AliPayActivity.class, started(AliPayActivity.class.getName()))
				.setup().get();
		String url = started(Intent.ACTION_VIEW).getDataString();

		ali.findViewById(R.id.alipay_has_pay).performClick(); // 628: shows the error, stays
		waitFor(() -> dialogText().contains("020009"));
		assertFalse(ali.isFinishing());

		assertTrue(get(url + "&action=confirm&acct=alipay001").contains("支付成功"));
		ali.findViewById(R.id.alipay_has_pay).performClick(); // 627: "支付成功", then 0
		waitFor(() -> dialogText().contains("支付成功"));
		click(ShadowDialog.getLatestDialog(), getString(R.string.sure));
		assertTrue(ali.isFinishing());
		assertEquals(0, shadowOf(ali).getResultCode());
		assertEquals("paid", server.orderState("A1"));
	}

	// ---- helpers, also used by RechargeTest ----

	/** The pay screen the merchant's PaymentActivity opens, for an order of 10 yuan, with NO logged in. */
	static PaymentActivityReal payScreen(String orderId) throws Exception {
		savedLogin();
		PaymentActivityReal real = Robolectric.buildActivity(PaymentActivityReal.class, order(orderId)).setup().get();
		// auto-login, then the balance query, which closes the screen's loading dialog
		waitFor(() -> real.av.getLoginType() > 0 && !real.processDialog.isShowing());
		return real;
	}

	/** The merchant's order (10 yuan, all pay methods) as PaymentActivity hands it on. */
	static Intent order(String orderId) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PaymentActivityReal.class);
		String[] kv = { "PRODUCTNO", NO, "ORDERID", orderId, "PARTNERORDERID", "M" + orderId, "TXNAMOUNT", "1000",
				"PARTNERID", "P001", "PARTNERNAME", "shop", "GOODSNAME", "goods", "GOODSCOUNT", "1", "RATING", "0",
				"SIG", "", "SUPPLYORGCODE1", "1", "SUPPLYORGCODE2", "1", "SUPPLYORGCODE3", "1", "SUPPLYORGCODE4", "11111" };
		for (int k = 0; k < kv.length; k += 2)
			i.putExtra(kv[k], kv[k + 1]);
		return i;
	}

	/** The login a Telecom user kept from an earlier SMS login (TelecomLogin stores these keys). */
	static void savedLogin() throws Exception {
		post("method=sendauthcode.login&PRODUCTNO=" + NO);
		JSONObject r = new JSONObject(post("method=login.ac&PRODUCTNO=" + NO + "&AUTHCODE=" + server.lastSmsCode(NO)));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("bestpay_logintoken", r.getString("LOGINTOKEN")).putString("bestpay_productno_token", NO)
				.putString("bestpay_location_token", r.getString("LOCATION")).commit();
	}

	/** Waits until the app starts this screen (class name) or action, and takes that intent. */
	static Intent started(String what) throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		waitFor(() -> {
			Intent i = app.peekNextStartedActivity();
			return i != null && (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName()));
		});
		Intent i = app.getNextStartedActivity();
		app.clearNextStartedActivities(); // so later waits see only what comes after
		return i;
	}

	static String post(String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.url()).openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(form.getBytes("UTF-8"));
		}
		return read(c.getInputStream());
	}

	/** What the phone's browser does on the pay page. */
	static String get(String url) throws Exception {
		return read(new URL(url).openStream());
	}

	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		in.close();
		return out.toString("UTF-8");
	}

	static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** All text of the latest dialog ("" when none). */
	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? "" : text(d.getWindow().getDecorView());
	}

	static String text(View v) {
		String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++)
				s += text(((ViewGroup) v).getChildAt(k));
		return s;
	}

	/** Clicks the dialog's button of that label. */
	static void click(Dialog d, String label) {
		assertNotNull(d);
		Button b = find(d.getWindow().getDecorView(), label);
		assertNotNull(label, b);
		b.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static Button find(View v, String label) {
		if (v instanceof Button && label.contentEquals(((Button) v).getText()) && v.getVisibility() == View.VISIBLE)
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
				Button b = find(((ViewGroup) v).getChildAt(k), label);
				if (b != null)
					return b;
			}
		return null;
	}
}
