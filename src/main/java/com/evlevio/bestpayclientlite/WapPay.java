/*
 * Sends a payment or recharge to an external app by opening WAPPAYURL from onCreate, then waits on
 * a screen with two buttons: one for "already paid" and one for "pay again". Each button, and
 * either exit of the go-back dialog, starts a status query. For WAP_TYPE_PAY, queryOrder starts a
 * PayQueryResultThread that is given handler, and handler's switch deals with codes 627 to 631.
 * For WAP_TYPE_RECHARGE, queryRechargerResult posts in an AsyncTask and reads the JSON reply
 * itself. Every path ends either in a dialog built by onCreateDialog or in setResult and finish.
 * The fields bundle and errormsg carry dialog data and are saved with the instance state.
 */
package com.evlevio.bestpayclientlite;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.evlevio.bestpayclientlite.net.HttpRequest;
import com.evlevio.bestpayclientlite.service.PayQueryResultThread;
import com.evlevio.bestpayclientlite.ui.CustomDialog;
import com.evlevio.bestpayclientlite.ui.CustomProgressBarDialog;
import com.evlevio.bestpayclientlite.ui.CustomToast;
import com.evlevio.bestpayclientlite.util.ApplicationVar;
import com.evlevio.bestpayclientlite.util.AutoLogin;
import com.evlevio.bestpayclientlite.util.Log;
import com.evlevio.bestpayclientlite.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电信WAP支付方式
 * 
 */
public class WapPay extends BaseActivity implements View.OnClickListener
{

	private final int DIALOG_GOBACK_NOTE = 1; // 退回外界支付的询问窗口
	private final int DIALOG_PROGRESS_QUERY_ORDERID = 2; // 查询订单状态的进度条
	private final int DIALOG_PAY_SUCESS = 3; // 支付成功窗口
	private final int DIALOG_PAY_FAIL = 4; // 支付失败窗口
	/**
	 * Ids 5 to 7 are for a timed-out query, a result text held in errormsg, and an empty or
	 * unparsable reply.
	 */
	private final int DIALOG_RECHARGE_RESULT_TIMEOUT = 5;
	private final int DIALOG_RECHARGE_RESULT = 6;
	private final int DIALOG_RECHARGE_RESULT_NULL = 7;
	/**
	 * Compared with wap_type. With any other value, the buttons and the go-back dialog start no
	 * query.
	 */
	public static final String WAP_TYPE_PAY = "wap_type_pay";
	public static final String WAP_TYPE_RECHARGE = "wap_type_recharge";

	/**
	 * Query types: 1 and 2 go to queryOrder, 3 and 4 go to queryRechargerResult. HAS_PAY comes
	 * from the paid button; RE_PAY comes from the repay button and the go-back dialog.
	 */
	public static final int WAP_TYPE_PAY_HAS_PAY = 1;
	public static final int WAP_TYPE_PAY_RE_PAY = 2;
	public static final int WAP_TYPE_RECHARGE_HAS_PAY = 3;
	public static final int WAP_TYPE_RECHARGE_RE_PAY = 4;

	/**
	 * Filled in onCreate from the intent extras with the same upper-case names. productno, orderid
	 * and location become query parameters.
	 */
	private String productno;
	private String orderid;
	private String location;
	private String wap_type;
	private String sessionkey;
	private String goodsName;
	/**
	 * Text of DIALOG_RECHARGE_RESULT. It must be set before that dialog is built.
	 */
	private String errormsg;

	/**
	 * Held so that onDestroy can cancel a query that is still running.
	 */
	private AsyncTask<String, Integer, String> task;
	private Button has_pay_btn;
	private Button re_pay_btn;

	/**
	 * Compared with msg.arg2 in handler. RECHARGE_SUCESS is also the result code returned from the
	 * timeout and empty-reply dialogs.
	 */
	public static final int RECHARGE_SUCESS = 1;
	public static final int RECHARGE_FAIL = 2;
	/**
	 * Arguments for the next dialog. They are set by showDialogWithBundle and read in onCreateDialog.
	 */
	Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wappay);
		if (savedInstanceState != null)
		{
			// a dialog shown before the screen was rebuilt is restored from these after onCreate
			bundle = savedInstanceState.getBundle("DIALOG_BUNDLE");
			errormsg = savedInstanceState.getString("DIALOG_ERRORMSG");
		}
		Intent it = getIntent();
		Bundle data = it.getExtras();
		String url = data.getString("WAPPAYURL");
		productno = data.getString("PRODUCTNO");
		orderid = data.getString("ORDERID");
		// 老中心降级省份
		location = data.getString("LOCATION");
		// 支付类型
		wap_type = data.getString("WAP_TYPE");
		sessionkey = data.getString("SESSIONKEY");
		goodsName = data.getString("GOODSNAME");
		// ACTION_VIEW lets the system choose the app for the URL. This screen stays underneath so
		// the user finds the two buttons on return.
		Uri uri = Uri.parse(url);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
		has_pay_btn = (Button) findViewById(R.id.wappay_has_pay);
		re_pay_btn = (Button) findViewById(R.id.wappay_repay);
		has_pay_btn.setOnClickListener(this);
		re_pay_btn.setOnClickListener(this);
	}

	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case 627:
				// Each case first removes the progress dialog that was shown before the query
				// started.
				removeDialog(DIALOG_PROGRESS_QUERY_ORDERID);
				// Case 627 does not check wap_type. If arg2 is neither RECHARGE_SUCESS nor
				// RECHARGE_FAIL, only the progress dialog goes away.
				int type = msg.arg2;
				if (type == RECHARGE_SUCESS)
				{
					Bundle bundle = new Bundle();
					bundle.putString("MSG", "支付成功");
					showDialogWithBundle(DIALOG_PAY_SUCESS, bundle);
				} else if (type == RECHARGE_FAIL)
				{
					Intent intent = new Intent();
					setResult(RESULT_CANCELED, intent);
					finish();
				}
				break;
			case 628:
				removeDialog(DIALOG_PROGRESS_QUERY_ORDERID);
				// Code 628 is acted on only for the pay type. A recharge screen just loses the
				// progress dialog.
				if (wap_type.equals(WAP_TYPE_PAY))
				{
					// This is the variable declared under case 627. All cases of a switch share
					// one scope, so it is assigned here and not declared again.
					type = msg.arg2;
					if (type == RECHARGE_SUCESS)
					{
						Bundle bundle = new Bundle();
						// The failure text is msg.obj followed by arg1 in parentheses, as
						// formatted by Util.intFormatSix. The user stays on the screen and can try
						// again.
						bundle.putString("ERRORMSG", msg.obj + "(" + Util.intFormatSix(msg.arg1) + ")");
						showDialogWithBundle(DIALOG_PAY_FAIL, bundle);
					} else if (type == RECHARGE_FAIL)
					{
						Intent intent = new Intent();
						Log.d("wappayview", "wappayview_test" + msg.arg1);
						// Here arg1 is returned directly as the activity's result code.
						setResult(msg.arg1, intent);
						finish();
					}
				}
				break;
			// Both codes lead to the timeout dialog, whose exits finish the screen with
			// RECHARGE_SUCESS.
			case 629:
			case 630:
				removeDialog(DIALOG_PROGRESS_QUERY_ORDERID);
				showDialog(DIALOG_RECHARGE_RESULT_TIMEOUT);
				break;
			case 631:
				removeDialog(DIALOG_PROGRESS_QUERY_ORDERID);
				showDialog(DIALOG_RECHARGE_RESULT_NULL);
				break;

			}
		}
	};

	/**
	 * The Activity calls this once per id and caches the dialog until removeDialog is called.
	 * Dialogs whose text comes from bundle or errormsg are therefore removed before being shown
	 * again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		// Pressing the sure button and cancelling the dialog do the same thing: both start a
		// re-pay query. Only the cancel button just closes the dialog.
		case DIALOG_GOBACK_NOTE:
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
			customBuilder.setTitle(R.string.note).setMessage(R.string.exit_pay)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					}).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							showDialog(DIALOG_PROGRESS_QUERY_ORDERID);
							// 向后台发送查询请求

							if (wap_type.equals(WAP_TYPE_PAY))
							{
								queryOrder(WAP_TYPE_PAY_RE_PAY);
							} else if (wap_type.equals(WAP_TYPE_RECHARGE))
							{
								queryRechargerResult(WAP_TYPE_RECHARGE_RE_PAY);
							}

						}
					}).setCancel(true).setCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							dialog.dismiss();
							showDialog(DIALOG_PROGRESS_QUERY_ORDERID);
							// 向后台发送查询请求
							if (wap_type.equals(WAP_TYPE_PAY))
							{
								queryOrder(WAP_TYPE_PAY_RE_PAY);
							} else if (wap_type.equals(WAP_TYPE_RECHARGE))
							{
								queryRechargerResult(WAP_TYPE_RECHARGE_RE_PAY);
							}
						}
					});
			dialog = customBuilder.create();

			break;
		// Every result path removes this dialog instead of dismissing it, so each query gets a
		// newly built one.
		case DIALOG_PROGRESS_QUERY_ORDERID:
			// 支付结果查询
			CustomProgressBarDialog.Builder versonNote = new CustomProgressBarDialog.Builder(this);
			versonNote.setTitle(R.string.pay_query_result).setMessage(R.string.pay_query_result_msg);
			dialog = versonNote.create();

			break;
		// Reads this.bundle, so it must be opened through showDialogWithBundle. Both exits return
		// RESULT_CANCELED.
		case DIALOG_PAY_SUCESS:
			// 成功
			CustomDialog.Builder successBuilder = new CustomDialog.Builder(this);
			successBuilder
					.setTitle(R.string.note)
					.setMessage(bundle.getString("MSG"))
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Intent intent = new Intent();
							WapPay.this.setResult(RESULT_CANCELED, intent);
							finish();
						}
					}).setCancel(true).setCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Intent intent = new Intent();
							WapPay.this.setResult(RESULT_CANCELED, intent);
							finish();
						}
					});
			dialog = successBuilder.create();
			break;
		// Built from bundle, so it is opened through showDialogWithBundle. Its only exit closes
		// the dialog and leaves the buttons available.
		case DIALOG_PAY_FAIL:
			// 失败
			CustomDialog.Builder failBuilder = new CustomDialog.Builder(this);
			failBuilder.setTitle(R.string.note).setMessage(bundle.getString("ERRORMSG"))
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					}).setCancel(true);

			dialog = failBuilder.create();

			break;
		// Both exits remove the dialog so it is built again next time, then finish with result
		// code RECHARGE_SUCESS.
		case DIALOG_RECHARGE_RESULT_TIMEOUT:
			CustomDialog.Builder timeoutBuilder = new CustomDialog.Builder(this);
			timeoutBuilder
					.setTitle(R.string.note)
					.setMessage(R.string.timeout_message_3)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							removeDialog(DIALOG_RECHARGE_RESULT_TIMEOUT);
							Intent intent = new Intent();
							WapPay.this.setResult(RECHARGE_SUCESS, intent);
							finish();
						}
					}).setCancel(true).setCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							removeDialog(DIALOG_RECHARGE_RESULT_TIMEOUT);
							Intent intent = new Intent();
							WapPay.this.setResult(RECHARGE_SUCESS, intent);
							finish();
						}
					});
			dialog = timeoutBuilder.create();
			break;
		// Used for handler code 631 and for a recharge reply that is not valid JSON. Both exits
		// finish with RECHARGE_SUCESS.
		case DIALOG_RECHARGE_RESULT_NULL:
			CustomDialog.Builder nullReplyBuilder = new CustomDialog.Builder(this);
			nullReplyBuilder
					.setTitle(R.string.note)
					.setMessage(R.string.response_null)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							removeDialog(DIALOG_RECHARGE_RESULT_NULL);
							Intent intent = new Intent();
							WapPay.this.setResult(RECHARGE_SUCESS, intent);
							finish();
						}
					}).setCancel(true).setCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							removeDialog(DIALOG_RECHARGE_RESULT_NULL);
							Intent intent = new Intent();
							WapPay.this.setResult(RECHARGE_SUCESS, intent);
							finish();
						}

					});
			dialog = nullReplyBuilder.create();
			break;
		// Text comes from errormsg and the action from bundle's PAY_TYPE. HAS_PAY removes the
		// dialog and stays on the screen; RE_PAY finishes with RESULT_CANCELED. Any other PAY_TYPE
		// leaves the dialog open.
		case DIALOG_RECHARGE_RESULT:
			CustomDialog.Builder rechargeResultBuilder = new CustomDialog.Builder(this);
			rechargeResultBuilder.setTitle(R.string.account_net_bank_dialog_note).setMessage(errormsg)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							int pay_type = bundle.getInt("PAY_TYPE");
							int pay_resulte = bundle.getInt("PAY_RESULTE");
							if (pay_type == WAP_TYPE_RECHARGE_HAS_PAY)
							{
								removeDialog(DIALOG_RECHARGE_RESULT);

							} else if (pay_type == WAP_TYPE_RECHARGE_RE_PAY)
							{
								Intent intent = new Intent();
								WapPay.this.setResult(RESULT_CANCELED, intent);
								finish();
							}

						}
					}).setCancel(true).setCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							int pay_type = bundle.getInt("PAY_TYPE");
							int pay_resulte = bundle.getInt("PAY_RESULTE");
							if (pay_type == WAP_TYPE_RECHARGE_HAS_PAY)
							{
								removeDialog(DIALOG_RECHARGE_RESULT);

							} else if (pay_type == WAP_TYPE_RECHARGE_RE_PAY)
							{
								Intent intent = new Intent();
								WapPay.this.setResult(RESULT_CANCELED, intent);
								finish();
							}
						}
					});
			dialog = rechargeResultBuilder.create();
			break;
		default:
			// Ids not listed here are passed to BaseActivity.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * For back, the toast is shown and super.onKeyDown is not called, so the default back action,
	 * which would finish the activity, never runs. Other keys are passed through.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag = true;
		// 用户点击回退键时

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// 不支持点击返回键
			CustomToast ctoast = new CustomToast(this, getString(R.string.alipay_note1));
			ctoast.show();
			flag = false;
		} else
		{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * 查询订单结果.
	 * 
	 * @param type
	 */
	void queryOrder(int type)
	{
		// 向后台发送查询请求
		ApplicationVar app = (ApplicationVar) getApplication();
		// 建立HTTP的 post参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "payqueryresult"));
		params.add(new BasicNameValuePair("ENCRYPT", ""));
		params.add(new BasicNameValuePair("TIMESTAMP", "000004"));
		// The session key is read from ApplicationVar at call time, not from the SESSIONKEY extra.
		params.add(new BasicNameValuePair("SESSIONKEY", app.getSessionkey()));
		params.add(new BasicNameValuePair("V", "1.0.0.0"));
		params.add(new BasicNameValuePair("SIG", ""));
		params.add(new BasicNameValuePair("PRODUCTNO", productno));
		params.add(new BasicNameValuePair("ORDERID", orderid));
		// 老中心降级 省份标识
		params.add(new BasicNameValuePair("LOCATION", location));
		// Runs on its own thread. handler was created on the main thread, so the UI changes in its
		// switch happen there.
		Thread query = new Thread(new PayQueryResultThread(this, handler, params, type));
		query.start();
	}

	/**
	 * onCreateDialog runs only once per id until removeDialog, so the dialog built before is
	 * removed first and the new bundle shows.
	 */
	void showDialogWithBundle(int dialogid, Bundle bundle)
	{
		// Set before showDialog because onCreateDialog reads this.bundle while showDialog runs.
		this.bundle = bundle;
		removeDialog(dialogid);
		showDialog(dialogid);
	}

	// 充值状态查询
	private void queryRechargerResult(final int pay_type)
	{
		// doInBackground does the POST off the main thread. onPostExecute runs on the main thread
		// and turns the reply into a dialog or a finish.
		task = new AsyncTask<String, Integer, String>()
		{

			@Override
			protected void onPreExecute()
			{
				showDialog(DIALOG_PROGRESS_QUERY_ORDERID);
			}

			@Override
			protected String doInBackground(String... params)
			{
				// Read in the same order as the execute call below: productno, orderid, location.
				String productNo = params[0];
				String orderId = params[1];
				String location = params[2];
				String result;
				String sessionkey = ((ApplicationVar) getApplication()).getSessionkey();
				List<NameValuePair> json_params = Util.getJsonHttpParams(WapPay.this, "brqueryresult", "", sessionkey);
				json_params.add(new BasicNameValuePair("PRODUCTNO", productNo));
				json_params.add(new BasicNameValuePair("ORDERID", orderId));
				json_params.add(new BasicNameValuePair("LOCATION", location));
				try
				{
					// Both kinds of network exception return the conntect_time_out string.
					// onPostExecute compares against that string to detect the failure.
					result = HttpRequest
							.httpRequest("https://203.0.113.10:7091/MEPF_INF2/httppost", json_params, WapPay.this);
				} catch (ClientProtocolException e)
				{
					e.getMessage();
					return getResources().getString(R.string.conntect_time_out);
				} catch (IOException e)
				{
					e.getMessage();
					return getResources().getString(R.string.conntect_time_out);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result)
			{
				removeDialog(DIALOG_PROGRESS_QUERY_ORDERID);
				// Branches in order: 000000 succeeds, 010040 triggers an automatic login, and any
				// other code is handled by pay_type.
				if (!result.equals(getResources().getString(R.string.conntect_time_out)))
				{
					JSONObject JsonResult;
					try
					{
						JsonResult = new JSONObject(result);
						if ("000000".equals(JsonResult.getString("ERRORCODE")))
						{
							errormsg = getResources().getString(R.string.account_net_bank_recharge_resut_success);

							// On HAS_PAY success the screen finishes at once with RESULT_CANCELED,
							// so errormsg is shown only on the RE_PAY path.
							if (pay_type == WAP_TYPE_RECHARGE_HAS_PAY)
							{
								Intent intent = new Intent();
								Log.d("wappayview", "wappayview" + JsonResult.getString("ERRORCODE"));
								WapPay.this.setResult(RESULT_CANCELED, intent);
								finish();
							} else if (pay_type == WAP_TYPE_RECHARGE_RE_PAY)
							{
								Bundle bundle = new Bundle();
								bundle.putInt("PAY_TYPE", pay_type);
								bundle.putInt("PAY_RESULTE", RECHARGE_SUCESS);
								showDialogWithBundle(DIALOG_RECHARGE_RESULT, bundle);
							}
						} else if ("010040".equals(JsonResult.getString("ERRORCODE")))
						{
							// 会话失效，自动重新登录
							ApplicationVar app = (ApplicationVar) getApplication();
							// When login succeeds, the whole query runs again with the same
							// pay_type, and the new AsyncTask replaces task. When login fails or
							// the login data is invalid, control goes to startLoginActivity(1).
							AutoLogin login = new AutoLogin(WapPay.this, app);
							showDialog(DIALOG_PROGRESS_QUERY_ORDERID);
							login.login(new AutoLogin.LoginResult()
							{
								@Override
								public void LoginDateInvalid()
								{
									removeDialog(DIALOG_PROGRESS_QUERY_ORDERID);
									startLoginActivity(1);
								}

								@Override
								public void LoginSuccess()
								{
									removeDialog(DIALOG_PROGRESS_QUERY_ORDERID);
									queryRechargerResult(pay_type);
								}

								@Override
								public void LoginFailed(String errorcode)
								{
									removeDialog(DIALOG_PROGRESS_QUERY_ORDERID);
									startLoginActivity(1);
								}
							});
						} else if (pay_type == WAP_TYPE_RECHARGE_HAS_PAY)
						{
							// Example: for ERRORMSG "x" and ERRORCODE "123456", the dialog shows
							// x(123456) and then just closes when dismissed.
							errormsg = JsonResult.getString("ERRORMSG") + "(" + JsonResult.getString("ERRORCODE") + ")";
							Bundle bundle = new Bundle();
							bundle.putInt("PAY_TYPE", pay_type);
							bundle.putInt("PAY_RESULTE", RECHARGE_FAIL);
							showDialogWithBundle(DIALOG_RECHARGE_RESULT, bundle);
						} else if (pay_type == WAP_TYPE_RECHARGE_RE_PAY)
						{
							Intent intent = new Intent();
							Log.d("wappayview", "wappayview" + JsonResult.getString("ERRORCODE"));
							// The result code is whatever Util.getErrorCode returns for the
							// ERRORCODE string.
							WapPay.this.setResult(Util.getErrorCode(JsonResult.getString("ERRORCODE")), intent);
							finish();
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
						showDialog(DIALOG_RECHARGE_RESULT_NULL);
					}

				} else
				{
					// The timeout dialog shows a fixed string, so this errormsg is used only if
					// DIALOG_RECHARGE_RESULT is shown later.
					errormsg = getResources().getString(R.string.account_netbank_inquery_failed);
					showDialog(DIALOG_RECHARGE_RESULT_TIMEOUT);
				}
				super.onPostExecute(result);
			}
		};
		// The three fields are passed as arguments and reach doInBackground as params[0] to
		// params[2].
		task.execute(productno, orderid, location);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Saves the dialog data so that dialogs the Activity rebuilds after recreation still find
		// their bundle and text.
		super.onSaveInstanceState(outState);
		outState.putBundle("DIALOG_BUNDLE", bundle);
		outState.putString("DIALOG_ERRORMSG", errormsg);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// cancel(true) interrupts doInBackground, and once a task is cancelled its onPostExecute
		// is not called. A task that is pending or already finished is left alone.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING)
			task.cancel(true);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.wappay_has_pay:
			// The progress dialog is shown before the query. For a recharge, onPreExecute shows it
			// again under the same id.
			showDialog(DIALOG_PROGRESS_QUERY_ORDERID);
			event_wappay_has_pay();
			break;
		case R.id.wappay_repay:
			showDialog(DIALOG_PROGRESS_QUERY_ORDERID);
			event_wappay_repay();
			break;
		}
	}

	int event_flag = 0;

	/**
	 * Chooses the query by wap_type and tags it HAS_PAY. That tag decides whether a result dialog
	 * stays open or the screen finishes.
	 */
	void event_wappay_has_pay()
	{
		// 已支付
		if (wap_type.equals(WAP_TYPE_PAY))
		{
			queryOrder(WAP_TYPE_PAY_HAS_PAY);
		} else if (wap_type.equals(WAP_TYPE_RECHARGE))
		{
			queryRechargerResult(WAP_TYPE_RECHARGE_HAS_PAY);
		}

	}

	/**
	 * Same as the paid button, but with RE_PAY. On success, RE_PAY leads to a result dialog or a
	 * finish with RESULT_CANCELED.
	 */
	void event_wappay_repay()
	{
		// 重新支付
		if (wap_type.equals(WAP_TYPE_PAY))
		{
			queryOrder(WAP_TYPE_PAY_RE_PAY);
		} else if (wap_type.equals(WAP_TYPE_RECHARGE))
		{
			queryRechargerResult(WAP_TYPE_RECHARGE_RE_PAY);
		}
	}
}
