/*
 * setPublicKey parses the raw key resource into the static publicKey. verify reuses that key for
 * every check, so setPublicKey must have run first.
 */
package com.evlevio.bestpayclientlite.util;

import android.content.Context;
import android.util.Base64;

import com.evlevio.bestpayclientlite.R;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** 商户订单签名校验：SHA1withRSA，公钥取自 R.raw.mepf_publickey（X.509，Base64，可带 PEM 头尾） */
public class RSACipher {
	private static PublicKey publicKey;

	public static void setPublicKey(Context context) throws Exception {
		byte[] pem = Util.readAll(context.getResources().openRawResource(R.raw.mepf_publickey));
		// The regex removes -----BEGIN ...----- style header and footer lines and all whitespace,
		// leaving bare Base64 for the X.509 spec.
		String key = new String(pem, "UTF-8").replaceAll("-----[A-Z ]+-----|\\s", "");
		publicKey = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
	}

	public static boolean verify(String data, String sig) throws Exception {
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(publicKey);
		s.update(data.getBytes("UTF-8"));
		return s.verify(Base64.decode(sig, Base64.DEFAULT));
	}
}
