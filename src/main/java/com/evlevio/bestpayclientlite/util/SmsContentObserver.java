package com.evlevio.bestpayclientlite.util;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Watches content://sms/ and hands the 6-digit code of the newest inbox SMS from one sender (at
 * most 15 minutes old) to the handler as what=19900527, obj=code.
 */
public class SmsContentObserver extends ContentObserver {
	public static final int MSG_SMS_CODE = 19900527;
	private static final String CODE_PREFIX = "您的验证码为：";
	private static final Pattern SIX_DIGITS = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)");
	private Handler handler;
	private Context context;
	private String sender;

	public SmsContentObserver(Handler handler, Context context, String sender) {
		super(handler);
		this.handler = handler;
		this.context = context;
		this.sender = sender;
	}

	@Override
	public void onChange(boolean selfChange) {
		getSmsCode(0);
	}

	/** Reads the newest SMS from the sender again and posts its code (arg1 = retry). */
	public void getSmsCode(int retry) {
		String code = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Uri.parse("content://sms/inbox"),
					new String[] { "address", "body", "date" }, null, null, "date desc");
			while (cursor != null && cursor.moveToNext()) {
				if (sender.equals(cursor.getString(0))) {
					if (System.currentTimeMillis() - cursor.getLong(2) < 900000L)
						code = parseCode(cursor.getString(1));
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		if (code != null)
			handler.obtainMessage(MSG_SMS_CODE, retry, 0, code).sendToTarget();
	}

	/** The 6-digit code after "您的验证码为：" (or else the first one in the text); null if none. */
	public static String parseCode(String body) {
		if (body == null)
			return null;
		int i = body.indexOf(CODE_PREFIX);
		Matcher m = SIX_DIGITS.matcher(body);
		return m.find(i < 0 ? 0 : i + CODE_PREFIX.length()) ? m.group() : null;
	}
}
