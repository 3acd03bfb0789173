/*
 * Runs the telecom account-opening screen. onCreate reads the number from preferences and a
 * readiness code from the intent; when the intent carries no code, it asks the server through
 * checkAccountInfos. The code, kept in isCRM, picks the form. With "1" the name and ID fields are
 * locked and filled by CRMGetPersonInfo, and SendConfirmMsg submits. With "2" the user types them
 * and NOTCRMOpenAccount submits. Each request runs in an AsyncTask held in task, shows a waiting
 * dialog and reports through dialogs built in onCreateDialog, whose text comes from errormsg or
 * openResultNote set just before showDialog.
 */
package com.evlevio.bestpayclientlite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevio.bestpayclientlite.net.HttpRequest;
import com.evlevio.bestpayclientlite.ui.CustomDialog;
import com.evlevio.bestpayclientlite.ui.CustomProgressBarDialog;
import com.evlevio.bestpayclientlite.ui.CustomToast;
import com.evlevio.bestpayclientlite.ui.EditText_Clear;
import com.evlevio.bestpayclientlite.util.ApplicationVar;
import com.evlevio.bestpayclientlite.util.Util;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电信开户流程中开户页面
 * 
 */
public class Account_TelecomOpen extends BaseActivity{

	/**
	 * Form controls, all bound in initView; the name and ID fields are locked or unlocked
	 * depending on the readiness code.
	 */
	private Button				telecomOpen;
	private EditText_Clear 		telecomUsername;
	private EditText_Clear 		telecomIDNum;
	private EditText_Clear 		telecomPostNum;

	private TextView telecomPhoneNum;
	private TextView telecomIDType;
	
	/**
	 * Hint backgrounds whose text switches between the default, temporary-ID and business-ID
	 * strings, chosen by the picker or by the fetched IDTYPE.
	 */
	private TextView mPhoneBg;
	private TextView mUserBg;
	private TextView mIDTypeBg;
	private TextView mPostBg;
	private TextView mDesBg;
	
	/**
	 * Ids of the managed dialogs built in onCreateDialog; they must stay distinct because
	 * showDialog and removeDialog key each cached dialog by this number.
	 */
	private final int DIALOG_OPENING_WAITING				= 1;
	private final int DIALOG_ERROR_NOTE					= 2;
	private final int DIALOG_OPEN_RESULT				= 3;
	private final int DIALOG_OPENING_GETMSG_WAITING				= 4;
	private final int DIALOG_OPEN_TIMEOUT			= 5;
	private final int DIALOG_OPENING_WAITING_OPEN				= 6;

	/**
	 * Message for DIALOG_ERROR_NOTE and DIALOG_OPEN_TIMEOUT, read when onCreateDialog builds the
	 * dialog, so it must be set before showDialog; the error dialog also searches it for 008102 to
	 * decide whether to close the screen.
	 */
	private String 	errormsg;
	/**
	 * Text for DIALOG_OPEN_RESULT: either the server's TIPS when opening is not possible, or the
	 * success string after a submission.
	 */
	private String 	openResultNote;
	
	/**
	 * Read from default SharedPreferences in onCreate, shown on screen and sent as PRODUCTNO by
	 * CRMGetPersonInfo, SendConfirmMsg and NOTCRMOpenAccount; checkAccountInfos sends
	 * ApplicationVar's product number instead.
	 */
	private String 	productNO						= "";// 电信帐号
	/**
	 * Labels offered by the ID type picker; the chosen index plus one becomes spinner_id_type, so
	 * the first entry sends 1 and the sixth sends 6.
	 */
	private static final String[] mSpinnerTypes={"身份证","护照","军官证","士兵证","回乡证","临时身份证","户口薄","警官证","台胞证"};
	/**
	 * onCreate takes this from the intent and checkAccountInfos sets it from READY;
	 * checkOpenAccountInfo and the retry button branch on "1" or "2", so any other value makes the
	 * open button do nothing.
	 */
	private String isCRM;// 0:不具备开户条件，1：可开户可查询，2：可开户不可查询
	/**
	 * Only while this is true does checkOpenAccountInfo check the ID number with Util.isIDCard;
	 * other types only need a non-empty number.
	 */
	private boolean isSelectIDCard=true;// 是否选择了身份证 默认为选中状态
	/**
	 * Sent as IDTYPE by NOTCRMOpenAccount; it starts at 1, the value the first picker entry also
	 * gives, until the user picks another type.
	 */
	private int spinner_id_type=1;
	/**
	 * Holds only the most recently started request, since each request method replaces it.
	 */
	AsyncTask<String, Integer, String> task;// 声明一个异步任务
	/**
	 * Passed to setResult after a submission succeeds or fails, before the result or error dialog
	 * finishes the screen.
	 */
	public final static int RESULTCODEOK	 = 1;
	public final static int RESULTCODEFAIL = 2;

	/**
	 * Views and hints are set up before the intent is read, because every branch below writes into
	 * them. Readiness "0" shows the intent's tips, or a fixed already-opened message when the tips
	 * are empty, and finishes at once. "1" locks the name and ID fields and fetches them; "2"
	 * unlocks them for typing. A missing or empty code shows the number and asks the server
	 * through checkAccountInfos.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.telecom_open);

		initView();
		telecomUsername.setHint(getString(R.string.str_realname));
		telecomIDNum.setHint(getString(R.string.str_idtype));
		telecomPostNum.setHint(getString(R.string.str_postnum));
		telecomPostNum.setInputType(InputType.TYPE_CLASS_PHONE);
		// Eleven characters is also the only non-empty length checkOpenAccountInfo accepts for the
		// reference number.
		telecomPostNum.setMaxLength(11);
		initListener();
		
		Intent intent = this.getIntent();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		if (intent != null && !"".equals(intent)) {
			String tips = intent.getStringExtra("openaccounttips");
			// The number is read before the code is tested, so the missing-code branch can still
			// display it.
			productNO = pref.getString("bestpay_productno_update", "");
			isCRM = intent.getStringExtra("openaccountready");
			if (null != isCRM && !"".equals(isCRM)) {
				if (isCRM.equals("0")) {
					if(null!=tips && !"".equals(tips)){
						CustomToast toast = new CustomToast(this,tips);
						toast.show(Toast.LENGTH_LONG);
					}else{
						CustomToast toast = new CustomToast(this,"很抱歉，您的账号已经开过户，不能重复开户！");
						toast.show(Toast.LENGTH_LONG);
					}
					finish();
				} else if (isCRM.equals("1")) {
					this.telecomPhoneNum.setText(productNO);
					// 可开户可查询
					telecomUsername.setShowDelButton(false);
					// Locked because CRMGetPersonInfo fills these fields from the server.
					telecomUsername.setEditText(false, 0);
					telecomIDType.setEnabled(false);
					telecomIDNum.setShowDelButton(false);
					telecomIDNum.setEditText(false, 0);
					this.CRMGetPersonInfo();
				} else if (isCRM.equals("2")) {
					this.telecomPhoneNum.setText(productNO);
					telecomUsername.setShowDelButton(true);
					telecomUsername.setEditText(true, 1);
					telecomIDType.setEnabled(true);
					telecomIDNum.setShowDelButton(true);
					telecomIDNum.setEditText(true, 1);
				}
			} else {
				this.telecomPhoneNum.setText(productNO);				
				this.checkAccountInfos();
			}
		}
	}
	/**
		 * 获取布局文件里面的控件实例
		 */
		private void initView() {
			
			// Must run before anything touches the views, since every view member stays null until
			// these lookups.
			telecomPhoneNum = (TextView) findViewById(R.id.telecom_account_phonenum);
			
			telecomIDType = (TextView) findViewById(R.id.telecom_account_id_type);			
			
			telecomOpen = (Button) findViewById(R.id.telecom_account_ok);
			telecomUsername=(EditText_Clear) findViewById(R.id.telecom_account_name);
			telecomIDNum=(EditText_Clear) findViewById(R.id.telecom_account_id_number);
			telecomPostNum=(EditText_Clear) findViewById(R.id.telecom_account_post);		

			this.mPhoneBg = (TextView)this.findViewById(R.id.telecom_account_phone_bg);
			this.mUserBg = (TextView)this.findViewById(R.id.telecom_account_name_bg);
			this.mIDTypeBg = (TextView)this.findViewById(R.id.telecom_account_id_type_bg);
			this.mPostBg = (TextView)this.findViewById(R.id.telecom_account_post_bg);
			this.mDesBg = (TextView)this.findViewById(R.id.telecom_account_description_bg);
		}
		
		/**
		 * 初始化监听器
		 */
		private void initListener() {
			//身份证类型设置
			this.telecomIDType.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        // Each tap builds a fresh list of mSpinnerTypes; the picked entry updates the
		        // label, spinner_id_type and isSelectIDCard together.
		        AlertDialog.Builder IDTypeBuilder= new AlertDialog.Builder(Account_TelecomOpen.this);
				IDTypeBuilder.setTitle("请选择证件类型：")
				.setItems(mSpinnerTypes, new	DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						telecomIDType.setText(mSpinnerTypes[which]);
						// Index plus one: picking the sixth entry, index 5, stores 6, the same
						// value CRMGetPersonInfo handles with the temporary-ID hint text.
						spinner_id_type=(which+1);
						if(which==0){																							
							isSelectIDCard = true;//身份证类型为身份证
						}else{
							isSelectIDCard = false;//身份证类型不是身份证
						}
						//根据当前选择的证件类型是否为临时身份证设置各项提示文字
						if(which==5){
							mPhoneBg.setText(getString(R.string.telecom_open_temporary_id_type));
							mUserBg.setText(getString(R.string.telecom_open_temporary_id_type));
							mIDTypeBg.setText(getString(R.string.telecom_open_temporary_id_type));
							mIDTypeBg.setVisibility(View.INVISIBLE);
							mDesBg.setText(getString(R.string.telecom_open_temporary_id_type));
							mPostBg.setText(getString(R.string.telecom_open_temporary_id_type));
						}else{
							mPhoneBg.setText(getString(R.string.telecom_open_id_type));
							mUserBg.setText(getString(R.string.telecom_open_id_type));
							mIDTypeBg.setText(getString(R.string.telecom_open_id_type));
							mIDTypeBg.setVisibility(View.INVISIBLE);
							mDesBg.setText(getString(R.string.telecom_open_id_type));
							mPostBg.setText(getString(R.string.telecom_open_id_type));
						}
					}
				});
				 AlertDialog IDTypeAlert = IDTypeBuilder.create();
				// 显示证件类型选择窗口
			     IDTypeAlert.show();
		        }
			});
								
			// 为“立即开户”按钮添加事件处理器
			telecomOpen.setOnClickListener(new View.OnClickListener() {
	
	
				@Override
				public void onClick(View v) {
					// 检查开户信息
					checkOpenAccountInfo();
				}
			});
			((TextView) findViewById(R.id.telecom_account_agree)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the agreement page in More_HelpWebView, passing the page name under
					// the WEBVIEW key.
					Intent intentNotice = new Intent(Account_TelecomOpen.this, More_HelpWebView.class);
					Bundle bundle = new Bundle();
					bundle.putString("WEBVIEW", "BIBestpay_openAccountAgree.html");
					intentNotice.putExtras(bundle);
					startActivity(intentNotice);
				}
			});
			
			// 为“取消开户”按钮添加事件处理器
			((TextView) findViewById(R.id.telecom_account_open_delay)).setOnClickListener(new View.OnClickListener() {
	
	
				@Override
				public void onClick(View v) {
					finish();
				}
			});

		}
	
	@Override
	void loginSucessSession() {
		// The base class handling runs first; this only adds the success toast.
		super.loginSucessSession();
		CustomToast toast = new CustomToast(this,"登录成功！");
		toast.show();
	}
	
	/**
	 * 检查开户信息
	 */
	private void checkOpenAccountInfo() {
		// Checks run in order and stop at the first failure with a toast. For readiness "1" only
		// the reference number and the agreement box are checked; for "2" the name and ID number
		// come first. A non-empty reference must be exactly 11 characters, so ten digits fail with
		// note6, and Util.isNumeric must also accept it.
		String postNum;
		postNum = telecomPostNum.getText();
		if ("1".equals(isCRM)) {

			if ((postNum.length() > 0 && postNum.length() != 11)|| !Util.isNumeric(postNum)) {
				CustomToast toast = new CustomToast(this,getString(R.string.account_open_account_notcrm_note6));
				toast.show(Toast.LENGTH_LONG);
				return;
			}

			// 判断是否同意开户协议
			if (!((CheckBox) findViewById(R.id.telecom_account_check)).isChecked()) {
				CustomToast toast = new CustomToast(this,getString(R.string.check_agree_failed));
				toast.show(Toast.LENGTH_LONG);
				return;
			}

			// 确认开户
			this.SendConfirmMsg();

		} else if ("2".equals(isCRM)) {
			String username = telecomUsername.getText();
			String idNum = telecomIDNum.getText();

			// An empty name and a name Util.isLawfulName rejects both show the same toast.
			if (null == username || username.equals("")) {
				CustomToast toast = new CustomToast(this,getString(R.string.check_username_failed));
				toast.show(Toast.LENGTH_LONG);
				return;
			}
			if (!Util.isLawfulName(username)) {
				CustomToast toast = new CustomToast(this,getString(R.string.check_username_failed));
				toast.show(Toast.LENGTH_LONG);
				return;
			}

			// Every ID type needs a non-empty number, but only the first picker entry is
			// format-checked.
			if (null == idNum || idNum.equals("")) {
				CustomToast toast = new CustomToast(this,getString(R.string.check_idnum_failed));
				toast.show(Toast.LENGTH_LONG);
				return;
			}else{
				if(isSelectIDCard){ // 如果输入的是身份证
					if (!Util.isIDCard(idNum)) {
					CustomToast toast = new CustomToast(this,getString(R.string.check_idnum_failed));
					toast.show(Toast.LENGTH_LONG);
					return;
					}
				}
			}

			if ((postNum.length() > 0 && postNum.length() != 11) || !Util.isNumeric(postNum)) {
				CustomToast toast = new CustomToast(this,getString(R.string.account_open_account_notcrm_note6));
				toast.show(Toast.LENGTH_LONG);
				return;
			}

			// 判断是否同意开户协议
			if (!((CheckBox) findViewById(R.id.telecom_account_check)).isChecked()) {
				CustomToast toast = new CustomToast(this,getString(R.string.check_agree_failed));
				toast.show(Toast.LENGTH_LONG);
				return;
			}

			// 不具备可开户可查询申请开户
			this.NOTCRMOpenAccount();
		}
	}
	
	/**
	 * 获取预付费用户具备开户条件信息
	 */
	void checkAccountInfos() {
		// Sends openaccountcheck with ApplicationVar's product number and location. On ERRORCODE
		// 000000, READY 0 shows the server's TIPS in the result dialog, which closes the screen.
		// READY 1 or 2 sets isCRM and lays out the form as onCreate does for those codes. 010040
		// opens the login screen, and any other code shows the error dialog.
		task=new AsyncTask<String, Integer, String>() {

			@Override
			protected void onPreExecute() {
				showDialog(DIALOG_OPENING_WAITING_OPEN);
			};

			@Override
			protected String doInBackground(String... params) {
				String produceNo = params[0];
				String locationNum = params[1];

				String result;
				// The session key is read on the background thread; Util.getJsonHttpParams returns
				// the list the request-specific fields are then appended to.
				String sessionkey = ((ApplicationVar) getApplication()).getSessionkey();
				List<NameValuePair> json_params = Util.getJsonHttpParams(Account_TelecomOpen.this, "openaccountcheck","",sessionkey);
				json_params.add(new BasicNameValuePair("PRODUCTNO", produceNo));
				json_params.add(new BasicNameValuePair("LOCATION", locationNum));

				try {
					
					result = HttpRequest.httpRequest("https://203.0.113.10:7091/MEPF_INF2/httppost", json_params, Account_TelecomOpen.this);

				} catch (ClientProtocolException e) {
																								
					// On failure the exception message stands in for the response text, and
					// onPostExecute then tries to parse it.
					result = e.getMessage();
				} catch (IOException e) {
					
					result = e.getMessage();
				}
				return result;
			}

			/**
			 * @param result
			 *            返回结果
			 */
			protected void onPostExecute(String result) {
			
				// Removing rather than dismissing drops the cached dialog, so the next showDialog
				// with this id builds it afresh.
				removeDialog(DIALOG_OPENING_WAITING_OPEN);
				try {
					JSONObject JsonResult = new JSONObject(result);
					if ("000000".equals(JsonResult.getString("ERRORCODE"))) {
						int type = JsonResult.getInt("READY");
						if (type == 0) {
							openResultNote = JsonResult.getString("TIPS");
							showDialog(DIALOG_OPEN_RESULT);
						} else if (type == 1 || type == 2) {
							// 可开户，根据类型设置输入框
							if (type == 1) {
								isCRM = "1";
								telecomUsername.setShowDelButton(false);
								telecomUsername.setEditText(false,0);
								telecomIDType.setEnabled(false);
								telecomIDNum.setShowDelButton(false);
								telecomIDNum.setEditText(false,0);
								CRMGetPersonInfo();
							} else if (type == 2) {
								isCRM = "2";
								telecomUsername.setShowDelButton(true);
								telecomUsername.setEditText(true,1);
								telecomIDType.setEnabled(true);
								telecomIDNum.setShowDelButton(true);
								telecomIDNum.setEditText(true,1);
							}
						}

					} else if ("010040".equals(JsonResult.getString("ERRORCODE"))) {

						// 重新跳转到登录页面
						startLoginActivity(1);
					} else {
						// A message M with code C reads M(C); the error dialog later searches this
						// text for 008102.
						errormsg = JsonResult.getString("ERRORMSG")+ "(" + JsonResult.getString("ERRORCODE") + ")";
						showDialog(DIALOG_ERROR_NOTE);
					}
				} catch (JSONException e) {
					// A parse failure, as after a network error, shows the error dialog, which
					// closes the screen: isCRM is still unset, so the form cannot be used.
					e.printStackTrace();
					errormsg = getString(R.string.telecom_open_timeout);
					showDialog(DIALOG_ERROR_NOTE);
				}
				super.onPostExecute(result);
			}

		};
		
		// PRODUCTNO here comes from ApplicationVar, not from productNO.
		String productNo = ((ApplicationVar) getApplication()).getProductno();
		String location = ((ApplicationVar) getApplication()).getLocation();
		task.execute(productNo, location);
	}
	
	/**
	 * 确认开户
	 */
	void SendConfirmMsg() {
		// Confirms opening for readiness "1" with openaccountconfirm, sending productNO, the
		// location and the typed reference as REFERENCE. Success sets the application's open flag,
		// returns RESULTCODEOK and shows the success note. A server error shows the error dialog.
		// A reply equal to the timeout string, or one that cannot be parsed, shows the timeout
		// dialog, whose retry button calls this method again; each failure returns RESULTCODEFAIL.
		task=new AsyncTask<String, Integer, String>() {

			@Override
			protected void onPreExecute() {
				showDialog(DIALOG_OPENING_WAITING);
			};

			@Override
			protected String doInBackground(String... params) {
				String produceNo = params[0];
				String location = params[1];
				String postNum = params[2];

				String result;
				String sessionkey = ((ApplicationVar) getApplication()).getSessionkey();
				List<NameValuePair> json_params = Util.getJsonHttpParams(Account_TelecomOpen.this, "openaccountconfirm","",sessionkey);
				json_params.add(new BasicNameValuePair("PRODUCTNO", produceNo));
				json_params.add(new BasicNameValuePair("LOCATION", location));
				json_params.add(new BasicNameValuePair("REFERENCE", postNum));
				try {
					
					result = HttpRequest.httpRequest("https://203.0.113.10:7091/MEPF_INF2/httppost", json_params, Account_TelecomOpen.this);

				} catch (ClientProtocolException e) {
					
					result = e.getMessage();
				} catch (IOException e) {
					
					result = e.getMessage();
				}
				return result;
			}

			/**
			 * @param result
			 *            返回结果
			 */
			protected void onPostExecute(String result) {
				removeDialog(DIALOG_OPENING_WAITING);
				// A reply equal to the timeout string skips parsing and gets the same retry dialog
				// as unparsable text.
				if (!result.equals(getString(R.string.conntect_time_out))) {
					try {
						JSONObject JsonResult = new JSONObject(result);
						if ("000000".equals(JsonResult.getString("ERRORCODE"))) {
							// 开户成功
							ApplicationVar applicationVar = (ApplicationVar) getApplication();
							// The flag and result are set before the dialog, so they hold even if
							// the user cancels the dialog instead of pressing OK.
							applicationVar.setAccountOpen(true);
							setResult(RESULTCODEOK);
							openResultNote = getResources().getString(R.string.account_open_account_res_succ);
							showDialog(DIALOG_OPEN_RESULT);
						} else {
							errormsg = JsonResult.getString("ERRORMSG")+ "(" + JsonResult.getString("ERRORCODE") + ")";
							showDialog(DIALOG_ERROR_NOTE);
							setResult(RESULTCODEFAIL);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						errormsg = getString(R.string.telecom_open_timeout);
						showDialog(DIALOG_OPEN_TIMEOUT);
						setResult(RESULTCODEFAIL);
					}

				} else {
					errormsg = getString(R.string.telecom_open_timeout);
					showDialog(DIALOG_OPEN_TIMEOUT);
					setResult(RESULTCODEFAIL);
				}
				super.onPostExecute(result);
			}

		};

		String location = ((ApplicationVar) getApplication()).getLocation();
		// The reference is read when the request starts, so edits made while it runs are not sent.
		String postNum = telecomPostNum.getText();
		task.execute(productNO, location, postNum);
	}
	
	/**
	 * 获取电信客户信息
	 */
	void CRMGetPersonInfo() {
		// Fetches the holder's details for readiness "1" with action openaccount. USERNAME fills
		// the name, IDTYPE goes through Util.getIDType into the type label, and IDNO fills the ID
		// field. IDTYPE "6" and "A" pick the temporary and business hint texts; any other value
		// picks the default. An error or unparsable reply shows the error dialog, which closes the
		// screen unless the text contains 008102.
		task=new AsyncTask<String, Integer, String>() {

			@Override
			protected void onPreExecute() {
				showDialog(DIALOG_OPENING_GETMSG_WAITING);
			};

			@Override
			protected String doInBackground(String... params) {
				String produceNo = params[0];
				String location = params[1];

				String result;
				String sessionkey = ((ApplicationVar) getApplication()).getSessionkey();
				List<NameValuePair> json_params = Util.getJsonHttpParams(Account_TelecomOpen.this, "openaccount","",sessionkey);
				json_params.add(new BasicNameValuePair("PRODUCTNO", produceNo));
				json_params.add(new BasicNameValuePair("LOCATION", location));

				try {
					
					result = HttpRequest.httpRequest("https://203.0.113.10:7091/MEPF_INF2/httppost", json_params, Account_TelecomOpen.this);

				} catch (ClientProtocolException e) {
					
					result = e.getMessage();
				} catch (IOException e) {
					
					result = e.getMessage();
				}
				return result;
			}

			/**
			 * @param result
			 *            返回结果
			 */
			protected void onPostExecute(String result) {
				// 取消等待框
				removeDialog(DIALOG_OPENING_GETMSG_WAITING);
				try {
					JSONObject JsonResult = new JSONObject(result);
					if ("000000".equals(JsonResult.getString("ERRORCODE"))) {
						telecomUsername.setText(JsonResult.getString("USERNAME"));
						
						// 根据当前证件类型设置各项提示文字
						String idType = JsonResult.getString("IDTYPE");
						if(idType.equals("6")){//临时身份证
							mPhoneBg.setText(getString(R.string.telecom_open_temporary_id_type));
							mUserBg.setText(getString(R.string.telecom_open_temporary_id_type));
							mIDTypeBg.setText(getString(R.string.telecom_open_temporary_id_type));
							mIDTypeBg.setVisibility(View.INVISIBLE);
							mDesBg.setText(getString(R.string.telecom_open_temporary_id_type));
							mPostBg.setText(getString(R.string.telecom_open_temporary_id_type));
						}else if(idType.equals("A")){//商务客户证件类型
							mPhoneBg.setText(getString(R.string.telecom_open_bussiness_id_type));
							mUserBg.setText(getString(R.string.telecom_open_bussiness_id_type));
							mIDTypeBg.setText(getString(R.string.telecom_open_bussiness_id_type));
							mIDTypeBg.setVisibility(View.INVISIBLE);
							mDesBg.setText(getString(R.string.telecom_open_bussiness_id_type));
							mPostBg.setText(getString(R.string.telecom_open_bussiness_id_type));
						}else{
							mPhoneBg.setText(getString(R.string.telecom_open_id_type));
							mUserBg.setText(getString(R.string.telecom_open_id_type));
							mIDTypeBg.setText(getString(R.string.telecom_open_id_type));
							mIDTypeBg.setVisibility(View.INVISIBLE);
							mDesBg.setText(getString(R.string.telecom_open_id_type));
							mPostBg.setText(getString(R.string.telecom_open_id_type));
						}
						
						// Only the label changes; spinner_id_type and isSelectIDCard keep their
						// values, and SendConfirmMsg, the submission for this path, sends no ID
						// fields.
						String idTypeString = Util.getIDType(JsonResult.getString("IDTYPE"));
						telecomIDType.setText(idTypeString);
						telecomIDNum.setText(JsonResult.getString("IDNO"));
					} else {
						errormsg = JsonResult.getString("ERRORMSG")+ "(" + JsonResult.getString("ERRORCODE") + ")";
						showDialog(DIALOG_ERROR_NOTE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					errormsg = getString(R.string.telecom_open_timeout);
					showDialog(DIALOG_ERROR_NOTE);
				}
				super.onPostExecute(result);
			}

		};

		String location = ((ApplicationVar) getApplication()).getLocation();
		// Uses productNO from preferences together with ApplicationVar's location.
		task.execute(productNO, location);
	}
	
	/**
	 * 预付费不能查询帐号
	 */
	void NOTCRMOpenAccount() {

		// 创建异步任务执行实例
		task=new AsyncTask<String, Integer, String>() {

			@Override
			protected void onPreExecute() {
				// 请求前显示等待框
				showDialog(DIALOG_OPENING_WAITING);
			};

			@Override
			protected String doInBackground(String... params) {
				// Parameters arrive in the order passed to execute at the end of the method:
				// number, name, type code, ID number, location, reference. Reordering either list
				// sends values under the wrong keys.
				String produceNo = params[0];
				String username = params[1];
				String id_type_No = params[2];
				String idNo = params[3];
				String location = params[4];
				String postNum = params[5];

				String result;
				String sessionkey = ((ApplicationVar) getApplication()).getSessionkey();

				List<NameValuePair> json_params = Util.getJsonHttpParams(Account_TelecomOpen.this, "openaccount.noncrm","",sessionkey);
				json_params.add(new BasicNameValuePair("PRODUCTNO", produceNo));
				json_params.add(new BasicNameValuePair("USERNAME", username));
				json_params.add(new BasicNameValuePair("IDTYPE", id_type_No));
				json_params.add(new BasicNameValuePair("IDNO", idNo));
				json_params.add(new BasicNameValuePair("LOCATION", location));
				json_params.add(new BasicNameValuePair("REFERENCE", postNum));
				try {
					
					result = HttpRequest.httpRequest("https://203.0.113.10:7091/MEPF_INF2/httppost", json_params, Account_TelecomOpen.this);

				} catch (ClientProtocolException e) {
					
					result = e.getMessage();
				} catch (IOException e) {
					
					result = e.getMessage();
				}
				return result;
			}

			/**
			 * @param result
			 *            返回结果
			 */
			protected void onPostExecute(String result) {
				
				// 取消等待框
				removeDialog(DIALOG_OPENING_WAITING);

				// Handled like SendConfirmMsg: the timeout string or unparsable text gives the
				// retry dialog, and here retry calls NOTCRMOpenAccount because isCRM is "2".
				if (!result.equals(getString(R.string.conntect_time_out))) {
					try {
						JSONObject JsonResult = new JSONObject(result);
						if ("000000".equals(JsonResult.getString("ERRORCODE"))) {
							// 开户成功
							ApplicationVar applicationVar = (ApplicationVar) getApplication();
							applicationVar.setAccountOpen(true);
							setResult(RESULTCODEOK);
							openResultNote = getResources().getString(R.string.account_open_account_res_succ);
							showDialog(DIALOG_OPEN_RESULT);
						} else {
							errormsg = JsonResult.getString("ERRORMSG")+"(" + JsonResult.getString("ERRORCODE") + ")";
							showDialog(DIALOG_ERROR_NOTE);
							setResult(RESULTCODEFAIL);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						errormsg = getString(R.string.telecom_open_timeout);
						showDialog(DIALOG_OPEN_TIMEOUT);
						setResult(RESULTCODEFAIL);
					}
				} else {
					errormsg = getString(R.string.telecom_open_timeout);
					showDialog(DIALOG_OPEN_TIMEOUT);
					setResult(RESULTCODEFAIL);
				}
				super.onPostExecute(result);
			}

		};
		
		// Submits the typed details for readiness "2" with action openaccount.noncrm. All values
		// are read from the form when the request starts, after checkOpenAccountInfo has validated
		// them.
		String username = telecomUsername.getText();
		// The type goes out as its decimal string; for example, the third picker entry sends "3".
		String id_type_No = String.valueOf(spinner_id_type);
		String idNo = telecomIDNum.getText();
		String location = ((ApplicationVar) getApplication()).getLocation();				
		String postNum= telecomPostNum.getText();	
		task.execute(productNO, username, id_type_No, idNo, location, postNum);
	}
	
	/**
	 * 创建对话框
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// A dialog is built when showDialog is called for an id that has no cached dialog,
		// including after removeDialog. The message comes from errormsg or openResultNote at build
		// time, which is why callers set the field first and remove the dialog when done.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_OPENING_WAITING:
			// 请求中窗口
			CustomProgressBarDialog.Builder waitNote = new CustomProgressBarDialog.Builder(this);
			// Nothing here cancels task when a waiting dialog is cancelled, so the request still
			// finishes and reports.
			waitNote.setTitle(R.string.note).setMessage(R.string.account_open_account_open_waiting).setCancel(true);
			dialog = waitNote.create();
			break;
		case DIALOG_OPENING_GETMSG_WAITING:
			// 获取客户信息中窗口
			CustomProgressBarDialog.Builder waitMsgNote = new CustomProgressBarDialog.Builder(this);
			waitMsgNote.setTitle(R.string.note).setMessage(R.string.account_open_account_open_msg_waiting).setCancel(true);
			dialog = waitMsgNote.create();
			break;
		case DIALOG_OPENING_WAITING_OPEN:
			// 检查开户条件中窗口
			CustomProgressBarDialog.Builder waitOpenNote = new CustomProgressBarDialog.Builder(this);
			waitOpenNote.setTitle(R.string.note).setMessage(R.string.account_open_account_waiting).setCancel(true);
			dialog = waitOpenNote.create();
			break;
		case DIALOG_ERROR_NOTE:
			// 显示错误窗口
			CustomDialog.Builder errNote = new CustomDialog.Builder(this);
			errNote.setTitle(R.string.note).setMessage(errormsg).setNegativeButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int whichButton) {
									removeDialog(DIALOG_ERROR_NOTE);
									// Any error closes the screen except one whose text contains
									// 008102, which keeps the form open; cancelling the dialog
									// does the same.
									if (!errormsg.contains("008102")) {
										finish();
									}
								}
							}).setCancel(true).setCancelListener(new DialogInterface.OnCancelListener() {
				
						@Override
						public void onCancel(DialogInterface dialog) {
							removeDialog(DIALOG_ERROR_NOTE);
							if (!errormsg.contains("008102")) {
								finish();
							}
						}
					});
			dialog = errNote.create();
			break;
		case DIALOG_OPEN_RESULT:
			// 开户结果
			CustomDialog.Builder resNote = new CustomDialog.Builder(this);
			// Both OK and cancel finish the screen, whether the note is the success text or the
			// TIPS from checkAccountInfos.
			resNote.setTitle(R.string.note).setMessage(openResultNote).setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									removeDialog(DIALOG_OPEN_RESULT);
									finish();
								}
							}).setCancel(true).setCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			dialog = resNote.create();
			break;
		case DIALOG_OPEN_TIMEOUT:
			CustomDialog.Builder timeoutNote = new CustomDialog.Builder(this);
			timeoutNote.setTitle(R.string.note).setMessage(errormsg).setPositiveButton(R.string.telecom_back,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									removeDialog(DIALOG_OPEN_TIMEOUT);
									finish();
								}
							}).setNegativeButton(R.string.telecom_retry,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									removeDialog(DIALOG_OPEN_TIMEOUT);
									// Retry repeats the submission that matches isCRM, using the
									// fields' current values.
									if (isCRM.equals("1")) {
										SendConfirmMsg();
									} else if (isCRM.equals("2")) {
										// 不具备可开户可查询申请开户
										NOTCRMOpenAccount();
									}
								}
							}).setCancel(true).setCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
			dialog = timeoutNote.create();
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
		// task holds only the latest request, so only that one can be cancelled here. cancel(true)
		// may interrupt its thread, and AsyncTask does not call onPostExecute for a cancelled
		// task, so no dialog is shown on a destroyed screen.
		if(task!=null&&task.getStatus()==AsyncTask.Status.RUNNING){
			task.cancel(true);
		}
	}
}
