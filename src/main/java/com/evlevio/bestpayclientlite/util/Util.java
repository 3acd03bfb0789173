/*
 * Static helpers shared by the screens: the request envelope every call starts from, yuan/fen
 * conversion, number and error-code parsing, and validators for phone numbers, SMS codes, names
 * and ID cards. It also covers version comparison, hashing and device identifiers. The parsers
 * catch their own exceptions and return a fallback (0, 90001, the input itself or ""), so parse
 * failures never reach the caller.
 */
package com.evlevio.bestpayclientlite.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Base64;

public class Util {

	private static final String[] ID_TYPES = { "身份证", "护照", "军官证", "士兵证", "回乡证", "临时身份证", "户口薄", "警官证", "台胞证" };
	private static final String[] TELECOM_PREFIXES = { "133", "149", "153", "173", "177", "180", "181", "189", "199" };

	/** Request envelope; callers add the business pairs. */
	public static List<NameValuePair> getJsonHttpParams(Context context, String method, String encrypt, String sessionkey) {
		// method, ENCRYPT and SESSIONKEY come from the caller; TIMESTAMP, V and an empty SIG are
		// the same for every request.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", method));
		params.add(new BasicNameValuePair("ENCRYPT", encrypt));
		params.add(new BasicNameValuePair("TIMESTAMP", "000004"));
		params.add(new BasicNameValuePair("SESSIONKEY", sessionkey));
		params.add(new BasicNameValuePair("V", "1.0.0.0"));
		params.add(new BasicNameValuePair("SIG", ""));
		return params;
	}

	public static String getUrl(ApplicationVar av) {
		return av.getUrl();
	}

	/** "50" yuan -> "5000" fen */
	public static String yuan2fen(String yuan) {
		// Example: "12.345" moves to 1234.5 and rounds half up to "1235". Text that is not a
		// number throws NumberFormatException to the caller.
		return new BigDecimal(yuan.trim()).movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString();
	}

	/** "1234" fen -> "12.34" yuan; anything unreadable is shown as given */
	public static String getTxnAmount(String fen) {
		try {
			// Example: "5" becomes "0.05"; null or "abc" is returned unchanged.
			return new BigDecimal(fen.trim()).movePointLeft(2).setScale(2, RoundingMode.HALF_UP).toPlainString();
		} catch (Exception e) {
			return fen;
		}
	}

	public static int StringToInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** "010040" -> 10040; a code that is no number counts as "system busy" (090001) */
	public static int getErrorCode(String code) {
		// Pairs with intFormatSix: 10040 formats back as "010040".
		try {
			return Integer.parseInt(code.trim());
		} catch (Exception e) {
			return 90001;
		}
	}

	public static String intFormatSix(int code) {
		return String.format("%06d", code);
	}

	public static long getTime() {
		return System.currentTimeMillis();
	}

	public static String getRandom() {
		// Ranges from 0 to 9999, padded to four digits; for example, 42 gives "0042".
		return String.format("%04d", new Random().nextInt(10000));
	}

	public static boolean isStringNull(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** digits only; "" counts as numeric (optional fields) */
	public static boolean isNumeric(String s) {
		return s != null && s.matches("[0-9]*");
	}

	/** true when the text has no special character, only letters and digits */
	public static boolean isLettersAndDigitsOnly(String s) {
		// Character.isLetterOrDigit also accepts Chinese characters and other Unicode letters, and
		// an empty string returns true.
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isLetterOrDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isMobie(String s) {
		// Exactly 11 digits, with a second digit from 3 to 9.
		return s != null && s.matches("1[3-9][0-9]{9}");
	}

	public static boolean isTelecomMobile(String s) {
		if (!isMobie(s)) {
			return false;
		}
		for (String p : TELECOM_PREFIXES) {
			if (s.startsWith(p)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isSmsCode(String s) {
		return s != null && s.matches("[0-9]{6}");
	}

	/** 2 to 15 Chinese characters, a middle dot allowed between parts */
	public static boolean isLawfulName(String s) {
		// The length bound counts the dot too, so a two-part name has at most 15 characters
		// including it.
		return s != null && s.length() >= 2 && s.length() <= 15 && s.matches("[\u4e00-\u9fa5]+([·•][\u4e00-\u9fa5]+)*");
	}

	/** 15-digit old form, or 17 digits + check char (ISO 7064 mod 11-2) */
	public static boolean isIDCard(String s) {
		if (s == null) {
			return false;
		}
		if (s.matches("[0-9]{15}")) {
			return true;
		}
		if (!s.matches("[0-9]{17}[0-9Xx]")) {
			return false;
		}
		// Example: for 44030119881212123X the weighted sum is 233 and 233 % 11 = 2. The table
		// gives 'X', so the number passes, while the same 17 digits ending in 0 fail. A lower-case
		// x is upper-cased before the comparison.
		int[] weights = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (s.charAt(i) - '0') * weights[i];
		}
		return "10X98765432".charAt(sum % 11) == Character.toUpperCase(s.charAt(17));
	}

	public static String getIDType(String code) {
		try {
			// Codes "1" to "9" map to the table in order; "0", "10" or any text throws inside, and
			// the code itself is returned.
			return ID_TYPES[Integer.parseInt(code) - 1];
		} catch (Exception e) {
			return code;
		}
	}

	/** true when the server's version is newer than the installed app */
	public static boolean compareVersion(Context context, String serverVersion) {
		String current = "0.0.0";
		try {
			// If the package cannot be found, the installed version stays 0.0.0, so any server
			// version above zero counts as newer.
			current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return comparePuginVersion(context, serverVersion, current);
	}

	/** true when newVersion is higher than curVersion, compared part by part ("1.10" > "1.9") */
	public static boolean comparePuginVersion(Context context, String newVersion, String curVersion) {
		if (isStringNull(newVersion)) {
			return false;
		}
		String[] n = newVersion.trim().split("\\.");
		String[] c = (curVersion == null ? "" : curVersion.trim()).split("\\.");
		// Missing or non-numeric parts count as 0. "1.0" equals "1", so neither is newer; "1.10"
		// against "1.9" stops at the second part with 10 > 9.
		for (int i = 0; i < Math.max(n.length, c.length); i++) {
			int a = i < n.length ? StringToInt(n[i]) : 0;
			int b = i < c.length ? StringToInt(c[i]) : 0;
			if (a != b) {
				return a > b;
			}
		}
		return false;
	}

	/** lower-case hex MD5 */
	public static String getMD5(byte[] data) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				// b & 0xff keeps negative bytes from printing as sign-extended ints, so each byte
				// gives exactly two hex digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** channel id from the manifest meta-data CHANNELID, "" when none */
	public static String getChanel(Context context) {
		try {
			Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (meta != null && meta.get("CHANNELID") != null) {
				// String.valueOf handles meta-data that the platform stored as a number as well as
				// a string.
				return String.valueOf(meta.get("CHANNELID"));
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "";
	}

	public static String getBTMac() {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			return adapter == null || adapter.getAddress() == null ? "" : adapter.getAddress();
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getWifiMac(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	public static String changeImageToBase64(ByteArrayOutputStream stream) {
		return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
	}

	/** Reads in to its end and closes it. */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		// Reads 8 KB at a time until read returns -1, then closes the stream.
		for (int n; (n = in.read(b)) != -1;)
			buf.write(b, 0, n);
		in.close();
		return buf.toByteArray();
	}
}
