/*
 * Runs a mobile-bank payment screen on top of PayActivityImpl. onCreate sets the title, passes the
 * handler han to setH, and builds a WapBankPay, with the WAPBANK_TYPE extra if it is present and
 * non-empty or with no argument otherwise. goPay shows a waiting dialog and calls pay.pay(), and
 * han reacts to message 1006. When ERRORCODE is 000000 and BANKURL is non-empty, the data goes on
 * to WapPayConfirmActivity, and whatever that screen returns becomes this activity's result.
 */
package com.evlevio.bestpayclientlite;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.evlevio.bestpayclientlite.impl.ActivityImpl;
import com.evlevio.bestpayclientlite.impl.PayActivityImpl;
import com.evlevio.bestpayclientlite.model.WapBankPay;

/**
 * 手机银行支付
 *
 */
public class WapBankActivity extends PayActivityImpl
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		topTitle.setText(R.string.lite_pay_wapbankpay);
		setH(han);
		String bankType = this.getIntent().getStringExtra("WAPBANK_TYPE");
		if (bankType != null && !bankType.equals(""))
		{
			pay = new WapBankPay(bankType);
		} else
		{
			pay = new WapBankPay();
		}

		// 隐藏信息提示
		lite_layout_prountno.setVisibility(View.GONE);
	}

	Handler han = new ActivityImpl.MyHandle()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// Runs for every message before the switch, so the waiting dialog from goPay closes
			// even for codes the switch ignores.
			dismissProcessDialog();
			switch (msg.what)
			{
			case 1006:
				String error_info = msg.getData().getString("ERRORCODE");
				if ("000000".equals(error_info))
				{
					// If the code is 000000 but BANKURL is null or empty, nothing happens after
					// the dialog closes.
					if (msg.getData().getString("BANKURL") != null && !"".equals(msg.getData().get("BANKURL")))
					{
						Intent i = new Intent(WapBankActivity.this, WapPayConfirmActivity.class);
						// Works on a copy, so adding the order and the type does not change the
						// message's own bundle.
						Bundle tmp = new Bundle(msg.getData());
						tmp.putSerializable("order", av.getOrder());
						tmp.putString("type", "bank");
						i.putExtras(tmp);
						startActivityForResult(i, 1);
					}
				} else
				{
					showBundleErrorMessage(msg.getData());
				}
				break;

			}
		}
	};

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void goPay()
	{
		showProcessDialog(R.string.lite_pay_wapbankpay_waiting);
		pay.pay();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the confirm screen's result code and data unchanged, whatever requestCode is,
		// then closes this screen.
		setResult(resultCode, data);
		finish();
	}

	@Override
	public void setOrder()
	{
		order = av.getOrder();
	}

}
