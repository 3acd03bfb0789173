// Stand-in for the outside PIN-encryption library com.huateng.encrypt (not served by any registry).
// RSA/ECB/PKCS1Padding with the server's public key: publicKey = exponent, modulus = modulus, both hex.
// Plain text "pin|account|orderId" (encrypt) or "pwd|x" (encryptLoginPwd); the result is upper-case hex.
// stubs/server/stubserver/StubServer decrypts it with its private key.
package com.huateng.encrypt;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class PinkeyEncrypt {

	public String encrypt(String pin, String account, String orderId, String publicKey, String modulus) {
		return rsa(pin + "|" + account + "|" + orderId, publicKey, modulus);
	}

	public String encryptLoginPwd(String pwd, String x, String publicKey, String modulus) {
		return rsa(pwd + "|" + x, publicKey, modulus);
	}

	// "" when there is no usable key; the server then refuses the password.
	private String rsa(String text, String exponent, String modulus) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new RSAPublicKeySpec(new BigInteger(modulus, 16), new BigInteger(exponent, 16)));
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.ENCRYPT_MODE, key);
			byte[] out = c.doFinal(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : out)
				sb.append(String.format("%02X", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
