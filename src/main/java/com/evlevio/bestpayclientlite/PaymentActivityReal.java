/*
 * A payment screen that takes a merchant order from the launching intent, checks its required
 * fields, hides the payment buttons the order does not allow, and then starts Task 1007 with the
 * order. Replies come back as messages to han. An update-check reply (11026) either opens the
 * update dialog, which can lead to a download (901001–901003), or goes on to login(). After a
 * login, a balance reply (1002) replays the button the user pressed. Each payment method opens
 * another activity for a result, and onActivityResult turns that outcome into this screen's own
 * result code. The shared state is order, isOpen, actionItem, isoptional and updateUrl, and every
 * exit passes through finish(), which clears the session values.
 */
package com.evlevio.bestpayclientlite;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evlevio.bestpayclientlite.domain.Order;
import com.evlevio.bestpayclientlite.impl.ActivityImpl;
import com.evlevio.bestpayclientlite.impl.Pay;
import com.evlevio.bestpayclientlite.model.AliPay;
import com.evlevio.bestpayclientlite.model.OrderQueryBean;
import com.evlevio.bestpayclientlite.net.HttpRequest;
import com.evlevio.bestpayclientlite.net.NetworkState;
import com.evlevio.bestpayclientlite.service.LogoutThread;
import com.evlevio.bestpayclientlite.service.PayClientService;
import com.evlevio.bestpayclientlite.service.Task;
import com.evlevio.bestpayclientlite.service.TaskCommon;
import com.evlevio.bestpayclientlite.ui.CustomDialog;
import com.evlevio.bestpayclientlite.ui.CustomProgressBarDialog;
import com.evlevio.bestpayclientlite.ui.NotificationView;
import com.evlevio.bestpayclientlite.util.ApplicationVar;
import com.evlevio.bestpayclientlite.util.AutoLogin;
import com.evlevio.bestpayclientlite.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The activity is its own click listener, so every payment button goes through onClick, which
 * records the pressed id in actionItem before any login detour.
 */
public class PaymentActivityReal extends ActivityImpl implements View.OnClickListener {

	private TextView mainViewTitle;
	private Button pay_bestpay_btn;
	private Button pay_point_btn;
	private Button pay_bank_btn;
	private Button pay_ccb_btn;
	private Button pay_cmb_btn;
	private Button pay_bestpay_card_btn;
	private Button pay_alipay_btn;
	private Button pay_bestpay_dowmload_btn;
	/**
	 * Started in onCreate and stopped in onDestroy; keep the two calls paired.
	 */
	PayClientService clientService;
	/**
	 * Built once from the intent extras in onCreate and read by the click, pay and login paths; it
	 * is never null after onCreate.
	 */
	private Order order; 
	/** 输入密码返回码 */
	public final static int requestCodepw = 1;
	/** wap页支付返回码 */
	public final static int requestCodeWap = 2;
	/** 开户返回码 */
	public final static int requestCodeOpenAccount = 3;
	/** 短信登录返回码 */
	public final static int requestSmsLogin = 4;
	/** 登录返回码 */
	public final static int LOGIN_REQUEST_CODE = 5;
		
	/**
	 * The parsed current download value must grow by more than this since the last redraw before
	 * the notification progress is redrawn (see case 901001).
	 */
	private static final int NOTIFICATION_NUMBER = 100;
	
	private String updateUrl;
	private CustomProgressBarDialog downLoadDialog;
	/**
	 * Dialog ids for showDialog and onCreateDialog; they only need to differ from each other
	 * within this activity.
	 */
	private final int DIALOG_UPDATE_NOTE = 0x20f;
	public final int DIALOG_NOT_LOGIN = 9005;
	
	private final int DIALOG_UPDATE_PROGRESS = 9527;
	private final int DIALOG_DOWLOAD_FAILED = 37;
	/**
	 * Starts at 1 and grows after each retry, so a failed download is retried at counts 1 and 2,
	 * and the third failure (count 3) shows DIALOG_DOWLOAD_FAILED.
	 */
	private int mFailedCount = 1;
	//用于记录当前已下载
	private double mCurrentN = 0;
	/**
	 * login() compares the order's product number with two entries saved here to choose between
	 * auto-login and manual login.
	 */
	public SharedPreferences pref;
	/**
	 * Seeded from ApplicationVar in onCreate, set true by a successful balance reply or a finished
	 * account opening, and set false on balance errors; it decides whether the bestpay button pays
	 * or opens an account first.
	 */
	private boolean isOpen = false;
	
	/**
	 * isoptional comes from the 11026 reply and is forced to "0" when FORCEUPGRADE is "1"; the
	 * update dialogs and the download-complete case read it later, so the 11026 reply must arrive
	 * before any of them.
	 */
	private String newversion,isoptional;
	/** UPPay 注册了支付结果广播（UnionPayResultReceiver 注销时置回 false） */
	public static boolean registerReceiver = false;
	/** 银联充值后重新进入本页继续支付 */
	public static boolean isInFromPay = false;
	/**
	 * A new instance is created on each union-pay click; onDestroy unregisters it only while the
	 * static registerReceiver flag is set.
	 */
	private UnionPayResultReceiver receiver;
	/**
	 * Text for DIALOG_PAY_MSG; setPayMsg replaces it and drops the cached dialog.
	 */
	private String payMsg = "";
	private final int DIALOG_PAY_MSG = 3;
	private final int DIALOG_WAP_PAY = 17;
	private final int DIALOG_ACCOUNT_RECHARGE_WAITING = 50;
	private final int DIALOG_UNION_PAY_INSTALL_FAIL = 59;
	/**
	 * The required fields are checked in order: ORDERID, PRODUCTNO, TXNAMOUNT, PARTNERORDERID. The
	 * first empty one shows an error and finishes with its own result code (7, 4, 3 or 6). Only a
	 * complete order starts Task 1007, and only when checkNet() passes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paymentactivity);
		// han is a field initializer, so it already exists here even though it is declared after
		// onCreate.
		setH(han);
		mNotificationView = new NotificationView(PaymentActivityReal.this);
		showLoaddingDialog(getString(R.string.start_payment));
		
		pay_bestpay_btn =(Button)findViewById(R.id.payment_bestpay_btn);
		pay_bestpay_btn.setOnClickListener(this);
		
		pay_point_btn =(Button)findViewById(R.id.payment_point_btn);
		pay_point_btn.setOnClickListener(this);

		pay_bank_btn = (Button)findViewById(R.id.payment_wap_btn);
		pay_bank_btn.setOnClickListener(this);
		
		pay_ccb_btn = (Button)findViewById(R.id.payment_ccb_wap_btn);
		pay_ccb_btn.setOnClickListener(this);

		pay_cmb_btn = (Button)findViewById(R.id.payment_cmb_wap_btn);
		pay_cmb_btn.setOnClickListener(this);
		
		pay_bestpay_card_btn =(Button)findViewById(R.id.payment_bestpay_card_btn);
		pay_bestpay_card_btn.setOnClickListener(this);
		
		pay_alipay_btn = (Button)findViewById(R.id.payment_alipay_btn);
		pay_alipay_btn.setOnClickListener(this);
		
		pay_bestpay_dowmload_btn=(Button)findViewById(R.id.lite_payment_dowmload_btn);
		pay_bestpay_dowmload_btn.setOnClickListener(this);
		// The union-pay button is only wired up; none of the supply codes below change its
		// visibility.
		findViewById(R.id.btn_unionpay).setOnClickListener(this);
		
		clientService = new PayClientService(av);
		clientService.startService();
		
		pref = PreferenceManager.getDefaultSharedPreferences(this);		
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Static, so each creation overwrites the value left by an earlier instance; it defaults
		// to false when the extra is absent.
		isInFromPay = intent.getBooleanExtra("isInFromPay", false);
		
		order = new Order();
		// Without extras every order field stays null and no OrderQueryBean is stored.
		if(null != bundle){		
			order.setPARTNERID(bundle.getString("PARTNERID"));
			order.setPARTNERNAME(bundle.getString("PARTNERNAME"));
			order.setSUPPLYORGCODE1(bundle.getString("SUPPLYORGCODE1")); 
			order.setSUPPLYORGCODE2(bundle.getString("SUPPLYORGCODE2"));
			order.setSUPPLYORGCODE3(bundle.getString("SUPPLYORGCODE3"));
			order.setSUPPLYORGCODE4(bundle.getString("SUPPLYORGCODE4"));
			order.setPRODUCTNO(bundle.getString("PRODUCTNO"));
			order.setPARTNERORDERID(bundle.getString("PARTNERORDERID"));
			order.setORDERID(bundle.getString("ORDERID"));
			order.setTXNAMOUNT(bundle.getString("TXNAMOUNT"));
			order.setRATING(bundle.getString("RATING"));			
			order.setGOODSNAME(bundle.getString("GOODSNAME"));			
			order.setGOODSCOUNT(bundle.getString("GOODSCOUNT"));			
			order.setSIG(bundle.getString("SIG"));			
			// Bundle.getInt returns 0 when TYPE is missing, so such an order counts as a payment,
			// not type 1, in the union-pay branch.
			order.setOrderType(bundle.getInt("TYPE"));
			av.setOrderBean(new OrderQueryBean(bundle));
		}
		
		// SUPPLYORGCODE1 to 3 each gate buttons separately when empty or null; SUPPLYORGCODE3
		// covers all three bank buttons and the Alipay button.
		if("".equals(order.getSUPPLYORGCODE1()) || order.getSUPPLYORGCODE1() == null){
			pay_bestpay_btn.setVisibility(View.GONE);
		}
		if("".equals(order.getSUPPLYORGCODE2()) || order.getSUPPLYORGCODE2() == null){
			pay_point_btn.setVisibility(View.GONE);
		}
		if("".equals(order.getSUPPLYORGCODE3()) || order.getSUPPLYORGCODE3() == null){
			pay_bank_btn.setVisibility(View.GONE);
			pay_alipay_btn.setVisibility(View.GONE);
			pay_ccb_btn.setVisibility(View.GONE);
			pay_cmb_btn.setVisibility(View.GONE);
			
		}
		
		// SUPPLYORGCODE4 的每一位控制一种支付方式是否显示，"0" 为隐藏
		String supplyCode = order.getSUPPLYORGCODE4();
		// The checks here only hide buttons, adding to the SUPPLYORGCODE1–3 checks above; nothing
		// makes a button visible again, so a button shows only if both checks allow it.
		if("".equals(supplyCode) || supplyCode == null){
			supplyCode = "1111111111111111";
		}
		supplyCode += "11111"; // 不足五位时，缺少的位按 "1"（显示）处理
		// Example: SUPPLYORGCODE4 "10" becomes "1011111", so only position 1 is '0' and only the
		// bestpay card button is hidden; positions after index 4 are never read.
		if (supplyCode.charAt(0) == '0') {
			pay_bestpay_btn.setVisibility(View.GONE);
		}
		if (supplyCode.charAt(1) == '0') {
			pay_bestpay_card_btn.setVisibility(View.GONE);
		}
		if (supplyCode.charAt(2) == '0') {
			pay_point_btn.setVisibility(View.GONE);
		}
		if (supplyCode.charAt(3) == '0') {
			pay_bank_btn.setVisibility(View.GONE);
			pay_ccb_btn.setVisibility(View.GONE);
			pay_cmb_btn.setVisibility(View.GONE);
		}
		if (supplyCode.charAt(4) == '0') {
			pay_alipay_btn.setVisibility(View.GONE);
		}
		av.setOrder(order);
		
		ApplicationVar appVar =  (ApplicationVar) getApplication();
		// This is only the starting state; the balance reply in case 1002 updates it.
		isOpen = appVar.isAccountOpen();
		
		if(Util.isStringNull(order.getORDERID())){
			showAlertDialog(getString(R.string.lite_pay_order_error),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							PaymentActivityReal.this.setResult(7, new Intent());
							PaymentActivityReal.this.finish();
						}
					});
		}else if(Util.isStringNull(order.getPRODUCTNO())){
			
			showAlertDialog(getString(R.string.lite_pay_phone_error),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();				
							PaymentActivityReal.this.setResult(4, new Intent());
							PaymentActivityReal.this.finish();
						}
					});
		}else if(Util.isStringNull(order.getTXNAMOUNT())){			
			showAlertDialog(getString(R.string.lite_pay_amount_error),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();		
							PaymentActivityReal.this.setResult(3, new Intent());
							PaymentActivityReal.this.finish();
						}
					});
		}else if(Util.isStringNull(order.getPARTNERORDERID())){
			showAlertDialog(getString(R.string.lite_pay_parentdid_error),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();		
							PaymentActivityReal.this.setResult(6, new Intent());
							PaymentActivityReal.this.finish();
						}
					});
		}else{
			System.out.println("=============================");
			if(checkNet()){
				HashMap<String, Object> params = new HashMap<String, Object>(); 
				params.put("order", order);
				
				Task task = new Task(1007, this, params);
				task.doTask();
			}
			
		}		
		
	}
	
	/**
	 * Dispatches on msg.what: 1002 is a balance reply, 11026 an update-check reply, 901001–901003
	 * download progress, completion and failure, 1009 an error code in arg1, 1006 the Alipay page
	 * address, and 1020 a retest that runs only when isnedChangeNet is set.
	 */
	Handler  han = new MyHandle(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);			
			Bundle bundle;
			switch (msg.what) {
			// On success the account is marked open and the button saved in actionItem is
			// replayed, so a payment the user picked before logging in continues without another
			// click.
			case 1002: 
				bundle = msg.getData();
				
				dismissProcessDialog();
				String errcode =  bundle.getString("ERRORCODE");
				if ("000000".equals(errcode)) {
					av.setBestPayAccountBalance(Util.StringToInt(bundle.getString("BALANCE")));
					av.setPointAccountBalance(Util.StringToInt(bundle.getString("CREDIT")));
					isOpen=true;
					// -1 means no button has been pressed yet (for example, auto-login right after
					// startup), so nothing is replayed.
					if( actionItem != -1){
						ClickAction(actionItem);
					}
				}else if("008102".equals(errcode)
						|| HttpRequest.ERRORCODE_NULL.equals(errcode) 
						|| HttpRequest.ERRORCODE_CTNET.equals(errcode) 
						|| HttpRequest.ERRORCODE_NOMATCH.equals(errcode)
						|| "090004".equals(errcode)){
					// For these network-type failures, Retry shows the progress dialog and reruns
					// the balance query, and Cancel finishes with result 2.
					showSetDialog(getString(R.string.lite_pay_querybalance_error)+msg.getData().getString("ERRORMSG"), getString(R.string.lite_pay_dialog_note), getString(R.string.lite_pay_dialog_retry), getString(R.string.lite_pay_dialog_cancel),
							
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									showProcessDialog(getString(R.string.lite_pay_querybalance_waiting)); 
									TaskCommon.TaskQueryBalance(PaymentActivityReal.this);
								}
							},new DialogInterface.OnClickListener() {
				            	public void onClick(DialogInterface dialog, int which) {
				            		dialog.dismiss();	
				            		PaymentActivityReal.this.setResult(2);
				            		PaymentActivityReal.this.finish();
				            	}
							});
					// isOpen is cleared as soon as the dialog is shown, before the user answers
					// it.
					isOpen=false;
				}else if(errcode.equals("010040")){//需要重新登录
					// A login type of 0 makes checkLogin() false, so the LOGIN_REQUEST_CODE branch
					// only queries the balance again if the login screen raises it.
					av.setLoginType(0);
					startLogin(1);
					isOpen=false;
				}else {
				 showBundleErrorMessage(msg.getData());
				 isOpen=false;
				}
				break;	
			// On success the returned key and location values are stored first. Then FORCEUPGRADE
			// "1" opens the update dialog no matter what the version comparison says; otherwise a
			// newer version opens the dialog and an equal or older one goes straight to login().
			case 11026:
				bundle = msg.getData();
				
					String errorcode = bundle.getString("ERRORCODE");
					if (errorcode.equals("000000")) {
						av.setKid(bundle.getString("KID"));
						av.setKeymod(bundle.getString("KEYMOD"));
						av.setLocation(bundle.getString("LOCATION"));
						av.setProductno(bundle.getString("PRODUCTNO"));
						av.setPublickey(bundle.getString("PUBLICEKEY"));
						String forceupdate = bundle.getString("FORCEUPGRADE");
					    isoptional = bundle.getString("ISOPTIONAL");
						updateUrl = bundle.getString("URL");
						newversion = bundle.getString("VERSION");
						String checkUpdate = PaymentActivityReal.this.getString(R.string.lite_pay_checkupdate);
						boolean isUpdate = Util.compareVersion(PaymentActivityReal.this,newversion);
                       
						if(forceupdate.equals("1")){
							isoptional="0";
							PaymentActivityReal.this.showDialog(DIALOG_UPDATE_NOTE);	
							
						}else {
							// Optional and forced updates open the same dialog; onCreateDialog
							// reads isoptional to pick the message and what Cancel does.
							if(isUpdate){
								if (isoptional.equals("0")) {
									//强制升级
									showDialog(DIALOG_UPDATE_NOTE);
								}else{//不强制升级
								   showDialog(DIALOG_UPDATE_NOTE);
									
								}
							}else{
								//无需升级
							   login();
							}
						}
					} else {
						// This is the same transient-error set as the balance reply, minus 008102;
						// Retry reruns the update check instead of the balance query.
						if (HttpRequest.ERRORCODE_NULL.equals(errorcode)
								|| HttpRequest.ERRORCODE_CTNET.equals(errorcode)
								|| HttpRequest.ERRORCODE_NOMATCH.equals(errorcode)
								|| "090004".equals(errorcode)) {
							dismissProcessDialog();
							showSetDialog(getString(R.string.check_updata_failed)+  msg.getData().getString("ERRORMSG"), getString(R.string.lite_pay_dialog_note), getString(R.string.lite_pay_dialog_retry), getString(R.string.lite_pay_dialog_cancel),
									
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											showProcessDialog(getString(R.string.start_payment)); 
											TaskCommon.TaskCheckUpadate(PaymentActivityReal.this);
										}
									},new DialogInterface.OnClickListener() {
						            	public void onClick(DialogInterface dialog, int which) {
						            		dialog.dismiss();	
						            		PaymentActivityReal.this.setResult(2);
						            		PaymentActivityReal.this.finish();
						            	}
									});
						} else {
							// Any other error is shown as ERRORMSG(ERRORCODE), and dismissing it
							// finishes with result 2.
							showAlertDialog(
									bundle.getString(
											"ERRORMSG") + "("+bundle.getString(
											"ERRORCODE")+")",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
											PaymentActivityReal.this.setResult(
													2,
													new Intent());
											PaymentActivityReal.this.finish();
										}
									});
						}
					}
				
				break;
			// msg.obj is both shown as it is and parsed: max is the text between the first ':' and
			// the first 'k', current the text between the last ':' and the last 'k'. For "a:2048k
			// b:700k" that gives 2048 and 700.
			case 901001:
				// onCreateDialog is what assigns downLoadDialog, so this showDialog must run
				// before the setMessage below. Example with current values 50, 120, 200: 50 is not
				// above 100, 120 redraws and sets mCurrentN to 120, and 200 is only 80 more, so it
				// does not redraw.
				if (mCurrentN==0) {
					//首次弹出对话框
					showDialog(DIALOG_UPDATE_PROGRESS);
				}
				downLoadDialog.setMessage((String) msg.obj);
				String progress=(String) msg.obj;
				String max=progress.substring(progress.indexOf(":")+1, progress.indexOf("k"));
				double dCurrent=Double.valueOf(progress.substring(progress.lastIndexOf(":")+1,progress.lastIndexOf("k")));
				if((dCurrent-mCurrentN) > NOTIFICATION_NUMBER){
					mCurrentN = dCurrent;
					mNotificationView.setProgressBar(Double.valueOf(max), dCurrent);
				}
				break;
			// msg.obj is the saved file path passed to openFile; a forced update ("0") also closes
			// this screen once the installer is launched.
			case 901002:
				// 下载完成
				mNotificationView.downLoadOver();
				removeDialog(DIALOG_UPDATE_PROGRESS);
				openFile((String) msg.obj);
				if(isoptional.equals("0")){
					finish();
				}
				break;
			// Retries reuse the stored updateUrl; once the limit is reached the notification is
			// cancelled and the failure dialog, whose OK finishes the activity, is shown.
			case 901003:
				if (mFailedCount < 3) {
					downLoadDialog.setMessage(R.string.msg_update_error);
					updateClient(updateUrl, "bestpay");
					mFailedCount += 1;
				} else {
					mNotificationView.cancel();
					showDialog(DIALOG_DOWLOAD_FAILED);
				}
				break;
			
			case 1009:
				// 接受errCode
				int error = msg.arg1;			
				// arg1 8 leads to the update check; any other value is shown with its message and
				// becomes this activity's result code when the dialog is dismissed.
				if (msg.arg1 == 8) {
					TaskCommon.TaskCheckUpadate(PaymentActivityReal.this);					
				} else {
					dismissProcessDialog();	
					String message = msg.getData().getString("message");
					showAlertDialog(msg.arg1+message, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							PaymentActivityReal.this.setResult(error, new Intent());
							PaymentActivityReal.this.finish();
						}
					});
				}

				break;
			case 1006: // 获得跳转url
				dismissProcessDialog();
				// On success with a non-empty BANKURL, AliPayActivity opens with all the reply
				// extras plus the page address, session values and order. Its outcome returns
				// under requestCodeWap and is handled like a bank payment; an empty BANKURL only
				// dismisses the progress dialog.
				if ("000000".equals(msg.getData().getString("ERRORCODE"))) {
					if(msg.getData().getString("BANKURL") == null || "".equals(msg.getData().get("BANKURL"))){
						
					}else{
						Intent intent = new Intent(PaymentActivityReal.this, AliPayActivity.class);
						// The reply is copied so the keys added below do not change the message's
						// own bundle.
						Bundle bundleWap = new Bundle(msg.getData());
						bundleWap.putString("WAPPAYURL", msg.getData().getString("BANKURL"));
						bundleWap.putString("PRODUCTNO", av.getProductno());
						bundleWap.putString("ORDERID", order.getORDERID());
						bundleWap.putString("LOCATION", av.getLocation());
						bundleWap.putString("SESSIONKEY", av.getSessionkey());
						bundleWap.putSerializable("order", av.getOrder());
						bundleWap.putString("type", "bank");
						intent.putExtras(bundleWap);
						startActivityForResult(intent, requestCodeWap);
					}
				}else{
					// Same re-login handling as the 010040 branch in case 1002.
					if(msg.getData().getString("ERRORCODE").equals("010040")){//需要重新登录
						av.setLoginType(0);
						startLogin(1);
					}else{
					  showBundleErrorMessage(msg.getData());}
				}
				break;
			case 1020:
				if(isnedChangeNet){
					TaskCommon.TaskTest(PaymentActivityReal.this);
				}
				break;

			default:
				break;
			}
			
		}
	};

	/**
	 * Stops the service, and restores the default APN only when it was changed, unregistering
	 * mReceiver only in that case. The union-pay receiver is unregistered once, and the static
	 * flag is cleared before the call.
	 */
	@Override
	protected void onDestroy(){
		if(clientService != null)
		{
			clientService.stopService();
		}
		
		if (isnedChangeNet) {
			//恢复默认接入点
			if(NetworkState.getPreferApnId(this) != av.getDefaultApn()){
				NetworkState.SetDefaultAPN(this, av.getDefaultApn());
				unregisterReceiver(mReceiver);
			}
		}
		if (registerReceiver && receiver != null) {
			registerReceiver = false;
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
	//判断是否已登录
	private Boolean checkLogin(){
		// Any login type above 0 counts as logged in; the re-login and new-user paths set it to 0.
		if(av.getLoginType()>0){
		return true;
		}else{
		return false;
		}
	}
	/**
	 * 启动登录界面
	 *
	 */
	private void startLogin(int logintype){
			// logintype is sent as "login_type": 0 after a button click, 1 after the 010040 error;
			// the result returns under LOGIN_REQUEST_CODE.
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("login_type",logintype);
			intent.putExtras(bundle);
			startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}
	
	/**
	 * Id of the last pressed button, kept across the login round trip so case 1002 can replay it;
	 * it is -1 until the first click and never reset.
	 */
	private int actionItem = -1;
	
	/**
	 * The download button works without login; any other button first needs checkLogin(), and
	 * otherwise login starts and the click is replayed after a successful balance query.
	 */
	@Override
	public void onClick(View v) {		
		actionItem = v.getId();
		if((!checkLogin())&&(actionItem!=R.id.lite_payment_dowmload_btn)){
			startLogin(0);
		}else{
			ClickAction(v.getId());
		}
		
		
	}
	
	/**
	 * Each payment activity reports back through onActivityResult under requestCodepw or
	 * requestCodeWap; only the bestpay button depends on isOpen, and it sends a user without an
	 * open account to account opening first.
	 */
	private void ClickAction(int id){
		switch (id)
		{
		case R.id.payment_bestpay_btn:
			if (isOpen) {
				Intent intent = new Intent(this, BestPayActivity.class);
				startActivityForResult(intent, requestCodepw);
			}else{
				Intent intent_open = new Intent(this, Account_TelecomOpen.class);
				startActivityForResult(intent_open, requestCodeOpenAccount);
			}
			break;
		case R.id.payment_bestpay_card_btn:
			Intent intent_card = new Intent(this, BestCardPayActivity.class);
			startActivityForResult(intent_card, requestCodepw);
			break;
		case R.id.payment_point_btn:		//积分支付
			Intent intent_point = new Intent(this, PointPayActivity.class);
			startActivityForResult(intent_point, requestCodepw);
			break;
		case R.id.payment_wap_btn:		//网银支付
			Intent intent_wap = new Intent(this, WapBankActivity.class);			
			startActivityForResult(intent_wap, requestCodeWap);
			break;
		// CCB and CMB reuse WapBankActivity and are told apart by the WAPBANK_TYPE extra; the
		// plain bank button sends none.
		case R.id.payment_ccb_wap_btn:
			Intent intent_ccb = new Intent(this, WapBankActivity.class);
			intent_ccb.putExtra("WAPBANK_TYPE", "CCB");
			startActivityForResult(intent_ccb, requestCodeWap);
			break;
		
		case R.id.payment_cmb_wap_btn:
			Intent intent_cmb = new Intent(this, WapBankActivity.class);
			intent_cmb.putExtra("WAPBANK_TYPE", "CMB");
			startActivityForResult(intent_cmb, requestCodeWap);
			break;
		case R.id.payment_alipay_btn:		// 先取支付宝页面地址（1006），再进 AliPayActivity
			showProcessDialog(R.string.lite_pay_alipay_waiting);
			// setPay must fill the Pay fields before pay() runs, because pay() reads whatever they
			// hold at that moment.
			Pay ali = new AliPay();
			setPay(ali);
			ali.pay();
			break;
		case R.id.btn_unionpay:
			// A new receiver is made on each click, and onDestroy unregisters the one held here,
			// which is the one from the last click.
			receiver = new UnionPayResultReceiver(order.getOrderType());
			// orderType 1 is the only type sent with isPay false and "02"; every other type,
			// including 0, sends true and "01".
			boolean isPay = order.getOrderType() != 1;
			// GOODSCOUNT is read from the intent rather than the order, but both come from the
			// same extra.
			new UPPay(this, av.getProductno(), order.getTXNAMOUNT(), getIntent().getStringExtra("GOODSCOUNT"),
					order.getGOODSNAME(), order.getPARTNERID(), order.getORDERID(), av.getLocation(),
					receiver, isPay, isPay ? "01" : "02").onClickUPPay();
			break;
		case R.id.lite_payment_dowmload_btn:
			// The user is only asked to confirm; the download address then goes to whichever app
			// handles ACTION_VIEW, and no login is needed.
			showSetDialog(getString(R.string.lite_pay_download_tip), getString(R.string.lite_pay_dialog_note),getString(R.string.lite_pay_dialog_download), getString(R.string.lite_pay_dialog_cancel),
					new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Uri uri = Uri.parse("https://downloads.example/download/Bestpay_Android.apk");  
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
							startActivity(intent);
						}
					}, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
								}
					});
			break;
		
		}
		
	}
	
	/**
	 * Copies the current session and order values into the public fields of the Pay object; it
	 * runs on each click, so values changed by a re-login are picked up.
	 */
	private void setPay(Pay pay){
		pay.setContext(this);
		pay.PRODUCTNO = av.getProductno();
		pay.KID = av.getKid();
		pay.TXNAMOUNT = order.getTXNAMOUNT();
		pay.PARTNERID = order.getPARTNERID();
		pay.ORDERID = order.getORDERID();
		pay.LOCATION =av.getLocation();
	}
	
	/**
	 * A resultCode of -999 is ignored entirely. Login and account-opening results lead to a
	 * balance query, which then replays the pressed button. Payment results that carry data show
	 * the outcome and pass resultCode on as this activity's result.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("resultcode======" + resultCode);
		System.out.println("requestCode======" + requestCode);
		if(resultCode == -999){
			return;
		}
		if(requestCode == LOGIN_REQUEST_CODE)
		{
			// Only a login that leaves a positive login type continues; otherwise the screen stays
			// as it was, waiting for another click.
			if(checkLogin()){
				showProcessDialog(getString(R.string.lite_pay_querybalance_waiting)); 
				TaskCommon.TaskQueryBalance(this);
			}
		}
		else if(requestCode == requestCodeOpenAccount && resultCode == 1)
		{
			isOpen = true;
			System.out.println("isOpen = " + isOpen);
			showProcessDialog(getString(R.string.lite_pay_querybalance_waiting)); 
			TaskCommon.TaskQueryBalance(this);
		}
		
		// The switch below runs only when data is not null; a child that finishes without setting
		// result data reaches nothing here.
		if(data != null){
			switch (requestCode) {
			case requestCodepw:
			case requestCodeWap:
				String mss ;
				// 0 shows success; any other code shows ERRORMSG(ERRORCODE) from the extras, or a
				// generic failure with the code when the extras are missing.
				if (resultCode==0) {
					mss = "支付成功";
				}else if (data.getExtras() == null) {
					mss = "交易失败(" + resultCode + ")";
				}else {
					mss = data.getExtras().getString("ERRORMSG") + "("
							+ data.getExtras().getString("ERRORCODE") + ")";
				}
				// Copied to a final local so the anonymous listener can use it.
				final int code = resultCode;
				showAlertDialog(mss, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						PaymentActivityReal.this.setResult(code);
						PaymentActivityReal.this.finish();
					}
				});
					
				
				break;
			case requestCodeOpenAccount:
				
				break;
			// 1 continues with a balance query; 2 or 3 shows a failure and finishes with result 2;
			// any other code does nothing.
			case requestSmsLogin: 
				if (resultCode==1) {
					showProcessDialog(getString(R.string.lite_pay_querybalance_waiting)); 
					TaskCommon.TaskQueryBalance(PaymentActivityReal.this);
				}else if(resultCode==3||resultCode==2){
					showAlertDialog("登陆失败", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							PaymentActivityReal.this.setResult(2,new Intent());
							PaymentActivityReal.this.finish();
						}
					});
				}
					break;
			default:
				break;
			}
		}
	}
	
	@Override
	protected void onStop() {		
		super.onStop();
	}
	/**
	 * Android keeps the dialogs it builds, one per id, so content that changes (payMsg, the update
	 * message) is only rebuilt if removeDialog runs before the next showDialog, as setPayMsg does.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		CustomDialog.Builder customBuilder = null;
		switch (id) {
		/** 需要升級按鈕 **/
		case DIALOG_UPDATE_NOTE:
			int msg_id;
			// For a forced update ("0"), Cancel finishes the screen; otherwise Cancel shows the
			// loading dialog again and continues with login().
			if(isoptional.equals("0")){
				msg_id=R.string.update_message_force;
			}else{
				msg_id=R.string.update_message_unforce;
			}
			customBuilder = new CustomDialog.Builder(
					this);
			customBuilder
					.setTitle(R.string.update_title)
					.setMessage(msg_id)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dismissProcessDialog();
									if(isoptional.equals("0")){
										finish();
									}else{
										showLoaddingDialog(getString(R.string.start_payment)); 
										login();
										dialog.dismiss();
									}									
									dialog.dismiss();
								}
							})
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
							
									// Starts the download from updateUrl (case 901003 repeats this
									// call on failure) and sets the login type to 0, so the pay
									// buttons require a login again.
									updateClient(updateUrl,"bestpay");											
									dismissProcessDialog();
									dialog.dismiss();
									// 退出用户
									ApplicationVar av = (ApplicationVar) getApplication();
									av.setLoginType(0);
								}
							});
			dialog = customBuilder.create();
			break;
		/** 需要升級按鈕处理完毕 **/
		/** 正在下载 **/
		case DIALOG_UPDATE_PROGRESS:
			CustomProgressBarDialog.Builder versonNote = new CustomProgressBarDialog.Builder(this);
			versonNote.setMessage(R.string.downing);
			// For a forced update ("0") the cancel setup is skipped, so only an optional update
			// gets setCancel(true) and the cancel listener.
			if(!isoptional.equals("0")){
			versonNote.setCancel(true);
			versonNote.setCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
		                 dialog.dismiss();
		                 PaymentActivityReal.this.dismissDialog(DIALOG_UPDATE_PROGRESS);
		 			}
				});
			
			}
			// Kept in downLoadDialog so cases 901001 and 901003 can change its message.
			downLoadDialog = versonNote.create();
			dialog = downLoadDialog;
			break;
			/** 正在下载处理完毕 */
			/** 下载失败 **/
		case DIALOG_DOWLOAD_FAILED:
			customBuilder = new CustomDialog.Builder(
					this);
			customBuilder
					.setTitle(getString(R.string.note))
					.setMessage(getString(R.string.dowload_failed))
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									PaymentActivityReal.this.finish();
		                            PaymentActivityReal.this.removeDialog(DIALOG_DOWLOAD_FAILED);
								}
							});
			dialog = customBuilder.create();
			break;
			/**下载失败处理完毕**/
		case DIALOG_WAP_PAY:
		// The two ids share one builder; only the message differs.
		case DIALOG_ACCOUNT_RECHARGE_WAITING:
			dialog = new CustomProgressBarDialog.Builder(this).setTitle(R.string.pay_trasing_title)
					.setMessage(id == DIALOG_WAP_PAY ? R.string.pay_trasing_msg : R.string.account_net_bank_recharge_waiting).create();
			break;
		case DIALOG_PAY_MSG:
		// The two ids share one builder; the message is payMsg or the union-pay install failure
		// text.
		case DIALOG_UNION_PAY_INSTALL_FAIL:
			customBuilder = new CustomDialog.Builder(this);
			customBuilder.setTitle(R.string.note)
					.setMessage(id == DIALOG_PAY_MSG ? payMsg : getString(R.string.union_pay_install_fail))
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = customBuilder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * The back key always asks before leaving, and confirming finishes with result 2. Not calling
	 * super for the back key keeps the default handling from closing the screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showSetDialog(getString(R.string.lite_pay_cancel_confirm), getString(R.string.lite_pay_dialog_note),getString(R.string.lite_pay_dialog_ok), getString(R.string.lite_pay_dialog_cancel),
					new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							PaymentActivityReal.this.setResult(2,new Intent());
							PaymentActivityReal.this.finish();
						}
					}, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
								}
					});
			return false;
			
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * The archive MIME type lets the system package installer take the file, and
	 * FLAG_ACTIVITY_NEW_TASK starts it in its own task.
	 */
	private void openFile(String filePath) {
		File myTempFile = new File(filePath);
			Intent intent = new Intent();  
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			intent.setAction(Intent.ACTION_VIEW);  
			String type = "application/vnd.android.package-archive";  
			intent.setDataAndType(Uri.fromFile(myTempFile), type);  
			startActivity(intent);
	}
	
	/**
	 * Every exit passes through here: a logged-in user gets a logout request, and the session
	 * values are always cleared and the server address reset before the activity finishes.
	 */
	@Override
	public void finish() {
		ApplicationVar av = (ApplicationVar)getApplication();
		if(av.getLoginType() > 0)
		{
			// The request is built from the session key and product number before they are cleared
			// below, and it runs on its own thread, so finish() does not wait on the network.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("method","logout"));
			params.add(new BasicNameValuePair("ENCRYPT",""));
			params.add(new BasicNameValuePair("TIMESTAMP","100011"));
			params.add(new BasicNameValuePair("SESSIONKEY",av.getSessionkey()));
			params.add(new BasicNameValuePair("V","000001"));
			params.add(new BasicNameValuePair("SIG",""));
			params.add(new BasicNameValuePair("PRODUCTNO",av.getProductno()));
			Thread logoutThread = new Thread(new LogoutThread(params,this));
			logoutThread.start();
		}
		
		ApplicationVar appvar = (ApplicationVar) getApplication();
		appvar.setProductno("");
		appvar.setLocation("");
		appvar.setKeymod("");
		appvar.setKid("");
		appvar.setSessionkey("");
		appvar.setPublickey("");
		appvar.setUrl("https://203.0.113.10:7091/MEPF_INF2/httppost");
		super.finish();
	}
	public void setPayMsg(String msg) {
		payMsg = msg;
		removeDialog(DIALOG_PAY_MSG);// 下次 showDialog 时按新消息重建
	}
	/**
	 * Auto-login is tried only when the order's product number matches one of the two saved
	 * entries; otherwise the user must log in through a button click. On success the balance query
	 * runs and resumes any pressed button; on failure only the progress dialog is dismissed.
	 */
	private void login(){
		if((!order.getPRODUCTNO().equals(pref.getString("bestpay_productno_token","")))&&(!order.getPRODUCTNO().equals(pref.getString("G_Save_Acc","")))){//新用户，需手动登录
			((ApplicationVar) getApplication()).setLoginType(0);
			dismissProcessDialog();
		}else{//老用户自动登錄
			AutoLogin login=new AutoLogin(this,(ApplicationVar)getApplication());
			login.login(new AutoLogin.LoginResult() {					
				@Override
				public void LoginSuccess() {
					TaskCommon.TaskQueryBalance(PaymentActivityReal.this);	
				}
				@Override
				public void LoginFailed(String errorcode) {
					dismissProcessDialog();	
				}
				public void LoginDateInvalid() {
					dismissProcessDialog();
				}
			});
		}
	}
}
