/*
 * Runs an account activation screen. On creation it shows the product number from default
 * preferences and starts an info query whose reply fills the name, ID type and masked ID fields.
 * The confirm button checks the optional post number and the agreement checkbox, then starts
 * ActivateTask, which posts PRODUCTNO and LOCATION. Both tasks post to the same endpoint and
 * report their outcome through managed dialogs chosen by int id. They pass text through errormsg
 * and activateResultNote, which must be set before showDialog because onCreateDialog reads them.
 * The tasks are kept in fields so that cancelling a dialog, or onDestroy, can stop them.
 */
package com.evlevio.bestpayclientlite;

import android.app.Activity;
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

import com.evlevio.bestpayclientlite.model.PersonInfo;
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

public class Account_TelecomActivate extends Activity {
	
	private TextView telecomPhoneNum;
	private TextView telecomUserName;
	private TextView telecomIDType;
	private TextView telecomIDNum;
	private TextView telecomActivateDelay;
	private Button telecomActivateSure;
	private EditText_Clear telecomPostNum;
	
	/**
	 * Text for the activation error, timeout and info-failure dialogs. Whichever task finished
	 * last sets it just before showDialog, because onCreateDialog copies it into the dialog it
	 * builds.
	 */
	private String errormsg;
	/**
	 * Set only when activation succeeds; read when DIALOG_ACTIVATE_RESULT is built.
	 */
	private String activateResultNote;
	
	/**
	 * Ids passed to showDialog and removeDialog and switched on in onCreateDialog. They must stay
	 * distinct, or the wrong dialog would be built.
	 */
	private final int DIALOG_ACTIVATE_WAITING = 1;
	private final int DIALOG_ACTIVATE_RESULT = 2;
	private final int DIALOG_ACTIVATE_ERROR_NOTE = 3;
	private final int DIALOG_GET_PERSON_INFO = 4;
	private final int DIALOG_GET_PERSON_INFO_FAIL = 5;
	private final int DIALOG_ACTIVATE_TIMEOUT = 6;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.telecom_activate);
		
		initView();
		// Sets a hint, a phone keypad and an 11-character cap on the optional post number;
		// checkActivateAccountInfo checks the same length of 11 again.
		telecomPostNum.setHint(getString(R.string.str_postnum));
		telecomPostNum.setInputType(InputType.TYPE_CLASS_PHONE);
		telecomPostNum.setMaxLength(11);
		initListener();
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to an empty string when the key was never saved, so the phone field, and the
		// PRODUCTNO that ActivateTask later sends, can be empty.
		String productNo = preferences.getString("bestpay_productno_update", "");
		telecomPhoneNum.setText(productNo);
		telecomUserName.setText("");
		telecomIDNum.setText("");
		
		// Starts the info query straight away; its waiting dialog is shown until the reply
		// arrives.
		getPersonInfo();
	}
	
	private void initView(){
		telecomPostNum = (EditText_Clear)findViewById(R.id.telecom_account_post_num);
		telecomPhoneNum = (TextView)findViewById(R.id.telecom_account_phonenum);
		telecomUserName = (TextView)findViewById(R.id.telecom_account_name);
		telecomIDType = (TextView)findViewById(R.id.telecom_account_id_type);
		telecomIDNum = (TextView)findViewById(R.id.telecom_account_id_number);
		telecomActivateDelay = (TextView)findViewById(R.id.telecom_account_delay);
		telecomActivateSure = (Button)findViewById(R.id.telecom_account_ok);
	}
	
	private void initListener(){
		((TextView)findViewById(R.id.telecom_account_agree)).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intentNotice = new Intent(Account_TelecomActivate.this,
						More_HelpWebView.class);
				Bundle bundle = new Bundle();
				bundle.putString("WEBVIEW",
						"BIBestpay_openAccountAgree.html");
				intentNotice.putExtras(bundle);
				startActivity(intentNotice);				
			}
		});
		
		// The delay link only closes the screen, without activating.
		telecomActivateDelay.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		
		telecomActivateSure.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				checkActivateAccountInfo();
			}
		});
	}
	
	/**
	 * Kept so onDestroy can cancel a running activation. It is reassigned on each confirm or
	 * retry, so only the latest task is tracked.
	 */
	private AsyncTask<String, Integer, String> task;

	/**
	 * Runs one activation request: the waiting dialog is shown first, the request runs off the UI
	 * thread, and the reply leads to one of three dialogs.
	 */
	private class ActivateTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_ACTIVATE_WAITING);
		}

		@Override
		protected String doInBackground(String... params) {
			// The two execute calls fix the order of params: product number first, location
			// second.
			String productNo = params[0];
			String location = params[1];
			// 开户
			String result = "";
			List<NameValuePair> json_params = Util.getJsonHttpParams(
					Account_TelecomActivate.this, "accountActivation", "", "");
			json_params.add(new BasicNameValuePair("PRODUCTNO", productNo));
			json_params.add(new BasicNameValuePair("LOCATION", location));

			try {
				result = HttpRequest.httpRequest(
						"https://203.0.113.1:7091/MEPF_INF2/httppost",
						json_params, Account_TelecomActivate.this);
			} catch (ClientProtocolException e) {
				// The exception message becomes the result. It may be null or not JSON, and
				// onPostExecute sends both cases to the timeout dialog.
				result = e.getMessage();
			} catch (IOException e) {
				result = e.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			removeDialog(DIALOG_ACTIVATE_WAITING);
			
			// A null result, the connect-timeout text, or (through the catch below) any reply that
			// cannot be parsed all lead to the timeout dialog, which offers a retry.
			if (result != null && !result.equals(getString(R.string.conntect_time_out))) {// 超时处理
				try {
					JSONObject JsonResult = new JSONObject(result);
					// Only an ERRORCODE of exactly "000000" counts as success. Any other code
					// shows ERRORMSG with the code in brackets after it.
					if ("000000".equals(JsonResult.getString("ERRORCODE"))) {//开户成功
						activateResultNote = getResources().getString(R.string.account_open_account_res_succ);
						showDialog(DIALOG_ACTIVATE_RESULT);
					}else{//开户失败
						errormsg = JsonResult.getString("ERRORMSG") + "("
							 + JsonResult.getString("ERRORCODE") +")";
						showDialog(DIALOG_ACTIVATE_ERROR_NOTE);	
					}											
				} catch (JSONException e) {
					e.printStackTrace();
					errormsg = getString(R.string.telecom_open_timeout);
					showDialog(DIALOG_ACTIVATE_TIMEOUT);
				}
			} else {
				errormsg = getString(R.string.telecom_open_timeout);
				showDialog(DIALOG_ACTIVATE_TIMEOUT);
			}
		}

	};
	
	/**
	 * Checks the input before sending; a failed check shows a long toast and sends nothing.
	 */
	private void checkActivateAccountInfo() {
		String postNum = telecomPostNum.getText().toString().trim();
		// Because && binds tighter than ||, this reads (non-empty and not 11 long) or not numeric.
		// For example, "12345" fails on length, and text with letters fails on isNumeric.
		if (postNum.length() > 0 && postNum.length() != 11 || !Util.isNumeric(postNum)) {
			CustomToast toast = new CustomToast(Account_TelecomActivate.this,
					getString(R.string.account_open_account_notcrm_note6));
			toast.show(Toast.LENGTH_LONG);
		} else if (!((CheckBox)findViewById(R.id.telecom_account_check)).isChecked()) {
			CustomToast toast = new CustomToast(Account_TelecomActivate.this,
					getString(R.string.check_agree_failed));
			toast.show(Toast.LENGTH_LONG);
		} else {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// Location comes from preferences here, while getPersonInfo takes location from the
			// application object.
			String location = preferences.getString("bestpay_location_update", "");
			(task = new ActivateTask()).execute(telecomPhoneNum.getText().toString().trim(), location);
		}
	}
	
	/**
	 * Managed dialogs are built once per id and cached. The handlers call removeDialog so the next
	 * showDialog builds a fresh dialog with the current errormsg instead of reusing an old
	 * message.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ACTIVATE_WAITING:
			CustomProgressBarDialog.Builder waitNote = new CustomProgressBarDialog.Builder(this);
			// Unlike the info waiting dialog, this one sets no cancel listener, so cancelling it
			// does not stop ActivateTask.
			waitNote.setTitle(R.string.note).setMessage(R.string.account_activate_waiting)
			.setCancel(true);
			dialog = waitNote.create();
			break;
		
		case DIALOG_ACTIVATE_RESULT:
			CustomDialog.Builder resNote = new CustomDialog.Builder(this);
			resNote.setTitle(R.string.note)
					.setMessage(activateResultNote)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Success closes the screen whether the button or cancel is used.
							removeDialog(DIALOG_ACTIVATE_RESULT);
							finish();
						}
					}).setCancel(true).setCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			dialog = resNote.create();
			break;

		case DIALOG_ACTIVATE_ERROR_NOTE:
			CustomDialog.Builder errNote = new CustomDialog.Builder(this);
			errNote.setTitle(R.string.note).setMessage(errormsg)
					.setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(DIALOG_ACTIVATE_ERROR_NOTE);
							// An errormsg containing "008102" keeps the screen open; any other
							// error closes it. The cancel listener below applies the same rule.
							if(!errormsg.contains("008102")){
								finish();
							}						
						}
					}).setCancel(true).setCancelListener(new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog) {
							removeDialog(DIALOG_ACTIVATE_ERROR_NOTE);
							if(!errormsg.contains("008102")){
								finish();
							}		
						};
					});
			dialog = errNote.create();
			break;
			
		case DIALOG_GET_PERSON_INFO:
			CustomProgressBarDialog.Builder personInfoNote = new CustomProgressBarDialog.Builder(
					Account_TelecomActivate.this);
			personInfoNote.setTitle(R.string.per_info).setMessage(R.string.per_info_query).setCancel(true)
					.setCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the query's waiting dialog stops the task. A cancelled
							// AsyncTask skips onPostExecute, so no failure dialog follows.
							if (getPersonInfoTask != null && getPersonInfoTask.getStatus() == AsyncTask.Status.RUNNING){
								getPersonInfoTask.cancel(true);
							}
						}
					});
			dialog = personInfoNote.create();
			break;
			
		case DIALOG_GET_PERSON_INFO_FAIL:
			// An info failure always ends the screen: both the button and cancel call finish.
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
			customBuilder
					.setTitle(getString(R.string.note))
					.setMessage(errormsg)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(DIALOG_GET_PERSON_INFO_FAIL);
									finish();
								}
							}).setCancel(true)
					.setCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							removeDialog(DIALOG_GET_PERSON_INFO_FAIL);
							finish();
						}
					});
			dialog = customBuilder.create();
			break;
			
		case DIALOG_ACTIVATE_TIMEOUT:
			CustomDialog.Builder timeoutNote = new CustomDialog.Builder(this);
			timeoutNote.setTitle(R.string.note).setMessage(errormsg)
					.setPositiveButton(R.string.telecom_back, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(DIALOG_ACTIVATE_TIMEOUT);
							finish();
						}
					})
					.setNegativeButton(R.string.telecom_retry, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(DIALOG_ACTIVATE_TIMEOUT);
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Account_TelecomActivate.this);
							String location = preferences.getString("bestpay_location_update", "");
							(task = new ActivateTask()).execute(telecomPhoneNum.getText().toString().trim(), location);
						}
					}).setCancel(true).setCancelListener(new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog) {
							// Cancelling the timeout dialog closes the screen, like the back
							// button.
							finish();
						};
					});
			dialog = timeoutNote.create();
			break;	
			
		default:
			dialog = null;
		}
		return dialog;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a pending activation or info query so its callbacks do not show dialogs on a
		// destroyed activity.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING){
			task.cancel(true);
		}
		if (getPersonInfoTask != null && getPersonInfoTask.getStatus() == AsyncTask.Status.RUNNING){
			getPersonInfoTask.cancel(true);
		}
	}
	
	/**
	 * Kept so the waiting dialog's cancel listener and onDestroy can stop the query.
	 */
	private AsyncTask<String, Integer, String> getPersonInfoTask;
	
	// 获取客户个人资料
	private void getPersonInfo() {
		// A one-shot task. Unlike the activation request, it adds the session key from the
		// application object to the request.
		getPersonInfoTask = new AsyncTask<String, Integer, String>() {
			@Override
			protected void onPreExecute() {
				showDialog(DIALOG_GET_PERSON_INFO);
			}

			@Override
			protected String doInBackground(String... params) {
				// Same params order as ActivateTask: product number, then location.
				String produceNo = params[0];
				String location = params[1];
				String sessionkey = ((ApplicationVar) getApplication())
						.getSessionkey();
				String result = "";
				List<NameValuePair> json_params = Util.getJsonHttpParams(
						Account_TelecomActivate.this, "queryinfo", "",
						sessionkey);
				json_params.add(new BasicNameValuePair("PRODUCTNO", produceNo));
				json_params.add(new BasicNameValuePair("LOCATION", location));
				try {
					result = HttpRequest.httpRequest(
							"https://203.0.113.1:7091/MEPF_INF2/httppost",
							json_params, Account_TelecomActivate.this);
				} catch (ClientProtocolException e) {
					// Both kinds of failure become the connect-timeout text, which onPostExecute
					// recognises by string equality.
					result = getResources().getString(
							R.string.conntect_time_out);
				} catch (IOException e) {
					result = getResources().getString(
							R.string.conntect_time_out);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				removeDialog(DIALOG_GET_PERSON_INFO);
				// result is used without a null check; the catch paths above always give a
				// non-null string.
				System.out.println("result length = " + result.length());

				// The timeout text goes straight to the failure dialog. Other strings are parsed
				// as JSON, and a parse failure shows the open-timeout text instead.
				if (!result.equals(getResources().getString(
						R.string.conntect_time_out))) {
					try {
						JSONObject JsonResult = new JSONObject(result);
						// 成功解析返回数据
						if ("000000".equals(JsonResult
								.getString("ERRORCODE"))) {
							PersonInfo info = new PersonInfo(JsonResult);
							telecomUserName.setText(info.username);
							// Util.getIDType turns the idtype code into the label shown, followed
							// by a colon.
							telecomIDType.setText(Util.getIDType(info.idtype)+":");
							
							String id = info.idno;
							// For idtype "1" the number is masked. An 18-character number keeps
							// indices 0-5 and 14-17, with eight stars between (6+8+4 = 18). A
							// 15-character number keeps 0-3 and 11-14, with seven stars between
							// (4+7+4 = 15). Other lengths and types are shown as they are.
							if(info.idtype.equals("1") && info.idno.length()>16){
								id = info.idno.substring(0,6) + "********" + info.idno.substring(14);
							}else if(info.idtype.equals("1") && info.idno.length()==15){
								id = id.substring(0,4) + "*******" + info.idno.substring(11);
							}						
							telecomIDNum.setText(id);
						} else {
							errormsg = JsonResult.getString("ERRORMSG")
									+ "("
									+ JsonResult.getString("ERRORCODE")
									+ ")";
							// A non-success code shows ERRORMSG(ERRORCODE) in the failure dialog,
							// which then closes the screen.
							showDialog(DIALOG_GET_PERSON_INFO_FAIL);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						errormsg = getString(R.string.telecom_open_timeout);
						showDialog(DIALOG_GET_PERSON_INFO_FAIL);
					}
				} else {
					errormsg = getResources().getString(
							R.string.conntect_time_out);
					showDialog(DIALOG_GET_PERSON_INFO_FAIL);
				}
				super.onPostExecute(result);
			}
		};

		// Product number and location come from the application object, while the phone number
		// shown on screen comes from preferences.
		String productNo = ((ApplicationVar) getApplication()).getProductno();
		String location = ((ApplicationVar) getApplication()).getLocation(); 
		getPersonInfoTask.execute(productNo,location);
	}
}
