/*
 * Card payment screen built on PayActivityImpl. onCreate shows the card number and password inputs
 * and prefills the card number stored in ApplicationVar. For an order of type 1 it shows the
 * charge amount and product number in place of the order details. goPay checks for a 16-digit
 * numeric card and a numeric password that passes checkPasslength(6), then encrypts the password
 * and calls BestCardPay.pay. setOrder takes the order from the intent's serialized "order" extra,
 * or from ApplicationVar when that extra is missing.
 */
package com.evlevio.bestpayclientlite;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlevio.bestpayclientlite.domain.Order;
import com.evlevio.bestpayclientlite.impl.PayActivityImpl;
import com.evlevio.bestpayclientlite.model.BestCardPay;
import com.evlevio.bestpayclientlite.util.Util;
import com.huateng.encrypt.PinkeyEncrypt;

public class BestCardPayActivity extends PayActivityImpl {
	private LinearLayout lite_layout_charge_input;
	private LinearLayout lite_layout_order_detail;
	private TextView chargeAmount;
	private TextView chargeProductNo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		topTitle.setText(R.string.lite_pay_paymengt_bestcard_new_pay);
		// 充值订单
		if(order.getOrderType()==1){
			lite_layout_charge_input = (LinearLayout) findViewById(R.id.lite_layout_charge_input);
			lite_layout_charge_input.setVisibility(View.VISIBLE);
			lite_layout_order_detail = (LinearLayout) findViewById(R.id.lite_layout_order_detail);
			lite_layout_order_detail.setVisibility(View.GONE);
			chargeAmount = (TextView) findViewById(R.id.lite_accountcharge_input_amount);
			// TXNAMOUNT is divided by 100 and 元 is appended. For example, "1500" becomes 1500.0 /
			// 100 = 15.0 and shows as "15.0元".
			chargeAmount.setText(new StringBuilder(String.valueOf(Float.valueOf(order.getTXNAMOUNT())/100f)).append("元").toString());
			chargeProductNo = (TextView) findViewById(R.id.lite_accountcharge_input_productno);
			chargeProductNo.setText(order.getPRODUCTNO());
		}
		passInput.setPassWordHit(R.string.lite_bestpay_pay_card_pass_long);
		pay = new BestCardPay();
		lite_layout_bestpay_card.setVisibility(View.VISIBLE);
		bestpay_card_input.setText(av.getBestPayCardRef());
		lite_layout_password.setVisibility(View.VISIBLE);
		lite_layout_prountno.setVisibility(View.GONE);
	}

	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void goPay() {
		// The card number must be exactly 16 characters and numeric, or the card-length alert is
		// shown instead.
		if (bestpay_card_input.getText().toString().length() == 16 && Util.isNumeric(bestpay_card_input.getText().toString())) {
			if (passInput.checkPasslength(6)&&Util.isNumeric(passInput.getPassword())) {
				showProcessDialog(R.string.lite_pay_waiting_pay);
				PinkeyEncrypt en = new PinkeyEncrypt();
				// The password is encrypted together with the card number, the order id and the
				// public key and modulus from ApplicationVar. Only the encrypted value goes into
				// TXNPASSWD.
				pay.TXNPASSWD = en.encrypt(passInput.getPassword(), bestpay_card_input.getText().toString(),
										   order.getORDERID(), av.getPublickey(), av.getKeymod());
				pay.CARDNO = bestpay_card_input.getText().toString();
				// The card number is stored before pay() runs, so the next time this screen opens
				// it is prefilled, whatever the payment outcome.
				av.SetBestPayCardRef(pay.CARDNO);
				pay.pay();
			} else {
				showAlertDialog(getString(R.string.lite_pay_error_password_length));
			}
		} else {
			showAlertDialog(getString(R.string.lite_pay_error_bestcard_length));
		}
	}

	@Override
	public void setOrder() {
		// The ApplicationVar order is used when the intent has no extras or no "order" entry.
		if ((getIntent().getExtras() == null)||(getIntent().getExtras().getSerializable("order")==null)){
			order = av.getOrder();
			
		} else {
			order = (Order) getIntent().getExtras().getSerializable("order");
		}
	}
}
