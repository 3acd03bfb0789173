/*
 * Runs payment-method selection for an order passed in the launching Intent's extras. onCreate
 * copies those extras into an Order, hides buttons whose supply codes are empty or switched off,
 * and checks required fields in a fixed order. Only when all are present and checkNet() passes
 * does it start task 1007 with the order, or register mReceiver instead when isnedChangeNet is
 * set. Results from background work come back as Messages to han, which stores returned values,
 * may offer a client update, queries balances and sets isOpen. isOpen and the chosen button pick
 * the sub-screen, and onActivityResult turns its result into a dialog and this activity's own
 * result code.
 */
package com.evlevio.bestpayclientlite;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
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
import com.evlevio.bestpayclientlite.net.HttpRequest;
import com.evlevio.bestpayclientlite.net.NetworkState;
import com.evlevio.bestpayclientlite.service.PayClientService;
import com.evlevio.bestpayclientlite.service.Task;
import com.evlevio.bestpayclientlite.service.TaskCommon;
import com.evlevio.bestpayclientlite.util.ApplicationVar;
import com.evlevio.bestpayclientlite.util.Util;

import java.util.HashMap;

public class PaymentActivity_20120301 extends ActivityImpl implements View.OnClickListener{
	private TextView mainViewTitle;
	private Button pay_bestpay_btn,pay_point_btn,pay_bank_btn,pay_bestpay_dowmload_btn,pay_bestpay_card_btn,pay_alipay_btn;
	private Order order;
	PayClientService clientService;
	public SharedPreferences pref;
	/**
	 * Starts from app.isAccountOpen(); the handler's '000000' balance branch sets it true, other
	 * balance codes set it false, and an account-opening result of 1 sets it true again.
	 */
	private boolean isOpen;
	/**
	 * Request codes for startActivityForResult; onActivityResult treats requestCodepw and
	 * requestCodeWap alike and handles requestCodeOpenAccount separately.
	 */
	public static final int requestCodepw = 1, requestCodeWap=2,requestCodeOpenAccount=3;
	/**
	 * Dispatches on msg.what and reads each reply's fields from msg.getData(); codes not listed
	 * fall through to the empty default.
	 */
	Handler han = new MyHandle() {
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			Bundle bundle = null;
			switch (msg.what) {
			case 1002: {
				bundle = msg.getData();
				dismissProcessDialog();
				String errcode = bundle.getString("ERRORCODE");
				// On '000000' the BALANCE and CREDIT strings go through Util.StringToInt before
				// being stored.
				if("000000".equals(errcode)){
					av.setBestPayAccountBalance(Util.StringToInt(bundle.getString("BALANCE")));
					av.setPointAccountBalance(Util.StringToInt(bundle.getString("CREDIT")));
					isOpen= true;
				}else if("008102".equals(errcode)||HttpRequest.ERRORCODE_NULL.equals(errcode)||HttpRequest.ERRORCODE_NOMATCH.equals(errcode)||
						HttpRequest.ERRORCODE_CTNET.equals(errcode)||"090004".equals(errcode)){
					// These codes get a retry dialog: retry re-shows the progress dialog and
					// reruns TaskQueryBalance, while cancel finishes with result 2.
					showSetDialog(getString(R.string.lite_pay_querybalance_error)+msg.getData().getString("ERRORMSG"),getString(R.string.lite_pay_dialog_note), 
							getString(R.string.lite_pay_dialog_retry), getString(R.string.lite_pay_dialog_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							showProcessDialog(getString(R.string.lite_pay_querybalance_waiting));
							TaskCommon.TaskQueryBalance(PaymentActivity_20120301.this);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setResult(2);
							PaymentActivity_20120301.this.finish();
						}
					});
					isOpen= false;
				}else{
					// Any other code shows the bundle's error with no retry offered.
					showBundleErrorMessage(msg.getData());

					isOpen= false;
				}
				//判断配置
				if(!order.getPRODUCTNO().equals(av.getProductno())){
					// Reached after every branch above, whatever the error code: if the order's
					// PRODUCTNO differs from av.getProductno(), the user can only dismiss, and the
					// activity finishes with result 5.
					showAlertDialog(getString(R.string.lite_pay_product_error), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
			
							setResult(5, new Intent());
							PaymentActivity_20120301.this.finish();
						}
					});
				}
			}
				break;
			case 1023: {
				bundle = msg.getData();
				String errcode = bundle.getString("ERRORCODE");
				if ("000000".equals(errcode)) {
					//保存获取的属性
					av.setProductno(bundle.getString("PRODUCTNO"));
					av.setLocation(bundle.getString("LOCATION"));
					av.setKeymod(bundle.getString("KEYMOD"));
					av.setKid(bundle.getString("KID"));
					av.setPublickey(bundle.getString("PUBLICEKEY"));
					av.setSessionkey(bundle.getString("SESSIONKEY"));
					//检查版本
					String updateTip = getString(R.string.lite_pay_checkupdate);
					// Util.compareVersion decides whether an update is offered; FORCEUPGRADE '1'
					// overrides it and writes ISOPTIONAL '0' into the bundle, so the read below
					// takes the forced path.
					boolean isUpdate = Util.compareVersion(PaymentActivity_20120301.this, bundle.getString("VERSION"));
					if("1".equals(bundle.getString("FORCEUPGRADE"))){
						//强制更新
						isUpdate = true;
						bundle.putString("ISOPTIONAL", "0");
					}
					if(isUpdate){
						dismissProcessDialog();
						// ISOPTIONAL '0' picks the forced text and makes cancel finish with 2; any
						// other value, null included, makes cancel fall back to the balance query.
						final String isOptional = bundle.getString("ISOPTIONAL");
						if("0".equals(isOptional)){
							//强制更新
							updateTip = getString(R.string.lite_pay_checkupdate_2);
						}
						final String url = bundle.getString("URL");
						showSetDialog(updateTip,"提示", getString(R.string.lite_pay_checkupdate_confirm), getString(R.string.lite_pay_dialog_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								updateClient(url,"bestpay");
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if("0".equals(isOptional)){
									dialog.dismiss();
									setResult(2);
									PaymentActivity_20120301.this.finish();
								}else{
									//非强制更新选择取消走下面流程
									dialog.dismiss();
									showProcessDialog(getString(R.string.lite_pay_querybalance_waiting));
									TaskCommon.TaskQueryBalance(PaymentActivity_20120301.this);
								}
							}
						});
					}else{
						//查余额
						TaskCommon.TaskQueryBalance(PaymentActivity_20120301.this);
					}
				}else if(HttpRequest.ERRORCODE_NULL.equals(errcode)||HttpRequest.ERRORCODE_NOMATCH.equals(errcode)||
						HttpRequest.ERRORCODE_CTNET.equals(errcode)||"090004".equals(errcode)){
					// Same retryable set as the balance branch but without '008102'; retry reruns
					// TaskNewLogin rather than the balance query.
					dismissProcessDialog();
					showSetDialog(getString(R.string.lite_pay_login_error)+msg.getData().getString("ERRORMSG"),getString(R.string.lite_pay_dialog_note), 
							getString(R.string.lite_pay_dialog_retry), getString(R.string.lite_pay_dialog_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							showProcessDialog(getString(R.string.start_payment));
							TaskCommon.TaskNewLogin(PaymentActivity_20120301.this);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setResult(2);
							PaymentActivity_20120301.this.finish();
						}
					});
					isOpen= false;
				}else{
					// Any other code shows 'ERRORMSG(ERRORCODE)' and finishes with result 2 once
					// dismissed.
					showAlertDialog(msg.getData().getString("ERRORMSG")+"("+msg.getData().getString("ERRORCODE")+")", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setResult(2, new Intent());
							PaymentActivity_20120301.this.finish();
						}
					});
				}
			}
				break;
			case 1009: {

				// arg1 of 8 silently reruns TaskNewLogin with the dialog still up; any other value
				// is prefixed to the message and reused as the result code, e.g. arg1 3 with
				// message 'x' shows '3x' and sets result 3.
				int error = msg.arg1;
				if (msg.arg1 == 8) {
					// 重新登录
					TaskCommon.TaskNewLogin(PaymentActivity_20120301.this);
				}
				else {
					dismissProcessDialog();
					String message = msg.getData().getString("message");

					showAlertDialog(msg.arg1 + message, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setResult(error, new Intent());
							PaymentActivity_20120301.this.finish();

						}
					});
				}
			}
			break;
			case 1022: {	
				// changeNetok is set after the first run, so task 1007 starts at most once from
				// this case, however many 1022 messages arrive.
				if(!changeNetok){
					HashMap map = new HashMap();
					map.put("order", order);
					Task task = new Task(1007,PaymentActivity_20120301.this, map);
					task.doTask();
					changeNetok = true;
				}
			}
			break;
			case 1020:{
				//测试网络后做网络切换
				if(isnedChangeNet){
					TaskCommon.TaskTest(PaymentActivity_20120301.this);
				}
			}
			break;
			default:{}
			}
		}
	};
	
	/**
	 * Without extras the Order keeps its constructor defaults, and the ORDERID check below then
	 * decides the outcome.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.paymentactivity);
		setH(han);
		showLoaddingDialog(getString(R.string.start_payment));
		//支付方式
		pay_bestpay_btn = (Button)findViewById(R.id.payment_bestpay_btn);
		pay_bestpay_btn.setOnClickListener(this);
		pay_point_btn = (Button)findViewById(R.id.payment_point_btn);
		pay_point_btn.setOnClickListener(this);
		pay_bank_btn = (Button)findViewById(R.id.payment_wap_btn);
		pay_bank_btn.setOnClickListener(this);
		pay_bestpay_card_btn = (Button)findViewById(R.id.payment_bestpay_card_btn);
		pay_bestpay_card_btn.setOnClickListener(this);
		pay_alipay_btn = (Button)findViewById(R.id.payment_alipay_btn);
		pay_alipay_btn.setOnClickListener(this);
		pay_bestpay_dowmload_btn =(Button)findViewById(R.id.lite_payment_dowmload_btn);
		pay_bestpay_dowmload_btn.setOnClickListener(this);

		
		//启动服务
		clientService = new PayClientService(av);
		clientService.startService();
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		order = new Order();
		ApplicationVar app =  (ApplicationVar) getApplication();
		//通过下配置来判断天翼账号是否开通
		isOpen = app.isAccountOpen();
		
		if(bundle != null){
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
			// Bundle.getInt returns 0 when TYPE is absent.
			order.setOrderType(bundle.getInt("TYPE"));
		}

		// "".equals(null) is false, so the null test after it still catches null; code 3 hides
		// both the bank and alipay buttons, while the card button depends only on code 4.
		if("".equals(order.getSUPPLYORGCODE1())|| order.getSUPPLYORGCODE1()== null){
			pay_bestpay_btn.setVisibility(View.GONE); 
		}
		if("".equals(order.getSUPPLYORGCODE2())|| order.getSUPPLYORGCODE2()== null){
			pay_point_btn.setVisibility(View.GONE);
		}
		if("".equals(order.getSUPPLYORGCODE3())||order.getSUPPLYORGCODE3()== null){
			pay_bank_btn.setVisibility(View.GONE);
			pay_alipay_btn.setVisibility(View.GONE);
		}

		String SUPPLYORGCODE4 = order.getSUPPLYORGCODE4();

		// An empty or null value shows every button. Only positions 0 to 4 are read; a position
		// that a shorter value lacks counts as '1'.
		if("".equals(SUPPLYORGCODE4)|| SUPPLYORGCODE4== null){
			SUPPLYORGCODE4 = "1111111111111111";
		}
		// Example: '10' becomes '1011111', so position 1 is '0' and only the card button is
		// hidden.
		SUPPLYORGCODE4 += "11111";
		// each position of SUPPLYORGCODE4 enables ('1') or hides ('0') one payment button
		if('0' == SUPPLYORGCODE4.charAt(0)){
			pay_bestpay_btn.setVisibility(View.GONE);
		}
		if('0' == SUPPLYORGCODE4.charAt(1)){
			pay_bestpay_card_btn.setVisibility(View.GONE);
		}
		if('0' == SUPPLYORGCODE4.charAt(2)){
			pay_point_btn.setVisibility(View.GONE);
		}
		if('0' == SUPPLYORGCODE4.charAt(3)){
			pay_bank_btn.setVisibility(View.GONE);
		}
		if('0' == SUPPLYORGCODE4.charAt(4)){
			pay_alipay_btn.setVisibility(View.GONE);
		}

		// The order is passed before validation, so it is set even when a check below ends the
		// activity.
		av.setOrder(order);

		// Only the first missing field is reported, each with its own result code: ORDERID 7,
		// PRODUCTNO 4, TXNAMOUNT 3, PARTNERORDERID 6. With both ORDERID and TXNAMOUNT missing, the
		// result is 7.
		if(Util.isStringNull(order.getORDERID())){
			showAlertDialog(getString(R.string.lite_pay_order_error), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					setResult(7, new Intent());
					PaymentActivity_20120301.this.finish();
				}
			});
		}else if(Util.isStringNull(order.getPRODUCTNO())){
			showAlertDialog(getString(R.string.lite_pay_phone_error), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					setResult(4, new Intent());
					PaymentActivity_20120301.this.finish();
				}
			});
		}else if(Util.isStringNull(order.getTXNAMOUNT())){
			showAlertDialog(getString(R.string.lite_pay_amount_error), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					setResult(3, new Intent());
					PaymentActivity_20120301.this.finish();
				}
			});
		}else if(Util.isStringNull(order.getPARTNERORDERID())){
			showAlertDialog(getString(R.string.lite_pay_parentdid_error), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					setResult(6, new Intent());
					PaymentActivity_20120301.this.finish();
				}
			});
		}else if(checkNet()){
			//判断网络
			if(!isnedChangeNet){
				// Starts task 1007 right away; when isnedChangeNet is set, onCreate only registers
				// mReceiver, and task 1007 is then started from handler case 1022.
				HashMap map = new HashMap();
				map.put("order", order);
				Task task = new Task(1007,this, map);
				task.doTask();
			}else{
				//开启监听
				registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			}
		}
	}
	/**
	 * The receiver is unregistered only when isnedChangeNet is set and the preferred APN differs
	 * from av.getDefaultApn(); in that case the default APN is restored first.
	 */
	protected void onDestroy() {
		//关闭
		if(clientService!= null){
			clientService.stopService();
		}
		if(isnedChangeNet){
			if(NetworkState.getPreferApnId(this)!=av.getDefaultApn()){
				//设置恢复默认网络
				NetworkState.SetDefaultAPN(this, av.getDefaultApn());
				//关闭监听
				unregisterReceiver(mReceiver);
			}
		}
		super.onDestroy();
		
	};
	//事件，第一步选择支付方式
    public void onClick(View v) {

        // card and point share requestCodepw and wap and alipay share requestCodeWap, so their
        // results are handled identically.
        switch (v.getId()) {
        case R.id.payment_bestpay_btn:
        	// Without an open account, the bestpay button leads to account opening; a result of 1
        	// there lets the next tap reach the payment screen.
        	if(isOpen){
        		Intent bestPayIntent = new Intent(PaymentActivity_20120301.this, BestPayActivity.class);
        		startActivityForResult(bestPayIntent, requestCodepw);
        	}
        	else{
        		Intent openAccountIntent = new Intent(PaymentActivity_20120301.this, Account_TelecomOpen.class);
        		startActivityForResult(openAccountIntent, requestCodeOpenAccount);
        	}
        	break;
        case R.id.payment_bestpay_card_btn:
        	Intent cardPayIntent = new Intent(PaymentActivity_20120301.this, BestCardPayActivity.class);
        	startActivityForResult(cardPayIntent, requestCodepw);
        	break;
        case R.id.payment_point_btn:
        	Intent pointPayIntent = new Intent(PaymentActivity_20120301.this, PointPayActivity.class);
        	startActivityForResult(pointPayIntent, requestCodepw);
            break;
        case R.id.payment_wap_btn:
        	Intent wapBankIntent = new Intent(PaymentActivity_20120301.this, WapBankActivity.class);
        	startActivityForResult(wapBankIntent, requestCodeWap);
            break;
        case R.id.payment_alipay_btn:
        	Intent aliPayIntent = new Intent(PaymentActivity_20120301.this, AliPayActivity.class);
        	startActivityForResult(aliPayIntent, requestCodeWap);
        	break;
        case R.id.lite_payment_dowmload_btn:
        	// Confirm opens a fixed package link through an ACTION_VIEW Intent; cancel only closes
        	// the dialog and the chooser stays open.
        	showSetDialog(getString(R.string.lite_pay_download_tip),getString(R.string.lite_pay_dialog_note), 
					getString(R.string.lite_pay_dialog_download), getString(R.string.lite_pay_dialog_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Uri uri = Uri.parse("https://downloads.example/download/client_android.apk");   
					Intent intent  = new Intent(Intent.ACTION_VIEW,uri);   
					startActivity(intent);  
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
        	break;
        default:
        }
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Results with code -999 or no data Intent are ignored, so the chooser stays open with no
    	// dialog.
    	if(resultCode!=-999 && data!=null){
    		String mss = "";
    		switch(requestCode){
    		case requestCodeOpenAccount:
    			// Only result 1 from account opening sets isOpen; nothing is shown and the chooser
    			// stays open.
    			if(resultCode==1){
    				isOpen=true;
    			}
    			break;
    		case requestCodepw:
    		case requestCodeWap:
    			
    			// A result of 0 shows the fixed success text; any other result reads
    			// 'ERRORMSG(ERRORCODE)' from the extras, e.g. code 3 shows that text, then sets
    			// result 3.
    			if(resultCode==0){
    				mss = "支付成功";
    			} else {
    				mss = data.getExtras().getString("ERRORMSG")+"("+data.getExtras().getString("ERRORCODE")+")";
    			}
    			// Copied into a final local so the dialog listener can pass the sub-screen's code
    			// on as this activity's result.
    			final int code = resultCode;
    			showAlertDialog(mss, new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					dialog.dismiss();
    					setResult(code);
    					PaymentActivity_20120301.this.finish();
    				}
    			});
    			break;
    		default:
    			break;
    		}

    	}

    }
    
    @Override
    protected void onStop(){
    	super.onStop();
    }
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
    	// super.onKeyDown is skipped for back, so the dialog replaces the default back handling;
    	// OK finishes with result 2, the same code the other cancel paths use.
    	if (keyCode == KeyEvent.KEYCODE_BACK){
    		showSetDialog(getString(R.string.lite_pay_cancel_confirm),getString(R.string.lite_pay_dialog_note), 
    				getString(R.string.lite_pay_dialog_ok), getString(R.string.lite_pay_dialog_cancel), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    				setResult(2, new Intent());
    				PaymentActivity_20120301.this.finish();
    			}
    		}, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    			}
    		});
    		return false;
    	}
    	return super.onKeyDown(keyCode, event);
    }
}
