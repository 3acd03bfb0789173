/*
 * Points payment: sends task 1005 with the order fields plus the SMS code.
 */
package com.evlevio.bestpayclientlite.model;

import com.evlevio.bestpayclientlite.impl.Pay;

/** 积分支付，AUTHCODE 为短信验证码（pay.credit，应答 1005） */
public class PointPay extends Pay {
	public void pay() {
		send(1005, "AUTHCODE", AUTHCODE);
	}
}
