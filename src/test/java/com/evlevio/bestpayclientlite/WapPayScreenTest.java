package com.evlevio.bestpayclientlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evlevio.bestpayclientlite.domain.Order;
import com.evlevio.bestpayclientlite.util.ApplicationVar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** WapPay: "has paid" asks payqueryresult (pay order) or brqueryresult (recharge order, own request). */
@RunWith(RobolectricTestRunner.class)
public class WapPayScreenTest extends StubServerTestBase {

	@Test
	public void reportsPaidOnlyAfterThePageIsPaid() throws Exception {
		// pay order: the page and session the pay method screen hands on
		PaymentActivityReal real = payScreen("T1");
		real.findViewById(R.id.payment_alipay_btn).performClick();
		WapPay pay = wapPay(started(AliPayActivity.class.getName()).getExtras(), "T1", WapPay.WAP_TYPE_PAY);
		paidOnPage(pay);
		waitFor(() -> dialogText().contains("支付成功"));
		press(R.string.sure);
		assertTrue(pay.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());

		// recharge order of 20 yuan, from the account screen's Alipay top-up
		real.findViewById(R.id.payment_bestpay_btn).performClick();
		BestPayActivity best = Robolectric.buildActivity(BestPayActivity.class, started(BestPayActivity.class.getName()))
				.setup().get();
		best.findViewById(R.id.lite_account_chager).performClick();
		AccountChargeActivity charge = Robolectric.buildActivity(AccountChargeActivity.class,
				started(AccountChargeActivity.class.getName())).setup().get();
		type(charge, R.id.lite_account_charge_amount, "20");
		charge.findViewById(R.id.lite_account_chager_alipay).performClick();
		Intent ci = started(WapPayConfirmActivity.class.getName());
		WapPayConfirmActivity confirm = Robolectric.buildActivity(WapPayConfirmActivity.class, ci).setup().get();
		started(Intent.ACTION_VIEW); // its page, in the browser
		assertEquals(View.GONE, confirm.findViewById(R.id.alipay_has_pay).getVisibility()); // AliPayActivity's pair
		assertEquals(View.GONE, confirm.findViewById(R.id.alipay_repay).getVisibility());
		Bundle b = ci.getExtras();
		String id = ((Order) b.getSerializable("order")).getORDERID();
		WapPay rc = wapPay(b, id, WapPay.WAP_TYPE_RECHARGE);
		long before = server.balance(NO);
		paidOnPage(rc);
		waitFor(rc::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(rc).getResultCode());
		assertEquals(before + 2000, server.balance(NO));
		confirm.findViewById(R.id.wappay_has_pay).performClick(); // the confirm screen's own pair: paid, it closes
		waitFor(confirm::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(confirm).getResultCode());
	}

	/** WapPay started with its extras; it opens the page in the browser. */
	private static WapPay wapPay(Bundle from, String orderId, String type) throws Exception {
		ApplicationVar av = av();
		Intent i = new Intent(av, WapPay.class).putExtra("WAPPAYURL", from.getString("WAPPAYURL"))
				.putExtra("PRODUCTNO", av.getProductno()).putExtra("ORDERID", orderId).putExtra("LOCATION", av.getLocation())
				.putExtra("WAP_TYPE", type).putExtra("SESSIONKEY", av.getSessionkey()).putExtra("GOODSNAME", "goods");
		WapPay w = Robolectric.buildActivity(WapPay.class, i).setup().get();
		assertEquals(from.getString("WAPPAYURL"), started(Intent.ACTION_VIEW).getDataString());
		return w;
	}

	/** "Has paid" before the page is paid says so (020009) and stays; the page is paid, "has paid" again. */
	private static void paidOnPage(WapPay w) throws Exception {
		w.findViewById(R.id.wappay_has_pay).performClick();
		waitFor(() -> dialogText().contains("(020009)"));
		press(R.string.sure);
		assertFalse(w.isFinishing());
		assertTrue(get(w.getIntent().getStringExtra("WAPPAYURL") + "&action=confirm&acct=alipay001").contains("支付成功"));
		w.findViewById(R.id.wappay_has_pay).performClick();
	}
}
