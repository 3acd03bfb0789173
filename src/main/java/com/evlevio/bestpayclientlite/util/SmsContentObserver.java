/*
 * onChange runs on any change under the SMS provider and rescans the inbox newest first. Only the
 * newest message from sender is considered, so an older valid code behind a newer message without
 * one is never posted. The handler gets a message only when a code was found.
 */
package com.evlevio.bestpayclientlite.util;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

/**
 * Watches content://sms/ and hands the code of the newest inbox SMS from one sender (at most 15
 * minutes old) to the handler as what=19900527, obj=code. SmsLoginActivity reads its codes through parseCode too.
 */
public class SmsContentObserver extends ContentObserver {
	private static final String CODE_PREFIX = "您的验证码为：";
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

	/** Reads the newest SMS from the sender again and posts its code (retry: the caller's count). */
	public void getSmsCode(int retry) {
		String code = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Uri.parse("content://sms/inbox"),
					new String[] { "address", "body", "date" }, null, null, "date desc");
			while (cursor != null && cursor.moveToNext()) {
				if (sender.equals(cursor.getString(0))) {
					// The date is in milliseconds, and 900000 ms is 15 minutes; when the newest
					// message is older than that, the scan ends with no code.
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
			handler.obtainMessage(19900527, code).sendToTarget();
	}

	/** The 6 characters after "您的验证码为：" when Util.isSmsCode accepts them; null otherwise. */
	public static String parseCode(String body) {
		// indexOf gives -1 when the prefix is missing, which makes i smaller than the prefix
		// length and the result null. Example: "您的验证码为：123456。" yields "123456", while a body that
		// ends five digits after the prefix fails the length test.
		int i = body.indexOf(CODE_PREFIX) + CODE_PREFIX.length();
		String code = i < CODE_PREFIX.length() || body.length() < i + 6 ? null : body.substring(i, i + 6);
		return Util.isSmsCode(code) ? code : null;
	}
}
