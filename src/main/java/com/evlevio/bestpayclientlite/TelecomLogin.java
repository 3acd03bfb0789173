/*
 * Runs a login screen that offers three ways in: a saved login token, a direct network login when
 * the SIM and the CTWAP access point allow it, and a verification code sent by SMS. The single
 * login button reads its tag to call either CtwapLogin or login; the token button calls
 * LoginToken. Each network call runs in an AsyncTask held in mTask. On success the task writes
 * session data into the shared ApplicationVar and the default SharedPreferences, then opens an
 * account-open or activation screen or finishes. While isTimer is true, a Timer sends ticks to the
 * handler and an SmsContentObserver sends intercepted codes to the same handler; these drive a
 * 60-step progress dialog and an automatic login.
 */
package com.evlevio.bestpayclientlite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlevio.bestpayclientlite.net.HttpRequest;
import com.evlevio.bestpayclientlite.net.NetworkState;
import com.evlevio.bestpayclientlite.ui.CustomDialog;
import com.evlevio.bestpayclientlite.ui.CustomProgressBarDialog;
import com.evlevio.bestpayclientlite.ui.CustomToast;
import com.evlevio.bestpayclientlite.util.ApplicationVar;
import com.evlevio.bestpayclientlite.util.ParamsList;
import com.evlevio.bestpayclientlite.util.SmsContentObserver;
import com.evlevio.bestpayclientlite.util.Util;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are written from three threads: the main thread, AsyncTask workers (which read
 * mPhoneNumber) and the Timer thread (which decrements bar_wait_count). All view changes happen on
 * the main thread through handler or onPostExecute.
 */
public class TelecomLogin extends Activity {
	protected ApplicationVar app;
	private static  final String TAG= "com.evlevio.bestpayclient.TelecomLogin";
	/**
	 * Number of one-second ticks to wait for an automatic SMS login, and also the maximum of the
	 * progress bar. At 0 the screen switches to manual code entry.
	 */
	private static final int PROGRESS_BAR_COUNT=60;
	/**
	 * Holds the most recently started task. login() checks it so that a second login is not
	 * started while another request runs. onDestroy and LoginSuccess cancel it if it is still
	 * running.
	 */
	private AsyncTask<Void, Void, Object> mTask;

	/**
	 * Dialog ids are passed to showDialog and turned into dialogs in onCreateDialog.
	 */
	private static final int DIALOG_LOADING = 1;
	private static final int DIALOG_LOADING_SMS = 5;

	private final int DIALOG_TIME_OUT = 2;
	private final int DIALOG_SMS_ERROR = 3;
	private final int DIALOG_LOGIN_TOKEN_FAILED=4;
	/**
	 * Text for DIALOG_LOGIN_TOKEN_FAILED. It must be set before showDialog because onCreateDialog
	 * reads it only when the dialog is built.
	 */
	private String LoginTokenMsg = "";
	
	/**
	 * Message "what" code that MyTask posts once per tick.
	 */
	private final int MSG_CHANGE_BTN_COUNT = 6;
	private final int DIALOG_LOGIN_CHECK = 7;
	private SharedPreferences pref;
	private SharedPreferences.Editor mEditor;

	/**
	 * The button's tag selects its action in the click listener: "login" starts CtwapLogin, and
	 * "next" submits the typed SMS code.
	 */
	private static final String BUTTON_TAG_LOGIN = "login";
	private static final String BUTTON_TAG_NEXT = "next";

	private final int MSG_GET_SUC = 8;
	
	private EditText mPhoneNo;
	private CheckBox mCSave;
	private Button mLoginButton;
	private LinearLayout mLoginLayout;
	private LinearLayout mTokenLoginLayout;
	private LinearLayout mSmsLayout;

	/**
	 * Mirrors the hidden checkbox and is stored under "isC_Sava". When it is checked, GetSmsMsg
	 * saves the number under "C_Save".
	 */
	private Boolean isCSave;
	/**
	 * Message for DIALOG_TIME_OUT and DIALOG_SMS_ERROR, read when the dialog is built. Their
	 * buttons call removeDialog so that the next showDialog rebuilds them with the current text.
	 */
	private String mMsg;
	/**
	 * Set by onCreateDialog for DIALOG_LOADING, so it stays null until that dialog is first shown.
	 */
	private CustomProgressBarDialog mProgressDialog;
	/**
	 * Created with DIALOG_LOGIN_CHECK and updated by the handler on each tick. Both code paths
	 * show that dialog in the same main-thread call that starts the Timer, so it exists before the
	 * first tick is handled.
	 */
	private ProgressBar mLoginCheckBar;
	private EditText verify;
	/**
	 * True only while waiting for an automatic SMS login. Both handler cases check it, so clearing
	 * it makes later ticks and intercepted codes do nothing.
	 */
	private Boolean isTimer=false;
	private int sms_wait_count = PROGRESS_BAR_COUNT;
	/**
	 * Counts down from 60. MyTask decrements it on the Timer thread and the handler reads it on
	 * the main thread. SmsSuccess resets it, and so does the end of the countdown.
	 */
	private int bar_wait_count = PROGRESS_BAR_COUNT;
	/**
	 * Records whether the last login() came from an intercepted SMS. The DIALOG_SMS_ERROR button
	 * uses it to decide whether to show the manual code layout.
	 */
	private boolean isAuto = false;
	private boolean isChangeSucc = false;
	/**
	 * Registered in onCreate and unregistered in onDestroy. It also receives getSmsCode calls to
	 * retry reading a code after a rejected login.
	 */
	private SmsContentObserver m_Smsobserver;
	/**
	 * Passed to getSmsCode and then incremented, so the retries are numbered 1, 2, 3 and so on.
	 */
	private int retryCount=1;
	/**
	 * The number taken from the input field by CtwapLogin or GetSmsMsg. The login and loginCTWAP
	 * tasks read it from their worker threads.
	 */
	private String mPhoneNumber;
	private Timer mTimer;
	/**
	 * This handler is created with the Activity on the main thread, so handleMessage can change
	 * views. MyTask and the SMS observer post to it.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// verification code read from an incoming SMS by SmsContentObserver
			case 19900527:

				System.out.println("截取到短信验证码");
				// During an automatic wait, a non-empty code ends the wait and logs in with
				// isAuto=true. isTimer is cleared first so that later ticks do not switch to the
				// manual layout.
				if(isTimer){
					String sms = (String) msg.obj;
					System.out.println("截取到短信验证码： " + sms);
					if (sms != null && !sms.equals("")) {
						isTimer = false;
						dismissDialog(DIALOG_LOGIN_CHECK);
						login(sms, true);
					}
				}
				// When the manual entry layout is showing, the code is only filled into the field;
				// the user still presses the button to submit it.
				if(mSmsLayout.getVisibility()==View.VISIBLE){
					String sms = (String) msg.obj;
					System.out.println("截取到短信验证码： " + sms);
					if (sms != null && !sms.equals("")) {
						((EditText) findViewById(R.id.sms_verify_edit))
								.setText(sms);
					}
				}
				break;
			// The progress value is 60 minus the remaining count. For example, after 15 ticks the
			// count is 45 and the bar shows 15.
			case MSG_CHANGE_BTN_COUNT:
				if(isTimer){
					// The check also covers counts below zero, because the Timer thread can
					// decrement again before this message is handled on the main thread. When the
					// time runs out, the Timer is cancelled, the wait dialog closes and the manual
					// code layout appears with the button set to "next".
					if (bar_wait_count < 0 || bar_wait_count == 0) {
						if (mTimer != null) {
							mTimer.cancel();
						}
						mLoginCheckBar.setProgress((PROGRESS_BAR_COUNT-bar_wait_count));
						dismissDialog(DIALOG_LOGIN_CHECK);						
						mLoginLayout.setVisibility(View.GONE);
						mSmsLayout.setVisibility(View.VISIBLE);
						mLoginButton.setTag(BUTTON_TAG_NEXT);
						mLoginButton.setText(getString(R.string.login_next));
						isTimer = false;
						// The count is reset so that the next countdown starts from 60 even if
						// SmsSuccess is not the caller.
						bar_wait_count = PROGRESS_BAR_COUNT;
						((TextView) findViewById(R.id.sms_verify_text)).setText(getString(R.string.wait_sms_string, mPhoneNumber));
					} 
					else {
						mLoginCheckBar.setProgress((PROGRESS_BAR_COUNT-bar_wait_count));
							
					}
				}			
				break;
			default:
				break;
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_telecom);		
		app = (ApplicationVar)getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(TelecomLogin.this);
		mEditor = pref.edit();
		
		m_Smsobserver = new SmsContentObserver(handler, this, "11888");
		getContentResolver().registerContentObserver(
                Uri.parse("content://sms/"), true, m_Smsobserver);
		init();
	}

	/**
	 * Looks up the views and hides all three layouts, wires the listeners, then shows either the
	 * token layout or the phone-number layout. The token layout is chosen only when both a login
	 * token and a token phone number are saved.
	 */
	private void init() {		

		mTokenLoginLayout = (LinearLayout) findViewById(R.id.login_token);
		mTokenLoginLayout.setVisibility(View.GONE);
		mLoginLayout = (LinearLayout) findViewById(R.id.layout_login_c);
		mLoginLayout.setVisibility(View.GONE);
		mSmsLayout = (LinearLayout) findViewById(R.id.sms_verify);
		mSmsLayout.setVisibility(View.GONE);
		mLoginButton = (Button) findViewById(R.id.login_button); 
		mPhoneNo = (EditText) findViewById(R.id.login_account_c);
		mPhoneNo.requestFocus();
		// The soft keyboard is hidden when either input field loses focus.
		mPhoneNo.setOnFocusChangeListener( new View.OnFocusChangeListener()
		{
		public void onFocusChange( View v, boolean hasFocus )
		{
			 Log.i("life", "焦点："+hasFocus);
		if( v == mPhoneNo && hasFocus == false )
		{
		InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mPhoneNo.getWindowToken(), 0);
		}
		}
		} );
		verify = (EditText) findViewById(R.id.sms_verify_edit);
		verify.setOnFocusChangeListener( new View.OnFocusChangeListener()
		{
		public void onFocusChange( View v, boolean hasFocus )
		{
			
		if( v == verify && hasFocus == false )
		{
		InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(verify.getWindowToken(), 0);
		}
		}
		} );
		// The tag is set in the no-token branch below, or later by the back key, the clear link or
		// the token-failure dialog. In the token branch the button stays hidden until one of those
		// sets it.
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tag = mLoginButton.getTag().toString();
				if (tag.equals(BUTTON_TAG_LOGIN)) {
					CtwapLogin();
				} 
				else if (tag.equals(BUTTON_TAG_NEXT)) {
					login(((EditText) findViewById(R.id.sms_verify_edit))
							.getText().toString(), false);
				}
			}
		});
			String tokenPhone = pref.getString("bestpay_productno_token", "");
			// An empty saved token or an empty token phone number leads to the phone-number login,
			// with the button tagged "login".
			if (!isTokenValid() 
					|| tokenPhone == null || tokenPhone.equals("")) {
				mTokenLoginLayout.setVisibility(View.GONE);
				mSmsLayout.setVisibility(View.GONE);
				mLoginLayout.setVisibility(View.VISIBLE);
				mLoginButton.setVisibility(View.VISIBLE);
				mLoginButton.setTag(BUTTON_TAG_LOGIN);
				mLoginButton.setText(getString(R.string.imsi_invalid_login_sure));

			} else {
				mTokenLoginLayout.setVisibility(View.VISIBLE);		
				mLoginButton.setVisibility(View.GONE);
				mSmsLayout.setVisibility(View.GONE);
				mLoginLayout.setVisibility(View.GONE);
				((TextView)findViewById(R.id.phoneNu)).setText(tokenPhone);
				TextView time=(TextView)findViewById(R.id.login_time);
				Calendar c=Calendar.getInstance();
				int hour=c.get(Calendar.HOUR_OF_DAY);
				// The branches are tried in order, and the first match wins. Hour 7 matches the
				// first branch and gets the morning text, hour 12 gets the noon text, and hours 0
				// to 2 reach the last branch with the night text.
				if(hour>2&&hour<8){
					time.setText(getString(R.string.token_login_text_morn));
				}else if(hour>=7&&hour<11){
					time.setText(getString(R.string.token_login_text_am));
				}else if(hour>=11&&hour<13){
					time.setText(getString(R.string.token_login_text5_noon));
				}else if(hour>=13&&hour<17){
					time.setText(getString(R.string.token_login_text_pm));
				}else if(hour>=17&&hour<24){
					time.setText(getString(R.string.token_login_text_night));
				}else if(hour>=0&&hour<3){
					time.setText(getString(R.string.token_login_text_night));
				}
			
			}
			mCSave = (CheckBox) findViewById(R.id.login_c_save);
			// The stored flag defaults to true, so the number is saved unless the user has turned
			// the option off. The checkbox itself is hidden.
			isCSave = pref.getBoolean("isC_Sava", true);
			mCSave.setChecked(isCSave);
			mCSave.setVisibility(View.GONE);
			mCSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
				mEditor.putBoolean("isC_Sava", isChecked);
				isCSave = isChecked;
				mEditor.commit();
						
			}
		});
			
			
			String number = pref.getString("C_Save", "");
			if (mCSave.isChecked() && !(number == null || number.equals(""))) {
				mPhoneNo.setText(number);
			}
			else if(app.getProductno() != null && !app.getProductno().equals("") 
					&& Util.isTelecomMobile(app.getProductno()))
			{
                    mPhoneNo.setText(app.getProductno());
			}
			mPhoneNo.setText(app.getProductno());
			// The number field is disabled, so the user cannot edit the number that CtwapLogin and
			// GetSmsMsg read.
			mPhoneNo.setEnabled(false);
			((TextView)findViewById(R.id.clear_login_token)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clears the saved product number, location and token. The timestamp is set to
					// the current time, the app-level token and login type are reset, and the
					// screen switches to the phone-number login.
					mEditor.putString("bestpay_productno_token", "");
					mEditor.putString("bestpay_location_token", "");
					mEditor.putString("bestpay_logintoken", "");
					mEditor.putLong("bestpay_logintoken_time", System.currentTimeMillis());
					mEditor.commit();
					
					app.setLoginToken("");
					app.setLoginType(0);
					mLoginLayout.setVisibility(View.VISIBLE);
					mTokenLoginLayout.setVisibility(View.GONE);
					mLoginButton.setTag(BUTTON_TAG_LOGIN);
					mLoginButton.setVisibility(View.VISIBLE);
					mLoginButton.setText(getString(R.string.imsi_invalid_login_sure));
				}
			});
			((Button)findViewById(R.id.token_login)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Starts the token login; the task itself sends the saved token phone and
					// location.
					LoginToken(Util.getUrl(app));
				}
			});
	}
	
	/**
	 * Returns true exactly when a non-empty "bestpay_logintoken" is saved; the stored timestamp is
	 * not read.
	 */
	private Boolean isTokenValid() {
		String loginToken = pref.getString("bestpay_logintoken", "");
		if (loginToken != null && !loginToken.equals("")) {
			return true;
		} else {
			return false;
		}		
	}
	protected void LoginToken(String url) {		
		// When there is no connection, nothing happens and no message is shown.
		if(NetworkState.isConnectForNet(this))
		{			
			mTask = new LoginToken().execute();
		}
	}

	/**
	 * Checks the number, then picks a login path. An empty number and a malformed number get the
	 * same toast. A direct CTWAP login is tried only for a number that passes
	 * Util.isTelecomMobile, an IMSI that does not start with any of the listed prefixes, a CTWAP
	 * APN id other than -1, and a connected data state. Every other case uses the SMS code.
	 */
	private void CtwapLogin() {
		
		mPhoneNumber = mPhoneNo.getText().toString();		
		if(mPhoneNumber == null || mPhoneNumber.equals(""))
		{
			CustomToast toast = new CustomToast(this, getString(R.string.get_login_sms_failed));
			toast.show(1);
		}	
		else if (!Util.isMobie(mPhoneNumber)) {
			CustomToast toast = new CustomToast(this, getString(R.string.get_login_sms_failed));
			toast.show(1);
		} 
		else if(!Util.isTelecomMobile(mPhoneNumber))
		{
			CustomToast toast = new CustomToast(this, getString(R.string.not_telecom_mobile));
			toast.show(1);
		}
		else {
			TelephonyManager phoneMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			String IMSI = phoneMgr.getSubscriberId();
			Log.i("info", "imsi=" + IMSI);
			// without a SIM id, or with a non-Telecom SIM, fall back to SMS verification
			if (IMSI == null
					|| (IMSI.startsWith("46000") || IMSI.startsWith("46001")
							|| IMSI.startsWith("46002") || IMSI.startsWith("46007"))) {
				GetSmsMsg();				
			} else {

				TelephonyManager telephonyManager = (TelephonyManager) this
						.getSystemService(Context.TELEPHONY_SERVICE);
				
				if (NetworkState.getApnId_ctwap(this) != -1
						&& telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
					// The loading dialog is shown here because loginCTWAP.onPreExecute shows none,
					// while its onPostExecute dismisses DIALOG_LOADING.
					showDialog(DIALOG_LOADING);
					mTask = new loginCTWAP().execute();

				} else {
					GetSmsMsg();
				}
			}
		}
	}
	/**
	 * Checks the number again because it re-reads the field. If the number is valid, it starts the
	 * countdown and asks the server to send a code.
	 */
	private void GetSmsMsg() 
	{
		mPhoneNumber = mPhoneNo.getText().toString();
		if(mPhoneNumber == null || mPhoneNumber.equals(""))
		{
			CustomToast toast = new CustomToast(this, getString(R.string.get_login_sms_failed));
			toast.show(1);
		}
		else if (!Util.isMobie(mPhoneNumber)) {
			CustomToast toast = new CustomToast(this, getString(R.string.get_login_sms_failed));
			toast.show(1);
		}
		else if(!Util.isTelecomMobile(mPhoneNumber))
		{
			CustomToast toast = new CustomToast(this, getString(R.string.not_telecom_mobile));
			toast.show(1);
		}
		else
		{
			// The timer starts before the request is sent, so the 60 seconds include network time.
			// On a failed request, isTimer is set false. The Timer keeps running until the next
			// request or the end of the screen, but the handler ignores its ticks.
			SmsSuccess();
			mTask=new GetSmsMsg(mPhoneNumber).execute();
		}		
	}
	/**
	 * Resets the countdown and arms isTimer. Any earlier Timer is cancelled so that two timers do
	 * not decrement the same counter, which would halve the wait. The delay is 0 and the period
	 * 1000 ms, so the first tick is immediate: the count goes from 60 to 59, and after about 60
	 * seconds it reaches 0.
	 */
	private void SmsSuccess() {
		bar_wait_count = PROGRESS_BAR_COUNT;
		isTimer = true;

		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		mTimer.schedule(new MyTask(), 0, 1000);
	}
	/**
	 * A login starts when no task exists, when the last one is no longer running, or when the
	 * running one is GetSmsMsg. So an intercepted code can log in while the code request is still
	 * pending, but a tap during another running login is ignored.
	 */
	private void login(String smsVarify, boolean isAuto) {
		if (smsVarify == null || smsVarify.equals("")) {
			new CustomToast(this, getString(R.string.check_sms_failed)).show(1);
		}
		else if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING || mTask instanceof GetSmsMsg) {
			mTask = new login(smsVarify, isAuto).execute();
			this.isAuto = isAuto;
		}
	}
	/**
	 * Posts "login.ac" with the SMS code, the number and device identifiers. On ERRORCODE "000000"
	 * it saves the token and session data and routes by ACCOUNTSTATUS; other results open an error
	 * dialog.
	 */
	private class login extends AsyncTask<Void, Void, Object> {
		private String smsVarify;
		private boolean isAuto;

		private login(String smsVarify, boolean isAuto) {
			this.smsVarify = smsVarify;
			this.isAuto = isAuto;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_LOADING);
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				// AsyncTask reuses pool threads, and Looper.prepare throws on a thread that
				// already has a Looper. The catch turns that into a log entry so the request still
				// goes ahead.
				Looper.prepare();
			} catch (RuntimeException e) {
				Log.e(TAG, e.getMessage());
			}
			String channelId = Util.getChanel(TelecomLogin.this);
			String type = "01";
			TelephonyManager phoneMgr = (TelephonyManager)TelecomLogin.this.getSystemService(Context.TELEPHONY_SERVICE);
			String IMSI = phoneMgr.getSubscriberId();
			List<NameValuePair> json_params = Util.getJsonHttpParams(
					TelecomLogin.this, "login.ac", "", "");

			json_params.add(new BasicNameValuePair("CHANNELID", channelId));
			json_params.add(new BasicNameValuePair("TYPE", type));
			json_params.add(new BasicNameValuePair("PRODUCTNO", mPhoneNumber));

			json_params.add(new BasicNameValuePair("AUTHCODE", smsVarify));
			json_params.add(new BasicNameValuePair("IMSI", IMSI));
			json_params.add(new BasicNameValuePair("IMEI", phoneMgr.getDeviceId()));
			json_params.add(new BasicNameValuePair("BTMAC", Util.getBTMac()));
			json_params.add(new BasicNameValuePair("WIFIMAC",Util.getWifiMac(TelecomLogin.this)));

			Object result;
			// Both protocol and I/O failures become the conntect_time_out string, which
			// onPostExecute compares against to detect a failed request.
			try {
				result = HttpRequest.httpRequest(
						Util.getUrl(app), json_params,
						TelecomLogin.this);
			} catch (ClientProtocolException e) {

				e.getMessage();
				result = getResources().getString(R.string.conntect_time_out);
			} catch (IOException e) {
				e.getMessage();
				result = getResources().getString(R.string.conntect_time_out);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			// This dismiss matches the showDialog in onPreExecute.
			dismissDialog(DIALOG_LOADING);
			if (!result.equals(getResources().getString(
					R.string.conntect_time_out))) {
				try {

					JSONObject jsonObject = new JSONObject((String) result);
					
					// getString throws JSONException for a missing key. Every field is read before
					// anything is written, so a response with a missing field goes to the catch
					// block and leaves the preferences and app state unchanged.
					String errorcode=jsonObject.getString("ERRORCODE");

					if ("000000".equals(jsonObject.getString("ERRORCODE"))) {
						String prno=jsonObject.getString("PRODUCTNO");
						String location=jsonObject.getString("LOCATION");
						String sessionkey=jsonObject.getString("SESSIONKEY");
						String kid=jsonObject.getString("KID");
						String publickey=jsonObject.getString("PUBLICEKEY");
						String keymod=jsonObject.getString("KEYMOD");
						jsonObject.getString("LASTLOGIN");
						jsonObject.getString("TITLE");
						jsonObject.getString("MSG");
						String logintoken=jsonObject.getString("LOGINTOKEN");
						String accountStatus = jsonObject.getString("ACCOUNTSTATUS");

						String  ready = jsonObject.getString("READY");					
						String tips = jsonObject.getString("TIPS");
						String realNameStatus = jsonObject.getString("REALNAMESTATUS");
						String isActiviation = jsonObject.getString("ISACTIVATION");
						jsonObject.getString("ISENFORCE");
						
						// The "_token" keys are what init and the LoginToken task read on later
						// launches; the "_update" keys hold the same values under other names.
						mEditor.putString("bestpay_productno_update", prno);
						mEditor.putString("bestpay_productno_token", prno);
						mEditor.putString("bestpay_location_update", location);
						mEditor.putString("bestpay_location_token", location);
						mEditor.putString("bestpay_logintoken", logintoken);
						mEditor.putLong("bestpay_logintoken_time", System.currentTimeMillis());
						mEditor.commit();
						app.setKid(kid);
						app.setKeymod(keymod);
						app.setLocation(location);
						app.setProductno(prno);
						app.setPublickey(publickey);
						app.setSessionkey(sessionkey);
						app.setLoginToken(logintoken);
						app.setLoginType(1);
						app.setRealNameStatus(realNameStatus);
						// ACCOUNTSTATUS "0" marks the account not open and opens the account-open
						// screen with READY and TIPS. "1" with ISACTIVATION "0" opens the
						// activation screen. "1" with any other value, or any other status, calls
						// LoginSuccess.
						if (accountStatus.equals("0")) {
							app.setAccountOpen(false);
						} 
						else if (accountStatus.equals("1")) {
							app.setAccountOpen(true);
						}
						if (accountStatus != null && accountStatus.equals("0")) {
							Intent intent = new Intent();
							intent.setClass(TelecomLogin.this,
									Account_TelecomOpen.class);
							intent.putExtra("openaccountready", ready);
							intent.putExtra("openaccounttips", tips);
							
							startActivity(intent);
							TelecomLogin.this.finish();
						} 
						else if (accountStatus.equals("1")){
							if (isActiviation != null && isActiviation.equals("0")) {
								Intent intent = new Intent();
								intent.setClass(TelecomLogin.this,
										Account_TelecomActivate.class);
								startActivity(intent);
								TelecomLogin.this.finish();
							}
							else{
								LoginSuccess();
							}
						} 
						else {
							LoginSuccess();
						}
					} else {						
						// For error code 010037, if an automatic wait is still active, the
						// observer is asked to read the code again with the current retry number,
						// starting at 1. The error then goes to DIALOG_SMS_ERROR, whose button
						// decides the layout using isAuto.
						if (errorcode.equals("010037")) {								
							if(isTimer)
							{
								System.out.println("-------------重试次数"+retryCount+"登录");								
								m_Smsobserver.getSmsCode(retryCount++);
							}
							mMsg = jsonObject.getString("ERRORMSG") + "("+ errorcode +")";
							TelecomLogin.this.showDialog(DIALOG_SMS_ERROR);
						} 
						else {
							
							mMsg = jsonObject.getString("ERRORMSG") + "("+ errorcode +")";
							TelecomLogin.this.showDialog(DIALOG_TIME_OUT);
						}
					}

				} 
				catch (JSONException e) {							
					e.printStackTrace();
					mMsg = getString(R.string.login_failed);
					TelecomLogin.this.showDialog(DIALOG_TIME_OUT);
				}
			}
			else {
				mMsg = getString(R.string.login_failed2);
				TelecomLogin.this.showDialog(DIALOG_TIME_OUT);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Posts "authenticateLogin.ctwap" with no code. It sends device, version and location fields.
	 * On "000000", ISSMS "00" logs in the same way as the login task. ISSMS "01" starts the
	 * countdown and the wait dialog so that an intercepted SMS, or the timeout, can continue the
	 * login. For any other ISSMS value, only the loading dialog is closed.
	 */
	private class loginCTWAP extends AsyncTask<Void, Void, Object> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();


		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				Looper.prepare();
			} catch (RuntimeException e) {
				Log.e(TAG, e.getMessage());
			}
			String channelId = Util.getChanel(TelecomLogin.this);
			String type = "01";
			
			TelephonyManager phoneMgr = (TelephonyManager) TelecomLogin.this
					.getSystemService(Context.TELEPHONY_SERVICE);
			String IMSI = phoneMgr.getSubscriberId();

			String sdk_release = android.os.Build.VERSION.RELEASE;
			String model = android.os.Build.MODEL;
			// This default is sent when the package lookup throws NameNotFoundException.
			String currentVersion = "1.0.0";
			PreferenceManager.getDefaultSharedPreferences(TelecomLogin.this);
			try {
				currentVersion = TelecomLogin.this.getPackageManager()
								.getPackageInfo(getPackageName(),PackageManager.GET_CONFIGURATIONS).versionName.toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			List<NameValuePair> json_params = Util.getJsonHttpParams(
					TelecomLogin.this, "authenticateLogin.ctwap", "", "");
			json_params.add(new BasicNameValuePair("CHANNELID", channelId));
			json_params.add(new BasicNameValuePair("TYPE", type));
			json_params.add(new BasicNameValuePair("PRODUCTNO", mPhoneNumber));
			json_params.add(new BasicNameValuePair("LOCATION", ((ApplicationVar) getApplication()).getLocation()));
			json_params.add(new BasicNameValuePair("IMSI", IMSI));
			json_params.add(new BasicNameValuePair("CURRENTVERSION",currentVersion));
			json_params.add(new BasicNameValuePair("SYSTEM", "Android"));
			json_params.add(new BasicNameValuePair("SYSVERSION",sdk_release));
			json_params.add(new BasicNameValuePair("PHONE", model));
			json_params.add(new BasicNameValuePair("IMEI", phoneMgr.getDeviceId()));
			json_params.add(new BasicNameValuePair("BTMAC", Util.getBTMac()));
			json_params.add(new BasicNameValuePair("WIFIMAC", Util.getWifiMac(TelecomLogin.this)));

			Object result;
			try {
				result = HttpRequest.httpRequest(
						Util.getUrl(app),
						json_params, TelecomLogin.this);
			} catch (ClientProtocolException e) {
				e.getMessage();
				result = getResources().getString(R.string.conntect_time_out);
			} catch (IOException e) {
				e.getMessage();
				result = getResources().getString(R.string.conntect_time_out);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			dismissDialog(DIALOG_LOADING);
			if (!result.equals(getResources().getString(
					R.string.conntect_time_out))) {
				try {

					JSONObject jsonObject = new JSONObject((String) result);
					String errorcode=jsonObject.getString("ERRORCODE");
					if ("000000".equals(jsonObject.getString("ERRORCODE"))) {
						String ISSMS=jsonObject.getString("ISSMS");
						if(ISSMS!=null&&ISSMS.equals("00"))
						{
							String prno=jsonObject.getString("PRODUCTNO");
							String location=jsonObject.getString("LOCATION");
							String sessionkey=jsonObject.getString("SESSIONKEY");
							String kid=jsonObject.getString("KID");
							String publickey=jsonObject.getString("PUBLICEKEY");
							String keymod=jsonObject.getString("KEYMOD");
							jsonObject.getString("LASTLOGIN");
							jsonObject.getString("TITLE");
							jsonObject.getString("MSG");
							String logintoken=jsonObject.getString("LOGINTOKEN");
							String accountStatus = jsonObject.getString("ACCOUNTSTATUS");

							String  ready = jsonObject.getString("READY");						
							String tips = jsonObject.getString("TIPS");
							String realNameStatus = jsonObject.getString("REALNAMESTATUS");
							String isActiviation = jsonObject.getString("ISACTIVATION");
							jsonObject.getString("ISENFORCE");

							mEditor.putString("bestpay_productno_update", prno);
							mEditor.putString("bestpay_productno_token", prno);
							mEditor.putString("bestpay_location_update", location);
							mEditor.putString("bestpay_location_token", location);
							mEditor.putString("bestpay_logintoken", logintoken);
							mEditor.putLong("bestpay_logintoken_time", System.currentTimeMillis());
							mEditor.commit();
							
							app.setKid(kid);
							app.setKeymod(keymod);
							app.setLocation(location);
							app.setProductno(prno);
							app.setPublickey(publickey);
							app.setSessionkey(sessionkey);
							app.setLoginToken(logintoken);
					        app.setRealNameStatus(realNameStatus);
							app.setLoginType(1);
							if (accountStatus.equals("0")) {
								app.setAccountOpen(false);
							} else if (accountStatus.equals("1")) {
								app.setAccountOpen(true);
							}
							if (accountStatus != null&& accountStatus.equals("0")) {
								Intent intent = new Intent();
								intent.setClass(TelecomLogin.this,
										Account_TelecomOpen.class);
								intent.putExtra("openaccountready", ready);
								intent.putExtra("openaccounttips", tips);
								startActivity(intent);
								TelecomLogin.this.finish();
							} else if (accountStatus.equals("1")){
								if (isActiviation != null && isActiviation.equals("0")) {
									Intent intent = new Intent();
									intent.setClass(TelecomLogin.this,
											Account_TelecomActivate.class);
									startActivity(intent);
									TelecomLogin.this.finish();
								}else{
									LoginSuccess();
								}
							} else {
								LoginSuccess();
							}
						}
						else if(ISSMS!=null&&ISSMS.equals("01"))
						{
							// The Timer's first tick is posted immediately, but it is handled
							// after this method returns. By then showDialog has built
							// DIALOG_LOGIN_CHECK and mLoginCheckBar.
							SmsSuccess();
							showDialog(DIALOG_LOGIN_CHECK);
						}
					} 					
					else {
						// Both error branches show DIALOG_TIME_OUT; only code 010036 also clears
						// isTimer, which stops the countdown handling for a countdown started
						// earlier.
						if (jsonObject.getString("ERRORCODE").equals("010036")) {
							mMsg = jsonObject.getString("ERRORMSG") + "("+ errorcode +")";
							TelecomLogin.this.showDialog(DIALOG_TIME_OUT);
							isTimer = false;
						} else {
							mMsg = jsonObject.getString("ERRORMSG") + "("+ errorcode +")";
							TelecomLogin.this.showDialog(DIALOG_TIME_OUT);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();

					mMsg = getString(R.string.login_failed);
					showDialog(DIALOG_TIME_OUT);
				}
			} else {
				mMsg = getString(R.string.login_failed2);
				TelecomLogin.this.showDialog(DIALOG_TIME_OUT);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Asks the server, through "sendauthcode.login", to send a code to the number, which is copied
	 * at construction. The countdown started by SmsSuccess keeps running on success. On failure,
	 * the wait dialog is closed, the error is shown and isTimer is cleared, so the handler ignores
	 * later ticks.
	 */
	private class GetSmsMsg extends AsyncTask<Void, Void, Object> {
		private String mPhoneNumber;
		public GetSmsMsg(String phoneNumber) {
			this.mPhoneNumber = phoneNumber;
		}

		@Override
		protected void onPreExecute() {
			// The wait dialog is shown here and closed by the handler, by a failure below, or at
			// the end of the countdown.
			showDialog(DIALOG_LOGIN_CHECK);
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Void... params) {
			List<NameValuePair> json_params = Util.getJsonHttpParams(TelecomLogin.this, "sendauthcode.login", "", "");
			json_params.add(new BasicNameValuePair("PRODUCTNO", mPhoneNumber));
			json_params.add(new BasicNameValuePair("LOCATION", ""));

			Object result;
			try {
				result = HttpRequest.httpRequest(
						Util.getUrl(app), json_params, TelecomLogin.this);
			} catch (ClientProtocolException e) {
				e.getMessage();
				result = getResources().getString(R.string.conntect_time_out);
			} catch (IOException e) {
				e.getMessage();
				result = getResources().getString(R.string.conntect_time_out);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			System.out.println("GetSmsMsg result = " + result);
			Log.i("info", "GetSmsMsg result = " + result);
			// Only String results are processed; any other result leaves the dialogs as they are.
			if (result instanceof String) {				
				if (!result.equals(getResources().getString(
						R.string.conntect_time_out))) {
					try {

						JSONObject jsonObject = new JSONObject((String) result);
						String errorcode=jsonObject.getString("ERRORCODE");
						if ("000000".equals(jsonObject.getString("ERRORCODE"))) {							
							
							// On success the number is remembered under "C_Save", but only when
							// the hidden checkbox is checked.
							if (mCSave.isChecked()) {
								mEditor.putString("C_Save", mPhoneNumber);
								mEditor.commit();
							}
						} else {
							
							if (jsonObject.getString("ERRORCODE").equals("010036")) {
								dismissDialog(DIALOG_LOGIN_CHECK);
								mMsg = jsonObject.getString("ERRORMSG") + "("+ errorcode +")";
								TelecomLogin.this.showDialog(DIALOG_TIME_OUT);
								isTimer=false;
							} else {
								dismissDialog(DIALOG_LOGIN_CHECK);
								mMsg = jsonObject.getString("ERRORMSG") + "("+ errorcode +")";
								TelecomLogin.this.showDialog(DIALOG_TIME_OUT);
								isTimer=false;
							}
						} 

					} 
					catch (JSONException e) {
						e.printStackTrace();
						dismissDialog(DIALOG_LOGIN_CHECK);
						mMsg = getString(R.string.get_sms_msg_failed);
						showDialog(DIALOG_TIME_OUT);
						isTimer = false;
					}
				}
				else {
					dismissDialog(DIALOG_LOGIN_CHECK);
					mMsg = getString(R.string.get_sms_msg_failed);
					TelecomLogin.this.showDialog(DIALOG_TIME_OUT);
					isTimer = false;
				}				
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Logs in with the saved token phone and location, using parameters built by ParamsList and a
	 * fixed endpoint. Success refreshes the session fields and routes by account status as the
	 * other logins do. LOGINTOKEN is not read from the response, so the saved token is kept.
	 * Failure shows DIALOG_LOGIN_TOKEN_FAILED.
	 */
	private class LoginToken extends AsyncTask<Void, Void, Object> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The first showDialog runs onCreateDialog right away, so mProgressDialog is set and
			// already showing by the next line. The check then only replaces its message.
			showDialog(DIALOG_LOADING);
			if(mProgressDialog != null)
			{				
				if(!mProgressDialog.isShowing())
				{
					mProgressDialog.setMessage(R.string.login_msg);
					mProgressDialog.show();
				}
				else{
					mProgressDialog.setMessage(R.string.login_msg);
				}
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				Looper.prepare();
			} catch (RuntimeException e) {
				Log.e(TAG, e.getMessage());
			}		

			// These are the values that an earlier successful login, or this task, saved under the
			// "_token" keys.
			String prono = pref.getString("bestpay_productno_token", "");
			String location = pref.getString("bestpay_location_token", "");	
			ParamsList param = new ParamsList();
			List<NameValuePair> loginTokenParam = param.getLoginTokenParams(TelecomLogin.this, prono , location);
			Object result;
			try {
				result = HttpRequest.httpRequest(
						"https://203.0.113.10:7091/MEPF_INF2/httppost", loginTokenParam, TelecomLogin.this);
			} catch (ClientProtocolException e) {

				e.printStackTrace();
				result = getResources().getString(R.string.conntect_time_out);
			} catch (IOException e) {
				e.printStackTrace();
				result = getResources().getString(R.string.conntect_time_out);
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			dismissDialog(DIALOG_LOADING);
			if (result instanceof String) {
				
				if (!result.equals(getResources().getString(
						R.string.conntect_time_out))) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject((String) result);						
						
						if ("000000".equals(jsonObject.getString("ERRORCODE"))) {
							String prno=jsonObject.getString("PRODUCTNO");
							String location=jsonObject.getString("LOCATION");
							String sessionkey=jsonObject.getString("SESSIONKEY");
							String kid=jsonObject.getString("KID");
							String publickey=jsonObject.getString("PUBLICEKEY");
							String keymod=jsonObject.getString("KEYMOD");
							jsonObject.getString("LASTLOGIN");
							jsonObject.getString("TITLE");
							jsonObject.getString("MSG");
							String accountStatus = jsonObject.getString("ACCOUNTSTATUS");

							String  ready = jsonObject.getString("READY");					
							String tips = jsonObject.getString("TIPS");
							String realNameStatus = jsonObject.getString("REALNAMESTATUS");
							String isActiviation = jsonObject.getString("ISACTIVATION");
							jsonObject.getString("ISENFORCE");

							mEditor.putString("bestpay_productno_update", prno);
							mEditor.putString("bestpay_productno_token", prno);
							mEditor.putString("bestpay_location_update", location);
							mEditor.putString("bestpay_location_token", location);
							mEditor.putLong("bestpay_logintoken_time", System.currentTimeMillis());
							mEditor.commit();
							app.setKid(kid);
							app.setKeymod(keymod);
							app.setLocation(location);
							app.setProductno(prno);
							app.setPublickey(publickey);
							app.setSessionkey(sessionkey);

							app.setLoginType(1);
							app.setRealNameStatus(realNameStatus);
							if (accountStatus.equals("0")) {
								app.setAccountOpen(false);
							} 
							else if (accountStatus.equals("1")) {
								app.setAccountOpen(true);
							}
							if (accountStatus != null && accountStatus.equals("0")) {
								Intent intent = new Intent();
								intent.setClass(TelecomLogin.this,
										Account_TelecomOpen.class);
								intent.putExtra("openaccountready", ready);
								intent.putExtra("openaccounttips", tips);
								
								startActivity(intent);
								TelecomLogin.this.finish();
							} 
							else if (accountStatus.equals("1")){
								if (isActiviation != null && isActiviation.equals("0")) {
									Intent intent = new Intent();
									intent.setClass(TelecomLogin.this,
											Account_TelecomActivate.class);
									startActivity(intent);
									TelecomLogin.this.finish();
								}
								else{
									LoginSuccess();
								}
							} 
							else {
								LoginSuccess();
							}
						} 
						else {
							// The text is built from the server message and code; confirming the
							// dialog clears the saved token and returns to the phone-number login.
							LoginTokenMsg = jsonObject.getString("ERRORMSG")+"("+ jsonObject.getString("ERRORCODE") +")";
							TelecomLogin.this.showDialog(DIALOG_LOGIN_TOKEN_FAILED);
						}
					} catch (JSONException e) {
						
						e.printStackTrace();
						LoginTokenMsg = getString(R.string.login_token_failed);
						TelecomLogin.this.showDialog(DIALOG_LOGIN_TOKEN_FAILED);
					}
				}
				else {
					LoginTokenMsg = getString(R.string.login_token_failed);
					TelecomLogin.this.showDialog(DIALOG_LOGIN_TOKEN_FAILED);
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Stops the countdown, cancels any running task and finishes. Callers have already stored the
	 * session data in app and the preferences.
	 */
	private void LoginSuccess() {
		isTimer = false;
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (mTask != null) {
			if (mTask.getStatus() == AsyncTask.Status.RUNNING) {
				mTask.cancel(true);
				mTask = null;
			}
		}	
		
		TelecomLogin.this.finish();
	}

	/**
	 * Android calls this once per id until removeDialog is called. The message dialogs remove
	 * themselves when confirmed, so they are rebuilt with the current text. The loading and wait
	 * dialogs are only dismissed, so the same instances, including mLoginCheckBar, are reused.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(
				TelecomLogin.this);
		switch (id) {
		
		case DIALOG_LOADING_SMS:
			final CustomProgressBarDialog.Builder builder=new CustomProgressBarDialog.Builder(this);
			LayoutInflater inflater=LayoutInflater.from(this);
			View view=inflater.inflate(R.layout.progress_login_layout, null);
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(params);
			
			builder.setContentView(view);
			return builder.create();
		case DIALOG_LOADING:
			// The instance is kept in mProgressDialog so that LoginToken.onPreExecute can change
			// its message.
			mProgressDialog = new CustomProgressBarDialog.Builder(TelecomLogin.this)
			.setTitle(R.string.note).setMessage(R.string.login_check_message).create();

			return mProgressDialog;
		case DIALOG_TIME_OUT:
			customBuilder
					.setTitle(getString(R.string.note))
					.setMessage(mMsg)
					.setPositiveButton(getString(R.string.sure),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(DIALOG_TIME_OUT);
								}
							});

			return customBuilder.create();
		case DIALOG_SMS_ERROR:
			customBuilder
			.setTitle(getString(R.string.note))
			.setMessage(mMsg)
			.setPositiveButton(getString(R.string.sure),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// After a failed manual entry, the code entry layout and the "next"
							// button are shown again. After a failed automatic login, the layout
							// is left as it is.
							if (!isAuto) { 
								mLoginLayout.setVisibility(View.GONE);
								mSmsLayout.setVisibility(View.VISIBLE);
								mLoginButton.setTag(BUTTON_TAG_NEXT);
								mLoginButton.setText(getString(R.string.login_next));
								
							}
							removeDialog(DIALOG_SMS_ERROR);
						}
					});
			return customBuilder.create();
		case DIALOG_LOGIN_TOKEN_FAILED:
			customBuilder
			.setTitle(getString(R.string.note))
			.setMessage(LoginTokenMsg)
			.setPositiveButton(R.string.sure,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// Returns to the phone-number login and clears the same saved token
							// keys as the clear link, with the timestamp set to the current time.
							mLoginLayout.setVisibility(View.VISIBLE);
							mTokenLoginLayout.setVisibility(View.GONE);
							mLoginButton.setVisibility(View.VISIBLE);
							mLoginButton.setText(getString(R.string.imsi_invalid_login_sure));
							mLoginButton.setTag(BUTTON_TAG_LOGIN);
							mEditor.putString("bestpay_productno_token", "");
							mEditor.putString("bestpay_location_token", "");
							mEditor.putString("bestpay_logintoken", "");
							mEditor.putLong("bestpay_logintoken_time", System.currentTimeMillis());
							mEditor.commit();
							app.setLoginToken("");
							app.setLoginType(0);
							removeDialog(DIALOG_LOGIN_TOKEN_FAILED);
						}
					});
			return customBuilder.create();
		default:
			return super.onCreateDialog(id);
		case DIALOG_LOGIN_CHECK:
			final CustomProgressBarDialog.Builder dilogBuilder = new CustomProgressBarDialog.Builder(TelecomLogin.this);
			LayoutInflater layout = LayoutInflater.from(TelecomLogin.this);
			View login_check = layout.inflate(R.layout.login_check, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			login_check.setLayoutParams(lp);
			
			mLoginCheckBar = (ProgressBar) login_check .findViewById(R.id.login_check_pbar);
			// The maximum is 60 to match the countdown, so progress runs from 0 to 60.
			mLoginCheckBar.setMax(PROGRESS_BAR_COUNT);
			dilogBuilder.setContentView(login_check);
			return dilogBuilder.create();					
			
		}
	}

	/**
	 * Cancels the Timer so that no ticks are posted after the screen is gone, cancels a running
	 * task and unregisters the SMS observer that was registered in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (mTask != null) {
			if (mTask.getStatus() == AsyncTask.Status.RUNNING) {
				mTask.cancel(true);
				mTask = null;
			}
		}	
		

		getContentResolver().unregisterContentObserver(m_Smsobserver);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back from the code entry layout returns to the phone-number login instead of leaving the
		// screen. In every other state, back is handled normally.
		if (keyCode == KeyEvent.KEYCODE_BACK && mSmsLayout.getVisibility()==View.VISIBLE) {
			mSmsLayout.setVisibility(View.GONE);
			mLoginLayout.setVisibility(View.VISIBLE);
			mLoginButton.setVisibility(View.VISIBLE);
			mLoginButton.setTag(BUTTON_TAG_LOGIN); 
			mLoginButton.setText(getString(R.string.imsi_invalid_login_sure));
			return true;
		} 
		else {
			return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * Runs on the Timer thread and touches no views; it only decrements the counter and posts
	 * MSG_CHANGE_BTN_COUNT for the handler to apply on the main thread.
	 */
	class MyTask extends TimerTask {
		@Override
		public void run() {

			bar_wait_count--;
			Message message = new Message();
			message.what = MSG_CHANGE_BTN_COUNT;
			message.obj = String.valueOf(bar_wait_count);
			handler.sendMessage(message);
		}
	}	
	
}
