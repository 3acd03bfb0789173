/*
 * Opens an external payment page from the WAPPAYURL launch extra, then waits on its own screen for
 * the user to report the outcome with one of two buttons. Each button shows a progress dialog and
 * starts a PayQueryResultThread that is given the order parameters, a type flag and the handler.
 * The handler chooses what to do from the message code and the type in msg.arg2: show a success,
 * failure, timeout or empty-response dialog, or finish at once. Dialog text comes from the shared
 * bundle field, which showDialogWithBundle sets before onCreateDialog reads it, and which is saved
 * when the activity is rebuilt. The result code tells the caller the outcome: 0 after success, 1
 * after a timeout or empty response, and msg.arg1 after a failed re-pay query.
 */
package com.evlevio.bestpayclientlite;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.evlevio.bestpayclientlite.service.PayQueryResultThread;
import com.evlevio.bestpayclientlite.ui.CustomDialog;
import com.evlevio.bestpayclientlite.ui.CustomProgressBarDialog;
import com.evlevio.bestpayclientlite.ui.CustomToast;
import com.evlevio.bestpayclientlite.util.ApplicationVar;
import com.evlevio.bestpayclientlite.util.Log;
import com.evlevio.bestpayclientlite.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AliPayActivity extends Activity implements View.OnClickListener {
	/** 已支付 */
	public static final int ALIPAY_TYPE_PAY_HAS_PAY = 1;
	
	/** 再次支付 */
	public static final int ALIPAY_TYPE_PAY_RE_PAY = 2;

	/**
	 * onCreateDialog switches on these ids, so they must stay distinct from each other and from
	 * DIALOG_PROGRESS_QUERY_ORDERID (1).
	 */
	private final int DIALOG_PAY_SUCESS = 3;

	private final int DIALOG_PAY_FAIL = 4;
	
	private final int DIALOG_RECHARGE_RESULT_TIMEOUT = 5;
	
	private final int DIALOG_RECHARGE_RESULT_NULL = 7;

	private Button repay_btn;

	private Button haspay_btn;
	
	public final static int DIALOG_PROGRESS_QUERY_ORDERID = 1;
	/**
	 * 订单号
	 */
	private String orderid;
	/**
	 * 商品号
	 */
	private String productno;
	/**
	 * 地区码
	 */
	private String location;
	/**
	 * 凭证
	 */
	private String sessionkey;


	private String errormsg;
	
	int event_flag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alipaypay);
		if (savedInstanceState != null) {
			// a dialog shown before the screen was rebuilt is restored from it after onCreate
			this.bundle = savedInstanceState.getBundle("DIALOG_BUNDLE");
		}
		haspay_btn = (Button) findViewById(R.id.alipay_has_pay);
		repay_btn = (Button) findViewById(R.id.alipay_repay);
		findViewById(R.id.wappay_has_pay).setVisibility(View.GONE); // the layout's pair for WapPayConfirmActivity
		findViewById(R.id.wappay_repay).setVisibility(View.GONE);
		haspay_btn.setOnClickListener(this);
		repay_btn.setOnClickListener(this);
		// The launching intent must carry extras; with none, bundle is null and the next line
		// throws.
		Bundle bundle = getIntent().getExtras();
		String url = bundle.getString("WAPPAYURL");
		productno = bundle.getString("PRODUCTNO");
		orderid = bundle.getString("ORDERID");
		location = bundle.getString("LOCATION");
		// queryOrder does not use this field. It takes SESSIONKEY from the application object.
		sessionkey = bundle.getString("SESSIONKEY");
		Uri uri = Uri.parse(url);
		// ACTION_VIEW hands the URL to whatever app handles it and leaves this activity
		// underneath, so the user comes back to the two buttons.
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(it);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the dialog arguments so onCreate can restore them before any dialog is recreated
		// after a rebuild.
		outState.putBundle("DIALOG_BUNDLE", bundle);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back skips super.onKeyDown, so the default back handling does not run and only a
		// reminder toast appears.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CustomToast t=new CustomToast(this, getString(R.string.alipay_note1));
			t.show();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alipay_has_pay:
			// The progress dialog is shown before the thread starts, and every handled message
			// code removes it.
			showDialog(DIALOG_PROGRESS_QUERY_ORDERID);
			queryOrder(ALIPAY_TYPE_PAY_HAS_PAY);
			break;
		case R.id.alipay_repay:
			showDialog(DIALOG_PROGRESS_QUERY_ORDERID);
			queryOrder(ALIPAY_TYPE_PAY_RE_PAY);
			break;
		}

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PROGRESS_QUERY_ORDERID: {
			CustomProgressBarDialog.Builder versonNote = new  CustomProgressBarDialog.Builder(this);
			versonNote.setTitle(R.string.pay_query_result).setMessage(
					R.string.pay_query_result_msg);
			dialog = versonNote.create();
		}
			break;
		// The message comes from the bundle field set by showDialogWithBundle. Confirming or cancelling
		// both finish with result 0.
		case DIALOG_PAY_SUCESS: {
			CustomDialog.Builder versonNote = new CustomDialog.Builder(this);
			versonNote.setTitle(R.string.note).setMessage(bundle.getString("MSG"))
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent i=new Intent();
									AliPayActivity.this.setResult(0, i);
									AliPayActivity.this.finish();
								}
							}).setCancel(true).setCancelListener(
							new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialogInterface) {
									Intent i=new Intent();
									AliPayActivity.this.setResult(0, i); 
									AliPayActivity.this.finish();
								}
							});
			dialog = versonNote.create();
		}
			break;
		case DIALOG_PAY_FAIL: {
			CustomDialog.Builder versonNote = new CustomDialog.Builder(this);
			versonNote.setTitle(R.string.note);
			// The message is ERRORMSG from the bundle, or the fixed fallback when there is no
			// bundle or the string is empty. A null ERRORMSG does not equal "" and is passed to
			// setMessage as it is.
			if (bundle != null) {
				String errorMsg= bundle.getString("ERRORMSG");
				System.out.println("bundle==="+errorMsg);
				if("".equals(errorMsg)){
					versonNote.setMessage("交易失败");
				}else{
					versonNote.setMessage(errorMsg);
				}
			} else {
				versonNote.setMessage("交易失败");
			}
			versonNote.setPositiveButton(R.string.sure,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Unlike the other dialogs, failure only dismisses, so the user stays
							// on this screen and can press a button again.
							dialog.dismiss();
						}

					}).setCancel(true);
			dialog = versonNote.create();
		}
			break;
		case DIALOG_RECHARGE_RESULT_TIMEOUT: {
			CustomDialog.Builder versonNote = new CustomDialog.Builder(this);
			versonNote.setTitle(R.string.note).setMessage(
					R.string.timeout_message_3).setPositiveButton(
					R.string.sure, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The cached dialog is dropped before finishing. Result code 1 is the
							// same one the empty-response dialog returns.
							AliPayActivity.this
									.removeDialog(DIALOG_RECHARGE_RESULT_TIMEOUT);
							Intent i=new Intent();
							AliPayActivity.this.setResult(1, i);
							AliPayActivity.this.finish();
						}
					}).setCancel(true).setCancelListener(
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialogInterface) {
							AliPayActivity.this
									.removeDialog(DIALOG_RECHARGE_RESULT_TIMEOUT);
							Intent i=new Intent();
							AliPayActivity.this.setResult(1, i);
							AliPayActivity.this.finish();
						}
					});

			dialog = versonNote.create();
		}
		break;
		case DIALOG_RECHARGE_RESULT_NULL: {
			CustomDialog.Builder versonNote = new CustomDialog.Builder(this);
			
			versonNote.setTitle(R.string.note).setMessage(
					R.string.response_null).setPositiveButton(
					R.string.sure, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							AliPayActivity.this
									.removeDialog(DIALOG_RECHARGE_RESULT_NULL);
							Intent i=new Intent();
							AliPayActivity.this.setResult(1, i);
							AliPayActivity.this.finish();
						}
					}).setCancel(true).setCancelListener(
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialogInterface) {
							AliPayActivity.this
									.removeDialog(DIALOG_RECHARGE_RESULT_NULL);
							Intent i=new Intent();
							AliPayActivity.this.setResult(1, i);
							AliPayActivity.this.finish();
						}
					});

			dialog = versonNote.create();
		}
		break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Builds the payqueryresult request and runs PayQueryResultThread on a new thread, passing the
	 * handler for the reply and the type that the handler later reads from msg.arg2.
	 */
	void queryOrder(int type) {
		ApplicationVar var = (ApplicationVar) this.getApplication();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("method", "payqueryresult"));
		params.add(new BasicNameValuePair("ENCRYPT", ""));
		params.add(new BasicNameValuePair("TIMESTAMP", "000004"));
		params.add(new BasicNameValuePair("SESSIONKEY", var.getSessionkey()));
		params.add(new BasicNameValuePair("V", "1.0.0.0"));
		params.add(new BasicNameValuePair("SIG", ""));
		// 交易内容
	
		params.add(new BasicNameValuePair("PRODUCTNO", productno));
		params.add(new BasicNameValuePair("ORDERID", orderid));
		params.add(new BasicNameValuePair("LOCATION", location));
		
		Thread query = new Thread(new PayQueryResultThread(this, handler,
				params, type));
		query.start();
		
	}
	
	/**
	 * Holds arguments for the next dialog. onCreateDialog(int) cannot receive a Bundle, so
	 * showDialogWithBundle stores it here first.
	 */
	Bundle bundle;

	/**
	 * The handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs on the UI thread and may show and remove dialogs.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 查询结果成功
			case 627:
				System.out.println("PAYQUERYRESULT_OK");
				removeDialog(DIALOG_PROGRESS_QUERY_ORDERID);
				int type = msg.arg2;
				
				if (type == ALIPAY_TYPE_PAY_HAS_PAY) {
					Bundle b = new Bundle();
					b.putString("MSG", "支付成功");

					showDialogWithBundle(DIALOG_PAY_SUCESS, b);
				} else if (type == ALIPAY_TYPE_PAY_RE_PAY) {
					Intent i=new Intent();
					AliPayActivity.this.setResult(0, i);
					AliPayActivity.this.finish();
				}
				

				break;
			// 查询结果失败
			case 628:
				System.out.println("PAYQUERYRESULT_ERROR");
				removeDialog(DIALOG_PROGRESS_QUERY_ORDERID);
				int ptype = msg.arg2;
				
				if (ptype == ALIPAY_TYPE_PAY_HAS_PAY) {
					Bundle b = new Bundle();
					// The error text is msg.obj followed by msg.arg1, formatted by
					// Util.intFormatSix, in parentheses.
					b.putString("ERRORMSG", msg.obj + "("
							+ Util.intFormatSix(msg.arg1) + ")");
					System.out.println(msg.obj + "("
							+ Util.intFormatSix(msg.arg1) + ")");
					showDialogWithBundle(DIALOG_PAY_FAIL, b);
				} else if (ptype == ALIPAY_TYPE_PAY_RE_PAY) {
					Intent i=new Intent();
					Log.d("wappayview", "wappayview_test" + msg.arg1);
					// On a failed re-pay query, the error code in arg1 becomes the activity's
					// result code for the caller.
					AliPayActivity.this.setResult(msg.arg1, i);
					AliPayActivity.this.finish();
				}

				break;
			// 查询超时
			case 629:
			// Codes 629 and 630 both lead to the same timeout dialog.
			case 630:
				removeDialog(DIALOG_PROGRESS_QUERY_ORDERID);
				showDialog(DIALOG_RECHARGE_RESULT_TIMEOUT);
				break;
			// 响应为空
			case 631:
				removeDialog(DIALOG_PROGRESS_QUERY_ORDERID);
				showDialog(DIALOG_RECHARGE_RESULT_NULL);
				break;
			}
		}

	};
	
	/**
	 * Sets the bundle field and drops the dialog built before, so onCreateDialog builds it again
	 * from this bundle.
	 */
	void showDialogWithBundle(int dialogid, Bundle bundle) {
		this.bundle = bundle;
		removeDialog(dialogid);
		showDialog(dialogid);
	}
}
