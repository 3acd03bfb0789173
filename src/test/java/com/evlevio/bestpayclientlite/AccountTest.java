/*
 * Drives the wallet opening and activation screens end to end against the server from
 * StubServerTestBase. A pay screen is built for a merchant order, and its balance button opens the
 * SMS login. The intent that login goes on to names the opening screen and carries the
 * openaccountready flag; the test then builds that screen, fills it and confirms it. The pay
 * screen and login intent are kept in fields, so the pay screen can later receive the login's
 * result and move on to the balance payment. Form checks are read back from the latest toast, and
 * each agreement link is followed into the help web view.
 */
package com.evlevio.bestpayclientlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J7, J8, J21: opening and activating the wallet after a Telecom login, the agreement page, their checks. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends StubServerTestBase {

	/**
	 * Set by openScreen and used again by assertOpened. Each test that needs it builds a new pay
	 * screen first.
	 */
	private PaymentActivityReal pay;
	/**
	 * The LoginActivity intent the pay screen started. assertOpened hands it back with the login's
	 * result code, so the pay screen matches the result to its own request.
	 */
	private Intent loginIntent;

	@Test
	public void opensWalletWithCrmData() throws Exception {
		// For this number the login reports ready flag 1, and the form arrives filled from the
		// server. The next test gets flag 2 and types the identity itself.
		Account_TelecomOpen open = openScreen("18900000002", "1");
		waitFor(() -> "李四".equals(text(open, R.id.telecom_account_name))); // openaccount fills the locked form
		assertEquals("身份证", text(open, R.id.telecom_account_id_type));
		assertEquals("110101198502023456", text(open, R.id.telecom_account_id_number));
		// The agreement box must be ticked before OK. Otherwise OK only raises the agreement
		// toast, as openFormChecks shows.
		confirm(open, R.id.telecom_account_check, R.id.telecom_account_ok);
		assertOpened(open, "18900000002");
	}

	@Test
	public void opensWalletWithTypedIdentity() throws Exception {
		Account_TelecomOpen open = openScreen("18900000003", "2");
		type(open, R.id.telecom_account_name, "周八");
		type(open, R.id.telecom_account_id_number, "110101199003070011");
		// The referrer field takes an 11-digit number. A 10-digit one is refused in
		// openFormChecks.
		type(open, R.id.telecom_account_post, "18900000001");
		confirm(open, R.id.telecom_account_check, R.id.telecom_account_ok); // openaccount.noncrm
		assertOpened(open, "18900000003");
	}

	/** The merchant's order for no: the balance button, the SMS login, which goes on to the opening screen. */
	private Account_TelecomOpen openScreen(String no, String ready) throws Exception {
		pay = Robolectric.buildActivity(PaymentActivityReal.class, order(PaymentActivityReal.class, no, "1")).setup().get();
		// Waits until the order's number has reached the shared ApplicationVar and the progress
		// dialog has closed. A click on the balance button before that would race the pay screen's
		// own start-up requests.
		waitFor(() -> no.equals(av().getProductno()) && !pay.processDialog.isShowing());
		pay.findViewById(R.id.payment_bestpay_btn).performClick();
		// started() from the base class takes the next started activity by class name. The intent
		// is kept so assertOpened can return the login result to the pay screen.
		loginIntent = started(LoginActivity.class.getName());
		// login(no) returns the intent the SMS login goes on to. Here it must be the opening
		// screen carrying the expected ready flag.
		Intent i = login(no);
		assertEquals(Account_TelecomOpen.class.getName(), i.getComponent().getClassName());
		assertEquals(ready, i.getStringExtra("openaccountready"));
		return Robolectric.buildActivity(Account_TelecomOpen.class, i).setup().get();
	}

	// The wallet is open: result 1, and the server now answers openaccountcheck with READY 0. The pay screen,
	// back in front, gets the login's result and goes on to the balance payment.
	private void assertOpened(Account_TelecomOpen open, String no) throws Exception {
		// The success dialog only appears once the server has accepted the open request. Pressing
		// its button finishes the screen with RESULTCODEOK.
		waitFor(() -> dialogText().contains(str(R.string.account_open_account_res_succ)));
		press(R.string.sure);
		assertTrue(open.isFinishing());
		assertEquals(Account_TelecomOpen.RESULTCODEOK, shadowOf(open).getResultCode());
		assertTrue(av().isAccountOpen());
		// Returns the login's result as the system would when the login screen closes. The pay
		// screen then starts BestPayActivity, which started() checks.
		shadowOf(pay).receiveResult(loginIntent, LoginActivity.LOGIN_RESULT_CODE_NORMAL, null);
		started(BestPayActivity.class.getName());
		// A new opening screen built without extras runs openaccountcheck again. With the wallet
		// open, it reports so and shows the number held in ApplicationVar.
		Account_TelecomOpen again = Robolectric.buildActivity(Account_TelecomOpen.class).setup().get();
		waitFor(() -> dialogText().contains("您已开通翼支付账户"));
		assertEquals(no, text(again, R.id.telecom_account_phonenum));
	}

	@Test
	public void activatesWallet() throws Exception {
		Intent i = login("18900000004");
		assertEquals(Account_TelecomActivate.class.getName(), i.getComponent().getClassName());
		// System.out is redirected into a buffer only while the activation screen loads its
		// identity, so the log can be searched for the full ID number. It is restored before the
		// first assertion can fail.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		Account_TelecomActivate act = Robolectric.buildActivity(Account_TelecomActivate.class, i).setup().get();
		waitFor(() -> "王五".equals(text(act, R.id.telecom_account_name))); // queryinfo
		System.setOut(out);
		assertFalse(log.toString().contains("110101197003033457")); // the full ID stays out of the log
		assertEquals("身份证:", text(act, R.id.telecom_account_id_type));
		// The ID shows its first six and last four digits, and the eight digits between them
		// become stars: 6 + 8 + 4 = 18 characters.
		assertEquals("110101********3457", text(act, R.id.telecom_account_id_number));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
		// Pointing bestpay_server at a refused URL makes the activation request fail, and the
		// screen reports it as a timeout with a retry button. The real URL is put back before the
		// retry, so the second attempt reaches the server.
		prefs.edit().putString("bestpay_server", refusedUrl()).commit();
		confirm(act, R.id.telecom_account_check, R.id.telecom_account_ok); // accountActivation, unanswered
		waitFor(() -> dialogText().contains(str(R.string.telecom_open_timeout)));
		prefs.edit().putString("bestpay_server", server.url()).commit();
		press(R.string.telecom_retry);
		String done = str(R.string.account_open_account_res_succ);
		waitFor(() -> dialogText().contains(done));
		act.findViewById(R.id.telecom_account_ok).performClick(); // a second OK runs a new task
		waitFor(() -> dialogText().contains(done));
		press(R.string.sure);
		assertTrue(act.isFinishing());
		assertNull(login("18900000004")); // activated: the next login goes no further
	}

	@Test
	public void openScreenReportsAServerItCannotReach() throws Exception {
		// The server is unreachable from the start, so the screen's first request fails. The
		// timeout dialog's button must then close the screen.
		PreferenceManager.getDefaultSharedPreferences(av()).edit().putString("bestpay_server", refusedUrl()).commit();
		Account_TelecomOpen open = Robolectric.buildActivity(Account_TelecomOpen.class).setup().get(); // openaccountcheck
		waitFor(() -> dialogText().contains(str(R.string.telecom_open_timeout)));
		press(R.string.sure);
		assertTrue(open.isFinishing());
	}

	@Test
	public void openFormChecks() throws Exception {
		// Ready flag 2 gives the editable form. The checks run in order: name, ID number,
		// referrer, agreement. Each step fixes one field and expects the next check's toast.
		Intent i = new Intent().putExtra("openaccountready", "2");
		Account_TelecomOpen open = Robolectric.buildActivity(Account_TelecomOpen.class, i).setup().get();
		int ok = R.id.telecom_account_ok;
		assertToast(open, ok, R.string.check_username_failed);
		type(open, R.id.telecom_account_name, "Li Si");
		// A name in Latin letters fails the same check as an empty name.
		assertToast(open, ok, R.string.check_username_failed);
		type(open, R.id.telecom_account_name, "李四");
		assertToast(open, ok, R.string.check_idnum_failed);
		type(open, R.id.telecom_account_id_number, "110101199003070012"); // wrong check digit
		assertToast(open, ok, R.string.check_idnum_failed);
		// A valid ID number with a 10-digit referrer stops at the referrer check. Clearing the
		// referrer then leaves only the agreement toast, so an empty referrer passes.
		type(open, R.id.telecom_account_id_number, "110101199003070011");
		type(open, R.id.telecom_account_post, "1890000000");
		assertToast(open, ok, R.string.account_open_account_notcrm_note6);
		type(open, R.id.telecom_account_post, "");
		assertToast(open, ok, R.string.check_agree_failed);
	}

	@Test
	public void activateFormChecks() throws Exception {
		Account_TelecomActivate act = Robolectric.buildActivity(Account_TelecomActivate.class).setup().get();
		int ok = R.id.telecom_account_ok;
		// The activation form checks only the referrer and the agreement box. An 11-character
		// referrer containing a letter is refused just like a short one.
		type(act, R.id.telecom_account_post_num, "1890000000a");
		assertToast(act, ok, R.string.account_open_account_notcrm_note6);
		type(act, R.id.telecom_account_post_num, "18900000001");
		assertToast(act, ok, R.string.check_agree_failed);
	}

	@Test
	public void agreementButtonsOpenAgreement() throws Exception {
		Intent i = new Intent().putExtra("openaccountready", "2");
		// Each screen is paired by index with its agreement button id. Every one of them must open
		// More_HelpWebView on the same bundled agreement page.
		Activity[] screens = { Robolectric.buildActivity(Account_TelecomOpen.class, i).setup().get(),
				Robolectric.buildActivity(Account_TelecomActivate.class).setup().get(),
				Robolectric.buildActivity(RegisterActivity.class).setup().get(),
				Robolectric.buildActivity(Account_OpenAccountActivity.class).setup().get() };
		int[] buttons = { R.id.telecom_account_agree, R.id.telecom_account_agree, R.id.register_accout_agree_content,
				R.id.open_account_agree_content_crm };
		for (int k = 0; k < screens.length; k++) {
			screens[k].findViewById(buttons[k]).performClick();
			Intent page = shadowOf(screens[k]).getNextStartedActivity();
			assertEquals(More_HelpWebView.class.getName(), page.getComponent().getClassName());
			More_HelpWebView web = Robolectric.buildActivity(More_HelpWebView.class, page).setup().get();
			assertEquals("file:///android_asset/BIBestpay_openAccountAgree.html",
					shadowOf((android.webkit.WebView) web.findViewById(R.id.bestpaywebview)).getLastLoadedUrl());
		}
	}

	// ---- helpers, also used by AccountScreensTest ----

	static String text(Activity a, int id) {
		// A plain text view is read directly. Any other view is taken to be a composite input, and
		// its inner EditText with id payment_content_edit is read.
		View v = a.findViewById(id);
		return v instanceof TextView ? ((TextView) v).getText().toString()
				: ((EditText) v.findViewById(R.id.payment_content_edit)).getText().toString();
	}

	/** Ticks the agreement box and presses OK. */
	static void confirm(Activity a, int box, int ok) {
		((CheckBox) a.findViewById(box)).setChecked(true);
		a.findViewById(ok).performClick();
	}

	static void assertToast(Activity a, int button, int message) {
		// The toast record is cleared first, so a click that shows no toast yields null rather
		// than the text of an earlier toast.
		ShadowToast.reset();
		a.findViewById(button).performClick();
		assertEquals(str(message), ShadowToast.getTextOfLatestToast());
	}
}
