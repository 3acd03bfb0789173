/*
 * Balance payment: sends task 1004, adding only the transaction password.
 */
package com.evlevio.bestpayclientlite.model;

import com.evlevio.bestpayclientlite.impl.Pay;

/** 翼支付账户余额支付（pay.account，应答 1004） */
public class BestPay extends Pay {
	public void pay() {
		send(1004, "TXNPASSWD", TXNPASSWD);
	}
}
