/*
 * Shows a confirmation screen for a web (WAP) payment. It opens the bank URL from the launching
 * intent in an external viewer, then lets the user report the payment as done or pay again. Either
 * button sends an order query through a Task and records which button was pressed in isfinish. The
 * handler installed with setH reads that flag when the reply is handled, and uses it to decide
 * between finishing with the result and showing the error.
 */
package com.evlevio.bestpayclientlite;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.evlevio.bestpayclientlite.domain.Order;
import com.evlevio.bestpayclientlite.impl.ActivityImpl;
import com.evlevio.bestpayclientlite.service.Task;
import com.evlevio.bestpayclientlite.ui.CustomToast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class WapPayConfirmActivity extends ActivityImpl implements View.OnClickListener {
	private Order order;
	
	public static final String WAP_CHARGE_TYPE_ALIPAY = "alipay";
	public static final String WAP_CHARGE_TYPE_BANK = "bank";	
	/**
	 * onClick sets this to false after the has-paid button and true after the repay button; a
	 * successful reply also sets it true, and the handler reads it to choose between finishing and
	 * showing an error.
	 */
	private Boolean isfinish=false;
	/*定义线程更新UI*/
	Handler h = new MyHandle(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dismissProcessDialog();
			switch (msg.what) {
			/* 查询订单返回*/
			case 1012:
				// On success the result is RESULT_CANCELED carrying the reply bundle, and the
				// screen closes. On any other code the result is 2: after the has-paid button the
				// error is shown, while after the repay button the screen closes without it.
				if ("000000".equals(msg.getData().getString("ERRORCODE"))) {
					setResult(RESULT_CANCELED,
							new Intent().putExtras(msg.getData()));
					isfinish=true;
				} else {
					setResult(2,
							new Intent().putExtras(msg.getData()));
					if(!isfinish){
					showBundleErrorMessage(msg.getData());
					}
				}
				if(isfinish){
					finish();
				}
				break;
			default:
				break;
			}
		}

		
		
	};
	
private Button  buttonCancel;//再次支付
private Button buttonSuccess; //支付完成
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The type extra picks the layout: "alipay" reuses the Alipay layout with its own two
		// buttons hidden, and any other value uses the WAP layout; either layout has to contain
		// the wappay buttons looked up below.
		if(WAP_CHARGE_TYPE_ALIPAY.equals(getIntent().getExtras().getString("type"))){
			this.setContentView(R.layout.alipaypay);
			findViewById(R.id.alipay_has_pay).setVisibility(View.GONE); // the layout's pair for AliPayActivity
			findViewById(R.id.alipay_repay).setVisibility(View.GONE);
		}else{
			this.setContentView(R.layout.wappay);
		}
		setH(h);
		order = (Order)getIntent().getExtras().get("order");
		String url=getIntent().getExtras().getString("BANKURL");
		if(url==null||"".equals(url)){//如果拿不到URL，提示错误并结束本页面
			
			showAlertDialog("网址错误", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Closing because the URL is missing reports RESULT_OK, unlike the results the
					// handler sets after a query.
					setResult(RESULT_OK);
					finish();
				}
			});
			
		}else{
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(it);
			
		}
		
		buttonSuccess = (Button) this.findViewById(R.id.wappay_has_pay);
		buttonSuccess.setOnClickListener(this);	
		buttonCancel = (Button) this.findViewById(R.id.wappay_repay);
		buttonCancel.setOnClickListener(this);
		
		
	}
	
	

	public void onClick(View v) {
		// Product number and location come from the shared ApplicationVar and the order id from
		// the launching intent, so order must have been read in onCreate.
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new  BasicNameValuePair("PRODUCTNO",av.getProductno())); 
		list.add(new  BasicNameValuePair("ORDERID",order.getORDERID())); 
		list.add(new  BasicNameValuePair("LOCATION",av.getLocation())); 
		showProcessDialog(this.getString(R.string.lite_pay_queryorder_waiting));
		Task task = new Task(1016,this,list);
		task.doTask();
		// isfinish is assigned after the task is started and is read by the handler when the reply
		// message is handled.
		switch (v.getId()) {
		case R.id.wappay_has_pay:
			isfinish=false;
			break;
		case R.id.wappay_repay:
			isfinish=true;
			break;
		default:
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back only shows a reminder toast and returns false without calling super, so the base
		// back handling in onKeyDown does not run; other keys go to super.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			CustomToast c=new CustomToast(this,this.getString(R.string.lite_pay_wapbankpay_confirm));
			c.show();
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	
}
