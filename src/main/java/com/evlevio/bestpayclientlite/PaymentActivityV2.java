/*
 * Shows a payment-method screen for an order passed in through intent extras, and passes the
 * outcome of the chosen payment back to the caller as an activity result. onCreate builds the
 * Order, hides method buttons according to the supply codes, checks the required fields and, if
 * checkNet() passes, starts task 1007 with the order. Replies arrive on han: message 1023 carries
 * the login and version-check result, which leads to a balance query answered by 1002, while 1020
 * and 1022 come from network switching. The isOpen flag, set at start and updated by balance and
 * account-opening results, decides which screen the first payment button opens. Each payment
 * screen is started for a result, and onActivityResult turns that result into a dialog before
 * finishing with the same code.
 */
package com.evlevio.bestpayclientlite;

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
import com.evlevio.bestpayclientlite.net.HttpRequest;
import com.evlevio.bestpayclientlite.net.NetworkState;
import com.evlevio.bestpayclientlite.service.PayClientService;
import com.evlevio.bestpayclientlite.service.Task;
import com.evlevio.bestpayclientlite.service.TaskCommon;
import com.evlevio.bestpayclientlite.util.ApplicationVar;
import com.evlevio.bestpayclientlite.util.Util;

import java.util.HashMap;

/**
 * 放充值支付信息
 */
public class PaymentActivityV2 extends ActivityImpl implements
		View.OnClickListener {

	/**
	 * Request code shared by the BestPay, card and point screens; onActivityResult handles it the
	 * same way as requestCodeWap.
	 */
	public static final int requestCodepw = 1;
	public static final int requestCodeWap = 2;
	public static final int requestCodeOpenAccount = 3;
	public static final int requestSmsLogin = 4;
	/**
	 * Whether the account is treated as open: read from ApplicationVar at start, set true by a
	 * successful balance query or account opening, and set false by login or balance errors.
	 */
	private boolean isOpen;
	
	private TextView mainViewTitle;
	
	/**
	 * Filled from the intent extras in onCreate and also handed to av, so the tasks and the
	 * payment screens work on this same instance.
	 */
	private Order order;
	/**
	 * Started in onCreate and stopped in onDestroy, so its lifetime matches the activity's.
	 */
	PayClientService clientService;
	private Button pay_bestpay_btn;
	private Button pay_point_btn;
	private Button pay_bank_btn;
	private Button pay_bestpay_card_btn;
	private Button pay_alipay_btn;
	private Button pay_bestpay_dowmload_btn;
	public SharedPreferences pref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paymentactivity);
		// han is a field initializer, so it already exists here and is handed to setH before the
		// task at the end of onCreate is created.
		setH(han);
		
		showLoaddingDialog(getString(R.string.start_payment));

		pay_bestpay_btn = (Button) findViewById(R.id.payment_bestpay_btn);
		pay_bestpay_btn.setOnClickListener(this);

		pay_point_btn = (Button) findViewById(R.id.payment_point_btn);
		pay_point_btn.setOnClickListener(this);

		pay_bank_btn = (Button)findViewById(R.id.payment_wap_btn);
		pay_bank_btn.setOnClickListener(this);
		
		pay_bestpay_card_btn = (Button)findViewById(R.id.payment_bestpay_card_btn);
		pay_bestpay_card_btn.setOnClickListener(this);
		
		pay_alipay_btn = (Button)findViewById(R.id.payment_alipay_btn);	
		pay_alipay_btn.setOnClickListener(this);
		
		pay_bestpay_dowmload_btn = (Button)findViewById(R.id.lite_payment_dowmload_btn);
		pay_bestpay_dowmload_btn.setOnClickListener(this);

		clientService = new PayClientService(av);
		clientService.startService();

		pref = PreferenceManager.getDefaultSharedPreferences(this);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		order = new Order();

		ApplicationVar appVar = (ApplicationVar) getApplication();
		isOpen = appVar.isAccountOpen();
		// Without extras every order field stays unset, so the ORDERID check below fails and the
		// activity finishes with result 7 once the dialog is dismissed.
		if (extras != null) {
			order.setPARTNERID(extras.getString("PARTNERID"));
			order.setPARTNERNAME(extras.getString("PARTNERNAME"));
			order.setSUPPLYORGCODE1(extras.getString("SUPPLYORGCODE1"));
			order.setSUPPLYORGCODE2(extras.getString("SUPPLYORGCODE2"));
			order.setSUPPLYORGCODE3(extras.getString("SUPPLYORGCODE3"));
			order.setSUPPLYORGCODE4(extras.getString("SUPPLYORGCODE4"));
			order.setPRODUCTNO(extras.getString("PRODUCTNO"));
			order.setPARTNERORDERID(extras.getString("PARTNERORDERID"));
			order.setORDERID(extras.getString("ORDERID"));
			order.setTXNAMOUNT(extras.getString("TXNAMOUNT"));
			order.setRATING(extras.getString("RATING"));
			order.setGOODSNAME(extras.getString("GOODSNAME"));
			order.setGOODSCOUNT(extras.getString("GOODSCOUNT"));
			order.setSIG(extras.getString("SIG"));
			order.setOrderType(extras.getInt("TYPE"));
		}

		// Each of the first three supply codes hides its buttons when it is empty or null; code 3
		// controls both the WAP bank button and the Alipay button.
		if ("".equals(order.getSUPPLYORGCODE1())
				|| order.getSUPPLYORGCODE1() == null) {
			pay_bestpay_btn.setVisibility(View.GONE);
		}
		if ("".equals(order.getSUPPLYORGCODE2())
				|| order.getSUPPLYORGCODE2() == null) {
			pay_point_btn.setVisibility(View.GONE);
		}
		if ("".equals(order.getSUPPLYORGCODE3())
				|| order.getSUPPLYORGCODE3() == null) {
			pay_bank_btn.setVisibility(View.GONE);
			pay_alipay_btn.setVisibility(View.GONE);
		}

		// SUPPLYORGCODE4 is read one character per button: index 0 BestPay, 1 BestPay card, 2
		// point, 3 WAP bank, 4 Alipay, where '0' hides the button.
		String supplyCode = order.getSUPPLYORGCODE4();
		if ("".equals(supplyCode) || (supplyCode == null)) {
			// An empty or missing code is treated as all ones, so this step hides nothing.
			supplyCode = "1111111111111111";
		}
		// Appending ones keeps charAt(4) in range for short codes. For example, "10" becomes
		// "1011111": index 1 is '0', so only the card button is hidden.
		supplyCode += "11111"; // 不足五位时，缺少的位按 "1"（显示）处理
		// These checks only hide buttons and never show them again, so a button hidden by codes 1
		// to 3 above stays hidden even where this code has '1'.
		if ('0' == supplyCode.charAt(0)) {
			pay_bestpay_btn.setVisibility(View.GONE);
		}
		if ('0' == supplyCode.charAt(1)) {
			pay_bestpay_card_btn.setVisibility(View.GONE);
		}
		if ('0' == supplyCode.charAt(2)) {
			pay_point_btn.setVisibility(View.GONE);
		}
		if ('0' == supplyCode.charAt(3)) {
			pay_bank_btn.setVisibility(View.GONE);
		}
		if ('0' == supplyCode.charAt(4)) {
			pay_alipay_btn.setVisibility(View.GONE);
		}
		
		// Only the first missing field is reported, checked in the order ORDERID, PRODUCTNO,
		// TXNAMOUNT, PARTNERORDERID, which finish with results 7, 4, 3 and 6.
		av.setOrder(order);
		if (Util.isStringNull(order.getORDERID())) {
			showAlertDialog(getString(R.string.lite_pay_order_error),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setResult(7, new Intent());
							finish();
						}
					});
		} else if (Util.isStringNull(order.getPRODUCTNO())) {
			showAlertDialog(getString(R.string.lite_pay_phone_error),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setResult(4, new Intent());
							finish();
						}
					});
		} else if (Util.isStringNull(order.getTXNAMOUNT())) {
			showAlertDialog(getString(R.string.lite_pay_amount_error),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setResult(3, new Intent());
							finish();
						}
					});
		} else if (Util.isStringNull(order.getPARTNERORDERID())) {
			showAlertDialog(getString(R.string.lite_pay_parentdid_error),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setResult(6, new Intent());
							finish();
						}
					});
		} else {
			// The order task runs only when checkNet() returns true; otherwise nothing is started
			// from here.
			if (checkNet()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("order", order);
				Task task = new Task(1007, this, map);
				task.doTask();
			}
		}

	}

	/**
	 * Receives every task reply by msg.what; codes not handled below fall through to default and
	 * are ignored.
	 */
	Handler han = new MyHandle() {

		@Override
		public void handleMessage(Message msg) {
		
			super.handleMessage(msg);

			Bundle bundle;

			switch (msg.what) {
			case 1020:
				// 需要切换网络时，测试网络
				if(isnedChangeNet){
					TaskCommon.TaskTest(PaymentActivityV2.this);
				}
				break;
			case 1022:
				// changeNetok stops repeated 1022 messages from starting the order task more than
				// once until the flag is cleared again.
				if(!changeNetok){
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("order", order);
					Task task = new Task(1007, PaymentActivityV2.this, map);
					task.doTask();
					changeNetok=true;
				}
				break;
			case 1023:
				// 登录及版本检查结果
				String updateTip = getString(R.string.lite_pay_checkupdate);

				bundle = msg.getData();
				String errcode = bundle.getString("ERRORCODE");
				// Only "000000" stores the session values in av; the balance check under 1002
				// later compares the order's PRODUCTNO with the value stored here.
				if ("000000".equals(errcode)) {
					av.setProductno(bundle.getString("PRODUCTNO"));
					av.setLocation(bundle.getString("LOCATION"));
					av.setKeymod(bundle.getString("KEYMOD"));
					av.setKid(bundle.getString("KID"));
					av.setLogintoken(bundle.getString("LOGINTOKEN"));
					av.setPublickey(bundle.getString("PUBLICEKEY"));
					av.setSessionkey(bundle.getString("SESSIONKEY"));

					// An update is offered when compareVersion says so, or always when
					// FORCEUPGRADE is "1".
					boolean isUpdate = Util.compareVersion(
							PaymentActivityV2.this, bundle.getString("VERSION"));
					if ("1".equals(bundle.getString("FORCEUPGRADE"))) {
						isUpdate = true;
						// Writing "0" into the bundle makes the read of ISOPTIONAL below treat a
						// forced upgrade as mandatory, which picks the second tip text.
						bundle.putString("ISOPTIONAL", "0");
					}
					
					if (isUpdate) {
						dismissProcessDialog();
						String isOptional = bundle.getString("ISOPTIONAL");
						if ("0".equals(isOptional)) {
							updateTip = getString(R.string.lite_pay_checkupdate_2);
						}
						
						final String url = bundle.getString("URL");
						
						showSetDialog(updateTip, "提示", getString(R.string.lite_pay_checkupdate_confirm),
								getString(R.string.lite_pay_dialog_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										updateClient(url, "bestpay");
									}
								}, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// When the update is mandatory, declining finishes with
										// result 2; otherwise the flow goes on to the balance
										// query as if no update were needed.
										if ("0".equals(isOptional)) {//强更判断
											dialog.dismiss();
											setResult(2);
											finish();
										} else {
											dialog.dismiss();
											showProcessDialog(getString(R.string.lite_pay_querybalance_waiting));
											TaskCommon.TaskQueryBalance(PaymentActivityV2.this);
										}
									}
								});

					} else {
						// No update needed, so the flow moves straight to the balance query, whose
						// reply comes back as message 1002.
						TaskCommon.TaskQueryBalance(PaymentActivityV2.this);
					}
				} else if (HttpRequest.ERRORCODE_CTNET.equals(errcode)
						|| HttpRequest.ERRORCODE_NOMATCH.equals(errcode)
						|| HttpRequest.ERRORCODE_NULL.equals(errcode)
						|| "090004".equals(errcode)) {

					// For these connection-type errors the user can retry the login, which shows
					// the loading dialog again, or cancel, which finishes with result 2.
					dismissProcessDialog();
					showSetDialog(
							getString(R.string.lite_pay_login_error)
									+ msg.getData().getString("ERRORMSG"),
							getString(R.string.lite_pay_dialog_note),
							getString(R.string.lite_pay_dialog_retry),
							getString(R.string.lite_pay_dialog_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									showProcessDialog(getString(R.string.start_payment));
									TaskCommon.TaskNewLogin(PaymentActivityV2.this);
								}
							}, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									setResult(2);
									finish();
								}
							});
					isOpen = false;
				} else if ("010046".equals(errcode)) {
					// Code "010046" hands over to SMS login; its result comes back in
					// onActivityResult under requestSmsLogin.
					dismissProcessDialog();
					Intent sms = new Intent(PaymentActivityV2.this,
							SmsLoginActivity.class);
					startActivityForResult(sms, requestSmsLogin);
					// 短信登录
				} else {
					// Any other error is shown as message followed by code in parentheses, and
					// dismissing it finishes with result 2.
					showAlertDialog(msg.getData().getString("ERRORMSG") + "("
							+ msg.getData().getString("ERRORCODE") + ")",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									setResult(2, new Intent());
									finish();
								}
							});

				}
				break;
			case 1009:
				int error = msg.arg1;
				// arg1 of 8 starts a new login without showing anything; any other value is shown
				// with the message and then returned to the caller as the result code.
				if (msg.arg1 == 8) {
					TaskCommon.TaskNewLogin(PaymentActivityV2.this);
				} else {
					dismissProcessDialog();
					String message = msg.getData().getString("message");

					showAlertDialog(msg.arg1 + message,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									setResult(error, new Intent());
									finish();
								}
							});
				}
				break;

			case 1002:
				// 余额查询结果
				bundle = msg.getData();
				dismissProcessDialog();
				String balanceErrcode = bundle.getString("ERRORCODE");
				// BALANCE and CREDIT are converted with Util.StringToInt and stored in av, where
				// the payment screens can read them.
				if ("000000".equals(balanceErrcode)) {
					av.setBestPayAccountBalance(Util.StringToInt(bundle
							.getString("BALANCE")));
					av.setPointAccountBalance(Util.StringToInt(bundle
							.getString("CREDIT")));
					isOpen = true;
				} else if ("008102".equals(balanceErrcode)
						|| HttpRequest.ERRORCODE_CTNET.equals(balanceErrcode)
						|| HttpRequest.ERRORCODE_NOMATCH.equals(balanceErrcode)
						|| HttpRequest.ERRORCODE_NULL.equals(balanceErrcode)
						|| "090004".equals(balanceErrcode)) {
					// Retry shows the waiting dialog and queries the balance again; cancel
					// finishes with result 2.
					showSetDialog(
							getString(R.string.lite_pay_querybalance_error)
									+ msg.getData()
											.getString("ERRORMSG"),
							getString(R.string.lite_pay_dialog_note),
							getString(R.string.lite_pay_dialog_retry),
							getString(R.string.lite_pay_dialog_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									showProcessDialog(getString(R.string.lite_pay_querybalance_waiting));
									TaskCommon
											.TaskQueryBalance(PaymentActivityV2.this);
								}
							}, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									setResult(2);
									finish();
								}
							});
					isOpen = false;
				} else {
					// Unlisted balance errors only show the bundle's message here and do not
					// finish the activity.
					showBundleErrorMessage(msg.getData());
					isOpen = false;
				}
				// This check runs after every balance reply, success or error, and finishes with
				// result 5 when the login's PRODUCTNO differs from the order's.
				if (!order.getPRODUCTNO().equals(av.getProductno())) {
					showAlertDialog(getString(R.string.lite_pay_product_error),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									setResult(5, new Intent());
									finish();
								}
							});
				}

				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {

		if (clientService != null) {
			clientService.stopService();
		}
		// The preferred APN is put back to av's default only when it differs, and the receiver is
		// unregistered only in that case.
		if (isnedChangeNet) {
			if (NetworkState.getPreferApnId(this) != av
					.getDefaultApn()) {
				NetworkState.SetDefaultAPN(this,
						av.getDefaultApn());
				unregisterReceiver(mReceiver);
			}
		}
		super.onDestroy();

	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.payment_bestpay_btn:
			// A closed account opens the account screen instead; a result of 1 from it sets
			// isOpen, so the next tap reaches BestPayActivity.
			if (isOpen) {
				Intent bestPayIntent = new Intent(this, BestPayActivity.class);
				startActivityForResult(bestPayIntent, requestCodepw);
			} else {
				Intent openAccount = new Intent(this,
						Account_TelecomOpen.class);
				startActivityForResult(openAccount, requestCodeOpenAccount);
			}
			break;
		case R.id.payment_bestpay_card_btn:
			Intent bestCardPayIntent = new Intent(this, BestCardPayActivity.class);
			startActivityForResult(bestCardPayIntent, requestCodepw);
			break;
		case R.id.payment_point_btn:
			Intent pointPayIntent = new Intent(this, PointPayActivity.class);
			startActivityForResult(pointPayIntent, requestCodepw);
			break;
		// The WAP bank and Alipay screens share requestCodeWap, so their results are handled
		// exactly like the other payment screens.
		case R.id.payment_wap_btn:
			Intent wapBankIntent = new Intent(this, WapBankActivity.class);
			startActivityForResult(wapBankIntent, requestCodeWap);
			break;
		case R.id.payment_alipay_btn:
			Intent aliPayIntent = new Intent(this, AliPayActivity.class);
			startActivityForResult(aliPayIntent, requestCodeWap);
			break;
		case R.id.lite_payment_dowmload_btn:
			// Confirming opens the download address with ACTION_VIEW, leaving the choice of app to
			// the system; cancelling only closes the dialog.
			showSetDialog(getString(R.string.lite_pay_download_tip),
					getString(R.string.lite_pay_dialog_note),
					getString(R.string.lite_pay_dialog_download),
					getString(R.string.lite_pay_dialog_cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
					Uri uri = Uri.parse("https://files.example/download/Bestpay_Android.apk");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			});
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode,
			Intent data) {
		System.out.println("resultcode======"+resultCode);
		// A result of -999 or a null Intent is ignored for every request code, so child screens
		// must return an Intent for their result to count.
		if (!(resultCode==-999)&&(data!=null)){
			switch (requestCode) {
			case requestCodepw:
			case requestCodeWap:
				String mss = null;
				// 0 means success; any other code builds the text from the returned ERRORMSG and
				// ERRORCODE extras.
				if (resultCode == 0) {
					mss="支付成功";
				} else {
					mss= data.getExtras().getString("ERRORMSG") + "("
							+ data.getExtras().getString("ERRORCODE") + ")";
				}

				showAlertDialog(mss,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// The payment screen's result code is passed on unchanged to this
								// activity's caller once the dialog is dismissed.
								setResult(resultCode);
								finish();
							}
						});

				break;

			case requestCodeOpenAccount:
				// Result codes other than 1 leave isOpen as it was.
				if (resultCode == 1) {
					isOpen = true;
				}
				break;
			case requestSmsLogin:
				// 1 means the SMS login succeeded, so the flow goes on to the balance query as
				// after a normal login; 2 or 3 report failure, and other codes do nothing.
				if (resultCode == 1) {
					showProcessDialog(getString(R.string.lite_pay_querybalance_waiting));
					TaskCommon.TaskQueryBalance(PaymentActivityV2.this);
				}else if(resultCode==3||resultCode==2){
					showAlertDialog("登陆失败",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									setResult(2, new Intent());
									finish();
								}
							});
				}
				break;
			}
		}

	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	 @Override  
	    public boolean onKeyDown(int keyCode, KeyEvent event) {  
	        // Back is not passed on to super; it asks for confirmation, and confirming finishes
	        // with result 2, the same code as the other cancel paths.
	        if(keyCode==KeyEvent.KEYCODE_BACK){
	        	showSetDialog(getString(R.string.lite_pay_cancel_confirm),
						getString(R.string.lite_pay_dialog_note),
						getString(R.string.lite_pay_dialog_ok),
						getString(R.string.lite_pay_dialog_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								setResult(2, new Intent());
								finish();
							}
						}, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
	        	return false;
	        }else  
	        return super.onKeyDown(keyCode, event);  
	    }
}
