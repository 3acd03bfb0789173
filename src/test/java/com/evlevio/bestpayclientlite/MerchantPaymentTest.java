/*
 * Drives a merchant's whole payment through Robolectric against StubServer. Each test builds
 * PaymentActivity from a merchant intent and waits for it to start PaymentActivityReal for result
 * with request code 20131105, then builds that method screen. It clicks a method, logs in by SMS
 * code and builds the pay screen that gets started. Robolectric does not deliver results between
 * activities built by hand, so each hop is closed with receiveResult: pay screen to method screen,
 * then method screen to merchant. The fields merchant, real, realIntent, payIntent and orderId
 * carry these links between the helpers, so startPayment must run before choose, and choose before
 * paysOnOk or merchantResult.
 */
package com.evlevio.bestpayclientlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** A merchant's payment, from PaymentActivity to the result the merchant gets, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MerchantPaymentTest extends StubServerTestBase {
	/**
	 * Counter appended to order ids so two orders made in the same millisecond still differ; it is
	 * static, so it keeps rising across the tests of the class.
	 */
	private static int seq;
	/**
	 * Replaced by startPayment and updateDialog for every new order; later helpers act on
	 * whichever merchant was built last.
	 */
	private PaymentActivity merchant;
	/**
	 * Kept only by startPayment, so orderWithoutIdReturnsSeven can take the merchant through
	 * pause, stop and destroy.
	 */
	private ActivityController<PaymentActivity> merchantScreen;
	/**
	 * The method screen built from realIntent; choose and merchantResult deliver results to it.
	 */
	private PaymentActivityReal real;
	/**
	 * receiveResult needs the very intent each start used, so both are kept: realIntent opened the
	 * method screen, payIntent the pay screen.
	 */
	private Intent realIntent, payIntent;
	/**
	 * Set by order(boolean); null for an order without id, which then never reaches the server.
	 */
	private String orderId;

	/**
	 * The server lives for the whole class, so a release set by one test must be cleared, or later
	 * tests would see the update dialog instead of the method screen.
	 */
	@After
	public void noRelease() {
		server.setRelease(null, false, null);
	}

	@Test
	public void newerVersionIsOfferedOptionalMayBeDeclinedForcedOnlyLeaves() throws Exception {
		// An optional release: the dialog names the version, and nothing is started until the user
		// answers.
		server.setRelease("9.9.9", false, "faster");
		assertTrue(message(updateDialog()).contains("9.9.9"));
		assertNull(shadowOf(merchant).getNextStartedActivity());
		// Declining the optional update lets PaymentActivity go on to the method screen, started
		// for result with the usual request code.
		press(R.string.update_cancer);
		assertEquals(20131105, shadowOf(merchant).getNextStartedActivityForResult().requestCode);
		// A forced release: pressing update_back finishes the merchant with RESULT_OK and starts
		// no method screen.
		server.setRelease("9.9.9", true, "");
		updateDialog();
		press(R.string.update_back);
		assertTrue(merchant.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(merchant).getResultCode());
		assertNull(shadowOf(merchant).getNextStartedActivityForResult());
		// "立即更新" on a phone with an SD card, and the download's host refuses the connection: retries, then the
		// failure dialog
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		updateDialog();
		// The server preference is switched only after the update dialog shows, so the check
		// itself already ran against StubServer and only the download goes to the refusing port.
		PreferenceManager.getDefaultSharedPreferences(av()).edit().putString("bestpay_server", refusedUrl()).commit();
		press(R.string.update_sure);
		// The failure dialog comes only after the retries, so the looper is polled until it exists
		// instead of checking at once.
		waitFor(() -> shadowOf(merchant).getDialogById(1110) != null);
		assertEquals(str(R.string.dowload_failed), message(shadowOf(merchant).getDialogById(1110)));
		press(R.string.sure);
		// Confirming the failure ends the merchant with RESULT_OK, the same result as leaving a
		// forced update.
		assertTrue(merchant.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(merchant).getResultCode());
	}

	@Test
	public void balancePaymentPaysTheOrder() throws Exception {
		startPayment(true);
		long balance = server.balance(NO);
		BestPayActivity pay = choose(R.id.payment_bestpay_btn, BestPayActivity.class);
		typePassword(pay, "123456");
		paysOnOk(pay);
		// The order's TXNAMOUNT is 1500, so the balance drops by exactly that: for example, 100000
		// before leaves 98500.
		assertEquals(balance - 1500, server.balance(NO));
		// In this flow the merchant gets RESULT_CANCELED for a paid order and RESULT_OK otherwise,
		// the same mapping MerchantRun prints.
		assertEquals(Activity.RESULT_CANCELED, merchantResult(pay, "支付成功"));
	}

	@Test
	public void shortPasswordIsRefusedByTheScreen() throws Exception {
		startPayment(true);
		BestPayActivity pay = choose(R.id.payment_bestpay_btn, BestPayActivity.class);
		typePassword(pay, "12345");
		pay.findViewById(R.id.lite_button_ok).performClick();
		assertEquals(str(R.string.lite_pay_error_password_length), message(pay.alertDoalog));
		// No request is awaited here, so a short pause gives anything the screen might have sent
		// time to reach the server before checking that nothing did.
		Thread.sleep(300);
		assertNull(server.orderState(orderId)); // the server never saw the order
		assertFalse(pay.isFinishing());
	}

	@Test
	public void wrongPasswordIsRefusedByTheServer() throws Exception {
		startPayment(true);
		BestPayActivity pay = choose(R.id.payment_bestpay_btn, BestPayActivity.class);
		typePassword(pay, "654321");
		pay.findViewById(R.id.lite_button_ok).performClick();
		// The server's refusal arrives on another thread, so the looper is polled until the error
		// dialog shows.
		waitFor(() -> pay.alertDoalog != null && pay.alertDoalog.isShowing());
		// Only the code in parentheses at the end of the message is compared.
		assertTrue(message(pay.alertDoalog).endsWith("(010050)"));
		assertFalse(pay.isFinishing());
		// Unlike the short-password case, the order did reach the server, but it stays unpaid.
		assertEquals("unpaid", server.orderState(orderId));
	}

	@Test
	public void lostSessionClosesThePayScreenAndTellsTheMerchant() throws Exception {
		startPayment(true);
		BestPayActivity pay = choose(R.id.payment_bestpay_btn, BestPayActivity.class);
		// Sessions expire after login succeeded and the pay screen opened, so the pay request is
		// made with a session the server no longer accepts.
		server.expireSessions();
		typePassword(pay, "123456");
		pay.findViewById(R.id.lite_button_ok).performClick();
		waitFor(pay::isFinishing);
		// The pay screen finishes with code 1; the method screen turns that into RESULT_OK for the
		// merchant, which means not paid.
		assertEquals(1, shadowOf(pay).getResultCode());
		assertEquals(Activity.RESULT_OK, merchantResult(pay, "(010040)"));
	}

	@Test
	public void cardPaymentPaysTheOrder() throws Exception {
		startPayment(true);
		BestCardPayActivity pay = choose(R.id.payment_bestpay_card_btn, BestCardPayActivity.class);
		type(pay, R.id.lite_edittext_bestpay_card, "1000000000000001");
		typePassword(pay, "111111");
		paysOnOk(pay);
		// The card starts with 50000 on the server, so paying 1500 leaves 48500.
		assertEquals(50000 - 1500, server.cardBalance("1000000000000001"));
		assertEquals(Activity.RESULT_CANCELED, merchantResult(pay, "支付成功"));
	}

	@Test
	public void shortCardNumberIsRefusedAndCancelKeepsTheMethodScreen() throws Exception {
		startPayment(true);
		BestCardPayActivity pay = choose(R.id.payment_bestpay_card_btn, BestCardPayActivity.class);
		// Fifteen digits, one fewer than the card number accepted in cardPaymentPaysTheOrder; the
		// screen refuses it before any request.
		type(pay, R.id.lite_edittext_bestpay_card, "100000000000001");
		typePassword(pay, "111111");
		pay.findViewById(R.id.lite_button_ok).performClick();
		assertEquals(str(R.string.lite_pay_error_bestcard_length), message(pay.alertDoalog));
		Thread.sleep(300);
		assertNull(server.orderState(orderId));
		// The length error is dismissed first, then cancel is pressed on the pay screen.
		press(R.string.sure);
		pay.findViewById(R.id.lite_button_cancel).performClick();
		assertTrue(pay.isFinishing());
		// Cancel's result goes back to the method screen, which must stay open with no dialog,
		// leaving the user free to pick another method.
		shadowOf(real).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		assertFalse(real.isFinishing());
		assertTrue(real.alertDoalog == null || !real.alertDoalog.isShowing());
	}

	@Test
	public void pointPaymentWithSmsCodePaysTheOrder() throws Exception {
		startPayment(true);
		long points = server.credit(NO);
		PointPayActivity pay = choose(R.id.payment_point_btn, PointPayActivity.class);
		// The amount field is filled only after a request, so this waits until it reads 1500 with
		// its unit suffix.
		waitFor(() -> ((TextView) pay.findViewById(R.id.lite_pay_edittext_amount)).getText().toString().equals("1500积分"));
		pay.findViewById(R.id.lite_pay_sms_shoudong).performClick();
		// Asking for the code creates the screen's timer; the test waits for it before reading the
		// server's latest code for NO.
		waitFor(() -> pay.timer != null);
		type(pay, R.id.lite_pay_edittext_sms, server.lastSmsCode(NO));
		paysOnOk(pay);
		assertEquals(points - 1500, server.credit(NO));
		assertEquals(Activity.RESULT_CANCELED, merchantResult(pay, "支付成功"));
	}

	@Test
	public void shortSupplyCodeHidesOnlyTheMethodsItNames() throws Exception {
		// order() sets SUPPLYORGCODE4 to sixteen characters; this replaces it with the two
		// characters 10, and the card button must hide while the alipay button stays visible.
		startPayment(order(true).putExtra("SUPPLYORGCODE4", "10"));
		assertEquals(View.GONE, real.findViewById(R.id.payment_bestpay_card_btn).getVisibility());
		assertEquals(View.VISIBLE, real.findViewById(R.id.payment_alipay_btn).getVisibility());
	}

	@Test
	public void orderWithoutIdReturnsSeven() throws Exception {
		startPayment(false);
		// Without ORDERID, the method screen shows the order error right away.
		assertEquals(str(R.string.lite_pay_order_error), message(real.alertDoalog));
		press(R.string.sure);
		assertTrue(real.isFinishing());
		// Confirming the error finishes the method screen with 7, which PaymentActivity passes to
		// the merchant as RESULT_OK.
		assertEquals(7, shadowOf(real).getResultCode());
		shadowOf(merchant).receiveResult(realIntent, 7, shadowOf(real).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(merchant).getResultCode());
		// closed, the loading screen's dots stop ticking
		merchantScreen.pause().stop().destroy();
		// The short sleep and the idle let the posts made during destroy run.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		// The longer sleep lasts over a second, so a dot ticker still running would have queued
		// message 2 again.
		Thread.sleep(1100);
		assertFalse(merchant.handler.hasMessages(2)); // MSG_DOT_CHANGE
	}

	private Intent order(boolean withId) {
		// The id is MO, then the clock in milliseconds, then the next seq, so ids do not repeat
		// within a run.
		orderId = withId ? "MO" + System.currentTimeMillis() + (++seq) : null;
		return order(PaymentActivity.class, NO, orderId);
	}

	/** The merchant starts PaymentActivity; its update check starts the method screen. */
	private void startPayment(boolean withId) throws Exception {
		startPayment(order(withId));
	}

	private void startPayment(Intent order) throws Exception {
		merchantScreen = Robolectric.buildActivity(PaymentActivity.class, order).setup();
		merchant = merchantScreen.get();
		// PaymentActivity starts the method screen only after its update check has answered over
		// the network, so the looper is polled until the start is recorded.
		waitFor(() -> shadowOf(merchant).peekNextStartedActivityForResult() != null);
		IntentForResult next = shadowOf(merchant).getNextStartedActivityForResult();
		shadowOf(merchant).getNextStartedActivity(); // the same start, kept in a second list
		assertEquals(20131105, next.requestCode);
		assertEquals(PaymentActivityReal.class.getName(), next.intent.getComponent().getClassName());
		realIntent = next.intent;
		// Robolectric records starts but does not launch them, so the method screen is built by
		// hand from the exact intent.
		real = Robolectric.buildActivity(PaymentActivityReal.class, realIntent).setup().get();
	}

	/** The merchant starts PaymentActivity and its update check finds a newer version: the update dialog. */
	private Dialog updateDialog() throws Exception {
		// A new merchant activity on each call; dialog 1106 is the one that appears once the check
		// finds the release set on the server.
		merchant = Robolectric.buildActivity(PaymentActivity.class, order(true)).setup().get();
		waitFor(() -> shadowOf(merchant).getDialogById(1106) != null);
		Dialog d = shadowOf(merchant).getDialogById(1106);
		assertTrue(d.isShowing());
		return d;
	}

	/** Clicks a method; the user, not logged in, logs in by SMS code; returns the pay screen started. */
	private <T extends Activity> T choose(int button, Class<T> screen) throws Exception {
		// Waits for the method screen's loading dialog to close before clicking a method.
		waitFor(() -> !real.processDialog.isShowing());
		real.findViewById(button).performClick();
		// With no saved login, clicking a method goes to LoginActivity first.
		Intent loginIntent = started(LoginActivity.class.getName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		// LoginActivity hosts its screen through a LocalActivityManager; the current embedded
		// activity is the one with the login button.
		Activity telecom = login.getLocalActivityManager().getCurrentActivity();
		// The code from before the click, so the wait below can tell a newly issued code from an
		// older one.
		String before = server.lastSmsCode(NO);
		telecom.findViewById(R.id.login_button).performClick();
		waitFor(() -> server.lastSmsCode(NO) != null && !server.lastSmsCode(NO).equals(before));
		// the code arrives in the SMS inbox, which TelecomLogin's observer reads
		RoboCursor sms = new RoboCursor();
		sms.setColumnNames(Arrays.asList("address", "body", "date"));
		// A single inbox row from 11888 whose body ends with the code the server just issued.
		sms.setResults(new Object[][] { { "11888", "您的验证码为：" + server.lastSmsCode(NO), System.currentTimeMillis() } });
		ContentResolver cr = av().getContentResolver();
		shadowOf(cr).setCursor(Uri.parse("content://sms/inbox"), sms);
		cr.notifyChange(Uri.parse("content://sms/"), null);
		waitFor(() -> telecom.isFinishing());
		login.finishFromChild(telecom); // what Android does when an embedded screen finishes (Robolectric does not)
		// The login result goes to the method screen, which then starts the pay screen for the
		// chosen method.
		shadowOf(real).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		payIntent = started(screen.getName());
		return Robolectric.buildActivity(screen, payIntent).setup().get();
	}

	/** Presses OK: the pay screen closes with the order paid. */
	private void paysOnOk(Activity pay) throws Exception {
		pay.findViewById(R.id.lite_button_ok).performClick();
		waitFor(pay::isFinishing);
		// The screen finishing is not enough on its own; the server must also have marked the
		// order paid.
		assertEquals("paid", server.orderState(orderId));
	}

	/** Types on the password field's own keypad. */
	private static void typePassword(Activity a, String digits) {
		// An ACTION_UP touch on the field opens its keypad popup; the field is never typed into
		// directly.
		a.findViewById(R.id.payment_password_edit).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		PopupWindow pad = shadowOf(av()).getLatestPopupWindow();
		for (char c : digits.toCharArray()) {
			// Keys are looked up by name, payment_dial_numN_btn for digit N, so a character that
			// is not a digit finds no key.
			int key = av().getResources().getIdentifier("payment_dial_num" + c + "_btn", "id", av().getPackageName());
			pad.getContentView().findViewById(key).performClick();
		}
	}

	/** The pay screen's result goes to the method screen, which shows it; on OK the merchant gets its code. */
	private int merchantResult(Activity pay, String shown) {
		// payIntent must be the intent choose started, so the result matches the request the
		// method screen made.
		shadowOf(real).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		assertTrue(message(real.alertDoalog).endsWith(shown));
		press(R.string.sure);
		assertTrue(real.isFinishing());
		shadowOf(merchant).receiveResult(realIntent, shadowOf(real).getResultCode(), shadowOf(real).getResultIntent());
		assertTrue(merchant.isFinishing());
		// Read after the merchant finishes: RESULT_CANCELED means paid, RESULT_OK means not paid.
		return shadowOf(merchant).getResultCode();
	}
}
