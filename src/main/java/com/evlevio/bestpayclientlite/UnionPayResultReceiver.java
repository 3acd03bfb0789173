/*
 * Handles the UnionPay plugin's payResult broadcast once, unregisters itself, and closes
 * PaymentActivityReal according to the PayResult extra. Success sets result code 0, and fail or
 * cancel set 2, unless PaymentActivityReal.isInFromPay is set, in which case fail and cancel just
 * finish. The receiving context must be that activity.
 */
package com.evlevio.bestpayclientlite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class UnionPayResultReceiver extends BroadcastReceiver {
	private int type=1;
	private String payResultStr = "";
	public UnionPayResultReceiver(int type){
		this.type = type;
		
	}
	

	@Override
	public void onReceive(Context context, Intent intent) {
		String payResult = intent.getStringExtra("PayResult");
		System.out.println("payResult..........."+payResult);
		payResultStr = payResult;
		
		
		Intent resultIntent = new Intent();
		PaymentActivityReal.registerReceiver = false;
		// Unregistering here makes each registration deliver a single result, and clearing
		// registerReceiver keeps the activity's flag in step with that.
		context.unregisterReceiver(this);
		if (payResult.equals("success")) {
			//交易成功
			if (PaymentActivityReal.isInFromPay) {
				((PaymentActivityReal)context).setResult(0,resultIntent);
				// After a success in the isInFromPay mode, PaymentActivityReal is restarted with
				// TYPE 1, isInFromPay true and empty PRODUCTNO and LOCATION.
				Intent startIntent = new Intent();
				startIntent.setClass(context, PaymentActivityReal.class);
				Bundle bundle = new Bundle();
				bundle.putString("PRODUCTNO", "");
				bundle.putString("LOCATION", "");
				bundle.putInt("TYPE", 1);
				bundle.putBoolean("isInFromPay", true);
				startIntent.putExtras(bundle);
				((PaymentActivityReal)context).finish();
				context.startActivity(startIntent);	
			} else {
				((PaymentActivityReal)context).setResult(0,resultIntent);
				((PaymentActivityReal)context).finish();	
			}
			
		} else if (payResult.equals("fail")) {
			//交易失败
			if (PaymentActivityReal.isInFromPay) {
				((PaymentActivityReal)context).finish();	
			}else {
				((PaymentActivityReal)context).setResult(2,resultIntent);
				((PaymentActivityReal)context).finish();
			}
			
		} else if (payResult.equals("cancel")) {
			//交易取消
			if (PaymentActivityReal.isInFromPay) {
				((PaymentActivityReal)context).finish();	
			}else {
				((PaymentActivityReal)context).setResult(2,resultIntent);
				((PaymentActivityReal)context).finish();
			}
			
			
		}
		
	}
}
