/*
 * Builds a new map on each call from code to Chinese user-facing text, so a caller may change it
 * without affecting later calls.
 */
package com.evlevio.bestpayclientlite.domain;

import java.util.HashMap;

/** Pay errors after which the pay screen stays open and shows the message, so the user can try again. */
public class ErrorCode {

	public static HashMap<String, String> getLanJieCode() {
		HashMap<String, String> codes = new HashMap<String, String>();
		codes.put("010037", "短信验证码错误");
		codes.put("010050", "支付密码错误");
		codes.put("010051", "账户余额不足");
		codes.put("010052", "卡号或卡密码错误");
		return codes;
	}
}
