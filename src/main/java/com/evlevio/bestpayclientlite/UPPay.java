/*
 * Runs the UnionPay plugin payment flow for a PaymentActivityReal. A worker thread checks whether
 * the plugin package is installed and posts the result to MyHandler. MyHandler then either offers
 * to download the plugin, or verifies the plugin's signing key, shows a waiting dialog and calls
 * paymentByUnion. UnionPayThread posts the order to the payment server off the UI thread and
 * reports back through the same handler, whose success branch builds a Bundle and hands it to
 * startUnionPay to launch the plugin. Download progress, completion and failure also arrive as
 * handler messages, and every dialog is shown through the context, so that context must be the
 * PaymentActivityReal activity.
 */
package com.evlevio.bestpayclientlite;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evlevio.bestpayclientlite.model.AppListRecordV2;
import com.evlevio.bestpayclientlite.net.HttpRequest;
import com.evlevio.bestpayclientlite.service.UpdateClientThread;
import com.evlevio.bestpayclientlite.ui.CustomDialog;
import com.evlevio.bestpayclientlite.ui.CustomProgressBarDialog;
import com.evlevio.bestpayclientlite.util.ApplicationVar;
import com.evlevio.bestpayclientlite.util.SdCard;
import com.evlevio.bestpayclientlite.util.UPPayUtils;
import com.evlevio.bestpayclientlite.util.Util;
import com.unionpay.UPPayAssistEx;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UPPay {

	/**
	 * Last server error code, copied from a UNIONPAY_ERROR message's arg1 and shown in parentheses
	 * in the error dialog.
	 */
	private int errorcode = 1;
	private Context _context;
	public CustomDialog alertDoalog;
	private Handler handler;
	/**
	 * Download attempts made so far; starting at 1 with the limit of 3 in the 901003 branch allows
	 * two retries, three attempts in all.
	 */
	private int mFailedCount = 1;
	private static final int NOTIFICATION_NUMBER = 100;// 进度条每更新一次对应百分比的字节数
	/**
	 * Last downloaded kilobyte count that passed the NOTIFICATION_NUMBER threshold in the 901001
	 * branch.
	 */
	private double mCurrentN = 0;
	private CustomProgressBarDialog downLoadDialog;
	private final int DIALOG_PAY_MSG = 3;
	private final int DIALOG_WAP_PAY = 17;
	private final int DIALOG_ACCOUNT_RECHARGE_WAITING = 50;
	private final int DIALOG_UNION_PAY_INSTALL_FAIL = 59;
	private final int DIALOG_UPDATE_PROGRESS = 9527;
	/**
	 * Kept by updateClient so the download-failure branch can retry the same address.
	 */
	private String url = "";
	private UnionPayResultReceiver receiver;
	private boolean isPay;
    private String busiCode;
	
	private String productno;
	private String txnameount;
	private String goodscount;
	private String goodsname;
	private String partnerid;
	private String orderid;
	private String location;
	
	/**
	 * The handler is built here with no Looper argument, so it binds to the calling thread's
	 * looper and all handleMessage work, including dialogs, runs there; construct this on the
	 * activity's UI thread.
	 */
	public UPPay(Context context,String productno, String txnameount,
			String goodscount, String goodsname, String partnerid,
			String orderid, String location,
			UnionPayResultReceiver receiver,boolean isPay,String busiCode) {
		this._context = context;
		this.handler = new MyHandler();
		this.productno = productno;
		this.txnameount = txnameount;
		this.goodscount = goodscount;
		this.goodsname = goodsname;
		this.partnerid = partnerid;
		this.orderid = orderid;
		this.location = location;
		this.receiver = receiver;
		this.isPay = isPay;
		this.busiCode = busiCode;
	}
	
	/**
	 * 银联 支付之前先检测插件
	 */
	public void onClickUPPay() {
		System.out.println("payment_unionpay_btn  ");
		// The check runs off the calling thread and reports back only through handler, so no UI is
		// touched inside the worker.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() { // 在新的线程工作
				Looper.prepare();
				// checkUPPay returns 3 when the plugin is absent and 4 when present, which map to
				// what 333 and 444; a value outside 0 to 4 leaves what at 0.
				int re = checkUPPay();
				Message msg = new Message();
				if (re==0) {
					msg.what = 0;
				}else if (re==1) {
					msg.what = 111;
				}else if (re==2) {
					msg.what = 222;
				}else if (re==3) {
					msg.what = 333;
				}else if (re==4) {
					msg.what = 444;
				}
				handler.sendMessage(msg);
			}
		});
		thread.start(); 
	}

	/**
	 * Answers 3 for a missing plugin, which leads to the download offer, and 4 for an installed
	 * one, which leads to the key check and payment.
	 */
	private int checkUPPay(){
		if(!UPPayUtils.checkApkExist(_context, "com.unionpay.uppay")){
			return 3;
		}
		return 4;
	}
	/**
	 * Without external storage no download starts; the user sees a message and the activity is
	 * closed when they confirm.
	 */
	public void updateClient(String url) {
		if (SdCard.isSdCardExist()) {
			this.url = url;
			Thread updateClientThread = new Thread(new UpdateClientThread(
					_context, handler, url, "UPPayPlugin"));
			updateClientThread.start();
		} else {
			showAlertDialog(_context.getString(R.string.lite_pay_checkupdate_sderror), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					((Activity)_context).finish();
				}
			});
		}
	}

	public void showAlertDialog(String message,DialogInterface.OnClickListener listener) {
		// A null listener gets a button that only dismisses; a supplied listener replaces it and
		// must dismiss the dialog itself. The created dialog is kept in alertDoalog either way.
		if (listener == null) {
			CustomDialog.Builder customBuilder = new
					CustomDialog.Builder(_context);
			customBuilder
					.setTitle(R.string.note)
					.setMessage(message)			
					.setPositiveButton(R.string.sure, new
							DialogInterface.OnClickListener() {				

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();															
						}	
					});
			alertDoalog = customBuilder.create();
			alertDoalog.show();
		}else {
			CustomDialog.Builder customBuilder = new
					CustomDialog.Builder(_context);
			customBuilder
					.setTitle(R.string.note)
					.setMessage(message)			
					.setPositiveButton(R.string.sure, listener);
			alertDoalog = customBuilder.create();
			alertDoalog.show();
		}
	}
	/**
	 * A null path does nothing; otherwise the package installer is asked to open the file through
	 * a file: URI.
	 */
	public void installApp(String filePath) {
		if (filePath != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file:" + filePath), "application/vnd.android.package-archive");
			_context.startActivity(intent);
		}
	}

	private void openFile(String filePath)
	{
		// Used after a completed download; unlike installApp it sets FLAG_ACTIVITY_NEW_TASK and
		// builds the URI with Uri.fromFile.
		File myTempFile = new File(filePath);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(Uri.fromFile(myTempFile), type);
		_context.startActivity(intent);
	}
	
	/**
	 * 银联支付
	 */
	public void paymentByUnion() {
		ApplicationVar appcations = (ApplicationVar) ((Activity)_context)
				.getApplication();
		// Sent as VERSION when the plugin's package info cannot be read; otherwise replaced by the
		// installed plugin's versionName.
		String version = "2.0.5";
		try {
			PackageInfo packageInfo = _context.getPackageManager()
					.getPackageInfo("com.unionpay.uppay", PackageManager.GET_CONFIGURATIONS);
			version = packageInfo.versionName.toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		System.out.println("银联支付开始。。。。。");
		// PRODUCTNO through BUSICODE come from the constructor arguments and SESSIONKEY from the
		// application object, so the activity's application must be an ApplicationVar.
		List<NameValuePair> params = new ArrayList<NameValuePair>();  
		params.add(new BasicNameValuePair("method", "unionpay"));
		params.add(new BasicNameValuePair("ENCRYPT",""));
		params.add(new BasicNameValuePair("TIMESTAMP", "000004"));
		params.add(new BasicNameValuePair("SESSIONKEY",appcations.getSessionkey()));
		params.add(new BasicNameValuePair("V", "1.0.0.0"));
		params.add(new BasicNameValuePair("SIG", ""));
		params.add(new BasicNameValuePair("PRODUCTNO", productno));
		params.add(new BasicNameValuePair("TXNAMOUNT",txnameount));	
		params.add(new BasicNameValuePair("GOODSCOUNT", goodscount));
		params.add(new BasicNameValuePair("GOODSNAME", goodsname));
		params.add(new BasicNameValuePair("PARTNERID", partnerid));				
		params.add(new BasicNameValuePair("ORDERID",orderid));
		params.add(new BasicNameValuePair("LOCATION", location));
		params.add(new BasicNameValuePair("VERSION", version));
		params.add(new BasicNameValuePair("BUSICODE", busiCode));
		// The HTTP call blocks, so it runs on its own thread and returns its outcome only through
		// handler.
		Thread upay = new Thread(new UnionPayThread(_context,handler,params));
		upay.start();
	}
	
	/**
	 * Posts the order parameters and turns every outcome into exactly one handler message:
	 * UNIONPAY_OK with the raw response, UNIONPAY_ERROR with a code and text, or one of the three
	 * transport codes.
	 */
	class UnionPayThread implements Runnable{

		public static final int UNIONPAY_OK = 725;
		public static final int UNIONPAY_ERROR = 726;
		public static final int MSG_NET_ERROR = 6477;
		public static final int MSG_TIMEOUT = 6478;
		public static final int MSG_RESPONSE_NULL = 6479;
		
		
		private Context context;
		private List<NameValuePair> params;
		private Handler handler;
		
		public UnionPayThread(Context context,Handler handler,List<NameValuePair> params){
			this.context  = context;
			this.params = params;
			this.handler = handler;
		}

		@Override
		public void run() {
			
			String response = null;
			try {
				response = HttpRequest.httpRequest("https://203.0.113.10:7091/MEPF_INF2/httppost", params,context);
			} catch (ClientProtocolException e) {
				Message msg = new Message();
				msg.what = UnionPayThread.MSG_NET_ERROR;
				handler.sendMessage(msg);
				e.printStackTrace();
				return;
			} catch (IOException e) {
				Message msg = new Message();
				msg.what = UnionPayThread.MSG_TIMEOUT;
				handler.sendMessage(msg);
				e.printStackTrace();
				return;
			}
			Message msg = new Message();
			
			if (response==null) {
				System.out.println("response==null");
				msg.what = UnionPayThread.MSG_RESPONSE_NULL;
				handler.sendMessage(msg);
			}else {
				System.out.println("response=="+response);
				JSONObject jsonObject = null;
				String errorcode = null;
				String errormsg = null;
				// If parsing or the ERRORCODE lookup fails, errorcode stays null and the error
				// branch reports 90001 with a busy message; if only ERRORMSG is missing, errorcode
				// is kept and errormsg stays null.
				try {
					jsonObject = new JSONObject(response);
					errorcode = jsonObject.getString("ERRORCODE");
					errormsg = jsonObject.getString("ERRORMSG");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// "000000" is the only success code; calling equals on the literal lets a null
				// errorcode fall into the error branch.
				if ("000000".equals(errorcode)) {
					// These reads only check that the fields exist; a missing one is printed and
					// the success message is still sent, with the response parsed again in the
					// handler.
					try {
						jsonObject.getString("SP_ID");
						jsonObject.getString("UPTRANSEQ");
						jsonObject.getString("SYS_PROVIDE");
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					msg.what = UnionPayThread.UNIONPAY_OK;
					msg.obj = response;
					handler.sendMessage(msg);
				}else {
					msg.what = UnionPayThread.UNIONPAY_ERROR;
					if (errorcode==null) {
						msg.arg1 = 90001;
						msg.obj = "系统繁忙，请重试！";
					}else {
						msg.arg1 = Util.getErrorCode(errorcode);
						msg.obj = errormsg;
					}
					handler.sendMessage(msg);
				}
			}
		}
		
	}
	
	
	/**
	 * The server's VERSION picks the launch path. Any value other than "1.0.7" or empty, e.g.
	 * "2.0.5", goes through UPPayAssistEx.startPay with AUTHCODE as the transaction number and
	 * mode "00". "1.0.7" or "" registers the result receiver and starts the plugin's PayActivity
	 * directly with the whole bundle.
	 */
	private void startUnionPay(Bundle bundle){
		String version = bundle.getString("VERSION");
		if (!"1.0.7".equals(version)&&!"".equals(version)) {
			
			String mMode = "00";
			String tn = bundle.getString("AUTHCODE");
			UPPayAssistEx.startPay((Activity)_context, null, null, tn,
					mMode);
		}else {
			// Registration happens before the plugin activity starts so its payResult broadcast is
			// caught; the receiver unregisters itself and clears this flag when the result
			// arrives.
			PaymentActivityReal.registerReceiver = true;
			System.out.println("registerReceiver==true");
			IntentFilter filter = new IntentFilter("com.unionpay.uppay.payResult");
			_context.registerReceiver(receiver, filter);
			Intent start = new Intent();
			start.putExtras(bundle);// 启动的时候可以传递参数
			start.setClassName("com.unionpay.uppay","com.unionpay.uppay.PayActivity");
			
			 _context.startActivity(start);
				
		}
	}
	
	
	
	/**
	 * Decodes the plugin check, payment and download results posted by the worker threads, on the
	 * looper the handler was built on.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				System.out.println("00000000000000000");
				((PaymentActivityReal)_context).showDialog(DIALOG_UNION_PAY_INSTALL_FAIL);
				
				break;
			case 111:
				System.out.println("111111111111111111");
				String path = _context.getFilesDir().getAbsolutePath();
				installApp(path + File.separator + "UPPayPlugin.apk");
				break;
				
			case 222:
				System.out.println("222222222222222222222");
				AppListRecordV2 uppayPlugin = new AppListRecordV2();
				uppayPlugin.setAppPackageName("com.unionpay.uppay");
				// isPluginKeyCorrect compares this record's key against the MD5 of the installed
				// package's signature, and payment starts only on a match.
				uppayPlugin.setAppKeyStore("9928c6dd4d1d7dd4737479bf18a963cb");
				uppayPlugin.setName("银联手机支付服务");
				
				if (isPluginKeyCorrect(uppayPlugin)) {					
					// isPay picks which waiting dialog is shown; every result branch below removes
					// the same one using the same flag.
					if (isPay) {
						((PaymentActivityReal)_context).showDialog(DIALOG_WAP_PAY);
					}else {
						((PaymentActivityReal)_context).showDialog(DIALOG_ACCOUNT_RECHARGE_WAITING);
					}
					paymentByUnion();
				}else {
					showDialogAppKeyError( uppayPlugin);
				}
				
				
				break;
			case 333:
				CustomDialog.Builder downloadPrompt = new
				CustomDialog.Builder(_context);
				downloadPrompt
					.setTitle(R.string.note)
					.setMessage("请下载银联支付插件！")
					.setNegativeButton(R.string.cancel, new
						DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();															
							}	
						})
						.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {	
							
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								String url = "https://downloads.example/download/bestpay/UPPayPlugin_v1.0.7_20121203_Android_Common.apk";
								CustomProgressBarDialog.Builder versonNote = new
										CustomProgressBarDialog.Builder(_context);
								versonNote.setMessage(R.string.downing);
								// downLoadDialog must exist before updateClient starts, because
								// the progress, done and failure branches call it without a null
								// check.
								downLoadDialog = versonNote.create();			
								downLoadDialog.show();
								updateClient(url);
							}	
						});
				
				downloadPrompt.create().show();
				
				break;
			case 444:
			{ 
				AppListRecordV2 uppayPlugin1 = new AppListRecordV2();
				uppayPlugin1.setAppPackageName("com.unionpay.uppay");
				uppayPlugin1.setAppKeyStore("9928c6dd4d1d7dd4737479bf18a963cb");
				uppayPlugin1.setName("银联手机支付服务");
				
				if (isPluginKeyCorrect(uppayPlugin1)) {					
					if (isPay) {
						((PaymentActivityReal)_context).showDialog(DIALOG_WAP_PAY);
					}else {
						((PaymentActivityReal)_context).showDialog(DIALOG_ACCOUNT_RECHARGE_WAITING);
					}
					paymentByUnion();
				}else {
					showDialogAppKeyError( uppayPlugin1);
				}
			}
				break;
			case UnionPayThread.UNIONPAY_OK:
				System.out.println("UnionPayThread.UNIONPAY_OK");
				if (isPay) {
					((PaymentActivityReal)_context).removeDialog(DIALOG_WAP_PAY);
				}else {
					((PaymentActivityReal)_context).removeDialog(DIALOG_ACCOUNT_RECHARGE_WAITING);
				}
				// Each field stays an empty string when missing from the response, and a parse
				// error leaves all of them empty, so startUnionPay then takes the broadcast path
				// because VERSION is "".
				String AUTHCODE = "";//银联授权码
				String SP_ID = "";//存管型服务提供商代码
				String SYS_PROVIDE = "";//移动支付服务提供商
				String PAYDATA = "";
				String version = "";
				String info = (String) msg.obj;
				try {
					JSONObject json = new JSONObject(info);
					if (json.has("UPAYORDERINFO")) {
						PAYDATA = json.getString("UPAYORDERINFO");
					}
					if (json.has("SP_ID")) {
						SP_ID = json.getString("SP_ID");
					}
					if (json.has("SYS_PROVIDE")) {
						SYS_PROVIDE = json.getString("SYS_PROVIDE");
					}
					if (json.has("AUTHCODE")) {
						AUTHCODE = json.getString("AUTHCODE");
					}
					if (json.has("VERSION")) {
						version = json.getString("VERSION");
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Bundle bundle = new Bundle();
				bundle.putBoolean("UseTestMode", false);
				bundle.putString("SpId", SP_ID);
				bundle.putString("SysProvide", SYS_PROVIDE);
				bundle.putString("AUTHCODE",AUTHCODE);
				bundle.putString("VERSION",version);
				System.out.println("PayData="+PAYDATA);
				bundle.putString("PayData", PAYDATA);
				startUnionPay(bundle);
				break;
			case UnionPayThread.UNIONPAY_ERROR:
				System.out.println("UnionPayThread.UNIONPAY_ERROR");
				if (isPay) {
					((PaymentActivityReal)_context).removeDialog(DIALOG_WAP_PAY);
				}else {
					((PaymentActivityReal)_context).removeDialog(DIALOG_ACCOUNT_RECHARGE_WAITING);
				}
				// The error text is shown with the numeric code appended in parentheses, e.g. the
				// busy message followed by 90001 formatted through Util.intFormatSix.
				errorcode = msg.arg1;
				showDialogPayMsg((String)msg.obj+"("+Util.intFormatSix(errorcode)+")");
				
				break;
			// Protocol errors and I/O failures show the same timeout text.
			case UnionPayThread.MSG_NET_ERROR:
			case UnionPayThread.MSG_TIMEOUT:
				if (isPay) {
					((PaymentActivityReal)_context).removeDialog(DIALOG_WAP_PAY);
				}else {
					((PaymentActivityReal)_context).removeDialog(DIALOG_ACCOUNT_RECHARGE_WAITING);
				}
				showDialogPayMsg(_context.getResources().getString(R.string.union_pay_timeout));
				break;
			case UnionPayThread.MSG_RESPONSE_NULL:
				if (isPay) {
					((PaymentActivityReal)_context).removeDialog(DIALOG_WAP_PAY);
				}else {
					((PaymentActivityReal)_context).removeDialog(DIALOG_ACCOUNT_RECHARGE_WAITING);
				}
				
				showDialogPayMsg(_context.getResources().getString(R.string.union_pay_no_response));
				break;
			case 901001:
			{
				System.out.println("下载中");
				// The progress text is read as two colon-prefixed sizes ending in k. For
				// "a:500k,b:120k", max reads "500" from the first ':' to the first 'k', and
				// current reads "120" from the last ':' to the last 'k'.
				downLoadDialog.setMessage((String)msg.obj);
				String progress = (String) msg.obj;
				String max = progress.substring(progress.indexOf(":") + 1,
						progress.indexOf("k"));
				String current = progress.substring(progress.lastIndexOf(":") + 1,
						progress.lastIndexOf("k"));
				double dCurrent = Double.valueOf(current).doubleValue();
				// mCurrentN moves only in steps of more than NOTIFICATION_NUMBER: from 0, a
				// current of 120 sets it to 120, then 200 leaves it there because the gap is 80.
				if ((dCurrent - mCurrentN) > NOTIFICATION_NUMBER)
					mCurrentN = dCurrent;
				
			}
				break;
			case 901002:
			{
				System.out.println("下载结束");
				downLoadDialog.dismiss();
				// msg.obj is the downloaded file's path, handed to the installer.
				openFile((String) msg.obj);
				
				
			}
				break;	
			case 901003:
			{
				   // With mFailedCount starting at 1, the first and second failures retry the
				   // saved url and raise the count to 2 and 3. The third failure closes the
				   // progress dialog and offers only an OK that finishes the activity.
				   if (mFailedCount < 3) {
					   downLoadDialog.setMessage(R.string.msg_update_error);
					  
							updateClient(url);
							mFailedCount++;
					}else {
						downLoadDialog.dismiss();
						
						
						
						CustomDialog.Builder customBuilder = new
								CustomDialog.Builder(_context);
						customBuilder
								.setTitle(_context.getString(R.string.note))
								.setMessage(_context.getString(R.string.dowload_failed))
								.setPositiveButton(R.string.sure, new
										DialogInterface.OnClickListener() {				

									public void onClick(DialogInterface dialog, int which) {
										((Activity)_context).finish();	
										dialog.dismiss();															
									}	
								});
						customBuilder.create().show();
						
					}
			}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * The message is handed to the activity before the dialog is requested.
	 */
	private void showDialogPayMsg(String payMsg){
		System.out.println("dialog_pay_msg===="+payMsg);
		((PaymentActivityReal)_context).setPayMsg(payMsg);
		((PaymentActivityReal)_context).showDialog(DIALOG_PAY_MSG);
	}
	private String dialog_pay_msg = "";
	
	public String getPayMsg(){
		return dialog_pay_msg;
	}
	/**
	 * AppKey是否一致
	 * 
	 * @param app
	 * @return
	 */
	private boolean isPluginKeyCorrect(AppListRecordV2 app) {
		String appKey;
		// Reads only the first signature of the installed package, converts it to its character
		// form, hashes those bytes with Util.getMD5 and compares the result to the record's key; a
		// package that is not installed counts as a mismatch.
		try {
			appKey = _context.getPackageManager()
					.getPackageInfo(app.getAppPackageName(),
							PackageManager.GET_SIGNATURES).signatures[0]
					.toCharsString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		if (app.getAPPKEYSTORE().equals(Util.getMD5(appKey.getBytes()))) {
			return true;
		}

		return false;
	}
	/**
	 * 显示插件签名错误对话框
	 * @param app
	 */
	private void showDialogAppKeyError(AppListRecordV2 app){
		// Final so the uninstall button's listener can capture it.
		final String packageName = app.getAppPackageName();
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(_context);
		customBuilder
				.setTitle(R.string.note_1)
				.setMessage(_context.getResources().getString(R.string.app_index_key_error,app.getName()))						
				.setCancel(true)
								
				.setPositiveButton(R.string.app_uninstall, new DialogInterface.OnClickListener() {
			
									public void onClick(DialogInterface dialog, int which) {
										uninstallApp(packageName);

										dialog.dismiss();

									}
								})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();

									}
								}).setCancel(true);
		customBuilder.create().show();

	}
	/**
	 * 卸载一个对应 package 的APP
	 * @param packageName
	 */
	private void uninstallApp(String packageName) {
		// Requests removal through an ACTION_DELETE intent carrying a package: URI.
		Uri packageURI = Uri.parse("package:" + packageName);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		_context.startActivity(uninstallIntent);
	}

}
