/*
 * Drives the account-opening screen for the product number held in ApplicationVar. onCreate binds
 * both forms and at once starts a status query, and its reply decides what happens next: the
 * screen ends with a tips dialog, the holder's details are fetched into the crm form, or the empty
 * non-crm form is shown. Each form's confirm button validates input in onClick and then starts its
 * own AsyncTask, which posts the request off the main thread and handles the JSON reply back on
 * it. The tasks share the task field and pass texts to the dialogs through errormsg and
 * openResultNote, which onCreateDialog reads when it builds a dialog.
 */
package com.evlevio.bestpayclientlite;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evlevio.bestpayclientlite.net.HttpRequest;
import com.evlevio.bestpayclientlite.ui.CustomDialog;
import com.evlevio.bestpayclientlite.ui.CustomProgressBarDialog;
import com.evlevio.bestpayclientlite.ui.CustomToast;
import com.evlevio.bestpayclientlite.util.ApplicationVar;
import com.evlevio.bestpayclientlite.util.Log;
import com.evlevio.bestpayclientlite.util.Util;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Account_OpenAccountActivity extends Activity implements
		View.OnClickListener {
	/**
	 * The waiting layout is hidden once a status or details reply makes one of the two form bodies
	 * visible.
	 */
	private LinearLayout crmBodyLayput, notCrmBodyLayput, waingtingLayout;
	private TextView accountCrmNum, accountNotCrmNum;
	private EditText idNumET, idNumPostETNotCrm, idNumPostETCrm, usernameET;
	private Button notCrmSureBtn, notCrmcancelBtn, crmSureBtn, crmcancelBtn,
			agreeContentBtn;
	/**
	 * Holds only the most recently started request; each request method overwrites it, and
	 * onDestroy cancels through it.
	 */
	AsyncTask<String, Integer, String> task;

	private Spinner m_Spinner;
	/**
	 * Order matters: the entry at spinner position p is sent as id type p + 1, so the first entry
	 * is 1 and the sixth is 6.
	 */
	private final static String[] id_types = { "身份证", "护照", "军官证", "士兵证",
			"回乡证", "临时身份证", "户口薄", "警官证", "台胞证" };

	private ArrayAdapter<String> adapter;
	private CheckBox agreeChenckBoxCrm, agreeChenckBoxNotCrm;

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; each must differ from the
	 * others.
	 */
	private final int DIALOG_OPENING_WAITING = 1;
	private final int DIALOG_ERROR_NOTE = 2;
	private final int DIALOG_OPEN_RESULT = 3;
	private final int DIALOG_OPENING_GETMSG_WAITING = 4;
	/**
	 * Passed to setResult only after a successful open, so the launching activity gets it when
	 * this one finishes.
	 */
	public static final int resultCodeOK = 1;
	/**
	 * Starts at 1 so it matches the spinner's first entry, which is selected before the user picks
	 * anything.
	 */
	private int spinner_id_type = 1;
	/**
	 * Filled just before showDialog(DIALOG_ERROR_NOTE), read when that dialog is built, and
	 * checked again when its button is pressed.
	 */
	private String errormsg;
	/**
	 * Text for DIALOG_OPEN_RESULT: the server's TIPS on a READY 0 reply, or the success string
	 * after an open.
	 */
	private String openResultNote;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_open_accountactivity);
		crmBodyLayput = (LinearLayout) this
				.findViewById(R.id.account_crm_open_account_body);
		notCrmBodyLayput = (LinearLayout) this
				.findViewById(R.id.account_not_crm_open_account_body);
		waingtingLayout = (LinearLayout) this
				.findViewById(R.id.account_open_msg_waiting);

		crmSureBtn = (Button) this
				.findViewById(R.id.account_crm_open_account_sure);
		crmcancelBtn = (Button) this
				.findViewById(R.id.account_crm_open_account_cancel);
		crmSureBtn.setOnClickListener(this);
		crmcancelBtn.setOnClickListener(this);

		notCrmSureBtn = (Button) this
				.findViewById(R.id.account_notcrm_open_account_sure);
		notCrmcancelBtn = (Button) this
				.findViewById(R.id.account_notcrm_open_account_cancel);
		notCrmSureBtn.setOnClickListener(this);
		notCrmcancelBtn.setOnClickListener(this);

		ApplicationVar app = (ApplicationVar) this.getApplication();

		agreeContentBtn = (Button) this
				.findViewById(R.id.open_account_agree_content_crm);
		agreeContentBtn.setOnClickListener(this);
		// The same field is reused for the second agreement button; onClick treats both ids alike.
		agreeContentBtn = (Button) this
				.findViewById(R.id.open_account_agree_content_not_crm);
		agreeContentBtn.setOnClickListener(this);
		agreeChenckBoxCrm = (CheckBox) this
				.findViewById(R.id.open_account_agree_crm);
		agreeChenckBoxNotCrm = (CheckBox) this
				.findViewById(R.id.open_account_agree_not_crm);

		// Both form bodies show the same product number, because only one of them is made visible.
		String productNo = app.getProductno();
		accountCrmNum = (TextView) this
				.findViewById(R.id.account_crmopen_account_num);
		accountCrmNum.setText(productNo);

		accountNotCrmNum = (TextView) this
				.findViewById(R.id.account_notcrmopen_account_num);
		accountNotCrmNum.setText(productNo);

		usernameET = (EditText) this
				.findViewById(R.id.account_not_crm_open_account_username);
		idNumET = (EditText) this
				.findViewById(R.id.account_not_crm_open_account_id_num);
		idNumPostETNotCrm = (EditText) this
				.findViewById(R.id.account_not_crm_open_account_post_num);
		idNumPostETCrm = (EditText) this
				.findViewById(R.id.account_crm_open_account_post_num);

		m_Spinner = (Spinner) this
				.findViewById(R.id.account_not_crm_open_account_id_type);
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, id_types);
		adapter.setDropDownViewResource(R.layout.my_simple_spinner_dropdown_item);
		m_Spinner.setAdapter(adapter);

		m_Spinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// ID type codes start at 1
						spinner_id_type = position + 1;
						Log.d("lmn", "id_type" + spinner_id_type);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						Log.d("lmn", "id_type" + spinner_id_type);
					}
				});

		// Called last so every view that the reply handler touches is already bound.
		CheckOpenAccountInfo();

	}

	/********************* 查询开户状态的异步任务 ******************************/
	void CheckOpenAccountInfo() {
		// Nothing is shown in onPreExecute; on a READY 1 or 2 reply the handler hides the waiting
		// layout, directly or after the details request.
		task = new AsyncTask<String, Integer, String>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(String... params) {
				String result = "";
				// params arrive in the order passed to execute below: product number, then
				// location.
				String produceNo = params[0];
				String locationNum = params[1];

				String sessionkey = ((ApplicationVar) getApplication())
						.getSessionkey();

				// Util.getJsonHttpParams supplies the common fields for the named operation, and
				// the request's own fields are appended after them.
				List<NameValuePair> json_params = Util.getJsonHttpParams(
						Account_OpenAccountActivity.this,
						"openaccountcheck", "", sessionkey);
				json_params.add(new BasicNameValuePair("PRODUCTNO", produceNo));
				json_params.add(new BasicNameValuePair("LOCATION", locationNum));
				try {
					result = HttpRequest
							.httpRequest(
									"https://203.0.113.10:7091/MEPF_INF2/httppost",
									json_params,
									Account_OpenAccountActivity.this);
				} catch (ClientProtocolException e) {
					// On either exception result stays the empty string and is handed to
					// onPostExecute unchanged.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					// After a network exception the result stays "", so this throws JSONException,
					// which shows the error dialog.
					JSONObject JsonResult = new JSONObject(result);
					String errorResult = JsonResult.getString("ERRORCODE");
					// Only the exact code 000000 counts as success. Any other code becomes a
					// message plus code in brackets; for example ERRORMSG "Busy" with ERRORCODE
					// "008102" gives "Busy(008102)", which keeps the screen open when dismissed.
					if ("000000".equals(errorResult)) {
						int type = JsonResult.getInt("READY");
						// READY 0 shows TIPS in the result dialog, whose button finishes the
						// activity; 1 fetches the holder's details for the crm form; 2 shows the
						// empty non-crm form. Any other value changes nothing on screen.
						if (type == 0) {
							openResultNote = JsonResult.getString("TIPS");
							showDialog(DIALOG_OPEN_RESULT);

						} else if (type == 1 || type == 2) {
							if (type == 1) {
								CRMGetPersonInfo();
							} else if (type == 2) {
								waingtingLayout.setVisibility(View.GONE);
								notCrmBodyLayput.setVisibility(View.VISIBLE);
							}
						}
					} else {
						errormsg = JsonResult.getString("ERRORMSG") + "("
								+ JsonResult.getString("ERRORCODE") + ")";
						showDialog(DIALOG_ERROR_NOTE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// getString and getInt also throw JSONException when a key is missing, so a
					// reply without ERRORCODE or READY ends here too.
					errormsg = getString(R.string.telecom_open_timeout);
					showDialog(DIALOG_ERROR_NOTE);
				}
				super.onPostExecute(result);
			}
		};
		String productNo = ((ApplicationVar) getApplication()).getProductno();
		String location = ((ApplicationVar) getApplication()).getLocation();
		// The arguments must stay in the order doInBackground reads them.
		task.execute(productNo,location);
	}

	/********************* 开户查询个人信息的异步任务 ******************************/
	void CRMGetPersonInfo() {
		task = new AsyncTask<String, Integer, String>() {
			@Override
			protected void onPreExecute() {
				// Shown before the request starts; onPostExecute removes it first, whatever the
				// outcome.
				showDialog(DIALOG_OPENING_GETMSG_WAITING);
			}

			@Override
			protected String doInBackground(String... params) {
				String result = "";
				String produceNo = params[0];
				String location = params[1];
				String sessionkey = ((ApplicationVar) getApplication())
						.getSessionkey();

				List<NameValuePair> json_params = Util.getJsonHttpParams(
						Account_OpenAccountActivity.this,
						"openaccount", "", sessionkey);
				json_params.add(new BasicNameValuePair("PRODUCTNO", produceNo));
				json_params.add(new BasicNameValuePair("LOCATION", location));
				try {
					result = HttpRequest
							.httpRequest(
									"https://203.0.113.10:7091/MEPF_INF2/httppost",
									json_params,
									Account_OpenAccountActivity.this);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				removeDialog(DIALOG_OPENING_GETMSG_WAITING);
				try {
					JSONObject JsonResult = new JSONObject(result);
					String errorResult = JsonResult.getString("ERRORCODE");
					if ("000000".equals(errorResult)) {
						// The crm form becomes visible only on success and is then filled from the
						// reply; on any failure it stays hidden and the error dialog follows.
						waingtingLayout.setVisibility(View.GONE);
						crmBodyLayput.setVisibility(View.VISIBLE);
						TextView textViewName = (TextView) findViewById(R.id.account_open_account_username);
						TextView textViewIdType = (TextView) findViewById(R.id.account_open_account_id_type);
						TextView textViewIdNum = (TextView) findViewById(R.id.account_open_account_id_num);
						textViewName.setText(JsonResult.getString("USERNAME"));
						// IDTYPE from the reply passes through Util.getIDType before display.
						textViewIdType.setText(Util.getIDType(JsonResult
								.getString("IDTYPE")));
						textViewIdNum.setText(JsonResult.getString("IDNO"));
					} else {
						errormsg = JsonResult.getString("ERRORMSG") + "("
								+ JsonResult.getString("ERRORCODE") + ")";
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
		String productNo = ((ApplicationVar) getApplication()).getProductno();
		String location = ((ApplicationVar) getApplication()).getLocation();
		task.execute(productNo,location);
	}

	/********************* 未转网开户的异步任务 ******************************/
	void NOTCRMOpenAccount() {
		// Adds the check that onClick leaves out: for id types 1 and 6, the first and sixth
		// spinner entries, the number must pass Util.isIDCard, or a toast is shown and no request
		// is sent.
		String enteredIdNo = idNumET.getText().toString();
		if ((spinner_id_type == 1 || spinner_id_type == 6)
				&& !Util.isIDCard(enteredIdNo)) {
			errormsg = getResources().getString(
					R.string.account_open_account_notcrm_note4);
				CustomToast toast = new CustomToast(
						Account_OpenAccountActivity.this, errormsg);
				toast.show();
		} else {
		// Reached only after every field check has passed, so the task never starts with a blank
		// name or id number.
		task = new AsyncTask<String, Integer, String>() {
			@Override
			protected void onPreExecute() {
				showDialog(DIALOG_OPENING_WAITING);
			}

			@Override
			protected String doInBackground(String... params) {
				String result = "";
				String produceNo = params[0];
				String username = params[1];
				String idType = params[2];
				String idNum = params[3];
				String location = params[4];
				String postNum = params[5];
				String sessionkey = ((ApplicationVar) getApplication())
						.getSessionkey();

				List<NameValuePair> json_params = Util.getJsonHttpParams(
						Account_OpenAccountActivity.this,
						"openaccount.noncrm", "", sessionkey);
				json_params.add(new BasicNameValuePair("PRODUCTNO", produceNo));
				json_params.add(new BasicNameValuePair("USERNAME", username));
				json_params.add(new BasicNameValuePair("IDTYPE", idType));
				json_params.add(new BasicNameValuePair("IDNO", idNum));
				json_params.add(new BasicNameValuePair("LOCATION", location));
				json_params.add(new BasicNameValuePair("REFERENCE", postNum));
				try {
					result = HttpRequest
							.httpRequest(
									"https://203.0.113.10:7091/MEPF_INF2/httppost",
									json_params,
									Account_OpenAccountActivity.this);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// Removed rather than dismissed, so that a later showDialog with the same id
				// builds a fresh dialog.
				removeDialog(DIALOG_OPENING_WAITING);
				try {
					JSONObject JsonResult = new JSONObject(result);
					String errorResult = JsonResult.getString("ERRORCODE");
					if ("000000".equals(errorResult)) {
						openResultNote = getResources().getString(
								R.string.account_open_account_res_succ);
						// The result is set before the dialog, so finishing from its button
						// returns resultCodeOK to the caller.
						Account_OpenAccountActivity.this
								.setResult(resultCodeOK);
						showDialog(DIALOG_OPEN_RESULT);
					} else {
						errormsg = JsonResult.getString("ERRORMSG") + "("
								+ JsonResult.getString("ERRORCODE") + ")";
						showDialog(DIALOG_ERROR_NOTE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// The form stays, so the user can send it again.
					CustomToast toast = new CustomToast(
							Account_OpenAccountActivity.this,
							getString(R.string.telecom_open_timeout));
					toast.show();
				}
				super.onPostExecute(result);
			}
		};
		String productNo = ((ApplicationVar) getApplication()).getProductno();
		String username = usernameET.getText().toString();
		// Sent as a decimal string; the third spinner entry, for example, gives "3".
		String id_type_No = spinner_id_type + "";
		String idNo = idNumET.getText().toString();
		String location = ((ApplicationVar) getApplication()).getLocation();
		String postNum = idNumPostETNotCrm.getText().toString();
		// Six arguments, in the exact order doInBackground reads them from index 0 to 5.
		task.execute(productNo, username, id_type_No, idNo, location, postNum);
		}
	}

	/********************* 转网开户的异步任务 ******************************/
	void SendConfirmMsg() {
		// The crm path sends only product number, location and the optional reference number,
		// because the holder's details already come from the server.
		task = new AsyncTask<String, Integer, String>() {
			@Override
			protected void onPreExecute() {
				showDialog(DIALOG_OPENING_WAITING);
			}

			@Override
			protected String doInBackground(String... params) {
				String result = "";
				String produceNo = params[0];
				String location = params[1];
				String postNum = params[2];
				String sessionkey = ((ApplicationVar) getApplication())
						.getSessionkey();

				List<NameValuePair> json_params = Util.getJsonHttpParams(
						Account_OpenAccountActivity.this,
						"openaccountconfirm", "", sessionkey);
				json_params.add(new BasicNameValuePair("PRODUCTNO", produceNo));
				json_params.add(new BasicNameValuePair("LOCATION", location));
				// REFERENCE takes the post number field, which may be blank, because onClick
				// accepts an empty value.
				json_params.add(new BasicNameValuePair("REFERENCE", postNum));

				try {
					result = HttpRequest
							.httpRequest(
									"https://203.0.113.10:7091/MEPF_INF2/httppost",
									json_params,
									Account_OpenAccountActivity.this);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				removeDialog(DIALOG_OPENING_WAITING);
				try {
					JSONObject JsonResult = new JSONObject(result);
					String errorResult = JsonResult.getString("ERRORCODE");
					if ("000000".equals(errorResult)) {
						openResultNote = getResources().getString(
								R.string.account_open_account_res_succ);
						Account_OpenAccountActivity.this
								.setResult(resultCodeOK);
						showDialog(DIALOG_OPEN_RESULT);
					} else {
						errormsg = JsonResult.getString("ERRORMSG") + "("
								+ JsonResult.getString("ERRORCODE") + ")";
						showDialog(DIALOG_ERROR_NOTE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// The form stays, so the user can send it again.
					CustomToast toast = new CustomToast(
							Account_OpenAccountActivity.this,
							getString(R.string.telecom_open_timeout));
					toast.show();
				}
				super.onPostExecute(result);
			}
		};
		String productNo = ((ApplicationVar) getApplication()).getProductno();
		String location = ((ApplicationVar) getApplication()).getLocation();
		String postNum = idNumPostETCrm.getText().toString();
		// Three arguments, matching indexes 0 to 2 in doInBackground.
		task.execute(productNo, location, postNum);
	}

	/**
	 * The framework calls this on the first showDialog for an id and keeps the dialog until
	 * removeDialog. errormsg and openResultNote are therefore read only when a dialog is built,
	 * which is why every button here removes its dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		CustomProgressBarDialog.Builder waitNote;
		CustomDialog.Builder errNote, resNote;
		switch (id) {
		case DIALOG_OPENING_WAITING:
			waitNote = new CustomProgressBarDialog.Builder(
					Account_OpenAccountActivity.this);
			waitNote.setTitle(R.string.note).setMessage(
					R.string.account_open_account_open_waiting);
			dialog = waitNote.create();
			break;
		case DIALOG_ERROR_NOTE:
			errNote = new CustomDialog.Builder(Account_OpenAccountActivity.this);
			errNote.setTitle(R.string.note)
					.setMessage(errormsg)
					.setNegativeButton(R.string.sure,
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Removing drops the kept dialog, so the next error is rebuilt
									// with the new errormsg rather than the old text.
									Account_OpenAccountActivity.this
											.removeDialog(DIALOG_ERROR_NOTE);
									// An error whose text contains 008102 leaves the activity open
									// so the user can correct the form and send again; every other
									// error closes it.
									if (!errormsg.contains("008102"))
										Account_OpenAccountActivity.this.finish();
								}
							});
			dialog = errNote.create();
			break;
		case DIALOG_OPEN_RESULT:
			resNote = new CustomDialog.Builder(
					Account_OpenAccountActivity.this);
			resNote.setTitle(R.string.note)
					.setMessage(openResultNote)
					.setPositiveButton(R.string.sure,
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Account_OpenAccountActivity.this
											.removeDialog(DIALOG_OPEN_RESULT);
									// Finishing delivers whatever result was set; for a READY 0
									// reply none was set.
									Account_OpenAccountActivity.this.finish();
								}
							});
			dialog = resNote.create();
			break;
		case DIALOG_OPENING_GETMSG_WAITING:
			waitNote = new CustomProgressBarDialog.Builder(
					Account_OpenAccountActivity.this);
			waitNote.setTitle(R.string.note).setMessage(
					R.string.account_open_account_open_msg_waiting);
			dialog = waitNote.create();
			break;
		}
		// An unknown id returns null.
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.open_account_agree_content_crm:
		case R.id.open_account_agree_content_not_crm:
			// Both agreement buttons open the same page, named in the WEBVIEW extra.
			Intent intentNotice = new Intent(this, More_HelpWebView.class);
			Bundle bundle = new Bundle();
			bundle.putString("WEBVIEW", "BIBestpay_openAccountAgree.html");
			intentNotice.putExtras(bundle);
			startActivity(intentNotice);

			break;

		case R.id.account_crm_open_account_sure:
			// The post number is optional. A blank value passes; otherwise the trimmed text must
			// be exactly 11 characters and numeric. For example "1234" fails on length, and an
			// 11-character value with a letter fails isNumeric.
			if (idNumPostETCrm.getText().toString().trim().length() > 0
					&& (idNumPostETCrm.getText().toString().trim().length() != 11  || !Util
							.isNumeric(idNumPostETCrm.getText().toString()
									.trim()))) {
				CustomToast toast = new CustomToast(
						Account_OpenAccountActivity.this,
						getResources().getString(
								R.string.account_open_account_notcrm_note6));
				toast.show();
			} else if (!agreeChenckBoxCrm.isChecked()) {
				CustomToast toast = new CustomToast(
						Account_OpenAccountActivity.this,
						getResources().getString(
								R.string.account_open_account_notcrm_note5));
				toast.show();
			} else {
				// All checks passed, so the confirm request starts; its progress dialog blocks a
				// second press until the reply arrives.
				SendConfirmMsg();
			}
			break;
		case R.id.account_crm_open_account_cancel:
		case R.id.account_notcrm_open_account_cancel:
			finish();
			break;
		case R.id.account_notcrm_open_account_sure:
			if (usernameET.getText().toString().trim().equals("")) {
				// Checks run in a fixed order and stop at the first failure: name, id number,
				// agreement, post number, then characters in the id number. NOTCRMOpenAccount then
				// adds the id card check.
				CustomToast toast = new CustomToast(
						Account_OpenAccountActivity.this, getResources()
								.getString(R.string.account_open_account_notcrm_note1));
				toast.show();
			} 
			else if (idNumET.getText().toString().trim().equals("")) {
				// Blank is tested on the trimmed text, so an id number made only of spaces is
				// rejected here.
				CustomToast toast = new CustomToast(
						Account_OpenAccountActivity.this,
						getResources().getString(R.string.account_open_account_notcrm_note3));
				toast.show();
			} 
			else if (!agreeChenckBoxNotCrm.isChecked()) {
				CustomToast toast = new CustomToast(
						Account_OpenAccountActivity.this,
						getResources().getString(R.string.account_open_account_notcrm_note5));
				toast.show();
			} 
			else if (idNumPostETNotCrm.getText().toString().trim().length() > 0
					&& (idNumPostETNotCrm.getText().toString().trim()
							.length() != 11 || !Util
							.isNumeric(idNumPostETNotCrm.getText().toString()
									.trim()))) {
				// Same optional 11-character numeric rule as the crm form, applied to this form's
				// post number field.
				CustomToast toast = new CustomToast(
						Account_OpenAccountActivity.this,
						getResources().getString(
								R.string.account_open_account_notcrm_note6));
				toast.show();
			} 
			else if(!Util.isLettersAndDigitsOnly(idNumET.getText().toString()))
			{
				// Reached when Util.isLettersAndDigitsOnly returns false for the untrimmed ID number
				// text.
				CustomToast toast = new CustomToast(
						Account_OpenAccountActivity.this, "证件号码不能含有特殊字符");
				toast.show();
			}
			else {
				// Every onClick check passed; the id type specific check still runs inside.
				NOTCRMOpenAccount();
			}
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the task held in the field is cancelled, and only while it is running; a cancelled
		// AsyncTask skips onPostExecute, so no dialog is shown for a destroyed activity.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true); // 如果Task还在运行，则先停止它
		}
	}

}
