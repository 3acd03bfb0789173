/*
 * Tests recharging NO's balance from the balance pay screen, which bestPay opens through a method
 * screen logged in with a saved token. The card test first checks that the charge screen refuses
 * bad amounts without sending anything. It then pays 50 with card 1000000000000001 and expects the
 * server balance to rise by 5000, the same unit in which the 15 yuan order is 1500. The call test
 * checks that confirming the dialog starts ACTION_CALL to tel:11888.
 */
package com.evlevio.bestpayclientlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.evlevio.bestpayclientlite.domain.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J15/J16: recharging the account from the pay screen, by card and by calling 11888. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest extends StubServerTestBase {

	@Test
	public void rechargesFiftyYuanByCard() throws Exception {
		bestPay().findViewById(R.id.lite_account_chager).performClick();
		AccountChargeActivity charge = Robolectric.buildActivity(AccountChargeActivity.class,
				started(AccountChargeActivity.class.getName())).setup().get();
		EditText amount = (EditText) charge.findViewById(R.id.lite_account_charge_amount);
		for (String bad : new String[] { "0", "12.5" }) { // refused on the screen, nothing sent
			amount.setText(bad);
			charge.findViewById(R.id.lite_account_chager_bestcard).performClick();
			assertEquals(str(R.string.lite_account_charge_amount_error), ShadowToast.getTextOfLatestToast());
			// No loading dialog shows, so no request was started for the refused amount.
			assertFalse(charge.processDialog != null && charge.processDialog.isShowing());
		}
		long before = server.balance(NO);
		amount.setText("50");
		charge.findViewById(R.id.lite_account_chager_bestcard).performClick();
		Intent i = started(BestCardPayActivity.class.getName());
		// The card pay screen receives an Order of type 1, not the merchant TYPE 0 that order()
		// sets.
		assertEquals(1, ((Order) i.getSerializableExtra("order")).getOrderType());
		BestCardPayActivity card = Robolectric.buildActivity(BestCardPayActivity.class, i).setup().get();
		type(card, R.id.lite_edittext_bestpay_card, "1000000000000001");
		// The password is set directly with type here, not through the keypad that typePassword
		// uses.
		type(card, R.id.payment_password_edit, "111111");
		card.findViewById(R.id.lite_button_ok).performClick();
		waitFor(card::isFinishing);
		// Result 0, the value of RESULT_CANCELED, is what the card screen returns after the charge
		// succeeds.
		assertEquals(0, shadowOf(card).getResultCode());
		assertEquals(before + 5000, server.balance(NO));
		// The card result is handed to the charge screen with the intent that started the card
		// screen, and the charge screen shows the outcome dialog.
		shadowOf(charge).receiveResult(i, 0, shadowOf(card).getResultIntent());
		assertTrue(dialogText().contains("充值成功"));
	}

	@Test
	public void offersCallTo11888() throws Exception {
		BestPayActivity pay = bestPay();
		pay.findViewById(R.id.lite_account_chager_11888).performClick();
		waitFor(() -> dialogText().contains(str(R.string.lite_pay_tel_11888Msg)));
		press(R.string.lite_pay_dialog_ok);
		assertEquals("tel:11888", started(Intent.ACTION_CALL).getDataString());
	}

	/** The balance pay screen of an order, as the pay method screen opens it. */
	private BestPayActivity bestPay() throws Exception {
		// A new order id on every call, so the server treats each test's order as a new one.
		PaymentActivityReal real = payScreen("R" + System.nanoTime());
		real.findViewById(R.id.payment_bestpay_btn).performClick();
		return Robolectric.buildActivity(BestPayActivity.class, started(BestPayActivity.class.getName())).setup().get();
	}
}
