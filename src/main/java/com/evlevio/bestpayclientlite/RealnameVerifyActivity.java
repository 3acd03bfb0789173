/*
 * Shows and submits a real-name identity check: the user's name, ID number and a photo are sent to
 * a server, and the current check status is loaded and shown. On start, the status comes either
 * from an "ApproveInfo" bundle in the launching intent or from a background query. Both paths post
 * an ApproveStateBean to verifyHandler, which stores it in the temp fields, chooses which layouts
 * and inputs are visible or editable, and calls verifyResult to fill in the texts. A photo is
 * taken with the camera or picked from the gallery, previewed in a dialog by handleImage, and on
 * confirmation shrunk to a Base64 JPEG by compressBitmap. Submission goes through
 * checkVerifyInfos, commitVerifyInfos and CommitTask, and on success returns a CommitInfo bundle
 * to the caller. Dialogs use the showDialog/onCreateDialog mechanism, so shared fields such as
 * mMsg and commitResultSpanned must be set before the dialog that reads them is created.
 */
package com.evlevio.bestpayclientlite;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevio.bestpayclientlite.model.ApproveStateBean;
import com.evlevio.bestpayclientlite.net.HttpRequest;
import com.evlevio.bestpayclientlite.ui.CustomDialog;
import com.evlevio.bestpayclientlite.ui.CustomProgressBarDialog;
import com.evlevio.bestpayclientlite.ui.CustomToast;
import com.evlevio.bestpayclientlite.ui.EditText_Clear;
import com.evlevio.bestpayclientlite.util.ApplicationVar;
import com.evlevio.bestpayclientlite.util.AutoLogin;
import com.evlevio.bestpayclientlite.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks from its own views and from the buttons of the large preview dialog through one
 * onClick switch on the view id.
 */
public class RealnameVerifyActivity extends BaseActivity implements
		OnClickListener {
	private Button realCurrentStatus;
	private ImageView realCurrentPai;
	private RelativeLayout realCurrentPaiNew;
	private EditText_Clear realCurrentName;
	private EditText_Clear realCurrentNumber;
	private TextView realCurrentDescription;
	private TextView realCurrentCommand;
	private Button realCurrentCommit;
	/**
	 * Ids passed to showDialog and onCreateDialog, one case each in onCreateDialog. A dialog
	 * removed with removeDialog is built again on the next showDialog, so it picks up the current
	 * field values.
	 */
	public static final int REAL_CURRENT_PAI_DIALOG = 1;
	public static final int REAL_CURRENT_LARGE_DIALOG = 2;
	public static final int REAL_CURRENT_READ_DIALOG = 3;
	public static final int REAL_CURRENT_READ_TIMEOUT_DIALOG = 4;
	public static final int REAL_CURRENT_COMMIT_SUCCESS = 5;
	public static final int REAL_CURRENT_COMMITTING_DIALOG = 6;
	public static final int DIALOG_GET_PERSON_UN_ACCOUNT = 7;
	/**
	 * Preview image inside the large dialog. It is assigned only when that dialog is built in
	 * onCreateDialog, so handleImage needs the dialog to have been created first.
	 */
	private ImageView realLargeView;

	/**
	 * Path of the last image already compressed. Confirming the same path again is ignored, so one
	 * file is not encoded twice.
	 */
	private String oldImagePath;
	/**
	 * Image path for the current preview. It is set before the camera is launched or from the
	 * gallery result, kept across recreation by onSaveInstanceState, and cleared when reading a
	 * picked image fails.
	 */
	private String needImagePath;
	/**
	 * Current status-query task, kept so onDestroy can cancel it. Each getVerifyStutas call
	 * replaces it with a new task, because an AsyncTask can be executed only once.
	 */
	private AsyncTask<String, Integer, String> mTask;
	/**
	 * Request codes for startActivityForResult: MEDIA_PAI for a camera capture and MEDIA_FROM for
	 * a gallery pick.
	 */
	public static int MEDIA_PAI = 1;
	public static int MEDIA_FROM = 2;
	private CustomProgressBarDialog mProgressDialog;
	/**
	 * Message text for the progress and error dialogs. onCreateDialog reads it when it builds the
	 * dialog, so it must be assigned before showDialog.
	 */
	private String mMsg;

	/**
	 * Product number and location read from preferences at each submission.
	 */
	private String productNo;
	private String location;
	/**
	 * Submission time as yyyyMMddHHmmss, shifted by the application's time gap. It is returned to
	 * the caller in the CommitInfo bundle.
	 */
	private String commitTime;
	/**
	 * Review deadline as yyyy-MM-dd HH:mm, computed by handleRequestTime.
	 */
	private String verifyTime;
	/**
	 * Last status received by verifyHandler. tempCheckFlag and tempRequestCount choose the layouts
	 * and texts in the handler, in verifyResult and in CommitTask.
	 */
	private String tempCustomerName, tempIdType, tempIdNo, tempProductNo,
			tempRequestTime;

	private int tempRequestCount, tempCheckFlag;
	/**
	 * The what code of a status message sent to verifyHandler.
	 */
	private final int READ_VERIFY_STATUS_OK = 1;

	/**
	 * Message of the submission-success dialog, built in CommitTask before that dialog is shown.
	 */
	private Spanned commitResultSpanned = null;
	private String commitResultNote = "";
	/**
	 * Base64 JPEG of the confirmed photo, filled in by compressBitmap. It is sent unchanged as
	 * PHOTO, so if no photo was confirmed the initial value is sent.
	 */
	private String Base64Photo = "";
	/**
	 * SharedPreferences 保存产品号使用
	 */
	private SharedPreferences pref;

	/**
	 * Shown in red after the failure text when tempCheckFlag is 3.
	 */
	private String errorMsg = "";
	/**
	 * Runs on the main thread, since it is created with the activity, and applies a status bean to
	 * the UI. Flag 1 with count 0, or flag 3 with count 1, leaves the form editable with the photo
	 * picker and the submit button. Flag 1 with any other count, flag 2, flag 3 with count 2 and
	 * any other flag show a read-only form. Flag 3 with any other count changes only the top three
	 * layouts.
	 */
	Handler verifyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case READ_VERIFY_STATUS_OK:
				ApproveStateBean verifyInfo = (ApproveStateBean) msg.obj;
				// COUNT must be a decimal integer string. Integer.valueOf throws on anything else,
				// including null.
				tempRequestCount = Integer.valueOf(verifyInfo.getCount());
				if (verifyInfo.getCheckFlag() == null
						|| "".equals(verifyInfo.getCheckFlag())) {
					tempCheckFlag = 1;
				} else {
					tempCheckFlag = Integer.valueOf(verifyInfo.getCheckFlag());
				}
				tempCustomerName = verifyInfo.getCustomerName();
				tempProductNo = verifyInfo.getProductNo();
				tempIdType = verifyInfo.getIdType();
				tempIdNo = verifyInfo.getIdNo();
				tempRequestTime = verifyInfo.getRequestTime();
				// The deadline is recomputed only when a request time is present; otherwise
				// verifyTime keeps its previous value.
				if (tempRequestTime != null && !tempRequestTime.equals("")) {

					handleRequestTime(tempRequestTime);
				}

				// Each status update brings back the add-photo area and hides the already-added
				// label.
				realCurrentAlreadyAdd.setVisibility(View.GONE);
				realCurrentPaiNew.setVisibility(View.VISIBLE);
				if (tempCheckFlag == 1) {
					if (tempRequestCount == 0) {
						realCareLayout.setVisibility(View.VISIBLE);
						realSuccessLayout.setVisibility(View.GONE);
						realComandLayout.setVisibility(View.GONE);
						realPaiLayout.setVisibility(View.VISIBLE);
						realCurrentCommit.setVisibility(View.VISIBLE);
						// setEditText(true, 1) and the delete buttons make both fields editable;
						// the read-only branches pass false and 0 instead.
						realCurrentCommit.setEnabled(true);
						realCurrentName.setEditText(true, 1);
						realCurrentName.setShowDelButton(true);
						realCurrentNumber.setEditText(true, 1);
						realCurrentNumber.setShowDelButton(true);
					} else {
						realCareLayout.setVisibility(View.VISIBLE);
						realSuccessLayout.setVisibility(View.GONE);
						realComandLayout.setVisibility(View.VISIBLE);
						realPaiLayout.setVisibility(View.GONE);
						realCurrentCommit.setVisibility(View.GONE);
						realCurrentCommit.setEnabled(false);
						realCurrentName.setEditText(false, 0);
						realCurrentName.setShowDelButton(false);
						realCurrentNumber.setEditText(false, 0);
						realCurrentNumber.setShowDelButton(false);
						// Read-only layouts add a 10dp bottom margin under the ID number row,
						// converted with the screen density: at density 2.0 this is 20 pixels.
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) realNumberLayout
								.getLayoutParams();
						params.bottomMargin = (int) (10 * getResources()
								.getDisplayMetrics().density);
						realNumberLayout.setLayoutParams(params);
					}
				} else if (tempCheckFlag == 2) {
					realCareLayout.setVisibility(View.GONE);
					realSuccessLayout.setVisibility(View.VISIBLE);
					realComandLayout.setVisibility(View.VISIBLE);
					realPaiLayout.setVisibility(View.GONE);
					realCurrentCommit.setVisibility(View.GONE);
					realCurrentCommit.setEnabled(false);
					realCurrentName.setEditText(false, 0);
					realCurrentName.setShowDelButton(false);
					realCurrentNumber.setEditText(false, 0);
					realCurrentNumber.setShowDelButton(false);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) realNumberLayout
							.getLayoutParams();
					params.bottomMargin = (int) (10 * getResources()
							.getDisplayMetrics().density);
					realNumberLayout.setLayoutParams(params);
				} else if (tempCheckFlag == 3) {
					realCareLayout.setVisibility(View.VISIBLE);
					realSuccessLayout.setVisibility(View.GONE);
					realComandLayout.setVisibility(View.VISIBLE);
					if (tempRequestCount == 1) {
						realCurrentCommit.setVisibility(View.VISIBLE);
						realPaiLayout.setVisibility(View.VISIBLE);
						realCurrentCommit.setEnabled(true);
						realCurrentName.setEditText(true, 1);
						realCurrentName.setShowDelButton(true);
						realCurrentNumber.setEditText(true, 1);
						realCurrentNumber.setShowDelButton(true);
					} else if (tempRequestCount == 2) {
						realCurrentCommit.setVisibility(View.GONE);
						realPaiLayout.setVisibility(View.GONE);
						realCurrentCommit.setEnabled(false);
						realCurrentName.setEditText(false, 0);
						realCurrentName.setShowDelButton(false);
						realCurrentNumber.setEditText(false, 0);
						realCurrentNumber.setShowDelButton(false);
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) realNumberLayout
								.getLayoutParams();
						params.bottomMargin = (int) (10 * getResources()
								.getDisplayMetrics().density);
						realNumberLayout.setLayoutParams(params);
					}
				} else {
					realCareLayout.setVisibility(View.GONE);
					realSuccessLayout.setVisibility(View.VISIBLE);
					realComandLayout.setVisibility(View.VISIBLE);
					realPaiLayout.setVisibility(View.GONE);
					realCurrentCommit.setVisibility(View.GONE);
					realCurrentCommit.setEnabled(false);
					realCurrentName.setEditText(false, 0);
					realCurrentName.setShowDelButton(false);
					realCurrentNumber.setEditText(false, 0);
					realCurrentNumber.setShowDelButton(false);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) realNumberLayout
							.getLayoutParams();
					params.bottomMargin = (int) (10 * getResources()
							.getDisplayMetrics().density);
					realNumberLayout.setLayoutParams(params);
				}
				// verifyResult reads the temp fields assigned above, so it must run after them.
				verifyResult();
				break;
			default:
				break;
			}
		}

	};
	/**
	 * Result code passed to setResult with the CommitInfo bundle after a successful submission.
	 */
	public final static int REAL_CURRENT_COMMIT_RESPONSE = 120918;
	/**
	 * Sections switched by status: the notice section, the success section, the instruction text,
	 * the photo picker, and the ID number row whose margin changes.
	 */
	private LinearLayout realCareLayout;
	private LinearLayout realSuccessLayout;
	private LinearLayout realComandLayout;
	private LinearLayout realPaiLayout;
	private LinearLayout realNumberLayout;
	/**
	 * Label shown in place of the add-photo area once a photo is confirmed. Tapping it opens the
	 * photo chooser again.
	 */
	private TextView realCurrentAlreadyAdd;

	/**
	 * Fills the status, description and instruction texts for the current flag and count, then
	 * copies the stored name and ID number into the fields. Flag 1 with count 0 and flag 3 with
	 * count 1 return early and leave the fields for the user to type in. Under flag 1, count 1
	 * shows 1 in the instruction line and any other nonzero count shows 2.
	 */
	private void verifyResult() {
		ApplicationVar app = (ApplicationVar) getApplication();
		if (tempCheckFlag == 1) {
			if (tempRequestCount == 0) {
				realCurrentStatus.setText(getString(R.string.verify_status1));
				return;
			} else {
				realCurrentStatus.setText(getString(R.string.verify_status2));
				realCurrentDescription
						.setText(Html
								.fromHtml(getString(R.string.verify_commit_message2)
										+ "<font color=#C75555>"
										+ verifyTime
										+ "</font>"
										+ getString(R.string.verify_commit_message4)));
				if (tempRequestCount == 1) {
					realCurrentCommand.setText(Html
							.fromHtml(getString(R.string.verify_commit_count1)
									+ "<font color=#C75555>"
									+ 1
									+ "</font>"
									+ getString(R.string.verify_commit_info)));
				} else {
					realCurrentCommand.setText(Html
							.fromHtml(getString(R.string.verify_commit_count1)
									+ "<font color=#C75555>"
									+ 2
									+ "</font>"
									+ getString(R.string.verify_commit_info)));
				}
			}
		} else if (tempCheckFlag == 2) {//验证通过
			// Flag 2 also shows a long toast with the product number before it sets the passed
			// texts.
			CustomToast toast = new CustomToast(this, getString(R.string.check_result1, tempProductNo));
			toast.show(Toast.LENGTH_LONG);
			realCurrentStatus.setText(getString(R.string.verify_status4));
			realCurrentDescription
					.setText(Html
							.fromHtml("<font color=#C75555>"
									+ getString(R.string.verify_commit_congraturation)
									+ "</font>"
									+ getString(R.string.verify_commit_success)));
			realCurrentCommand
					.setText(getString(R.string.verify_commit_message3));
			// 改变全局实名制状态 为已通过实名制审核状态
			app.setRealNameStatus("4");
		} else if (tempCheckFlag == 3) {
			if (tempRequestCount == 1) {
				realCurrentStatus.setText(getString(R.string.verify_status5));
				CustomToast toast = new CustomToast(this, getString(R.string.check_result2, tempProductNo));
				toast.show(Toast.LENGTH_LONG);
				Spanned error = Html
						.fromHtml(getString(R.string.verify_commit_failed1)
								+ "<font color=#C75555>" + errorMsg
								+ "</font>");
				realCurrentDescription.setText(error);
				realCurrentCommand.setText(Html.fromHtml("<font color=#C75555>"
						+ getString(R.string.verify_commit_again) + "</font>"));
				// For a retry, both fields are emptied and the photo button goes back to the
				// placeholder image at a height of 40dp.
				realCurrentName.setText("");
				realCurrentNumber.setText("");
				RelativeLayout.LayoutParams paiParams = (RelativeLayout.LayoutParams) realCurrentPai
						.getLayoutParams();
				paiParams.height = (int) (40 * getResources()
						.getDisplayMetrics().density);
				realCurrentPai.setLayoutParams(paiParams);
				realCurrentPai.setImageResource(R.drawable.photo_pat_btn);
				return;
			} else {
				realCurrentStatus.setText(getString(R.string.verify_status3));
				CustomToast toast = new CustomToast(this, getString(R.string.check_result3, tempProductNo));
				toast.show(Toast.LENGTH_LONG);
				Spanned error = Html
						.fromHtml(getString(R.string.verify_commit_failed1)
								+ "<font color=#C75555>" + errorMsg
								+ "</font>");
				realCurrentDescription.setText(error);
				realCurrentCommand
						.setText(Html
								.fromHtml("<font color=#C75555>"
										+ getString(R.string.verify_commit_failed2)
										+ "</font>"));
			}
		} else {
			// Any other flag shows the passed texts, without the toast and without the application
			// status change that flag 2 makes.
			realCurrentStatus.setText(getString(R.string.verify_status4));
			realCurrentDescription
					.setText(Html
							.fromHtml("<font color=#C75555>"
									+ getString(R.string.verify_commit_congraturation)
									+ "</font>"
									+ getString(R.string.verify_commit_success)));
			realCurrentCommand
					.setText(getString(R.string.verify_commit_message3));
		}

		realCurrentName.setText(tempCustomerName);
		realCurrentNumber.setText(tempIdNo);
	}

	// 根据请求验证的时间计算出实名制审核截止时间
	private void handleRequestTime(String requestTime) {
		// Parses yyyyMMddHHmmss into a calendar. If parsing fails, the calendar keeps the current
		// time, so the deadline is counted from now.
		Calendar c = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		try {
			c.setTime(sdf.parse(requestTime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Thursday or Friday adds four days
		// at the same time of day. Saturday and Sunday move to the next midnight and then add
		// three or two days: Saturday 15:30 becomes Sunday 00:00 and then Wednesday 00:00, and
		// Sunday 15:30 becomes Monday 00:00 and then Wednesday 00:00. Any other day adds two days.
		// The largest product, four days in milliseconds, is 345,600,000, which fits in an int.
		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
		long verifyLongTime = 0;
		if (dayOfWeek == 5 || dayOfWeek == 6) {// 当天是周四、周五 顺延四天
			verifyLongTime = c.getTimeInMillis() + 86400 * 1000 * 4;
		} else if (dayOfWeek == 1 || dayOfWeek == 7) {
			if (dayOfWeek == 1) {// 周日
				verifyLongTime = (c.getTimeInMillis() + 86400 * 1000)
						- (c.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000)
						- (c.get(Calendar.MINUTE) * 60 * 1000)
						- (c.get(Calendar.SECOND) * 1000) + 86400 * 1000 * 2;
			} else {// 周六
				verifyLongTime = (c.getTimeInMillis() + 86400 * 1000)
						- (c.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000)
						- (c.get(Calendar.MINUTE) * 60 * 1000)
						- (c.get(Calendar.SECOND) * 1000) + 86400 * 1000 * 3;
			}
		} else {
			verifyLongTime = c.getTimeInMillis() + 86400 * 1000 * 2;
		}
		// The formatted deadline is used by the status texts and by the success dialog.
		SimpleDateFormat sdfTransform = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		verifyTime = sdfTransform.format(new Date(verifyLongTime));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.realname_verify_activity);
		Log.i("info", "onCreate()");
		// The needImagePath restored here is read later by onActivityResult when a camera result
		// arrives.
		if (savedInstanceState != null) {
			needImagePath = savedInstanceState.getString("needImagePath");
		}
		// initView must run before the hint and listener setup, because both use the views it
		// looks up.
		initView();
		realCurrentName.setHint(getString(R.string.str_uploadname));
		realCurrentName.setTextColor("#B3B3B3");
		realCurrentNumber.setHint(getString(R.string.str_uploadidnum));
		// The ID number input is limited to 18 characters.
		realCurrentNumber.setMaxLength(18);
		realCurrentNumber.setTextColor("#B3B3B3");
		initListener();
		Intent intent = getIntent();
		// With a bundle, the status bean is built locally and posted to verifyHandler, and no
		// network query is made. The message is handled after onCreate returns, when the views are
		// ready.
		Bundle bundle = intent.getBundleExtra("ApproveInfo");
		if (bundle != null) {
			String requestCount = bundle.getString("COUNT");
			String productNo = bundle.getString("PRODUCTNO");
			String customerNo = bundle.getString("CUSTOMERNO");
			String customerName = bundle.getString("CUSTOMERNAME");
			String customerGrade = bundle.getString("CUSTOMERGRADE");
			String checkFlag = bundle.getString("CHECKFLAG");
			String idType = bundle.getString("IDTYPE");
			String idNo = bundle.getString("IDNO");
			String requestTime = bundle.getString("REQUESTTIME");
			String requestChannel = bundle.getString("REQUESTCHNNEL");
			ApproveStateBean nowStatusBean = new ApproveStateBean(requestCount,
					productNo, customerNo, customerName, customerGrade,
					checkFlag, idType, idNo, requestTime, requestChannel);
			Message msg = new Message();
			msg.what = READ_VERIFY_STATUS_OK;
			msg.obj = nowStatusBean;
			verifyHandler.sendMessage(msg);
			// pref is needed later by commitVerifyInfos; getVerifyStutas also assigns it.
			pref = PreferenceManager.getDefaultSharedPreferences(this);
		} else {
			getVerifyStutas();
			pref = PreferenceManager.getDefaultSharedPreferences(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera may outlive this activity: its output path comes back in onCreate.
		outState.putString("needImagePath", needImagePath);
	}

	/**
	 * After the base class handling, confirms the login with a toast and loads the status again.
	 */
	@Override
	void loginSucessSession() {
		super.loginSucessSession();
		CustomToast toast = new CustomToast(this, "登录成功！");
		toast.show();
		getVerifyStutas();
	}

	// 获取当前实名制验状状态
	private void getVerifyStutas() {
		// Queries the status in the background and routes the reply. Code 000000 posts a bean to
		// verifyHandler. Code 010040 runs an automatic login and queries again if it succeeds.
		// Code 200010 shows the account-opening dialog. Any other code, an unparsable reply or the
		// timeout string shows the error dialog, whose button finishes the activity.
		mTask = new AsyncTask<String, Integer, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// mMsg is set before showDialog because the progress dialog reads it when it is
				// created.
				mMsg = getString(R.string.verify_status_message);
				showDialog(REAL_CURRENT_READ_DIALOG);
			}

			@Override
			protected String doInBackground(String... params) {
				// The parameter order is product number, then location, matching the execute call
				// at the end of this method.
				String productNo = params[0];
				String location = params[1];
				ApplicationVar app = (ApplicationVar) getApplication();
				String sessionkey = app.getSessionkey();
				// Builds the common request parameters for the queryAuthentication.idcard method
				// with the session key, then adds the product number and location.
				List<NameValuePair> json_params = Util.getJsonHttpParams(
						RealnameVerifyActivity.this, "queryAuthentication.idcard",
						"", sessionkey);
				json_params.add(new BasicNameValuePair("PRODUCTNO", productNo));
				json_params.add(new BasicNameValuePair("LOCATION", location));
				String result;
				// Network exceptions pass their message on as the result instead of a response
				// body.
				try {
					result = HttpRequest.httpRequest("https://203.0.113.10:7091/MEPF_INF2/httppost",
							json_params, RealnameVerifyActivity.this);
				} catch (ClientProtocolException e) {
					result = e.getMessage();
				} catch (IOException e) {
					result = e.getMessage();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// The progress dialog is removed, not dismissed, so the next showDialog builds it
				// again with the current mMsg.
				removeDialog(REAL_CURRENT_READ_DIALOG);
				Log.i("info", "result:" + result);
				// The result is compared with the connect-timeout string resource. An equal result
				// skips JSON parsing and shows verify_failed2.
				if (!result.equals(getResources().getString(
						R.string.conntect_time_out))) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						// getString throws JSONException for a missing key, so any absent field
						// below sends control to the catch block.
						String errorcode = jsonObject.getString("ERRORCODE");
						if ("000000".equals(jsonObject.getString("ERRORCODE"))) {
							String count = jsonObject.getString("COUNT");
							String productNo = jsonObject.getString("PRODUCTNO");
							String customerNo = jsonObject.getString("CUSTOMERNO");
							String customerName = jsonObject.getString("CUSTOMERNAME");
							String customerGrade = jsonObject.getString("CUSTOMERGRADE");
							String checkFlag = jsonObject.getString("CHECKFLAG");
							String idType = jsonObject.getString("IDTYPE");
							String idNo = jsonObject.getString("IDNO");
							String requestTime = jsonObject.getString("REQUESTTIME");
							String requestChannel = jsonObject.getString("REQUESTCHANNEL");

							ApproveStateBean verifyInfo = 
									new ApproveStateBean(count, productNo, 
											customerNo, customerName, customerGrade, 
											checkFlag, idType, idNo, requestTime, 
											requestChannel);

							Message msg = new Message();
							msg.what = READ_VERIFY_STATUS_OK;
							msg.obj = verifyInfo;
							verifyHandler.sendMessage(msg);
						} else if ("010040".equals(jsonObject.getString("ERRORCODE"))) {
							ApplicationVar app = (ApplicationVar) getApplication();
							AutoLogin login = new AutoLogin(
									RealnameVerifyActivity.this, app);
							// The progress dialog is shown again while the automatic login runs;
							// every callback removes it.
							showDialog(REAL_CURRENT_READ_DIALOG);
							login.login(new AutoLogin.LoginResult() {

								@Override
								public void LoginDateInvalid() {
									removeDialog(REAL_CURRENT_READ_DIALOG);
									// startLoginActivity is called with 1 both when the login data
									// is invalid and when the login fails.
									startLoginActivity(1);
								}

								@Override
								public void LoginSuccess() {
									removeDialog(REAL_CURRENT_READ_DIALOG);
									// A successful automatic login repeats the query with the new
									// session.
									getVerifyStutas();
								}

								@Override
								public void LoginFailed(String errorcode) {
									removeDialog(REAL_CURRENT_READ_DIALOG);
									startLoginActivity(1);
								}
							});
						} else if("200010".equals(errorcode)){
							showDialog(DIALOG_GET_PERSON_UN_ACCOUNT);
						} else {
							// The dialog text is ERRORMSG followed by the error code in
							// parentheses.
							mMsg = jsonObject.getString("ERRORMSG") + "("
									+ errorcode + ")";
							showDialog(REAL_CURRENT_READ_TIMEOUT_DIALOG);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mMsg = getString(R.string.verify_failed);
						showDialog(REAL_CURRENT_READ_TIMEOUT_DIALOG);
					}
				} else {
					mMsg = getString(R.string.verify_failed2);
					showDialog(REAL_CURRENT_READ_TIMEOUT_DIALOG);
				}
			}
		};
		// The product number and location come from the default shared preferences, with empty
		// defaults when they were never saved.
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		String productNo = pref.getString("bestpay_productno_update", "");
		String location = pref.getString("bestpay_location_update", "");
		mTask.execute(new String[] { productNo, location });
	}

	/**
	 * Looks up every view used by the handler and the click logic, so it must run after
	 * setContentView.
	 */
	private void initView() {
		realCurrentStatus = (Button) findViewById(R.id.real_current_status);
		realCurrentPai = (ImageView) findViewById(R.id.real_current_pai);
		realCurrentPaiNew = (RelativeLayout) findViewById(R.id.real_current_pai_new);
		realCurrentCommit = (Button) findViewById(R.id.real_current_commit);
		realCurrentDescription = (TextView) findViewById(R.id.real_current_description);
		realCurrentCommand = (TextView) findViewById(R.id.real_current_command);
		realCurrentName = (EditText_Clear) findViewById(R.id.real_current_name);
		realCurrentNumber = (EditText_Clear) findViewById(R.id.real_current_number);
		realCareLayout = (LinearLayout) findViewById(R.id.real_current_item_layout);
		realSuccessLayout = (LinearLayout) findViewById(R.id.real_current_success_layout);
		realComandLayout = (LinearLayout) findViewById(R.id.real_current_command_layout);
		realPaiLayout = (LinearLayout) findViewById(R.id.real_current_pai_layout);
		realNumberLayout = (LinearLayout) findViewById(R.id.real_current_number_layout);
		realCurrentAlreadyAdd = (TextView) findViewById(R.id.real_current_already_add);
	}

	/**
	 * The add-photo area, the already-added label and the submit button all use this activity's
	 * onClick.
	 */
	private void initListener() {
		realCurrentPaiNew.setOnClickListener(this);
		realCurrentCommit.setOnClickListener(this);
		realCurrentAlreadyAdd.setOnClickListener(this);
	}

	/**
	 * One switch serves both the main screen and the large preview dialog, whose buttons are also
	 * wired to this listener.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.real_large_cancel:
			dismissDialog(REAL_CURRENT_LARGE_DIALOG);
			break;
		case R.id.real_large_from_album:
			// Gallery pick of any openable image, answered in onActivityResult with MEDIA_FROM.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			startActivityForResult(intent, MEDIA_FROM);
			break;
		case R.id.real_large_rework:
			Intent captureIntent = new Intent();
			captureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes to a new time-stamped JPEG in the external storage root. Its path
			// is stored before launch because onActivityResult decodes the file from
			// needImagePath.
			File out = new File(Environment.getExternalStorageDirectory(),
					new SimpleDateFormat("yyMMddHHmmss").format(new Date())
							+ ".jpg");
			needImagePath = out.getAbsolutePath();
			Uri uri = Uri.fromFile(out);
			captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(captureIntent, MEDIA_PAI);
			break;
		case R.id.real_large_do:
			// The confirm button applies the preview only when the file exists and is not the
			// photo already compressed. Otherwise it just closes the dialog.
			dismissDialog(REAL_CURRENT_LARGE_DIALOG);
			if (needImagePath != null && new File(needImagePath).exists()
					&& !needImagePath.equals(oldImagePath)) {
				realCurrentPaiNew.setVisibility(View.GONE);
				realCurrentAlreadyAdd.setVisibility(View.VISIBLE);
				// compressBitmap reads needImagePath, so oldImagePath is updated only after it has
				// run.
				compressBitmap();
				oldImagePath = needImagePath;
			}
			break;
		case R.id.real_current_pai_new:
			showDialog(REAL_CURRENT_PAI_DIALOG);
			break;
		// Tapping the already-added label opens the chooser again so the photo can be replaced.
		case R.id.real_current_already_add:
			showDialog(REAL_CURRENT_PAI_DIALOG);
			break;
		case R.id.real_current_commit:
			checkVerifyInfos();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds each dialog on its first showDialog after creation or removal. The framework keeps
	 * the returned dialog for later calls, so dialogs whose content depends on fields are removed
	 * after use.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case REAL_CURRENT_PAI_DIALOG:
			LayoutInflater inflater = LayoutInflater.from(this);
			View realCurrentDialogView = inflater.inflate(
					R.layout.realname_dialog, null);
			Button btnPaiZhao = (Button) realCurrentDialogView
					.findViewById(R.id.real_dialog_pai);
			Button btnFromAlbum = (Button) realCurrentDialogView
					.findViewById(R.id.real_dialog_from_album);
			btnPaiZhao.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
					File out = new File(
							Environment.getExternalStorageDirectory(),
							new SimpleDateFormat("yyMMddHHmmss")
									.format(new Date()) + ".jpg");
					needImagePath = out.getAbsolutePath();
					Uri uri = Uri.fromFile(out);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(intent, MEDIA_PAI);
					// The chooser is removed after launching, so it is built again the next time
					// it is used.
					removeDialog(REAL_CURRENT_PAI_DIALOG);
				}
			});
			btnFromAlbum.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					startActivityForResult(intent, MEDIA_FROM);
					removeDialog(REAL_CURRENT_PAI_DIALOG);
				}
			});
			LinearLayout.LayoutParams dialogParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			realCurrentDialogView.setLayoutParams(dialogParams);
			CustomDialog.Builder realBuilder = new CustomDialog.Builder(this);
			realBuilder
					.setTitle("")
					.setContentView(realCurrentDialogView)
					.setCancel(true)
					.setCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									removeDialog(REAL_CURRENT_PAI_DIALOG);
								}
							});
			dialog = realBuilder.create(REAL_CURRENT_PAI_DIALOG);
			break;
		case REAL_CURRENT_LARGE_DIALOG:
			LayoutInflater largeInflater = LayoutInflater.from(this);
			View realLargeLayout = largeInflater.inflate(
					R.layout.realname_large_dialog, null);
			// realLargeView is reassigned each time this dialog is built; handleImage then sizes
			// and fills that view.
			realLargeView = (ImageView) realLargeLayout
					.findViewById(R.id.real_large_image);
			Button realLargeCancel = (Button) realLargeLayout
					.findViewById(R.id.real_large_cancel);
			Button realLargeFromAlbum = (Button) realLargeLayout
					.findViewById(R.id.real_large_from_album);
			Button realLargeRework = (Button) realLargeLayout
					.findViewById(R.id.real_large_rework);
			Button realLargeDo = (Button) realLargeLayout
					.findViewById(R.id.real_large_do);
			// The four preview buttons are handled by this activity's onClick.
			realLargeCancel.setOnClickListener(this);
			realLargeFromAlbum.setOnClickListener(this);
			realLargeRework.setOnClickListener(this);
			realLargeDo.setOnClickListener(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			realLargeLayout.setLayoutParams(params);
			CustomDialog.Builder realLargeBuilder = new CustomDialog.Builder(
					this);
			realLargeBuilder
					.setTitle("")
					.setContentView(realLargeLayout)
					.setCancel(true)
					.setCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									removeDialog(REAL_CURRENT_LARGE_DIALOG);
								}
							});
			// Cancelling removes this dialog. The cancel and confirm buttons only dismiss it, so
			// the same view is reused on the next showDialog.
			dialog = realLargeBuilder.create(REAL_CURRENT_LARGE_DIALOG);
			break;
		// Progress dialog showing the current mMsg, also kept in mProgressDialog.
		case REAL_CURRENT_READ_DIALOG:
			CustomProgressBarDialog.Builder note = new CustomProgressBarDialog.Builder(this);
			note.setTitle(R.string.note).setMessage(mMsg);
			mProgressDialog = note.create();
			dialog = mProgressDialog;
			break;
		// Error dialog: confirming removes it and finishes the activity.
		case REAL_CURRENT_READ_TIMEOUT_DIALOG:
			CustomDialog.Builder timeoutBuilder = new CustomDialog.Builder(
					this);
			timeoutBuilder
					.setTitle(getString(R.string.note))
					.setMessage(mMsg)
					.setPositiveButton(getString(R.string.sure),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(REAL_CURRENT_READ_TIMEOUT_DIALOG);
									finish();
								}
							});
			dialog = timeoutBuilder.create();
			break;
		// Shows commitResultSpanned. Both confirming and cancelling return
		// REAL_CURRENT_COMMIT_RESPONSE with COMMITTIME and CHECKFLAG set to true, then finish.
		case REAL_CURRENT_COMMIT_SUCCESS:
			CustomDialog.Builder resNote = new CustomDialog.Builder(this);
			resNote.setTitle(R.string.note)
					.setMessage(commitResultSpanned)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(REAL_CURRENT_COMMIT_SUCCESS);

									Intent intent = new Intent();
									Bundle bundle = new Bundle();
									bundle.putString("COMMITTIME", commitTime);
									bundle.putBoolean("CHECKFLAG", true);
									intent.putExtra("CommitInfo", bundle);
									setResult(REAL_CURRENT_COMMIT_RESPONSE,
											intent);
									finish();
								}
							}).setCancel(true)
					.setCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("COMMITTIME", commitTime);
							bundle.putBoolean("CHECKFLAG", true);
							intent.putExtra("CommitInfo", bundle);
							setResult(REAL_CURRENT_COMMIT_RESPONSE, intent);
							finish();
						}
					});
			dialog = resNote.create();
			break;
		case REAL_CURRENT_COMMITTING_DIALOG:
			CustomProgressBarDialog.Builder committingNote = new CustomProgressBarDialog.Builder(this);
			committingNote.setTitle(R.string.note).setMessage(mMsg);
			dialog = committingNote.create();
			break;
		// Shown when the status query returns 200010. Cancel or back finishes the activity, and
		// the positive button opens Account_TelecomOpen before finishing.
		case DIALOG_GET_PERSON_UN_ACCOUNT:
			// 自定义对话框
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
			customBuilder
					.setTitle(R.string.note)
					.setMessage(R.string.account_open_account_note_open)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finish();
								}
							})
					.setPositiveButton(
							R.string.account_open_account_open_online,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// 跳转到个人开户
									Intent intent = new Intent(
											RealnameVerifyActivity.this,
											Account_TelecomOpen.class);
									startActivity(intent);
									dialog.dismiss();
									finish();
								}
							}).setCancel(true)
					.setCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
			dialog = customBuilder.create();
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("info", "onActivityReasult()");
		// Only RESULT_OK is handled; a cancelled camera or picker leaves the screen unchanged. The
		// large dialog is shown before decoding because showing it creates realLargeView, which
		// handleImage sizes and fills.
		switch (resultCode) {
		case RESULT_OK:
			showDialog(REAL_CURRENT_LARGE_DIALOG);
			// For a camera result, the path stored before launch is decoded.
			if (requestCode == MEDIA_PAI) {
				handleImage(needImagePath);
			}
			if (requestCode == MEDIA_FROM) {
				// A picker reply with no data returns with the preview dialog already open and no
				// image in it.
				if (data == null) {
					Log.i("info", "data=" + data);
					return;
				}
				try {
					Uri uri = data.getData();
					Log.i("info", "uri=" + uri);
					if (uri != null) {
						// The content URI is turned into a file path through MediaStore. Any
						// exception there, including a failed query, clears the path and the
						// preview.
						needImagePath = getImagePathFromUri(uri);
						handleImage(needImagePath);
					}
				} catch (Exception e) {
					e.printStackTrace();
					needImagePath = null;
					realLargeView.setImageBitmap(null);
				}
			}
			break;
		default:
			break;
		}
	}

	private void handleImage(String nowImagePath) {
		// The preview is sized to four fifths of the screen width and half its height; on a
		// 1080x1920 screen that is 864x960.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) realLargeView.getLayoutParams();
		params.width = width * 4 / 5;
		params.height = height / 2;
		realLargeView.setLayoutParams(params);
		// Recycles the previous preview bitmap before decoding the next one, so only one
		// preview is held.
		if (imgMaps.get(R.id.real_large_image) != null) {
			imgMaps.get(R.id.real_large_image).recycle();
		}

		// decodeFile returns null when the file can't be decoded, which leaves the preview empty.
		// The image is read at a power-of-two reduction that keeps it at least the preview's size.
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(nowImagePath, op);
		op.inJustDecodeBounds = false;
		// For a 3264x2448 photo and an 864x960 preview, 3264/864 is 3 and 2448/960 is 2, so the
		// sample size is 2 and the image is decoded at 1632x1224.
		op.inSampleSize = Math.min(op.outWidth / params.width, op.outHeight / params.height);
		Bitmap bitMap = BitmapFactory.decodeFile(nowImagePath, op);
		
		// The bitmap is stored under the preview's view id so the next call can recycle it.
		imgMaps.put(R.id.real_large_image, bitMap);
		realLargeView.setImageBitmap(bitMap);
	}

	/**
	 * Holds the current preview bitmap, keyed by the id of the preview view.
	 */
	private HashMap<Integer, Bitmap> imgMaps = new HashMap<Integer, Bitmap>();

	// 对图片进行压缩处理
	private Bitmap compressBitmap() {
		// Downscales needImagePath and stores it as Base64 JPEG at quality 75 in Base64Photo. If
		// the file can't be decoded or compress returns false, Base64Photo keeps its old value. The
		// first decode reads only the dimensions.
		BitmapFactory.Options op = new BitmapFactory.Options();
		// 设置为true只加载图片bounds
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(needImagePath, op);
		op.inJustDecodeBounds = false;
		int srcWidth = op.outWidth;
		int srcHeight = op.outHeight;
		int maxLength = 124;
		// The sample size is the larger of width/124 and height/124. For 3264x2448 that is max(26,
		// 19) = 26, which the decoder rounds down to 16, giving 204x153 pixels.
		op.inSampleSize = srcWidth / maxLength > srcHeight / maxLength ? srcWidth
				/ maxLength
				: srcHeight / maxLength;
		Bitmap bp = BitmapFactory.decodeFile(needImagePath, op);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		if (bp != null && bp.compress(Bitmap.CompressFormat.JPEG, 75, stream)) {
			Base64Photo = Util.changeImageToBase64(stream);
		}
		return bp;
	}

	// 根据uri获取对应的本地路径
	private String getImagePathFromUri(Uri uri) {
		// Reads the DATA column of the first row for the content URI. The cursor is closed in
		// finally, even when reading fails.
		ContentResolver resolver = this.getContentResolver();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = resolver.query(uri, filePathColumn, null, null, null);
		try {
			cursor.moveToFirst();
			return cursor.getString(0);
		} finally {
			cursor.close();
		}
	}

	// 对用户填写的用户名及身份证号码进行合法性判断
	private void checkVerifyInfos() {
		// The checks run in the order empty name, name rule, empty ID, ID rule. The first one that
		// fails shows a toast and stops, and only input that passes all four reaches
		// commitVerifyInfos. The photo is not checked here.
		String accountUsername = realCurrentName.getText().toString();
		String accountNumber = realCurrentNumber.getText().toString();
		if (accountUsername == null || "".equals(accountUsername)) {
			CustomToast toast = new CustomToast(this, "请输入您的真实姓名");
			toast.show();
		} else {
			if (!Util.isLawfulName(accountUsername)) {
				CustomToast toast = new CustomToast(this, "请输入您的真实姓名");
				toast.show();
			} else {
				if (accountNumber == null || "".equals(accountNumber)) {
					CustomToast toast = new CustomToast(this, "请输入正确的身份证号");
					toast.show();
				}else {
					if(Util.isIDCard(accountNumber)){
						commitVerifyInfos();
					}else {
						CustomToast toast = new CustomToast(this, "请输入正确的身份证号");
						toast.show();
					}
				}
			}
		}
	}

	// 向服务器提交验证信息
	private void commitVerifyInfos() {
		// The product number and location are read from preferences again for each submission.
		productNo = pref.getString("bestpay_productno_update", "");
		location = pref.getString("bestpay_location_update", "");
		String name = realCurrentName.getText().toString().trim();
		String certNum = realCurrentNumber.getText().toString().trim();
		// The commit time is the device time in milliseconds plus the application's time gap.
		long time = new Date().getTime()
				+ ((ApplicationVar) getApplication()).getTimeGap();
		Date date = new Date(time);
		commitTime = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
		// Recomputing the deadline from the commit time makes the success texts show the deadline
		// of this submission.
		handleRequestTime(commitTime);
		Log.i("info", "commitTime=" + commitTime);
		// The parameter order must match the indices read in CommitTask.doInBackground.
		new CommitTask().execute(new String[] { productNo, name, certNum,
				Base64Photo, location });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the status query is cancelled. A cancelled AsyncTask calls onCancelled instead of
		// onPostExecute, so that result handling does not run after destruction.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
	}

	/**
	 * Sends the name, ID number, photo, product number and location for the authentication.idcard
	 * method. On 000000 it switches the screen to the waiting state and shows the success dialog.
	 * On 010040 it runs an automatic login and then reloads the status instead of resubmitting.
	 * Other codes, unparsable replies and the timeout string show the error dialog.
	 */
	private class CommitTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			// mMsg is set before showDialog so the progress dialog shows the submission text.
			mMsg = getString(R.string.verify_commit_message);
			showDialog(REAL_CURRENT_COMMITTING_DIALOG);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String productNO = params[0];
			String name = params[1];
			String certNum = params[2];
			String photo = params[3];
			String location = params[4];
			ApplicationVar app = (ApplicationVar) getApplication();
			String sessionkey = app.getSessionkey();
			List<NameValuePair> json_params = Util.getJsonHttpParams(
					RealnameVerifyActivity.this, "authentication.idcard", "",
					sessionkey);
			// Line breaks are removed so the Base64 photo is sent as a single line.
			photo = photo.replace("\n", "").replace("\r", "");
			json_params.add(new BasicNameValuePair("PRODUCTNO", productNO));
			json_params.add(new BasicNameValuePair("NAME", name));
			// The certificate type is always 1.
			json_params.add(new BasicNameValuePair("CERTTYPE", "1"));
			json_params.add(new BasicNameValuePair("CERTNUM", certNum));
			json_params.add(new BasicNameValuePair("PHOTO", photo));
			json_params.add(new BasicNameValuePair("LOCATION", location));
			
			String result;
			try {
				result = HttpRequest.httpRequest("https://203.0.113.10:7091/MEPF_INF2/httppost",
						json_params, RealnameVerifyActivity.this);
			} catch (ClientProtocolException e) {
				result = e.getMessage();
			} catch (IOException e) {
				result = e.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			removeDialog(REAL_CURRENT_COMMITTING_DIALOG);
			if (!result.equals(getString(R.string.conntect_time_out))) {
				try {
					JSONObject json = new JSONObject(result);
					String errorcode = json.getString("ERRORCODE");
					if ("000000".equals(errorcode)) {
						// Success puts the screen into the waiting state: new status text,
						// instruction visible, submit hidden and disabled, and the deadline
						// computed at submission.
						realCurrentStatus.setText(R.string.verify_status2);
						realComandLayout.setVisibility(View.VISIBLE);
						realCurrentCommit.setVisibility(View.GONE);
						realCurrentCommit.setEnabled(false);
						realCurrentDescription
								.setText(Html
										.fromHtml(getString(R.string.verify_commit_message2)
												+ "<font color=#C75555>"
												+ verifyTime
												+ "</font>"
												+ getString(R.string.verify_commit_message4)));
						// The submission count shown becomes 1 after a first try (flag 1, count 0)
						// and 2 after a retry (flag 3, count 1). Other states keep the current
						// instruction text.
						if (tempCheckFlag == 1) {
							if (tempRequestCount == 0) {
								realCurrentCommand
										.setText(Html
												.fromHtml(getString(R.string.verify_commit_count1)
														+ "<font color=#C75555>"
														+ 1
														+ "</font>"
														+ getString(R.string.verify_commit_info)));
							}
						} else if (tempCheckFlag == 3) {
							if (tempRequestCount == 1) {
								realCurrentCommand
										.setText(Html
												.fromHtml(getString(R.string.verify_commit_count1)
														+ "<font color=#C75555>"
														+ 2
														+ "</font>"
														+ getString(R.string.verify_commit_info)));
							}
						}
						// commitResultSpanned must be set before showDialog, because
						// onCreateDialog reads it when it builds the success dialog.
						commitResultSpanned = Html
								.fromHtml(getString(R.string.verify_commit_message1)
										+ "<font color=#C75555>"
										+ verifyTime
										+ "</font>"
										+ getString(R.string.verify_commit_message4));
						showDialog(REAL_CURRENT_COMMIT_SUCCESS);
					} else if ("010040".equals(errorcode)) {
						ApplicationVar app = (ApplicationVar) getApplication();
						AutoLogin login = new AutoLogin(
								RealnameVerifyActivity.this, app);
						// The progress dialog is shown again during the automatic login; mMsg
						// still holds the submission text.
						showDialog(REAL_CURRENT_COMMITTING_DIALOG);
						login.login(new AutoLogin.LoginResult() {

							@Override
							public void LoginDateInvalid() {
								removeDialog(REAL_CURRENT_COMMITTING_DIALOG);
								startLoginActivity(1);
							}

							@Override
							public void LoginSuccess() {
								removeDialog(REAL_CURRENT_COMMITTING_DIALOG);
								// After the login the status is queried again; the form is not
								// resubmitted.
								getVerifyStutas();
							}

							@Override
							public void LoginFailed(String errorcode) {
								removeDialog(REAL_CURRENT_COMMITTING_DIALOG);
								startLoginActivity(1);
							}
						});
					} else {
						// Server errors show ERRORMSG followed by the code in parentheses, and
						// confirming the dialog finishes the activity.
						mMsg = json.getString("ERRORMSG") + "(" + errorcode
								+ ")";
						showDialog(REAL_CURRENT_READ_TIMEOUT_DIALOG);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mMsg = getString(R.string.verify_failed3);
					showDialog(REAL_CURRENT_READ_TIMEOUT_DIALOG);
				}
			} else {
				mMsg = getString(R.string.verify_failed4);
				showDialog(REAL_CURRENT_READ_TIMEOUT_DIALOG);
			}
			super.onPostExecute(result);
		}
	}

}
