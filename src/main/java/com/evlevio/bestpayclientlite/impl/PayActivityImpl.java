/*
 * Base screen for paying an order: onCreate inflates the pay layout, fills in the goods name,
 * product number, balance and amount, and wires the buttons. Subclasses supply the order through
 * setOrder() and the actual submission through goPay(). A click either starts a background Task
 * request, opens the charge screen, or copies order and account values into pay before calling
 * goPay(). Replies arrive as Messages on han, which closes the progress dialog and then does one
 * of three things: returns the reply Bundle to the caller with a result code, shows an error in
 * place, or offers a phone call.
 */
package com.evlevio.bestpayclientlite.impl;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlevio.bestpayclientlite.AccountChargeActivity;
import com.evlevio.bestpayclientlite.R;
import com.evlevio.bestpayclientlite.domain.ErrorCode;
import com.evlevio.bestpayclientlite.domain.Order;
import com.evlevio.bestpayclientlite.service.Task;
import com.evlevio.bestpayclientlite.ui.PassInput;
import com.evlevio.bestpayclientlite.util.Util;

public abstract class PayActivityImpl extends ActivityImpl implements View.OnClickListener{
	public LinearLayout lite_layout_prountno;
	public LinearLayout lite_layout_bestpay_card;
	public LinearLayout lite_layout_password;
	public LinearLayout lite_layout_sms;
	public  LinearLayout lite_layout_charge;//充值入口的layout
	public LinearLayout  lite_layout_balance;//余额显示或者余额不足的layout
	public TextView topTitle;
	public TextView goodName;
	public TextView peuductNo;
	public TextView balance;
	public TextView amount;
	public Button buttonOk;
	public Button buttonCancel;
	public Button buttonCharge;
	public Button button11888;
	public PassInput passInput;
	public EditText bestpay_card_input;
	public EditText sms_editinput;
	public CheckBox sms_checkbox;
	public Button   sms_shoudong;
	/**
	 * Starts true, and afterwards mirrors the SMS checkbox's checked state each time it changes.
	 */
	public Boolean smsAuto = true;
	
	
	/**
	 * Never assigned in this class, but onClick dereferences it when the OK button is pressed, so
	 * a subclass must set it before then.
	 */
	public Pay pay;
	public Order order;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lite_layout_pay);
		setH(han);
		// order is dereferenced a few lines below, so setOrder() must leave it non-null.
		setOrder();
		lite_layout_prountno=(LinearLayout)findViewById(R.id.lite_layout_prountno);
		lite_layout_bestpay_card=(LinearLayout)findViewById(R.id.lite_layout_bestpay_card);
		lite_layout_password=(LinearLayout)findViewById(R.id.lite_layout_password);
		lite_layout_sms=(LinearLayout)findViewById(R.id.lite_layout_sms);//验证码输入
		lite_layout_charge=(LinearLayout)findViewById(R.id.lite_layout_charge_option);//充值方式
		
		//余额显示或者余额不足
		lite_layout_balance=(LinearLayout)findViewById(R.id.lite_pay_layout_balance);
		
		topTitle=(TextView)findViewById(R.id.lite_payment_toptitle_text);
		goodName=(TextView)findViewById(R.id.lite_payment_goodsname_text);
		goodName.setText(order.getGOODSNAME());
		//余额处理
		balance=(TextView)findViewById(R.id.lite_pay_edittext_balance);//账户余额
		balance.setText(Util.getTxnAmount(String.valueOf(av.getBestPayAccountBalance()))+"元 ");
		amount=(TextView)findViewById(R.id.lite_pay_edittext_amount);//交易期金额
		amount.setText(Util.getTxnAmount(av.getOrder().getTXNAMOUNT())+"元");
		peuductNo=(TextView)findViewById(R.id.payment_productno_text);
		peuductNo.setText(order.getPRODUCTNO());
		
		buttonOk =(Button)findViewById(R.id.lite_button_ok);
		buttonOk.setOnClickListener(this);
		buttonCancel=(Button)findViewById(R.id.lite_button_cancel);
		buttonCancel.setOnClickListener(this);
		buttonCharge=(Button)findViewById(R.id.lite_account_chager);
		buttonCharge.setOnClickListener(this);
		// 11888 充值
		button11888 = (Button) findViewById(R.id.lite_account_chager_11888);
		button11888.setOnClickListener(this);
		
		passInput=(PassInput)findViewById(R.id.lite_pass_input);
		passInput.setPassWordHit(R.string.lite_pay_password);
		
		//天翼卡
		bestpay_card_input = (EditText)findViewById(R.id.lite_edittext_bestpay_card);
		
		// 短信验证码
		sms_editinput=(EditText)findViewById(R.id.lite_pay_edittext_sms);
		sms_checkbox=(CheckBox)findViewById(R.id.lite_pay_checkbox_sms);
		sms_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(isChecked){
					smsAuto = true;
				}else{
					smsAuto = false;
				}
			}
		});
		sms_shoudong = (Button)findViewById(R.id.lite_pay_sms_shoudong);
		sms_shoudong.setOnClickListener(this);
	}
	public abstract void setOrder();
	public abstract void  goPay();
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lite_pay_sms_shoudong: // 手动获取短信验证码
			showProcessDialog(R.string.lite_pay_getsms_waiting);
			Task task = new Task(1014, this);
			task.doTask();
			// Disabled once the request has started, so further taps are ignored while it runs.
			sms_shoudong.setEnabled(false);
			break;
			
		case R.id.lite_button_ok:
			
			// Copies the account values and the current order into pay just before submission, so
			// each press sends the latest values.
			pay.setContext(PayActivityImpl.this);
			pay.PRODUCTNO = av.getProductno();
			pay.KID = av.getKid();
			pay.TXNAMOUNT = order.getTXNAMOUNT();
			pay.PARTNERID = order.getPARTNERID();
			pay.ORDERID = order.getORDERID();
			pay.LOCATION = av.getLocation();
			goPay();
			// Runs only after goPay() returns, so anything goPay() needs from passInput must be
			// read synchronously inside it. The field is blanked and its window closed regardless
			// of how goPay() turns out.
			passInput.setPasswordText("");
			passInput.closeWindow();
			break;
		case R.id.lite_button_cancel:
			finish();
			break;
		case R.id.lite_account_chager:
			// Opens AccountChargeActivity with a plain Intent, and this screen stays on the back
			// stack underneath it.
			Intent i = new Intent(this, AccountChargeActivity.class);
			startActivity(i);
			break;
		case R.id.lite_account_chager_11888:
			showProcessDialog(R.string.lite_charge_118888);
			Task chargeTask = new Task(1018, this);
			chargeTask.doTask();
			break;	
		}
	}
	
	/**
	 * The superclass handleMessage runs first for every message. A 1019 reply leads to a call
	 * prompt, the tips text or an error. Replies 1004 and 1005 share one branch that either ends
	 * the payment screen or shows an error. Other codes get no further handling here.
	 */
	Handler han=new MyHandle(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1019:
				dismissProcessDialog();
				final Bundle data=msg.getData();
				// The call prompt is shown only when ERRORCODE is "000000" and READY is "1". Any
				// other READY value shows the TIPS text, and any other error code goes to
				// showBundleErrorMessage.
				if("000000".equals(data.getString("ERRORCODE"))){
					if("1".equals(data.getString("READY"))){
						showSetDialog(getString(R.string.lite_pay_tel_11888Msg), getString(R.string.lite_pay_dialog_note), getString(R.string.lite_pay_dialog_ok), getString(R.string.lite_pay_dialog_cancel), new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// ACTION_CALL dials directly rather than opening the dialer, and
								// it needs the CALL_PHONE permission.
								Intent myIntentDial = new Intent ("android.intent.action.CALL",Uri.parse("tel:11888"));
								startActivity(myIntentDial);
							}
						}, new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
							}
						});
					}else{
						showAlertDialog(data.getString("TIPS"));

					}
				}else{
					showBundleErrorMessage(data);
				}				
				break;
			case 1005:
			case 1004:
				System.out.println("收到请求了");
				dismissProcessDialog();
				Intent i = new Intent();
				final Bundle b = msg.getData();
				// The whole reply Bundle is copied into the result Intent, so the caller receives
				// every field and not just the code.
				i.putExtras(b);
				// There are three outcomes. "000000" returns result code 0 and closes the screen.
				// An error code listed as a key of ErrorCode.getLanJieCode() is shown and the
				// screen stays open. Any other code returns result code 1 and closes the screen.
				if("000000".equals(b.getString("ERRORCODE"))){
					setResult(0, i);
					finish();
				}else if (ErrorCode.getLanJieCode().containsKey(b.getString("ERRORCODE"))){
					showBundleErrorMessage(b);
				}else{
					setResult(1, i);
					finish();
				}
				break;
			default:
				break;
			}
		}

	};
}
