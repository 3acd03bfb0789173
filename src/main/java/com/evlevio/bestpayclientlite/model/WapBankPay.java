/*
 * Requests a bank payment page address as task 1012.
 */
package com.evlevio.bestpayclientlite.model;

import com.evlevio.bestpayclientlite.impl.Pay;

/** 手机银行 WAP 支付页地址（wappay.url，PAGEID "1"，可选银行 CCB/CMB；应答 1006 带 BANKURL） */
public class WapBankPay extends Pay {
	private String bankType = "";

	/**
	 * With this constructor BANKTYPE is sent as an empty string.
	 */
	public WapBankPay() {
	}

	public WapBankPay(String bankType) {
		this.bankType = bankType;
	}

	public void pay() {
		// Sets the field itself, so PAGEID stays "1" after the call.
		PAGEID = "1";
		send(1012, "PAGEID", PAGEID, "BANKTYPE", bankType);
	}
}
