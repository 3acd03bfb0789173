/*
 * Robolectric tests that drive three account screens against the stub server of
 * StubServerTestBase. They cover the older open-account screen with its CRM and non-CRM forms, the
 * register screen with its area picker and SMS code, and the real-name screen with its camera
 * photo. Each test builds an activity with setup(), types into views, clicks, and waits for the
 * dialog or toast the screen should show. The server address is swapped through the bestpay_server
 * preference, and the main looper is idled where the screen reacts through handler messages.
 */
package com.evlevio.bestpayclientlite;

import static com.evlevio.bestpayclientlite.AccountTest.assertToast;
import static com.evlevio.bestpayclientlite.AccountTest.confirm;
import static com.evlevio.bestpayclientlite.AccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J18-J20: the screens nothing in the app starts (older open-account screen, register, real-name check). */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends StubServerTestBase {

	/**
	 * Uses a number whose CRM data the server holds: the CRM form appears prefilled, and the
	 * agreement plus the sure button open the wallet.
	 */
	@Test
	public void oldScreenOpensWalletWithCrmData() throws Exception {
		login("18900000002"); // the session (the login goes on to Account_TelecomOpen, left alone here)
		Account_OpenAccountActivity open = Robolectric.buildActivity(Account_OpenAccountActivity.class).setup().get();
		waitFor(() -> "李四".equals(text(open, R.id.account_open_account_username))); // openaccountcheck, openaccount
		assertEquals(View.VISIBLE, open.findViewById(R.id.account_crm_open_account_body).getVisibility());
		confirm(open, R.id.open_account_agree_crm, R.id.account_crm_open_account_sure); // openaccountconfirm
		assertOpened(open);
	}

	/**
	 * Uses a number without CRM data, so the non-CRM form is shown and the typed name and ID
	 * number are sent instead. The ID passes isIDCard: its weighted sum is 154, 154 % 11 = 0, and
	 * the table's '1' is its last digit.
	 */
	@Test
	public void oldScreenOpensWalletWithTypedIdentity() throws Exception {
		login("18900000003");
		Account_OpenAccountActivity open = Robolectric.buildActivity(Account_OpenAccountActivity.class).setup().get();
		waitFor(() -> open.findViewById(R.id.account_not_crm_open_account_body).getVisibility() == View.VISIBLE);
		type(open, R.id.account_not_crm_open_account_username, "周八");
		type(open, R.id.account_not_crm_open_account_id_num, "110101199003070011");
		confirm(open, R.id.open_account_agree_not_crm, R.id.account_notcrm_open_account_sure); // openaccount.noncrm
		assertOpened(open);
	}

	/**
	 * Tests an unreachable server at two points. During the opening check the screen shows a
	 * timeout dialog and finishes after sure; during submit it only shows a toast and keeps the
	 * typed form.
	 */
	@Test
	public void oldScreenReportsAServerItCannotReach() throws Exception {
		login("18900000003");
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(av()).edit();
		prefs.putString("bestpay_server", refusedUrl()).commit();
		Account_OpenAccountActivity a = Robolectric.buildActivity(Account_OpenAccountActivity.class).setup().get();
		waitFor(() -> dialogText().contains(str(R.string.telecom_open_timeout))); // openaccountcheck
		press(R.string.sure);
		assertTrue(a.isFinishing());
		// Restored so the second screen can load its form. The address is switched back to the
		// refused one only after the form is visible, so only the submit fails.
		prefs.putString("bestpay_server", server.url()).commit();
		Account_OpenAccountActivity open = Robolectric.buildActivity(Account_OpenAccountActivity.class).setup().get();
		waitFor(() -> open.findViewById(R.id.account_not_crm_open_account_body).getVisibility() == View.VISIBLE);
		prefs.putString("bestpay_server", refusedUrl()).commit();
		type(open, R.id.account_not_crm_open_account_username, "周八");
		type(open, R.id.account_not_crm_open_account_id_num, "110101199003070011");
		confirm(open, R.id.open_account_agree_not_crm, R.id.account_notcrm_open_account_sure); // openaccount.noncrm
		waitFor(() -> str(R.string.telecom_open_timeout).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(open.isFinishing()); // the form stays to be sent again
	}

	// Result 1; a new check (READY 0) shows the server's tip that the wallet is open.
	private void assertOpened(Account_OpenAccountActivity open) throws Exception {
		waitFor(() -> dialogText().contains(str(R.string.account_open_account_res_succ)));
		// The result code is already set while the success dialog is still showing.
		assertEquals(Account_OpenAccountActivity.resultCodeOK, shadowOf(open).getResultCode());
		press(R.string.sure);
		assertTrue(open.isFinishing());
		// A fresh screen runs the check again, and this time the server's open-wallet tip is
		// expected instead of a form.
		Robolectric.buildActivity(Account_OpenAccountActivity.class).setup();
		waitFor(() -> dialogText().contains("您已开通翼支付账户"));
	}

	/**
	 * No login is needed because every case stops at a local check. Fields are filled one at a
	 * time, and each assertToast expects the message of the first rule the current input still
	 * breaks, so the steps follow the screen's order of checks.
	 */
	@Test
	public void oldScreenChecks() throws Exception {
		Account_OpenAccountActivity a = Robolectric.buildActivity(Account_OpenAccountActivity.class).setup().get();
		int crm = R.id.account_crm_open_account_sure, other = R.id.account_notcrm_open_account_sure;
		// Ten digits, one short of a mobile number.
		type(a, R.id.account_crm_open_account_post_num, "1890000000");
		assertToast(a, crm, R.string.account_open_account_notcrm_note6);
		type(a, R.id.account_crm_open_account_post_num, "");
		assertToast(a, crm, R.string.account_open_account_notcrm_note5);
		assertToast(a, other, R.string.account_open_account_notcrm_note1);
		type(a, R.id.account_not_crm_open_account_username, "周八");
		assertToast(a, other, R.string.account_open_account_notcrm_note3);
		type(a, R.id.account_not_crm_open_account_id_num, "11010119900307001#");
		assertToast(a, other, R.string.account_open_account_notcrm_note5);
		((CheckBox) a.findViewById(R.id.open_account_agree_not_crm)).setChecked(true);
		// With the agreement now checked, an 11-character post number containing a letter reaches
		// the note6 check.
		type(a, R.id.account_not_crm_open_account_post_num, "1890000000a");
		assertToast(a, other, R.string.account_open_account_notcrm_note6);
		type(a, R.id.account_not_crm_open_account_post_num, "");
		a.findViewById(other).performClick();
		// With the post number cleared, the '#' in the ID number now gives the special-character
		// message, matched here as literal text.
		assertEquals("证件号码不能含有特殊字符", ShadowToast.getTextOfLatestToast());
		type(a, R.id.account_not_crm_open_account_id_num, "110101199003070012"); // ID card, wrong check digit
		// Its weighted sum is 154, which gives check character '1', not '2'.
		assertToast(a, other, R.string.account_open_account_notcrm_note4);
	}

	/**
	 * A 138 number, not among Util's TELECOM_PREFIXES, is registered in an area picked on
	 * WheelDialog. The server must end up holding that area's location for the number.
	 */
	@Test
	public void registersOtherCarrierNumberInChosenArea() throws Exception {
		String no = "13800000002";
		// Puts the server's KID, KEYMOD and public key into ApplicationVar before the register
		// screen starts.
		updateCheckKeys();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		View sure = reg.findViewById(R.id.register_account_sure);
		ViewGroup row = (ViewGroup) sure.getParent();
		// The area button is found as the view just before the sure button in the same row.
		TextView area = (TextView) row.getChildAt(row.indexOfChild(sure) - 1); // the area button
		waitFor(() -> "北京市 北京市".equals(area.getText().toString())); // ReadDataBase loaded, default codes
		area.performClick();
		Dialog wheel = ShadowDialog.getLatestDialog();
		choose((Spinner) wheel.findViewById(R.id.country), "广东省");
		choose((Spinner) wheel.findViewById(R.id.city), "深圳市");
		wheel.findViewById(R.id.wheel_sure).performClick();
		// wheel_sure reports through a handler message, so the main looper must run before the
		// area text changes.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("广东省 深圳市", area.getText().toString());

		type(reg, R.id.register_account_edit, no);
		reg.findViewById(R.id.register_sms_shoudong_btn).performClick(); // sendauthcode.openbestpay
		waitFor(() -> dialogText().contains(str(R.string.get_sms_msg_succes)));
		press(R.string.sure);
		// The code is taken from the stub server rather than from an SMS.
		type(reg, R.id.register_sms_edit, server.lastSmsCode(no));
		type(reg, R.id.register_account_password, "abc_123");
		type(reg, R.id.register_account_username, "孙七");
		type(reg, R.id.register_account_id_num, "44030119881212123X");
		confirm(reg, R.id.register_account_agree, R.id.register_account_sure); // openaccount.other
		waitFor(() -> dialogText().contains(str(R.string.register_success)));
		press(R.string.sure);
		assertTrue(reg.isFinishing());
		// The server stores the location code of the chosen area for the number.
		assertEquals("440000", server.location(no));
	}

	/**
	 * Cancelling the wait and asking for a code again must still leave a single countdown.
	 */
	@Test
	public void codeButtonCountsDownOnceASecondAfterASecondRequest() throws Exception {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(reg, R.id.register_account_edit, "13800000009");
		Button code = (Button) reg.findViewById(R.id.register_sms_shoudong_btn);
		code.performClick(); // sendauthcode.openbestpay
		ShadowDialog.getLatestDialog().cancel(); // the user leaves the wait and asks again
		code.performClick();
		waitFor(() -> !code.isEnabled());
		int left = Integer.parseInt(code.getText().toString());
		Thread.sleep(3000);
		shadowOf(Looper.getMainLooper()).idle();
		// Example: starting from 60, three seconds should reach about 57. The bound of 4 allows
		// timing slack, while two countdowns running at once would bring it near 54.
		assertTrue(code.getText() + "", left - Integer.parseInt(code.getText().toString()) <= 4);
	}

	/**
	 * Selects the last item equal to name, then idles the looper so the selection listener, which
	 * refills the city list, runs before the check. If no item matches, the assertion fails.
	 */
	private static void choose(Spinner s, String name) {
		for (int k = 0; k < s.getCount(); k++)
			if (name.equals(s.getItemAtPosition(k)))
				s.setSelection(k);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(name, s.getSelectedItem());
	}

	/** The server's keys, as PaymentActivity's update check stores them. */
	private static void updateCheckKeys() throws Exception {
		// PRODUCTNO is empty, so the update check is answered without a session. PUBLICEKEY is the
		// field name the server replies with, as in AutoLogin.
		JSONObject r = new JSONObject(post("method=checkupdate.plugin&PRODUCTNO=&CURRENTVERSION=1.0.0"));
		av().setKid(r.getString("KID"));
		av().setKeymod(r.getString("KEYMOD"));
		av().setPublickey(r.getString("PUBLICEKEY"));
	}

	/**
	 * Uses the same first-broken-rule ordering as oldScreenChecks, on the register form.
	 */
	@Test
	public void registerChecks() throws Exception {
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		int ok = R.id.register_account_sure;
		assertToast(r, ok, R.string.check_account_failed);
		type(r, R.id.register_account_edit, "18900000001");
		// A 189 number, one of the TELECOM_PREFIXES, is refused by the code button.
		assertToast(r, R.id.register_sms_shoudong_btn, R.string.check_account_failed2);
		type(r, R.id.register_account_edit, "13800000002");
		assertToast(r, ok, R.string.check_password_failed);
		type(r, R.id.register_account_password, "abc");
		assertToast(r, ok, R.string.check_password_failed2);
		type(r, R.id.register_account_password, "abc_123");
		type(r, R.id.register_account_username, "Sun Qi");
		assertToast(r, ok, R.string.check_username_failed);
		type(r, R.id.register_account_username, "孙七");
		// For these 17 digits the weighted sum is 233, 233 % 11 = 2, and the table gives 'X', so
		// the ending 0 fails and the X form below passes.
		type(r, R.id.register_account_id_num, "440301198812121230");
		assertToast(r, ok, R.string.check_idnum_failed);
		type(r, R.id.register_account_id_num, "44030119881212123X");
		assertToast(r, ok, R.string.check_sms_failed);
		type(r, R.id.register_sms_edit, "123456");
		assertToast(r, ok, R.string.check_agree_failed);
	}

	/**
	 * A number with an open wallet but no verified name submits a photo, name and ID. The screen's
	 * result must then carry CHECKFLAG true, and a new screen must show the reviewed-and-passed
	 * status.
	 */
	@Test
	public void verifiesRealNameWithPhoto() throws Exception {
		login("18900000004"); // wallet open, name not verified yet
		// Registers the media provider before the camera result comes back; MediaScanner answers
		// the scan call.
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		RealnameVerifyActivity rv = Robolectric.buildActivity(RealnameVerifyActivity.class).setup().get();
		waitFor(() -> str(R.string.verify_status1).equals(text(rv, R.id.real_current_status))); // queryAuthentication.idcard
		rv.findViewById(R.id.real_current_pai_new).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.real_dialog_pai).performClick();
		Intent camera = shadowOf(rv).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Plays the camera app: writes a 400x300 JPEG to the file the screen passed in
		// EXTRA_OUTPUT.
		try (OutputStream o = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		shadowOf(rv).receiveResult(camera, Activity.RESULT_OK, null);
		ShadowDialog.getLatestDialog().findViewById(R.id.real_large_do).performClick(); // the photo is taken in
		assertEquals(View.VISIBLE, rv.findViewById(R.id.real_current_already_add).getVisibility());
		type(rv, R.id.real_current_name, "王五");
		// A valid ID: weighted sum 170, 170 % 11 = 5, and the table's '7' matches the last digit.
		type(rv, R.id.real_current_number, "110101197003033457");
		rv.findViewById(R.id.real_current_commit).performClick(); // authentication.idcard
		waitFor(() -> dialogText().contains(str(R.string.sure)));
		press(R.string.sure);
		assertEquals(RealnameVerifyActivity.REAL_CURRENT_COMMIT_RESPONSE, shadowOf(rv).getResultCode());
		Bundle info = shadowOf(rv).getResultIntent().getBundleExtra("CommitInfo");
		assertTrue(info.getBoolean("CHECKFLAG"));
		RealnameVerifyActivity again = Robolectric.buildActivity(RealnameVerifyActivity.class).setup().get();
		waitFor(() -> str(R.string.verify_status4).equals(text(again, R.id.real_current_status))); // reviewed: passed
	}

	/**
	 * A 4000x3000 photo must be previewed scaled below its width. A file that decodes to no bitmap
	 * must still be taken in by real_large_do without a crash.
	 */
	@Test
	public void largePhotoIsPreviewedReducedAndUnreadableOneTakenInWithoutCrash() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone: a file that is no image gives no bitmap
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		RealnameVerifyActivity rv = Robolectric.buildActivity(RealnameVerifyActivity.class).setup().get();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		snap(rv, jpeg.toByteArray());
		ImageView preview = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.real_large_image);
		assertTrue(((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() < 4000);
		snap(rv, "no image".getBytes());
		ShadowDialog.getLatestDialog().findViewById(R.id.real_large_do).performClick();
		assertEquals(View.VISIBLE, rv.findViewById(R.id.real_current_already_add).getVisibility());
	}

	/** The camera app, started from the screen's photo dialog, saves these bytes as its photo. */
	private static void snap(RealnameVerifyActivity rv, byte[] photo) throws Exception {
		rv.findViewById(R.id.real_current_pai_new).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.real_dialog_pai).performClick();
		Intent camera = shadowOf(rv).getNextStartedActivityForResult().intent;
		// Writes the given bytes, which need not be an image, to the EXTRA_OUTPUT path before the
		// OK result is delivered.
		try (OutputStream o = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			o.write(photo);
		}
		shadowOf(rv).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** The phone's media provider: for an app of targetSdk 22 the platform has it scan the camera's output file. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Returns a Bundle holding a file Uri for the given path under EXTRA_STREAM. The other
		 * overrides do nothing, and onCreate returns true so the provider loads.
		 */
		public Bundle call(String method, String path, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(path)));
			return b;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Each row holds a name, an ID number and the expected toast. The last row's ID fails only on
	 * its check digit, since sum 170 gives '7', not '8'.
	 */
	@Test
	public void realNameChecks() throws Exception {
		RealnameVerifyActivity rv = Robolectric.buildActivity(RealnameVerifyActivity.class).setup().get();
		String name = "请输入您的真实姓名", id = "请输入正确的身份证号";
		String[][] cases = { { "", "", name }, { "Wang", "", name }, { "王五", "", id }, { "王五", "110101197003033458", id } };
		for (String[] c : cases) {
			type(rv, R.id.real_current_name, c[0]);
			type(rv, R.id.real_current_number, c[1]);
			// Reset so that a case showing no toast reads null rather than the previous case's
			// text.
			ShadowToast.reset();
			rv.findViewById(R.id.real_current_commit).performClick();
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
	}
}
