/*
 * Runs a points payment screen. On creation it shows the point balance, registers an SMS broadcast
 * receiver and queues task 1015, then reacts to messages on the handler passed to setH. Case 1011
 * fills in the points price. Case 1010 starts a 30-second countdown whose ticks come back to the
 * same handler as 1021. Case 1005 ends the activity with a result. The receiver may copy a
 * six-character code from a matching SMS into sms_editinput, which goPay reads before calling
 * pay().
 */
package com.evlevio.bestpayclientlite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.view.View;

import com.evlevio.bestpayclientlite.impl.ActivityImpl;
import com.evlevio.bestpayclientlite.impl.PayActivityImpl;
import com.evlevio.bestpayclientlite.model.PointPay;
import com.evlevio.bestpayclientlite.service.PayClientService;
import com.evlevio.bestpayclientlite.service.Task;
import com.evlevio.bestpayclientlite.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class PointPayActivity extends PayActivityImpl {
	/**
	 * Set only when case 1011 succeeds, and holds the CREDITPRICE string without the unit suffix
	 * that the amount view gets.
	 */
	private String pointAmount;
	private SmsReceiveandmask smsreceive;
	/**
	 * Created for each successful 1010 message and cancelled by the 1021 case once the count
	 * reaches "0".
	 */
	Timer timer;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.topTitle.setText(R.string.lite_pay_paymengt_point_pay);

		sms_checkbox.setChecked(true);
		smsreceive = new SmsReceiveandmask();
		// Registered here and unregistered in onDestroy, so the two calls must stay paired or the
		// receiver stays registered after the activity is gone.
		this.registerReceiver(smsreceive, new IntentFilter(
				"android.provider.Telephony.SMS_RECEIVED"));

		balance.setText(av.getPointAccountBalance() + "积分");
		this.lite_layout_balance.setVisibility(View.VISIBLE);
		this.pay = new PointPay();
		// Makes getH(), which the countdown timer posts to, return this handler.
		setH(hand);

		showProcessDialog(this.getString(R.string.lite_pay_getpointamount_waiting));

		Task task = new Task(1015, this);
		PayClientService.addTask(task);
		amount.setText("积分");

		lite_layout_sms.setVisibility(View.VISIBLE);

	}

	Handler hand = new ActivityImpl.MyHandle() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 1010:
				PointPayActivity.this.dismissProcessDialog();
				if ("000000".equals(msg.getData().getString("ERRORCODE"))) {
					final int SMS_WAIT_COUNT = 30;
					timer = new Timer();
					// The first tick at 100 ms posts "29" and each later tick comes one second
					// after the previous one, so "0" is posted on the 30th tick at about 29.1 s.
					timer.schedule(new TimerTask() {
						int smsWaitTime = SMS_WAIT_COUNT;

						public void run() {
							smsWaitTime--;
							Message message = getH().obtainMessage();
							message.what = 1021;
							message.obj = String.valueOf(smsWaitTime);
							getH().sendMessage(message);
						}
					}, 100, 1000);

				} else {
					showBundleErrorMessage(msg.getData());
					// Re-enables sms_shoudong so it can be pressed again after a failed 1010
					// result.
					sms_shoudong.setEnabled(true);
				}
				break;

			case 1005:
				Intent i = new Intent();
				Bundle b = msg.getData();
				i.putExtras(b);
				PointPayActivity.this.dismissProcessDialog();
				// Result code 0 on success and 1 otherwise; the whole reply bundle goes back to
				// the caller in both cases.
				if ("000000".equals(b.getString("ERRORCODE"))) {
					setResult(0, i);
					finish();
				} else {
					setResult(1, i);
					finish();
				}
				break;
			case 1011:
				dismissProcessDialog();
				if ("000000".equals(msg.getData().getString("ERRORCODE"))) { // 成功获取积分数额
					amount.setText(msg.getData().getString("CREDITPRICE")
							+ "积分");
					pointAmount = msg.getData().getString("CREDITPRICE");
				} else {
					// Retry shows the waiting dialog and queues task 1015 again, while cancel
					// closes the activity.
					showSetDialog(getString(R.string.lite_pay_getpointamount_error) + msg.getData().getString("ERRORMSG"), 
							getString(R.string.lite_pay_dialog_note), 
							getString(R.string.lite_pay_dialog_retry), 
							getString(R.string.lite_pay_dialog_cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							showProcessDialog(getString(R.string.lite_pay_getpointamount_waiting));
							Task task = new Task(1015, PointPayActivity.this);
							PayClientService.addTask(task);
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							PointPayActivity.this.finish();
						}
					});
				}
				break;
			case 1021:
				sms_shoudong.setText((String) msg.obj);
				// The ticks carry strings, so the end is found by comparing with "0". Cancelling
				// the timer stops further ticks, and the button text and enabled state are then
				// restored.
				if (msg.obj.equals("0")) {

					timer.cancel();
					sms_shoudong.setText("获取");
					sms_shoudong.setEnabled(true);
				}
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(smsreceive);
		super.onDestroy();

	}

	public void goPay() {
		pay.AUTHCODE = sms_editinput.getText().toString();
		// An empty code stops here with an alert. No check other than emptiness is made before
		// paying.
		if ("".equals(pay.AUTHCODE)) {
			showAlertDialog(this.getString(R.string.lite_pay_error_smscode_length));
		} else {
			showProcessDialog(R.string.lite_pay_waiting_pay);
			pay.pay();
		}
	}

	public void setOrder() {
		order = av.getOrder();
	}

	/**
	 * Fills sms_editinput from an incoming SMS when smsAuto is set. It uses only messages whose
	 * sender, after a leading +86 is stripped, equals the fixed number.
	 */
	public class SmsReceiveandmask extends BroadcastReceiver {
		private String TAG = "smsreceiveandmask";

		@Override
		public void onReceive(Context context, Intent intent) {

			Log.v(TAG, "sms_number.equals(10689858)" + intent.getAction());
			if (intent.getAction().equals(
					"android.provider.Telephony.SMS_RECEIVED")) {
				if (!smsAuto)
					return;
				Log.v(TAG, ">>>>>>>onReceive start");
				StringBuilder body = new StringBuilder();
				StringBuilder number = new StringBuilder();
				Bundle bundle = intent.getExtras();
				SmsMessage[] message = null;
				if (bundle != null) {
					Object[] _pdus = (Object[]) bundle.get("pdus");
					message = new SmsMessage[_pdus.length];
					for (int i = 0; i < _pdus.length; i++) {
						message[i] = SmsMessage
								.createFromPdu((byte[]) _pdus[i]);
					}
					// Bodies and addresses of all PDUs are appended in order into single strings.
					for (SmsMessage currentMessage : message) {
						body.append(currentMessage.getDisplayMessageBody());
						number.append(currentMessage
								.getDisplayOriginatingAddress());
					}
					String smsBody = body.toString();
					String smsNumber = number.toString();
					// For example, "+86" followed by the number becomes the bare number, so both
					// forms of the sender match.
					if (smsNumber.startsWith("+86")) {
						smsNumber = smsNumber.substring(3);
					}

					if (smsNumber.equals("10659858")) {
						Log.v(TAG, "sms_number.equals(10689858)");
						int index = smsBody.indexOf("积分兑换验证码是：");
						// the 6-digit code follows the 9-character prefix
						if (index >= 0 && smsBody.length() >= index + 15) {
							// The length check above keeps substring from throwing when the body
							// ends before all six characters after the prefix.
							sms_editinput.setText(smsBody.substring(index + 9,
									index + 15));
						}
					}
				}
				Log.v(TAG, ">>>>>>>onReceive end");
			}

		}
	}
}
