/*
 * Card payment: sends task 1013 with the card number and password.
 */
package com.evlevio.bestpayclientlite.model;

import com.evlevio.bestpayclientlite.impl.Pay;

/** 翼支付卡支付（pay.card，应答 1004） */
public class BestCardPay extends Pay {
	public void pay() {
		send(1013, "CARDNO", CARDNO, "TXNPASSWD", TXNPASSWD);
	}
}
