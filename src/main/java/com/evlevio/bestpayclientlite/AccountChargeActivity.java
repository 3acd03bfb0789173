/*
 * Lets the user top up an account by typing an amount and choosing bank, card or Alipay charging.
 * A button click checks the amount, stores the chosen channel in chargeType and starts Task 1017
 * with the request fields. The handler turns a 1018 reply into an Order and passes it to a Pay
 * object or to BestCardPayActivity. A 1006 reply with a bank URL opens WapPayConfirmActivity, and
 * the results of those screens come back through onActivityResult.
 */
package com.evlevio.bestpayclientlite;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evlevio.bestpayclientlite.domain.Order;
import com.evlevio.bestpayclientlite.impl.ActivityImpl;
import com.evlevio.bestpayclientlite.impl.Pay;
import com.evlevio.bestpayclientlite.model.AliPay;
import com.evlevio.bestpayclientlite.model.WapBankPay;
import com.evlevio.bestpayclientlite.service.Task;
import com.evlevio.bestpayclientlite.ui.CustomToast;
import com.evlevio.bestpayclientlite.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class AccountChargeActivity extends ActivityImpl implements
		View.OnClickListener {

	private EditText amount;
	private Button chargeBank;
	private Button chargeBestpayCard;
	private Button chargeAlipay;
	/**
	 * Channel picked by the last button click. The handler reads it to choose the payment route,
	 * so it must be set before a 1006 or 1018 message is handled.
	 */
	private String chargeType;
	/**
	 * Built from a successful 1018 reply. It is reused when a 1006 reply forwards the order to
	 * WapPayConfirmActivity.
	 */
	private Order order;
	private Pay pay;
	private TextView productNo;
	private static final String CHARGETYPE_BANK = "bank";
	private static final String CHARGETYPE_BESTPAY_CARD = "bestpaycard";
	private static final String CHARGETYPE_ALIPAY = "alipay";

	Handler han = new MyHandle() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Intent i;
			switch (msg.what) {
			case 1006:
				dismissProcessDialog();
				// A code of 000000 counts as success. Any other code, including a missing one,
				// shows the error carried in the bundle.
				if ("000000".equals(msg.getData().getString("ERRORCODE"))) {

					/**
					 * 如果判断返回了银行链接则调用wap支付
					 */
					if (msg.getData().getString("BANKURL") != null
							&& !"".equals(msg.getData().get("BANKURL"))) {
						// The whole reply bundle is copied, so the confirm screen gets the bank
						// URL and the other reply fields along with the order and a type of alipay
						// or bank.
						i = new Intent(AccountChargeActivity.this,
								WapPayConfirmActivity.class);
						Bundle b = new Bundle(msg.getData());
						b.putSerializable("order", order);
						if (chargeType.equals(CHARGETYPE_ALIPAY)) {
							b.putString("type", "alipay");
						} else {
							b.putString("type", "bank");
						}

						i.putExtras(b);
						startActivityForResult(i, 1);
					}

				} else {
					showBundleErrorMessage(msg.getData());
				}
				break;
			case 1018:
				if ("000000".equals(msg.getData().getString("ERRORCODE"))) {
					// A fresh Order with type 1 replaces any earlier one and is filled field by
					// field from the reply.
					order = new Order();
					order.setOrderType(1);
					order.setPRODUCTNO(msg.getData().getString("PRODUCTNO"));
					order.setPARTNERID(msg.getData().getString("PARTNERID"));
					order.setPARTNERNAME(msg.getData().getString("PARTNERNAME"));
					order.setPARTNERORDERID(msg.getData().getString(
							"PARTNERORDERID"));
					order.setORDERID(msg.getData().getString("ORDERID"));
					order.setTXNAMOUNT(msg.getData().getString("TXNAMOUNT"));
					order.setRATING(msg.getData().getString("RATING"));
					order.setGOODSNAME(msg.getData().getString("GOODSNAME"));
					order.setGOODSCOUNT(msg.getData().getString("GOODSCOUNT"));

					if (chargeType.equals(CHARGETYPE_BANK)) {
						pay = new WapBankPay();
						pay.context = AccountChargeActivity.this;
						pay.PRODUCTNO = av.getProductno();
						pay.TXNAMOUNT = order.getTXNAMOUNT();
						pay.PARTNERID = order.getPARTNERID();
						pay.ORDERID = order.getORDERID();
						pay.LOCATION = av.getLocation();
						pay.pay();
					} else if (chargeType.equals(CHARGETYPE_BESTPAY_CARD)) {
						// Only this route closes the progress dialog here, since it leaves for
						// another screen instead of calling pay().
						dismissProcessDialog();
						i = new Intent(AccountChargeActivity.this,
								BestCardPayActivity.class);
						Bundle b = new Bundle();
						b.putSerializable("order", order);
						i.putExtras(b);
						startActivityForResult(i, 1);
					} else if (chargeType.equals(CHARGETYPE_ALIPAY)) {
						pay = new AliPay();
						pay.context = AccountChargeActivity.this;
						pay.PRODUCTNO = av.getProductno();
						pay.TXNAMOUNT = order.getTXNAMOUNT();
						pay.PARTNERID = order.getPARTNERID();
						pay.ORDERID = order.getORDERID();
						pay.LOCATION = av.getLocation();
						pay.pay();
					}
				} else {
					showBundleErrorMessage(msg.getData());
				}
				break;
			}

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of -999 is ignored. A code of 0 means success and closes this screen once
		// the dialog is confirmed, and any other code shows the ERRORMSG extra from the returned
		// intent.
		if (resultCode != -999) {
			if (resultCode == 0) {
				showAlertDialog("充值成功",
						new android.content.DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								finish();
							}
						});
			} else {
				showAlertDialog(data.getExtras().getString("ERRORMSG"));
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setH(han);
		setContentView(R.layout.lite_account_charge);
		amount = (EditText) findViewById(R.id.lite_account_charge_amount);
		productNo = (TextView) findViewById(R.id.lite_accountcharge_productno);
		productNo.setText(av.getProductno());
		chargeBank = (Button) findViewById(R.id.lite_account_chager_bank);
		chargeBank.setOnClickListener(this);
		chargeBestpayCard = (Button) findViewById(R.id.lite_account_chager_bestcard);
		chargeBestpayCard.setOnClickListener(this);
		chargeAlipay = (Button) findViewById(R.id.lite_account_chager_alipay);
		chargeAlipay.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (!checkAmount()) {
			CustomToast c = new CustomToast(this,
					this.getString(R.string.lite_account_charge_amount_error));
			c.show();
		} else {
			switch (v.getId()) {
			case R.id.lite_account_chager_bank:
				chargeType = CHARGETYPE_BANK;
				showProcessDialog(R.string.lite_pay_wapbankpay_waiting);
				break;
			case R.id.lite_account_chager_bestcard:
				chargeType = CHARGETYPE_BESTPAY_CARD;
				showProcessDialog(R.string.lite_pay_bestpaycard_waiting);
				break;
			case R.id.lite_account_chager_alipay:
				chargeType = CHARGETYPE_ALIPAY;
				showProcessDialog(R.string.lite_pay_alipay_waiting);
				break;
			}
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			// The amount text goes through Util.yuan2fen before sending. The client sequence joins
			// the current time from Util.getTime with Util.getRandom.
			list.add(new BasicNameValuePair("PRODUCTNO", av.getProductno()));
			list.add(new BasicNameValuePair("TXNAMOUNT", Util.yuan2fen(amount
					.getText().toString())));
			list.add(new BasicNameValuePair("CLIENTORDERSEQ", String
					.valueOf(Util.getTime()) + Util.getRandom()));
			list.add(new BasicNameValuePair("LOCATION", av.getLocation()));
			Task task = new Task(1017, this, list);
			task.doTask();
		}
	}

	/**
	 * Accepts only text that Util.isNumeric passes and Integer.valueOf parses to a value above
	 * zero, so "0" fails the check. A parse error, such as for 3000000000, which exceeds int
	 * range, is caught and also yields false.
	 */
	private Boolean checkAmount() {
		Boolean b = true;
		try {
			if ("".equals(amount.getText().toString())
					|| amount.getText().toString() == null
					|| !Util.isNumeric(amount.getText().toString())
					|| Integer.valueOf(amount.getText().toString()) <= 0) {
				b = false;
			}
		} catch (Exception e) {
			System.out.println("异常" + e);
			b = false;
		}
		return b;
	}

}
