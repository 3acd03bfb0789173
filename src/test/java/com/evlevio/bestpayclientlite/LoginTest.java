/*
 * Exercises login from the pay screen against the server from StubServerTestBase. LoginActivity
 * hosts one embedded screen, chosen by the SIM's IMSI prefix: TelecomLogin handles SMS codes and
 * saved tokens, and OthersLogin handles passwords. SmsLoginActivity is driven separately.
 * Robolectric does not finish the host when its embedded child finishes, so helpers do that step.
 * Each login result is handed to the pay screen by hand, and its follow-up balance query is then
 * checked through ApplicationVar. SmsStore is registered under the sms authority, so a code SMS
 * inserted there notifies the screens watching the inbox. State passes between steps only through
 * default SharedPreferences and ApplicationVar.
 */
package com.evlevio.bestpayclientlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlevio.bestpayclient.lib.BestpayJNI;
import com.evlevio.bestpayclientlite.util.ApplicationVar;

import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Logging in from the pay screen: Telecom SMS code and token, other-carrier password, the SMS login screen, re-login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StubServerTestBase {
	/**
	 * CT is the base class's NO. OTHER is a number the Telecom screen refuses and OthersLogin
	 * accepts.
	 */
	private static final String CT = NO, OTHER = "13800000001";
	/**
	 * The shared ApplicationVar, read after each step for product number, login type, balance and
	 * session key.
	 */
	private final ApplicationVar av = av();
	private PaymentActivityReal pay;
	/**
	 * Intent of the latest LoginActivity the pay screen started. Handing it back with a result
	 * lets the pay screen match the result to its request.
	 */
	private Intent loginIntent;

	/** The pay screen as PaymentActivity starts it for an order of this number, after its update check. */
	private void orderScreen(String no) throws Exception {
		pay = Robolectric.buildActivity(PaymentActivityReal.class, order(PaymentActivityReal.class, no, "1")).setup().get();
		waitFor(() -> no.equals(av.getProductno()));
	}

	/** A pay button tapped before login opens LoginActivity (startLogin); built as the system would. */
	private LoginActivity loginScreen(String no) throws Exception {
		orderScreen(no);
		pay.findViewById(R.id.payment_bestpay_btn).performClick();
		loginIntent = started(LoginActivity.class.getName());
		return Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
	}

	private void sim(String imsi) {
		// Sets the IMSI the TelephonyManager shadow returns, whose prefix LoginActivity reads.
		// Tests that never call this have no subscriber id and get the Telecom screen.
		shadowOf(av.getSystemService(TelephonyManager.class)).setSubscriberId(imsi);
	}

	private static Activity embedded(LoginActivity login) {
		// The current activity of LoginActivity's local activity manager is its embedded login
		// screen.
		return login.getLocalActivityManager().getCurrentActivity();
	}

	/** Waits for the embedded screen to finish; on a device its finish() then finishes the host (finishFromChild),
	 *  a step Robolectric's finish() leaves out. */
	private static void embeddedFinishes(LoginActivity login) throws Exception {
		Activity child = embedded(login);
		waitFor(child::isFinishing);
		login.finishFromChild(child);
	}

	/** The embedded TelecomLogin, showing this number, with the SMS code panel open. */
	private static TelecomLogin smsPanel(LoginActivity login, String no) throws Exception {
		TelecomLogin t = (TelecomLogin) embedded(login);
		assertEquals(no, ((TextView) t.findViewById(R.id.login_account_c)).getText().toString());
		askCode(t, no);
		return t;
	}

	private static String wrong(String code) {
		// Returns a six-digit code that always differs from the one sent: 000000, or 111111 when
		// 000000 was the code.
		return code.equals("000000") ? "111111" : "000000";
	}

	private static String dialogMessage() {
		return message(ShadowDialog.getLatestDialog());
	}

	/** The phone's SMS store, whose inbox the login screens read when an SMS comes in. */
	public static class SmsStore extends ContentProvider {
		/**
		 * SQLiteDatabase.create(null) opens an in-memory database, so each provider instance
		 * starts with an empty inbox.
		 */
		private final SQLiteDatabase db = SQLiteDatabase.create(null);
		public boolean onCreate() {
			db.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER)");
			return true;
		}
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// Group-by and having are passed as null. The caller's projection, selection,
			// arguments and order pass straight through.
			return db.query("inbox", p, s, a, null, null, o);
		}
		public Uri insert(Uri u, ContentValues v) {
			db.insert("inbox", null, v);
			// The change notification is what wakes the screens' content observers. Without it the
			// row would be stored but never read.
			getContext().getContentResolver().notifyChange(u, null);
			return u;
		}
		/**
		 * getType, delete and update touch nothing and report null or zero.
		 */
		public String getType(Uri u) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The code SMS the server sent to no arrives from 11888. */
	private void codeSmsArrives(String no) {
		ContentValues v = new ContentValues();
		v.put("address", "11888");
		// The body carries the code the server last issued for this number, so whatever the screen
		// reads from it is a code the server accepts.
		v.put("body", "您的验证码为：" + server.lastSmsCode(no));
		v.put("date", System.currentTimeMillis());
		// This URI resolves to SmsStore through the sms authority, and the insert fires its
		// notification.
		av.getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
	}

	/** The Telecom login screen for no, as the pay screen opens it, with the SMS store. */
	private TelecomLogin telecomScreen(String no) {
		// SmsStore is registered before the screen starts, so the screen's inbox observer has a
		// provider behind its URI.
		Robolectric.setupContentProvider(SmsStore.class, "sms");
		// Setting the product number directly skips the pay screen. A LoginActivity built with no
		// intent takes the number from ApplicationVar.
		av.setProductno(no);
		return (TelecomLogin) embedded(Robolectric.buildActivity(LoginActivity.class).setup().get());
	}

	@Test
	public void telecomNumberLogsInWithSmsCodeThenWithSavedToken() throws Exception {
		LoginActivity login = loginScreen(CT);
		typeCode(smsPanel(login, CT), server.lastSmsCode(CT));
		embeddedFinishes(login);
		// Login type 1 follows the SMS-code login and 2 the password login. 0 follows a refused
		// login.
		assertEquals(1, av.getLoginType());
		// the session goes: the pay screen's balance query (010040) opens the login screen again, now offering the token
		server.expireSessions();
		// Returning the first result makes the pay screen query the balance. With the session
		// gone, that query opens LoginActivity again.
		shadowOf(pay).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
		loginIntent = started(LoginActivity.class.getName());
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		TelecomLogin t = (TelecomLogin) embedded(again);
		// The token panel is offered because the first login saved a token for this number.
		assertEquals(View.VISIBLE, t.findViewById(R.id.login_token).getVisibility());
		assertEquals(CT, ((TextView) t.findViewById(R.id.phoneNu)).getText().toString());
		t.findViewById(R.id.token_login).performClick();
		embeddedFinishes(again);
		shadowOf(pay).receiveResult(loginIntent, shadowOf(again).getResultCode(), null);
		// The balance only reaches ApplicationVar once the token login has made a new session and
		// the pay screen has queried again.
		waitFor(() -> av.getBestPayAccountBalance() == 100000);
	}

	@Test
	public void emptyOrWrongSmsCodeIsRefused() throws Exception {
		LoginActivity login = loginScreen(CT);
		TelecomLogin t = smsPanel(login, CT);
		// An empty code is refused at once by a toast. A wrong code goes to the server, whose
		// refusal ends the dialog message.
		typeCode(t, "");
		assertEquals(t.getString(R.string.check_sms_failed), ShadowToast.getTextOfLatestToast());
		typeCode(t, wrong(server.lastSmsCode(CT)));
		waitFor(() -> dialogMessage().endsWith("(010037)"));
		// After the refusal nobody is logged in, and the host stays open for another try.
		assertEquals(0, av.getLoginType());
		assertFalse(login.isFinishing());
	}

	@Test
	public void codeSmsLogsInDuringTheWaitAndEndsIt() throws Exception {
		TelecomLogin t = telecomScreen(CT);
		String old = server.lastSmsCode(CT);
		t.findViewById(R.id.login_button).performClick(); // sendauthcode.login, then the 60 s wait
		// Waits until the server has issued a new code, so the SMS inserted next carries that code
		// and not an older one.
		waitFor(() -> !Objects.equals(old, server.lastSmsCode(CT)));
		codeSmsArrives(CT); // the screen reads it and logs in (login.ac)
		waitFor(t::isFinishing);
		assertEquals(1, av.getLoginType());
		// Sleeping past one tick interval shows that the countdown's handler stopped when the
		// screen finished, and was not just between two ticks.
		Thread.sleep(1100);
		assertFalse(t.handler.hasMessages(6)); // no more ticks of the wait
	}

	@Test
	public void codeWaitAfterAFailedRequestStillTicksOnceASecond() throws Exception {
		TelecomLogin t = telecomScreen(CT);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(av);
		// The first request goes to a refused URL and fails. The second, to the real server,
		// starts a wait that is timed.
		prefs.edit().putString("bestpay_server", refusedUrl()).commit();
		t.findViewById(R.id.login_button).performClick();
		waitFor(() -> dialogMessage().equals(str(R.string.get_sms_msg_failed)));
		press(R.string.sure);
		prefs.edit().putString("bestpay_server", server.url()).commit();
		t.findViewById(R.id.login_button).performClick();
		// Progress bar of the waiting dialog that the second click opened.
		ProgressBar bar = (ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.login_check_pbar);
		Thread.sleep(2500);
		// Runs the main looper's queued messages, so ticks posted during the sleep reach the bar.
		shadowOf(Looper.getMainLooper()).idle();
		// After 2.5 s, ticking once a second gives at most 3 steps. A second counter running
		// alongside would push the bar higher.
		assertTrue("ticks: " + bar.getProgress(), bar.getProgress() <= 3);
	}

	@Test
	public void otherCarrierLogsInWithPasswordAndFindsItSavedNextTime() throws Exception {
		// An IMSI whose prefix picks OthersLogin, as imsiPrefixChoosesLoginScreen shows.
		sim("460001234567890");
		LoginActivity login = loginScreen(OTHER);
		OthersLogin o = (OthersLogin) embedded(login);
		// The account field comes filled with the order's number.
		assertEquals(OTHER, ((TextView) o.findViewById(R.id.login_bestpay_account_edit)).getText().toString());
		type(o, R.id.login_bestpay_password_edit, "abc123");
		o.findViewById(R.id.login_button).performClick();
		embeddedFinishes(login);
		assertEquals(2, av.getLoginType());
		shadowOf(pay).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
		waitFor(() -> av.getBestPayAccountBalance() == 20000);
		// A new LoginActivity built from the same intent shows the password the first login saved,
		// already filled in.
		OthersLogin next = (OthersLogin) embedded(Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get());
		assertEquals("abc123", ((TextView) next.findViewById(R.id.login_bestpay_password_edit)).getText().toString());
	}

	@Test
	public void emptyOrWrongPasswordIsRefused() throws Exception {
		sim("460001234567890");
		LoginActivity login = loginScreen(OTHER);
		OthersLogin o = (OthersLogin) embedded(login);
		// An empty password is refused by a toast before any request is sent.
		o.findViewById(R.id.login_button).performClick();
		assertEquals(o.getString(R.string.login_check_psw_failed), ShadowToast.getTextOfLatestToast());
		// A password one character off reaches the server, which refuses it with the code that
		// ends the dialog message.
		type(o, R.id.login_bestpay_password_edit, "abc124");
		o.findViewById(R.id.login_button).performClick();
		waitFor(() -> dialogMessage().endsWith("(010002)"));
		assertEquals(0, av.getLoginType());
		assertFalse(o.isFinishing());
	}

	@Test
	public void smsLoginScreenTakesCodeFromInboxAndLetsGoOfIt() throws Exception {
		orderScreen(CT);
		// The provider must be in place before the screen is set up, so the screen can register
		// its observer.
		Robolectric.setupContentProvider(SmsStore.class, "sms");
		ActivityController<SmsLoginActivity> c = Robolectric.buildActivity(SmsLoginActivity.class,
				new Intent(pay, SmsLoginActivity.class)).setup();
		SmsLoginActivity s = c.get();
		// The manual button requests a code. The note8 text confirms the request went out before
		// the SMS is inserted.
		s.findViewById(R.id.imsi_invalid_login_sms_shoudong_btn).performClick();
		waitFor(() -> s.getString(R.string.imsi_invalid_login_note8)
				.equals(((TextView) s.findViewById(R.id.imsi_invalid_login_receive_note)).getText().toString()));
		codeSmsArrives(CT);
		// The screen copies the code from the inbox SMS into its edit field.
		waitFor(() -> server.lastSmsCode(CT).equals(
				((TextView) s.findViewById(R.id.imsi_invalid_login_sms_edit)).getText().toString()));
		s.findViewById(R.id.imsi_invalid_login_sure).performClick();
		waitFor(s::isFinishing);
		assertEquals(SmsLoginActivity.RESULT_LOGIN_OK, shadowOf(s).getResultCode());
		c.pause().stop().destroy();
		assertTrue(shadowOf(s.getContentResolver()).getContentObservers(Uri.parse("content://sms/")).isEmpty());
	}

	@Test
	public void smsLoginScreenRefusesWrongCodeAndLogsInWithSentOne() throws Exception {
		orderScreen(CT);
		Intent i = new Intent(pay, SmsLoginActivity.class);
		// Started for a result from the pay screen, so the same intent and result can later be fed
		// back to it.
		pay.startActivityForResult(i, PaymentActivityReal.requestSmsLogin);
		SmsLoginActivity s = Robolectric.buildActivity(SmsLoginActivity.class, shadowOf(pay).getNextStartedActivity()).setup().get();
		s.findViewById(R.id.imsi_invalid_login_sms_shoudong_btn).performClick();
		waitFor(() -> s.getString(R.string.imsi_invalid_login_note8)
				.equals(((TextView) s.findViewById(R.id.imsi_invalid_login_receive_note)).getText().toString()));
		type(s, R.id.imsi_invalid_login_sms_edit, wrong(server.lastSmsCode(CT)));
		s.findViewById(R.id.imsi_invalid_login_sure).performClick();
		// Here a wrong code is reported by a toast. String.valueOf turns a missing toast into
		// "null", so the wait keeps polling instead of throwing.
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("(010037)"));
		type(s, R.id.imsi_invalid_login_sms_edit, server.lastSmsCode(CT));
		s.findViewById(R.id.imsi_invalid_login_sure).performClick();
		waitFor(s::isFinishing);
		assertEquals(SmsLoginActivity.RESULT_LOGIN_OK, shadowOf(s).getResultCode());
		// Passing the screen's result intent lets the pay screen go on to its balance query.
		shadowOf(pay).receiveResult(i, SmsLoginActivity.RESULT_LOGIN_OK, shadowOf(s).getResultIntent());
		waitFor(() -> av.getBestPayAccountBalance() == 100000);
	}

	@Test
	public void payScreenLogsInAgainWithSavedTokenWhenSessionIsGone() throws Exception {
		LoginActivity login = loginScreen(CT);
		typeCode(smsPanel(login, CT), server.lastSmsCode(CT));
		embeddedFinishes(login);
		// Kept to show that the silent re-login made a new session instead of reusing the expired
		// one.
		String old = av.getSessionkey();
		server.expireSessions();
		orderScreen(CT); // the next payment: its AutoLogin uses the saved token, then the balance query runs
		waitFor(() -> av.getBestPayAccountBalance() == 100000);
		assertNotEquals(old, av.getSessionkey());
	}

	// ---- rules the jobs rest on ----

	@Test
	public void payScreenLogsOtherCarrierInAgainWithSavedPasswordOnlyWhileItIsKept() throws Exception {
		// what the other-carrier login leaves (see the third test), here with "记住密码" unchecked afterwards
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(av);
		// bestpayPasswordEncode gives the stored form of the password, as the password login would
		// leave it. isSave_Psw false is the remember box left unchecked.
		prefs.edit().putString("G_Save_Acc", OTHER).putString("G_Save_Psw", new BestpayJNI().bestpayPasswordEncode("abc123"))
				.putBoolean("isSave_Psw", false).commit();
		orderScreen(OTHER);
		// Login type 0 in the preferences shows the pay screen chose not to log in silently. The
		// -1 default covers the key not being written yet.
		waitFor(() -> prefs.getInt("bestpay_logintype", -1) == 0); // no silent login
		// With nobody logged in, the balance button opens LoginActivity.
		pay.findViewById(R.id.payment_bestpay_btn).performClick();
		started(LoginActivity.class.getName());
		// With the remember flag set, the same saved password now logs in silently and the balance
		// arrives.
		prefs.edit().putBoolean("isSave_Psw", true).commit();
		orderScreen(OTHER);
		waitFor(() -> av.getBestPayAccountBalance() == 20000);
		assertEquals(2, av.getLoginType());
	}

	@Test
	public void imsiPrefixChoosesLoginScreen() throws Exception {
		loginScreen(CT);
		// Only prefix 46003 picks TelecomLogin. Each IMSI is the case's prefix followed by the
		// same ten digits.
		String[][] cases = { { "46000", "OthersLogin" }, { "46001", "OthersLogin" }, { "46002", "OthersLogin" },
				{ "46007", "OthersLogin" }, { "46003", "TelecomLogin" } };
		for (String[] c : cases) {
			sim(c[0] + "1234567890");
			Activity screen = embedded(Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get());
			// The prefix is the assertion message, so a failure names its case.
			assertEquals(c[0], c[1], screen.getClass().getSimpleName());
		}
	}

	@Test
	public void eachLoginScreenRefusesTheOtherCarriersNumber() throws Exception {
		TelecomLogin t = (TelecomLogin) embedded(loginScreen(OTHER)); // no SIM: the Telecom screen, with a 138 number
		t.findViewById(R.id.login_button).performClick();
		assertEquals(t.getString(R.string.not_telecom_mobile), ShadowToast.getTextOfLatestToast());
		// The number is refused locally, so the SMS panel never opens.
		assertEquals(View.GONE, t.findViewById(R.id.sms_verify).getVisibility());
		sim("460001234567890");
		OthersLogin o = (OthersLogin) embedded(loginScreen(CT));
		type(o, R.id.login_bestpay_password_edit, "abc123");
		o.findViewById(R.id.login_button).performClick();
		// OthersLogin in turn refuses the Telecom order number by a toast, even with a password
		// typed.
		assertEquals(o.getString(R.string.is_telecom_mobile), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tokenTheServerRefusesIsDropped() throws Exception {
		// a saved token (as the first test's SMS login leaves one) that the server no longer knows
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(av);
		// A token the server never issued, stored for this number. Both the pay screen's AutoLogin
		// and the token button try it.
		prefs.edit().putString("bestpay_logintoken", "0badc0de").putString("bestpay_productno_token", CT).commit();
		LoginActivity login = loginScreen(CT);
		waitFor(() -> prefs.getInt("bestpay_logintype", -1) == 0); // the pay screen's AutoLogin was refused
		TelecomLogin t = (TelecomLogin) embedded(login);
		t.findViewById(R.id.token_login).performClick();
		// The server refuses the token button's request, and the dialog ends in its code.
		waitFor(() -> dialogMessage().endsWith("(010038)"));
		press(R.string.sure);
		// After the refusal the screen shows layout_login_c. The stored token is blanked to an
		// empty string rather than removed, so the next assertion expects "" and not null.
		assertEquals(View.VISIBLE, t.findViewById(R.id.layout_login_c).getVisibility());
		assertEquals("", prefs.getString("bestpay_logintoken", null));
		assertFalse(t.isFinishing());
	}
}
