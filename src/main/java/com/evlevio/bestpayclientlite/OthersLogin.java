/*
 * Logs a user in with a mobile number and password through a background HTTP request, then stores
 * the session values the server returns. onCreate reads the login type, and init links two "save"
 * checkboxes to shared preferences and prefills the number and, when one was saved, the password.
 * The login button runs the Login_G method, which checks the input and starts the Login_G task.
 * Its background step builds and sends the request. Its UI-thread step parses the JSON reply,
 * updates ApplicationVar and preferences, and either finishes the activity or shows the message
 * dialog built by onCreateDialog.
 */
package com.evlevio.bestpayclientlite;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.evlevio.bestpayclient.lib.BestpayJNI;
import com.evlevio.bestpayclientlite.net.HttpRequest;
import com.evlevio.bestpayclientlite.ui.CustomDialog;
import com.evlevio.bestpayclientlite.ui.CustomProgressBarDialog;
import com.evlevio.bestpayclientlite.ui.CustomToast;
import com.evlevio.bestpayclientlite.util.ApplicationVar;
import com.evlevio.bestpayclientlite.util.Log;
import com.evlevio.bestpayclientlite.util.Util;
import com.huateng.encrypt.PinkeyEncrypt;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OthersLogin extends Activity{
	private EditText mAccountEdit;
	private EditText mPswEdit;
	private CheckBox mGSaveAccount;
	private CheckBox mGSavePsw;
	private SharedPreferences pref;
	private SharedPreferences.Editor mEditor;
	/**
	 * Despite its name, this dialog shows whatever failure text is in mMsg. mMsg must be set
	 * before showDialog, because onCreateDialog reads it while building the dialog.
	 */
	private final int DIALOG_TIME_OUT = 1;
	private static final int DIALOG_LOADING = 2;
	private String mMsg;
	/**
	 * The task is kept so that onDestroy can cancel a login still in flight.
	 */
	private AsyncTask<Void, Void, Object> mTask;
	private static final String TAG = "com.evlevio.bestpayclient.OthersLogin";
	/**
	 * These mirror the checkboxes and are read once login succeeds, to decide whether the account
	 * and password get stored.
	 */
	private Boolean isGSaveAcc;
	private Boolean isGSavePsw;
	protected ApplicationVar app;
	protected int mLoginType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_others);
		app = (ApplicationVar) getApplication();
		pref = PreferenceManager
		.getDefaultSharedPreferences(this)	;
		mEditor = pref.edit();
		Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // mLoginType stays 0 when the intent carries no extras.
            mLoginType = extras.getInt("login_type");
        } 
		init();
	}
	private void init(){
		mAccountEdit =(EditText)findViewById(R.id.login_bestpay_account_edit);
		mPswEdit = (EditText)findViewById(R.id.login_bestpay_password_edit);
		mGSaveAccount = (CheckBox)findViewById(R.id.login_g_save_account);
		mGSavePsw = (CheckBox)findViewById(R.id.login_g_save_password);
		// Both keys default to true on first run, and the listeners below must write the same key
		// spellings.
		isGSaveAcc = pref.getBoolean("isSava_Acc", true);
		isGSavePsw = pref.getBoolean("isSave_Psw", true);
		mGSaveAccount.setChecked(isGSaveAcc);
		mGSavePsw.setChecked(isGSavePsw);
		mGSaveAccount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mEditor.putBoolean("isSava_Acc", isChecked);
				isGSaveAcc = isChecked;
				// Unchecking "save account" also unchecks "save password". This keeps the rule
				// that a saved password always comes with a saved account. setChecked fires the
				// other listener too, which writes the same value.
				if(!isChecked && mGSavePsw.isChecked()){
					mGSavePsw.setChecked(false);
					mEditor.putBoolean("isSave_Psw", false);
				}
				
				mEditor.commit();
			}

		});
		mGSavePsw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mEditor.putBoolean("isSave_Psw", isChecked);
				isGSavePsw = isChecked;
				// This is the mirror of the rule above: checking "save password" forces "save
				// account" on.
				if(isChecked && !mGSaveAccount.isChecked()){
					mGSaveAccount.setChecked(true);
					mEditor.putBoolean("isSava_Acc", true);
				}
				mEditor.commit();
			}

		});
		mAccountEdit.setText(app.getProductno());
		// The number comes from ApplicationVar and cannot be edited, so only the password is
		// typed.
		mAccountEdit.setEnabled(false);
		// The stored password is decoded only when the saved account equals the order bean's
		// product number. An empty stored password leaves the field blank.
		if(mGSavePsw.isChecked() && app.getOrderBean().getProductno().equals(pref.getString("G_Save_Acc", ""))){
			String psw = pref.getString("G_Save_Psw", "");
			BestpayJNI jni=new BestpayJNI();
			if(!psw.equals("")){
				mPswEdit.setText(jni.bestpayPasswordDecode(psw));

			}
				
		}
		Button button = (Button) findViewById(R.id.login_button);
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Login_G();
			}
    		
    	});
			
		}
	 private void Login_G(){
		 String account = mAccountEdit.getText().toString();
			String password = mPswEdit.getText().toString();
			// The checks run in order: empty account, empty password, a number Util.isMobie
			// rejects, then a number Util.isTelecomMobile accepts. Each failure shows a toast and
			// returns without sending any request.
			if (null == account || account.equals("")) {
				CustomToast mToast = new CustomToast(this,
						getString(R.string.login_check_account_failed));
				mToast.show(1);
				return;
			} else {
				if (null == password || password.equals("")) {
					CustomToast mToast = new CustomToast(this,
							getString(R.string.login_check_psw_failed));
					mToast.show(1);
					return;
				} else {
					if (!Util.isMobie(account)) {
						CustomToast mToast = new CustomToast(this,
								getString(R.string.get_login_sms_failed));
						mToast.show(1);
						return;
					} else {
						if(Util.isTelecomMobile(account)){
							CustomToast mToast = new CustomToast(this,
								getString(R.string.is_telecom_mobile));
							mToast.show(1);
							return;
						}
						Log.setLogLevel(5);
						Log.i("info", "productno=" + account);
						mTask=new Login_G(account,password).execute();
					}
				}
			}
	 }
	 private void LoginSuccess() {
			finish();
		}
	 /*
		 * 异网登录
		 */

		private class Login_G extends AsyncTask<Void, Void, Object> {
			String account;
			String password;
			
			private Login_G(String account,String password){
				this.account=account;
				this.password=password;
				// The loading dialog is shown from the constructor, on the UI thread, before any
				// background work starts. onPostExecute dismisses it.
				showDialog(DIALOG_LOADING);
			}
				

		@Override
		protected Object doInBackground(Void... params) {
	    	try{
	    		// Looper.prepare throws if the pooled worker thread already has a looper, as on a
	    		// second login. That exception is caught so the request still proceeds.
	    		Looper.prepare();
	    	}catch(RuntimeException e){
	    		Log.e(TAG,e.getMessage());
	    	}
			String result = "";
			 TelephonyManager telephonyManager = 
			 (TelephonyManager)getSystemService(TELEPHONY_SERVICE); 
			  String mobileSubscriberId = telephonyManager.getSubscriberId();
			  // The subscriber id is sent only when it is exactly 15 numeric digits. Otherwise a
			  // fixed fallback value goes in the IMSI field.
			  if(mobileSubscriberId==null||mobileSubscriberId.equals("")||!Util.isNumeric(mobileSubscriberId)||mobileSubscriberId.length()!=15){
				  mobileSubscriberId="46003";
			  }
			List<NameValuePair> json_params = Util.getJsonHttpParams(
					OthersLogin.this, "login.pw", "", "");
			json_params.add(new BasicNameValuePair("CHANNELID",
					Util.getChanel(OthersLogin.this)));
			json_params.add(new BasicNameValuePair("PRODUCTNO", account));
			PinkeyEncrypt key = new PinkeyEncrypt();
			// The password is encrypted with the public key and modulus held in ApplicationVar, so
			// these must already be set when login starts.
			json_params.add(new BasicNameValuePair(
					"LOGINPASSWORD", key.encryptLoginPwd(password, "",
							app.getPublickey(), app.getKeymod())));
			Log.setLogLevel(5);
			Log.i("info", "account=" + account);
			json_params.add(new BasicNameValuePair("KID", app.getKid()));
			json_params.add(new BasicNameValuePair("IMSI",mobileSubscriberId));
			json_params.add(new BasicNameValuePair("IMEI",
					telephonyManager.getDeviceId()));
			json_params.add(new BasicNameValuePair("BTMAC",
					Util.getBTMac()));
			json_params.add(new BasicNameValuePair("WIFIMAC",
					Util.getWifiMac(OthersLogin.this)));
			// Both kinds of network failure are turned into the conntect_time_out string.
			// onPostExecute spots the failure by comparing against that same text.
			try {
				result = HttpRequest.httpRequest(
						"https://203.0.113.10:7091/MEPF_INF2/httppost", json_params,
						OthersLogin.this);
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
			System.out.println(" 异网登录 的result = " + result);
			dismissDialog(DIALOG_LOADING);
			// The background step always returns a String, so this branch always runs.
			if (result instanceof String) {
				if (result.equals(getResources().getString(
						R.string.conntect_time_out))) {
					mMsg = getString(R.string.login_failed2);
					showDialog(DIALOG_TIME_OUT);
				} else {
					try {
						JSONObject jsonObject = new JSONObject((String) result);
						String errorcode = jsonObject.getString("ERRORCODE");
						// "000000" marks success. Any missing key below, including LASTLOGIN,
						// throws JSONException and falls into the generic login_failed message.
						if (errorcode.equals("000000")) {
							String prno = jsonObject.getString("PRODUCTNO");
							String location = jsonObject.getString("LOCATION");
							String sessionkey = jsonObject.getString("SESSIONKEY");
							String kid = jsonObject.getString("KID");
							String publickey = jsonObject
									.getString("PUBLICEKEY");
							String keymod=jsonObject.getString("KEYMOD");
							jsonObject.getString("LASTLOGIN");
							// Product number and location are kept in preferences as well as in
							// ApplicationVar. The session key, KID and public key live only in
							// ApplicationVar.
							mEditor.putString("bestpay_productno_update", prno);
							mEditor.putString("bestpay_location_update", location);

							mEditor.commit();
							app.setKid(kid);
							app.setKeymod(keymod);
							app.setLocation(location);
							app.setProductno(prno);
							app.setPublickey(publickey);
							app.setSessionkey(sessionkey);
							app.setLoginType(2);

							// With "save password" on, both account and encoded password are
							// stored; with only "save account", just the account. With neither,
							// earlier saved values are left as they were.
							if (isGSavePsw) {
								mEditor.putString("G_Save_Acc", account);
								BestpayJNI jni=new BestpayJNI();
								mEditor.putString("G_Save_Psw", jni.bestpayPasswordEncode(password));
							}else if (isGSaveAcc)
								mEditor.putString("G_Save_Acc", account);
							mEditor.commit();
							LoginSuccess();
							
						} else {
							// The server message carries its code in parentheses, for example
							// "message(123456)".
							mMsg = jsonObject.getString("ERRORMSG") + "("
									+ errorcode + ")";
							showDialog(DIALOG_TIME_OUT);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mMsg = getString(R.string.login_failed);
						showDialog(DIALOG_TIME_OUT);
					}
				}

			}

			super.onPostExecute(result);
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		switch (id) {
		case DIALOG_TIME_OUT:
			DialogInterface.OnClickListener sureListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// removeDialog discards the cached dialog, so the next
					// showDialog(DIALOG_TIME_OUT) builds a new one with the current mMsg.
					// Dismissing alone would reuse the old text.
					removeDialog(DIALOG_TIME_OUT);
				}
			};
			customBuilder.setTitle(getString(R.string.note)).setMessage(mMsg)
					.setPositiveButton(getString(R.string.sure),
							sureListener);
			dialog = customBuilder.create();
			break;
		case DIALOG_LOADING:
			CustomProgressBarDialog.Builder mBuilder = new CustomProgressBarDialog.Builder(
					this);
			mBuilder.setTitle(R.string.note).setMessage(
					R.string.login_check_message);
			dialog = mBuilder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Only a running task is cancelled. Once cancelled, AsyncTask skips onPostExecute, so no
		// dialog is touched after the activity is gone.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			// 既然界面已经销毁了，就不要在跑后台线程了
			mTask.cancel(true);
			mTask = null;
		}
	}
}
