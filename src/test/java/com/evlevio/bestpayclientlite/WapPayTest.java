package com.evlevio.bestpayclientlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J13/J14: paying an order through the bank (generic, CCB) and Alipay pages. */
@RunWith(RobolectricTestRunner.class)
public class WapPayTest extends StubServerTestBase {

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
		assertEquals(View.GONE, ali.findViewById(R.id.wappay_has_pay).getVisibility()); // WapPayConfirmActivity's pair
		assertEquals(View.GONE, ali.findViewById(R.id.wappay_repay).getVisibility());

		ali.findViewById(R.id.alipay_has_pay).performClick(); // 628: shows the error, stays
		waitFor(() -> dialogText().contains("020009"));
		assertFalse(ali.isFinishing());

		assertTrue(get(url + "&action=confirm&acct=alipay001").contains("支付成功"));
		ali.findViewById(R.id.alipay_has_pay).performClick(); // 627: "支付成功", then 0
		waitFor(() -> dialogText().contains("支付成功"));
		press(R.string.sure);
		assertTrue(ali.isFinishing());
		assertEquals(0, shadowOf(ali).getResultCode());
		assertEquals("paid", server.orderState("A1"));
	}
}
