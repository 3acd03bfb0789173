/*
 * Account balance payment screen on PayActivityImpl. It shows the balance, password and charge
 * sections, and for login type 2 it hides button11888 and restyles the charge button. goPay checks
 * the password with checkPasslength(6), then encrypts it against "00000" prefixed to the product
 * number and the order id before calling BestPay.pay. The order always comes from ApplicationVar.
 */
package com.evlevio.bestpayclientlite;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.evlevio.bestpayclientlite.impl.PayActivityImpl;
import com.evlevio.bestpayclientlite.model.BestPay;
import com.evlevio.bestpayclientlite.util.ApplicationVar;
import com.huateng.encrypt.PinkeyEncrypt;

public class BestPayActivity extends PayActivityImpl {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pay = new BestPay();
		topTitle.setText(R.string.lite_pay_type_bestpay_account);
		lite_layout_balance.setVisibility(View.VISIBLE);
		lite_layout_password.setVisibility(View.VISIBLE);
		lite_layout_charge.setVisibility(View.VISIBLE);
		
		ApplicationVar app = (ApplicationVar) this.getApplication();
		if(app.getLoginType()==2){
			button11888.setVisibility(View.GONE);
			buttonCharge.setBackgroundResource(R.drawable.btn_rect_all_bg);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	@Override
	public void goPay() {
		if (passInput.checkPasslength(6)) {
			showProcessDialog(R.string.lite_pay_waiting_pay);
			PinkeyEncrypt en = new PinkeyEncrypt();
			// The encryption receives "00000" followed by the product number in place of a card
			// number.
			pay.TXNPASSWD = en.encrypt(passInput.getPassword(), "00000" + order.getPRODUCTNO(),
									   order.getORDERID(), av.getPublickey(),
									   av.getKeymod());
			pay.pay();
		} else {
			showAlertDialog(getString(R.string.lite_pay_error_password_length));
		}
	}

	@Override
	public void setOrder() {
		order = av.getOrder();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes the password input window; the default back handling then still
			// runs through super.
			passInput.closeWindow();
		}
		return super.onKeyDown(keyCode, event);
	}

}
