/*
 * Runs an account-opening form: it binds the input fields, requests an SMS verification code,
 * validates the form and submits it, and lets the user pick a region from a wheel dialog. A
 * Handler on the main thread is also handed to the SMS content observer and the wheel dialog. It
 * fills the code field, stores region choices and drives a countdown that keeps the SMS button
 * disabled after a successful code request. Network calls run in AsyncTask subclasses that share
 * mMsg with onCreateDialog: each sets mMsg before showDialog, and removeDialog drops the cached
 * dialog so the next message is shown. onDestroy stops the timer, a running task and the observer.
 */
package com.evlevio.bestpayclientlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevio.bestpayclientlite.db.ReadDataBase;
import com.evlevio.bestpayclientlite.net.HttpRequest;
import com.evlevio.bestpayclientlite.ui.CustomDialog;
import com.evlevio.bestpayclientlite.ui.CustomProgressBarDialog;
import com.evlevio.bestpayclientlite.ui.CustomToast;
import com.evlevio.bestpayclientlite.ui.EditText_Clear;
import com.evlevio.bestpayclientlite.ui.WheelDialog;
import com.evlevio.bestpayclientlite.util.ApplicationVar;
import com.evlevio.bestpayclientlite.util.SmsContentObserver;
import com.evlevio.bestpayclientlite.util.Util;
import com.huateng.encrypt.PinkeyEncrypt;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {

	
	/**
	 * Order matters: the chosen index plus one becomes the IDTYPE value sent on registration, so
	 * index 0 goes out as "1" and index 8 as "9". Only index 0 turns on the ID-card number check.
	 */
	private static final String[] mSpinnerTypes = {"身份证", "护照", "军官证", "士兵证", "回乡证", "临时身份证","户口薄","警官证","台胞证"};
	private final  String PROVICE_CODE = "provicecode";
	private final  String CITY_CODE = "citycode";
	private final int DIALOG_WAINTING = 1;
	private final int DIALOG_MSG_NOTE = 2;
	private final int DIALOG_MSG_NOTE_ACTIVITY = 4;
	private final int MSG_CHANGE_BTN_COUNT = 5;
	/**
	 * Seconds left before the SMS button is usable again. MyTask counts it down from the timer
	 * thread, and the handler resets it to 60 once it reaches zero.
	 */
	private int sms_wait_count = 60;
	private String mMsg;
	private WheelDialog mWheelDialog;
	private SharedPreferences pref;
	
	
	private EditText_Clear mPhoneEdit;
	private EditText_Clear mPswEdit;
	private EditText_Clear mSmsEdit; 
	private EditText_Clear mNameEdit;
	private EditText_Clear mIDNumEdit;
	private EditText_Clear mPostNumEdit;
	private Button getSmsBtn;
	
	private Button mlocation;
	
	
	/**
	 * Fallback region codes, used only when no code is saved in preferences under PROVICE_CODE or
	 * CITY_CODE. initWheelDialog reads them, and SaveDate replaces them with the wheel selection.
	 */
	private String provinceCode = "110000";
	private String cityCode = "110100";
	private String provinceName = "重庆市";
	private String cityName = "重庆";
	int cityPosition;
    int provicePosition;
    ReadDataBase readdb;

    /**
     * Latest started network task, kept so onDestroy can cancel it if it is still running;
     * starting another task overwrites it.
     */
    private AsyncTask<Void, Void, Object> mTask;
	private SmsContentObserver m_Smsobserver;
	private boolean scrolling = false;
	/**
	 * True only while the first ID type is chosen; CheckRegister then requires Util.isIDCard to
	 * accept the number.
	 */
	private boolean isSelectIDCard = true;
	private TextView mIDTypeText;
	
	private TextView mPhoneBg;
	private TextView mSmsBg;
	private TextView mDesBg1;
	private TextView mPwdBg;
	private TextView mUserBg;
	private TextView mIDTypeBg;
	private TextView mDesBg2;
	private TextView mPostBg;

	/**
	 * IDTYPE sent to the server, as a string; "1" matches the default first entry of
	 * mSpinnerTypes.
	 */
	private String mTypeID = "1";
	/**
	 * Created as a field, so it binds to the looper of the thread that builds the activity, the
	 * main thread. This lets timer ticks from another thread update views through it.
	 */
	Handler handler = new Handler(){
    	// Dispatches by what: 19900527 puts a non-empty string from obj into the SMS field, 527
    	// copies the wheel dialog selection through SaveDate, and MSG_CHANGE_BTN_COUNT updates the
    	// countdown. Any other code is only logged.
    	@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.d("payment","payment:"+msg.what);
			switch(msg.what){
			case 19900527:
				String sms = (String) msg.obj;
				if(sms != null && !sms.equals("")){
					EditText_Clear smsEdit = (EditText_Clear)findViewById(R.id.register_sms_edit);
					smsEdit.setText(sms);
				}
				break;
			case 527:
				SaveDate();
				break;
			case MSG_CHANGE_BTN_COUNT:
				// A count at or below zero ends the countdown: the timer is stopped, the button is
				// re-enabled with its manual label, and the count is reset to 60 so the next
				// request starts fresh. Otherwise obj holds the remaining seconds, shown as the
				// button text while the button stays disabled.
				if (sms_wait_count < 0 || sms_wait_count ==0) {
					if (timer != null) {
						timer.cancel();
					}
					getSmsBtn.setEnabled(true);
					getSmsBtn.setVisibility(View.VISIBLE);
					getSmsBtn.setText(R.string.shoudong);
					sms_wait_count = 60;
				} else {
					String countText = (String) msg.obj;
					getSmsBtn.setText(countText);
					getSmsBtn.setEnabled(false);
				}
				break;
			}
		}
    };
    /**
     * Countdown timer. GetSmsMsg replaces it on each successful request and cancels the old one
     * first, so two timers from that path never tick together.
     */
    private Timer timer;
    
    
	/**
	 * Order matters: init must find the views before the hints and limits below are applied, and
	 * initListener needs mIDTypeText from init. The region wheel is loaded last, in the
	 * background.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	setContentView(R.layout.register);
	pref = PreferenceManager.getDefaultSharedPreferences(this);
	
	/**监听短信变化*/
	m_Smsobserver = new SmsContentObserver(handler, this, "1069000000000");
	// Watches the whole SMS provider, descendants included, and reports through handler. It is
	// unregistered in onDestroy so the observer does not outlive the activity.
	getContentResolver().registerContentObserver(Uri.parse("content://sms/"),
			true, m_Smsobserver);
	
	init();
	//初始化定义输入框
	mPhoneEdit.setHint(getString(R.string.str_phonenum));
	mPhoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
	mPhoneEdit.setMaxLength(11);
	mSmsEdit.setHint(getString(R.string.str_verificationcode));
	mSmsEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
	mSmsEdit.setMaxLength(6);
	mPswEdit.setHint(getString(R.string.str_pwd));
	mPswEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
	mPswEdit.setViewPassword(false);
	mPswEdit.setMaxLength(20);
	mNameEdit.setHint(getString(R.string.str_realname));
	mIDNumEdit.setHint(getString(R.string.str_idtype));
	mIDNumEdit.setMaxLength(18);
	mPostNumEdit.setHint(getString(R.string.str_postnum));
	mPostNumEdit.setInputType(InputType.TYPE_CLASS_PHONE);
	mPostNumEdit.setMaxLength(11);
	initListener();
	new initWheelDialog().execute();
	}
	
	private void  initListener(){
		final TextView mAgree = (TextView)findViewById(R.id.register_accout_agree_content);
		mAgree.setOnClickListener(new View.OnClickListener() {
			// Opens the agreement page in the help web view, passing the page name under the
			// WEBVIEW key.
			@Override
			public void onClick(View v) {
				Intent  intentNotice = new Intent(RegisterActivity.this,  More_HelpWebView.class);
				Bundle bundle = new Bundle();
				bundle.putString("WEBVIEW", "BIBestpay_openAccountAgree.html");
				intentNotice.putExtras(bundle); 
				startActivity(intentNotice); 
			}
		});
		
		mIDTypeText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				  AlertDialog.Builder IDTypeBuilder=new AlertDialog.Builder(RegisterActivity.this);   
				  IDTypeBuilder.setTitle("请选择证件类型：").
				  setItems(mSpinnerTypes, new DialogInterface.OnClickListener(){
					  // which is the tapped index in mSpinnerTypes. For example, tapping the
					  // fourth entry sets the label, sets mTypeID to "4" and turns the ID-card
					  // check off. Index 5 loads the temporary-ID text into every background view,
					  // and all other indices load the general text. The type background is hidden
					  // in each case.
					  @Override
					  public void onClick(DialogInterface dialog, int which) {
								  mIDTypeText.setText(mSpinnerTypes[which]);
								  mTypeID = (which+1)+"";
								  if(which == 0){
									  isSelectIDCard = true;
								  }else{
									  isSelectIDCard = false;
								  }
								  if(which == 1){
									  mPhoneBg.setText(getString(R.string.telecom_open_id_type));
									  mSmsBg.setText(getString(R.string.telecom_open_id_type));
									  mDesBg1.setText(getString(R.string.telecom_open_id_type));
									  mPwdBg.setText(getString(R.string.telecom_open_id_type));
									  mUserBg.setText(getString(R.string.telecom_open_id_type));
									  mIDTypeBg.setText(getString(R.string.telecom_open_id_type));
									  mIDTypeBg.setVisibility(View.INVISIBLE);
									  mDesBg2.setText(getString(R.string.telecom_open_id_type));
									  mPostBg.setText(getString(R.string.telecom_open_id_type));
								  }else if(which == 5){
									  mPhoneBg.setText(getString(R.string.telecom_open_temporary_id_type));
									  mSmsBg.setText(getString(R.string.telecom_open_temporary_id_type));
									  mDesBg1.setText(getString(R.string.telecom_open_temporary_id_type));
									  mPwdBg.setText(getString(R.string.telecom_open_temporary_id_type));
									  mUserBg.setText(getString(R.string.telecom_open_temporary_id_type));
									  mIDTypeBg.setText(getString(R.string.telecom_open_temporary_id_type));
									  mIDTypeBg.setVisibility(View.INVISIBLE);
									  mDesBg2.setText(getString(R.string.telecom_open_temporary_id_type));
									  mPostBg.setText(getString(R.string.telecom_open_temporary_id_type));
								  }else{
									  mPhoneBg.setText(getString(R.string.telecom_open_id_type));
									  mSmsBg.setText(getString(R.string.telecom_open_id_type));
									  mDesBg1.setText(getString(R.string.telecom_open_id_type));
									  mPwdBg.setText(getString(R.string.telecom_open_id_type));
									  mUserBg.setText(getString(R.string.telecom_open_id_type));
									  mIDTypeBg.setText(getString(R.string.telecom_open_id_type));
									  mIDTypeBg.setVisibility(View.INVISIBLE);
									  mDesBg2.setText(getString(R.string.telecom_open_id_type));
									  mPostBg.setText(getString(R.string.telecom_open_id_type));
								  }
					  }
				  });
				  AlertDialog IDTypealertDialog=IDTypeBuilder.create();
				  IDTypealertDialog.show();	
			}
		});
		
		
	}
	
	
	/**
	 * Called only after mWheelDialog.init returned true. It builds the dialog, looks up names for
	 * the current codes (element 0 as province, element 1 as city) and shows both on the region
	 * button.
	 */
	private void CreateWheelDialog(){
		mWheelDialog.CreateDialog();
		String [] name = mWheelDialog.getCountryName(provinceCode,cityCode);
		provinceName = name[0];
		cityName = name[1];
		mlocation.setText(provinceName+" "+cityName);
	}
	
	/**
	 * Binds views and click handlers, so it must run after setContentView. The region button's
	 * listener relies on mWheelDialog, which initWheelDialog builds.
	 */
	private void init(){
		mPhoneEdit = (EditText_Clear)findViewById(R.id.register_account_edit);
		mPswEdit = (EditText_Clear)findViewById(R.id.register_account_password);
		mSmsEdit = (EditText_Clear)findViewById(R.id.register_sms_edit);
		mNameEdit =(EditText_Clear)findViewById(R.id.register_account_username);
		mIDNumEdit =(EditText_Clear)findViewById(R.id.register_account_id_num);
		mPostNumEdit =(EditText_Clear)findViewById(R.id.register_account_post_num);
		mIDTypeText = (TextView)findViewById(R.id.register_account_id_type);
		mPhoneBg = (TextView)findViewById(R.id.register_account_edit_bg);
		mSmsBg = (TextView)findViewById(R.id.register_sms_edit_bg);
		mDesBg1 = (TextView)findViewById(R.id.register_others_desc_bg);
		mPwdBg = (TextView)findViewById(R.id.register_password_bg);
		mUserBg = (TextView)findViewById(R.id.register_username_bg);
		mIDTypeBg = (TextView)findViewById(R.id.register_account_id_type_bg);
		mDesBg2 = (TextView)findViewById(R.id.register_secret_bg);
		mPostBg = (TextView)findViewById(R.id.register_post_bg);
		getSmsBtn =((Button)findViewById(R.id.register_sms_shoudong_btn));
		// The region button has no id in the layout: it goes just above the submit button.
		mlocation = new Button(this);
		mlocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWheelDialog.show();
			}
		});
		View sure = findViewById(R.id.register_account_sure);
		((ViewGroup)sure.getParent()).addView(mlocation, ((ViewGroup)sure.getParent()).indexOfChild(sure));
		getSmsBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GetSmsMsg();
			}
		});
		
		((Button)findViewById(R.id.register_account_sure)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckRegister();
			}
		});
	}
	
	
	/**
	 * Checks fields in a fixed order and stops at the first failure with a toast: phone, password
	 * present, password format, name present, name lawful, ID number present, ID-card format when
	 * needed, SMS code present, then the agreement box. The referrer number is not checked and is
	 * sent as entered. A Register task starts only when every check passes.
	 */
	private void CheckRegister(){
		String account = mPhoneEdit.getText();
		String password = mPswEdit.getText();
		String userName = ((EditText_Clear)findViewById(R.id.register_account_username)).getText();
		String idNum = ((EditText_Clear)findViewById(R.id.register_account_id_num)).getText();
		String postNum = ((EditText_Clear)findViewById(R.id.register_account_post_num)).getText();
		String sms = ((EditText_Clear) findViewById(R.id.register_sms_edit)).getText();
		if(account != null && !account.equals("") && Util.isMobie(account)){
			if(password != null && !password.equals("")){
				
				//校验密码
				Pattern p = Pattern.compile("[0-9a-z-_]{6,20}");
				Matcher m = p.matcher(password);
				boolean b = m.matches();
				if(!b){
					CustomToast toast=new CustomToast(RegisterActivity.this, getString(R.string.check_password_failed2));
					toast.show(Toast.LENGTH_LONG);
				}else{
				
				if(userName != null && !userName.equals("")){
					if(!Util.isLawfulName(userName)){
						CustomToast toast=new CustomToast(RegisterActivity.this, getString(R.string.check_username_failed));
						toast.show(Toast.LENGTH_LONG);
					}else{
					if(idNum != null && !idNum.equals("")){
						// Any ID type other than the first skips the format check, so only
						// presence is required.
						if(!isSelectIDCard || Util.isIDCard(idNum)){
							if(sms != null && !sms.equals("")){
									System.out.println("code 省份 = "+provinceCode+"； 城市 = "+cityCode);
									if(((CheckBox)findViewById(R.id.register_account_agree)).isChecked()){
										mTask = new Register(account, password, userName, idNum, postNum, sms).execute();
								}else{
									CustomToast toast=new CustomToast(RegisterActivity.this, getString(R.string.check_agree_failed));
									toast.show(Toast.LENGTH_LONG);
								}
							}else{
								CustomToast toast=new CustomToast(RegisterActivity.this, getString(R.string.check_sms_failed));
								toast.show(Toast.LENGTH_LONG);
							}
						}else{
							CustomToast toast=new CustomToast(RegisterActivity.this, getString(R.string.check_idnum_failed));
							toast.show(Toast.LENGTH_LONG);
						}
					}else{
						CustomToast toast=new CustomToast(this, getString(R.string.check_idnum_failed));
						toast.show(Toast.LENGTH_LONG);
					}
					}
				}else{
					CustomToast toast=new CustomToast(RegisterActivity.this, getString(R.string.check_username_failed));
					toast.show(Toast.LENGTH_LONG);

				}
			}
			}else{
				CustomToast toast=new CustomToast(RegisterActivity.this, getString(R.string.check_password_failed));
				toast.show(Toast.LENGTH_LONG);
			}
		}else{
			CustomToast toast=new CustomToast(RegisterActivity.this, getString(R.string.check_account_failed));
			toast.show(Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * Shows the plain note dialog with the text of the given string resource.
	 */
	private void showDia(int id){
		mMsg = getString(id);
		showDialog(DIALOG_MSG_NOTE);
	}
	
   /**
    * Needs a phone number that Util.isMobie accepts. Numbers that Util.isTelecomMobile accepts get
    * a separate toast and no request.
    */
   private void GetSmsMsg(){
	   String account = mPhoneEdit.getText();
	   if(account != null && !account.equals("") && Util.isMobie(account)){
		   if(!Util.isTelecomMobile(account)){
			   mTask =new GetSmsMsg(account).execute();
		   }else{
			   CustomToast toast=new CustomToast(RegisterActivity.this, getString(R.string.check_account_failed2));
			   toast.show(Toast.LENGTH_LONG);
		   }
   	   }else{
   		   CustomToast toast=new CustomToast(RegisterActivity.this, getString(R.string.check_account_failed));
   		   toast.show(Toast.LENGTH_LONG);
   	   }
   }
    /**
     * Builds dialogs for showDialog, taking the text from mMsg at creation time. The platform
     * caches dialogs by id, so callers use removeDialog afterwards and a later showDialog rebuilds
     * the dialog with the current mMsg.
     */
    @Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog = null;
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		switch(id){
		case DIALOG_WAINTING:
			CustomProgressBarDialog.Builder   progressBuilder= new CustomProgressBarDialog.Builder(this);
			progressBuilder.setTitle(getString(R.string.note))
						.setMessage(mMsg)
						.setCancel(true);
			dialog = progressBuilder.create();
		break;
		case DIALOG_MSG_NOTE:
			customBuilder.setTitle(getString(R.string.note))
			.setMessage(mMsg)
			.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {  
					removeDialog(DIALOG_MSG_NOTE); 
				}
			});
			dialog = customBuilder.create();
		break;
		// Used after a successful registration: confirming closes the activity as well as the
		// dialog.
		case DIALOG_MSG_NOTE_ACTIVITY:
			customBuilder.setTitle(getString(R.string.note))
			.setMessage(mMsg)
			.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					finish();
					removeDialog(DIALOG_MSG_NOTE_ACTIVITY); 
				}
			});
			dialog = customBuilder.create();
		break;
		}
		return dialog;
	}
 
 /**
  * Runs on the timer's own thread each second, so it only decrements the count and posts it to
  * handler; views change on the main thread. Starting from 60, the 60th tick posts 0 and ends the
  * countdown, about 60 seconds after the 100 ms initial delay.
  */
 class MyTask extends TimerTask {
		@Override
		public void run() {
			sms_wait_count--;
			Message m = new Message();
			m.what = MSG_CHANGE_BTN_COUNT;
			m.obj = String.valueOf(sms_wait_count);

			handler.sendMessage(m);
		}
	}
    
    
    /**
     * 获取短信验证码的异步任务
     *
     */
    private class GetSmsMsg extends AsyncTask<Void, Void, Object>{

    	String phoneNum;
    	ApplicationVar app;
    	/**
    	 * The application object is cast to ApplicationVar here, on the thread that creates the
    	 * task.
    	 */
    	private GetSmsMsg(String phoneNum){
    		this.phoneNum = phoneNum;
    		app = (ApplicationVar) getApplication();
    	}
    	/**
    	 * Sets the waiting text before showing the progress dialog, because onCreateDialog reads
    	 * mMsg.
    	 */
    	@Override
    	protected void onPreExecute() {
    		mMsg = getString(R.string.get_sms_msg);
    		showDialog(DIALOG_WAINTING);
    		super.onPreExecute();
    	}
    	
		/**
		 * Builds the common parameters through Util.getJsonHttpParams, adds the phone number and
		 * an empty location, and posts them. Both exception types become the timeout string, which
		 * onPostExecute compares against to detect failure.
		 */
		@Override
		protected Object doInBackground(Void... params) {
			 List<NameValuePair> json_params = Util.getJsonHttpParams(RegisterActivity.this,"sendauthcode.openbestpay","","");
			json_params.add(new BasicNameValuePair("PRODUCTNO", phoneNum));
			json_params.add(new BasicNameValuePair("LOCATION", ""));
			String result;
			try {
				result = HttpRequest.httpRequest("https://203.0.113.10:7091/MEPF_INF2/httppost", json_params,RegisterActivity.this);
			} catch (ClientProtocolException e) {
				e.getMessage();
				result = getResources().getString(R.string.conntect_time_out);
			} catch (IOException e) {
				e.getMessage();
				result = getResources().getString(R.string.conntect_time_out);
			}
			return result;
		}
		
		/**
		 * Removes the progress dialog, then picks the note text. ERRORCODE "000000" means the code
		 * was sent and starts the countdown; any other code shows the server message followed by
		 * the code in parentheses. Unparseable JSON or the timeout string gives the failure text.
		 * A non-String result, null included, skips all of this, and the note shows mMsg as last
		 * set.
		 */
		@Override
		protected void onPostExecute(Object result) {
			removeDialog(DIALOG_WAINTING);
			if(result instanceof String){
				if(!result.equals(getResources().getString(R.string.conntect_time_out))){
					try {
						JSONObject jsonObject = new JSONObject((String)result);
						if("000000".equals(jsonObject.getString("ERRORCODE"))){
							mMsg = getString(R.string.get_sms_msg_succes);
							if (timer != null) {
								timer.cancel();
							}
							timer = new Timer();
							// The first tick comes after 100 ms, then one per second.
							timer.schedule(new MyTask(), 100, 1000);
						}else{
							mMsg = jsonObject.getString("ERRORMSG")+"("+jsonObject.getString("ERRORCODE")+")";
						}
					} catch (JSONException e) {
						mMsg = getString(R.string.get_sms_msg_failed);
					}
					
				}else{
					mMsg = getString(R.string.get_sms_msg_failed);
				}
			}
			showDialog(DIALOG_MSG_NOTE);
			super.onPostExecute(result);
		}
    }
    
    
    /**
     * 注册异步任务
     *
     */
    private class Register extends AsyncTask<Void, Void, Object>{

		String phoneNum;
		String password;
		String userName;
		String idNum;
		String postNum;
		String sms;
		ApplicationVar app;
		
		/**
		 * These values are captured when CheckRegister validates them. ID type and region are read
		 * from the activity later, when the request is built.
		 */
		public Register(String phoneNum, String password, String userName,
				String idNum, String postNum, String sms) {
			super();
			this.phoneNum = phoneNum;
			this.password = password;
			this.userName = userName;
			this.idNum = idNum;
			this.postNum = postNum;
			this.sms = sms;
		}

		/**
		 * app must be set here because doInBackground uses it, and AsyncTask always runs
		 * onPreExecute first.
		 */
		@Override
		protected void onPreExecute() {
			mMsg = getString(R.string.register_msg);
			showDialog(DIALOG_WAINTING);
			 app = (ApplicationVar) getApplication();
			super.onPreExecute();
		}
		@Override
		protected Object doInBackground(Void... params) {
			 List<NameValuePair> json_params = Util.getJsonHttpParams(RegisterActivity.this,"openaccount.other","","");
			json_params.add(new BasicNameValuePair("PRODUCTNO", phoneNum));
			json_params.add(new BasicNameValuePair("AUTHCODE", sms));
			// The password is sent only in encrypted form, using the key values and key id held by
			// the application object.
			PinkeyEncrypt key = new PinkeyEncrypt();
			json_params.add(new BasicNameValuePair("LOGINPASSWORD", key.encryptLoginPwd(password, "", app.getPublickey(), app.getKeymod())));
			json_params.add(new BasicNameValuePair("KID", app.getKid()));
			json_params.add(new BasicNameValuePair("USERNAME", userName));
			json_params.add(new BasicNameValuePair("IDTYPE", mTypeID));
			json_params.add(new BasicNameValuePair("IDNO", idNum));
			json_params.add(new BasicNameValuePair("AREACODE", provinceCode));
			json_params.add(new BasicNameValuePair("CITYCODE", cityCode));
			json_params.add(new BasicNameValuePair("REFERENCE", postNum));
			String result;
			try {
				result = HttpRequest.httpRequest("https://203.0.113.10:7091/MEPF_INF2/httppost", json_params,RegisterActivity.this);
			} catch (ClientProtocolException e) {
				e.getMessage();
				result = getResources().getString(R.string.conntect_time_out);
			} catch (IOException e) {
				e.getMessage();
				result = getResources().getString(R.string.conntect_time_out);
			}
			return result;
		}
		
		/**
		 * Follows the same response rules as the SMS request. Success shows the note that closes
		 * the activity, and every failure shows the plain note.
		 */
		@Override
		protected void onPostExecute(Object result) {
			System.out.println("注册结果 result = "+result);
			removeDialog(DIALOG_WAINTING);
			if(result instanceof String){
				if(!result.equals(getResources().getString(R.string.conntect_time_out))){
					try {
						JSONObject jsonObject = new JSONObject((String)result);
						if("000000".equals(jsonObject.getString("ERRORCODE"))){
							mMsg = getString(R.string.register_success);
							showDialog(DIALOG_MSG_NOTE_ACTIVITY);
						}else{
							mMsg = jsonObject.getString("ERRORMSG")+"("+jsonObject.getString("ERRORCODE")+")";
							showDialog(DIALOG_MSG_NOTE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mMsg = getString(R.string.get_sms_msg_failed);
						showDialog(DIALOG_MSG_NOTE);
					}
				}else{
					mMsg = getString(R.string.get_sms_msg_failed);
					showDialog(DIALOG_MSG_NOTE);
				}
			}
			super.onPostExecute(result);
		}
    }
    
    /**
	 * 初始化对话框
	 *
	 */
	private class initWheelDialog extends AsyncTask<Void, Void, Boolean>{
		/**
		 * Loads the region wheel. Reading saved codes and building the dialog happen on the main
		 * thread, and the data load runs in the background. The button label is set only if the
		 * load returned true; otherwise the button keeps whatever text it had.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mMsg = getString(R.string.init_dialog_note);
			provinceCode = pref.getString(PROVICE_CODE, provinceCode);
			cityCode = pref.getString(CITY_CODE, cityCode);
			mWheelDialog = new WheelDialog(RegisterActivity.this,handler,provinceCode,cityCode);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return mWheelDialog.init();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				CreateWheelDialog();
			}
			super.onPostExecute(result);
		}
	}
    
    
    /**
     * 保存数据
     */
    private void SaveDate(){
    	// Takes the wheel's current selection as the region used for registration; a blank city
    	// name shows only the province.
    	String countryN = mWheelDialog.getCountryName();
    	String cityN = mWheelDialog.getCityName();
    	provinceCode = mWheelDialog.getCountryCode();
		cityCode = mWheelDialog.getCityCode();
		if(cityN != null && !cityN.equals("")){
			mlocation.setText(countryN+" "+cityN);
		}else{
			mlocation.setText(countryN);
		}
    }
	
	/**
	 * Stops the countdown, cancels the task only if it is still running, and unregisters the SMS
	 * observer registered in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
		if(mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING){
			mTask.cancel(true);
			mTask = null;
		}
		getContentResolver().unregisterContentObserver(m_Smsobserver);
	}
	
	
}
