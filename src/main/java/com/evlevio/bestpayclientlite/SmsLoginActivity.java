/*
 * Logs in with a phone number and an SMS code. The number is prefilled from the order and locked.
 * One button requests a code and starts a 30-step countdown, and the confirm button validates both
 * fields before requesting the login. Messages on hand report the code request (1024) and the
 * login (1025). Case 1025 stores session values in av and finishes with RESULT_LOGIN_OK, or with
 * RESULT_LOGIN_ERROR once the error dialog closes. A content observer on the SMS provider may copy
 * a code from the newest message from SENDSMSNUM into the code field when auto-receive is checked.
 */
package com.evlevio.bestpayclientlite;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evlevio.bestpayclientlite.impl.ActivityImpl;
import com.evlevio.bestpayclientlite.service.TaskCommon;
import com.evlevio.bestpayclientlite.util.Log;
import com.evlevio.bestpayclientlite.util.Util;

public class SmsLoginActivity extends ActivityImpl implements View.OnClickListener {
	/**
	 * Result codes passed to setResult: OK after a successful 1025 message, ERROR after the error
	 * dialog is closed, and CANCEL from the back-key confirmation.
	 */
	public final static int RESULT_LOGIN_OK = 1;
	public final static int RESULT_LOGIN_ERROR = 2;
	public final static int RESULT_LOGIN_CANCEL = 3;

	/**
	 * Sender address that the content observer compares with each inbox row's address column.
	 */
	public final static String SENDSMSNUM = "11888";

	private EditText mEditTextAccount;
	private EditText mEditTextSms;
	private CheckBox auto_receive_sms_checkbox;
	private Button getSmsBtn;
	private TextView sms_note_text;
	private SharedPreferences pref;
	private String noteMsg;
	/**
	 * Countdown value shown on getSmsBtn. It goes from 30 down to 0 and is reset to 30 once it
	 * passes 0.
	 */
	private int sms_wait_count = 30;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setH(hand);
		setContentView(R.layout.imsi_invalid_login);

		m_Smsobserver = new SmsContentObserver(new Handler());
		this.getContentResolver().registerContentObserver(
				Uri.parse("content://sms/"), true, m_Smsobserver);

		mEditTextAccount = (EditText) findViewById(R.id.imsi_invalid_login_account);
		mEditTextSms = (EditText) findViewById(R.id.imsi_invalid_login_sms_edit);
		auto_receive_sms_checkbox = (CheckBox) findViewById(R.id.imsi_invalid_login_auto_checbox);
		Button btn = (Button) findViewById(R.id.imsi_invalid_login_sure);
		btn.setOnClickListener(this);
		getSmsBtn = (Button) findViewById(R.id.imsi_invalid_login_sms_shoudong_btn);
		getSmsBtn.setOnClickListener(this);
		sms_note_text = (TextView) findViewById(R.id.imsi_invalid_login_receive_note);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		mEditTextAccount.setText(av.getOrder().getPRODUCTNO());
		// The number comes from the current order and cannot be edited, so the checks in onClick
		// always run on that value.
		mEditTextAccount.setEnabled(false);
	}

	Handler hand = new MyHandle() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1025:

				dismissProcessDialog();
				Bundle loginData = msg.getData();
				String loginErrcode = loginData.getString("ERRORCODE");
				// Every login field is copied into av before finishing, so the session values are
				// set by the time the caller gets RESULT_LOGIN_OK.
				if ("000000".equals(loginErrcode)) { // 成功
					av.setProductno(loginData.getString("PRODUCTNO"));
					av.setLocation(loginData.getString("LOCATION"));
					av.setSessionkey(loginData.getString("SESSIONKEY"));
					av.setKid(loginData.getString("KID"));
					av.setPublickey(loginData.getString("PUBLICEKEY"));
					av.setKeymod(loginData.getString("KEYMOD"));
					av.setLogintoken(loginData.getString("LOGINTOKEN"));
					setResult(RESULT_LOGIN_OK, new Intent());
					finish();
				} else if ("010037".equals(loginErrcode)) {
					showToast(msg.getData().getString("ERRORMSG") + "("
							+ msg.getData().getString("ERRORCODE") + ")");
				} else {
					// Any other error closes the activity with RESULT_LOGIN_ERROR once the dialog
					// is dismissed.
					showAlertDialog(msg.getData().getString("ERRORMSG") + "("
							+ msg.getData().getString("ERRORCODE") + ")",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									setResult(RESULT_LOGIN_ERROR,
											new Intent());
									finish();
								}
							});
				}
				break;
			case 1024: // 获取短信验证码
				Bundle bundle = msg.getData();
				String errcode = bundle.getString("ERRORCODE");
				String message = bundle.getString("ERRORMSG");

				if ("000000".equals(errcode)) {
					showToast(getString(R.string.imsi_invalid_login_note8));
					sms_note_text.setText(R.string.imsi_invalid_login_note8);
				} else {
					showToast(message);
					sms_note_text.setText(getString(R.string.imsi_invalid_login_note7) + "," + message);
				}
				// Closes the dialog opened in GetSmsMsg on both success and failure.
				dismissProcessDialog();
				break;
			case 1021: // 更新倒计时

				// The value is shown before it is decremented, so the button reads 30, 29, and so
				// on down to 0 across 31 messages one second apart. After showing 0 the count
				// drops to -1, is reset to 30, and the button becomes clickable again.
				getSmsBtn.setText(String.valueOf(sms_wait_count));
				sms_wait_count--;
				if (sms_wait_count > -1) {
					getSmsBtn.setClickable(false);
					// Re-posts to itself, so the whole countdown needs only the first message sent
					// by GetSmsMsg.
					sendEmptyMessageDelayed(1021, 1000);
				} else {
					sms_wait_count = 30;
					getSmsBtn.setClickable(true);
					getSmsBtn.setText("获取");
				}

				break;
			}

		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
		// Checks run in order: empty number, not 11 numeric characters, rejected by
		// Util.isTelecomMobile, then empty code. Only the first failure is shown; a 10-digit
		// number, for example, gives note2.
		case R.id.imsi_invalid_login_sure:
			String phoneNum = mEditTextAccount.getText().toString();
			String smsNum = mEditTextSms.getText().toString();
			if (phoneNum.equals("")) {
				noteMsg = getString(R.string.imsi_invalid_login_note1);
				showToast(noteMsg);
			} else {
				if (phoneNum.length() != 11 || !Util.isNumeric(phoneNum)) {
					noteMsg = getString(R.string.imsi_invalid_login_note2);
					showToast(noteMsg);
				} else if (!Util.isTelecomMobile(phoneNum)) {
					noteMsg = getString(R.string.imsi_invalid_login_note3);
					showToast(noteMsg);
				} else if (smsNum.equals("")) {
					noteMsg = getString(R.string.imsi_invalid_login_note4);
					showToast(noteMsg);
				} else {
					imsiInvalidLogin(phoneNum, smsNum);
				}
			}
			break;
		// The same number checks as for login, without the code check, run before a code is
		// requested.
		case R.id.imsi_invalid_login_sms_shoudong_btn:
			String productNo = mEditTextAccount.getText().toString();
			if (productNo.equals("")) {
				noteMsg = getString(R.string.imsi_invalid_login_note1);
				showToast(noteMsg);
			} else {
				if (productNo.length() != 11 || !Util.isNumeric(productNo)) {
					noteMsg = getString(R.string.imsi_invalid_login_note2);
					showToast(noteMsg);
				} else if (!Util.isTelecomMobile(productNo)) {
					noteMsg = getString(R.string.imsi_invalid_login_note3);
					showToast(noteMsg);
				} else {
					 GetSmsMsg(productNo);
				}
			}
			break;
		default:
			break;
		}
	}

	void GetSmsMsg(String productNo) {
		// The countdown starts as soon as the request is made, before any reply, and its first
		// step makes the button unclickable.
		h.sendEmptyMessage(1021);
		this.showProcessDialog(R.string.imsi_invalid_login_note6);
		TaskCommon.TaskGetSmsCode(productNo, this);
	}

	private void imsiInvalidLogin(String productNo, String sms) {
		showProcessDialog(getString(R.string.imsi_invalid_login_note5));

		// The progress dialog shown above is dismissed in the handler's 1025 case.
		TaskCommon.TaskSmsCodeLogin(productNo, sms, this);

	}

	private void loginSucess() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back only opens a confirmation, and the activity finishes with RESULT_LOGIN_CANCEL only
		// from its OK button. super.onKeyDown is not called for this key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showSetDialog(getString(R.string.lite_pay_cancel_confirm),
					getString(R.string.lite_pay_dialog_note), getString(R.string.lite_pay_dialog_ok),
					getString(R.string.lite_pay_dialog_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setResult(SmsLoginActivity.RESULT_LOGIN_CANCEL, new Intent());
							finish();
						}

					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					});
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private SmsContentObserver m_Smsobserver;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate.
		getContentResolver().unregisterContentObserver(m_Smsobserver);
	}

	/**
	 * Reacts to any change in the SMS provider by scanning the inbox for a recent message from
	 * SENDSMSNUM.
	 */
	private class SmsContentObserver extends ContentObserver {
		public SmsContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			Log.v("onchange1", "sms_number.equals(10689858)");
			if (auto_receive_sms_checkbox.isChecked()) {
				// 认证码短信
				Cursor cursor = null;
				try {
					cursor = getContentResolver().query(Uri.parse("content://sms/inbox"),
							new String[] { "_id", "address", "body", "date" },
							null, null, "date desc");
					// Rows come newest first, and the loop breaks at the first row from
					// SENDSMSNUM. Only that latest message is considered, and its code is copied
					// only if it is less than 900000 ms (15 minutes) old.
					if (cursor != null) {
						while (cursor.moveToNext()) {
							// 获取电话号码和短信内容
							String smsNumber = cursor.getString(cursor
									.getColumnIndex("address"));
							String smsBody = cursor.getString(cursor
									.getColumnIndex("body"));
							// 短信时间
							long date = cursor.getLong(cursor
									.getColumnIndex("date"));

							Log.d("lmn", "smsNumber == " + smsNumber);
							// 判断是否是所接收的短信号码
							if (smsNumber.equals(SENDSMSNUM)) {
								// 判断该短信发送或接收的时间是否满足条件
								if (System.currentTimeMillis() - date < 900000L) {
									//获取验证码 (read as util.SmsContentObserver reads it)
									String smsCode = com.evlevio.bestpayclientlite.util.SmsContentObserver.parseCode(smsBody);
									// When parseCode returns null, the code field keeps its
									// current text.
									if (smsCode != null) {
										mEditTextSms.setText(smsCode);
									}
								}
								break;
							}
						}
					}
				} catch (Exception e) {
					// A failure while querying or reading rows is only printed, and the finally
					// block still closes the cursor.
					e.printStackTrace();
				} finally {
					if (cursor != null)
						cursor.close();
				}

			}
			super.onChange(selfChange);
		}
	}

}
