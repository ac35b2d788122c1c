/*
 * Wraps javax.crypto AES with PKCS7 padding, in CBC mode when given a 16-byte IV and ECB mode when
 * the IV is null, alongside URL, Base64 and MD5 helpers. The string methods chain these steps.
 * Decryption optionally Base64-decodes first, then decrypts with a fresh zero-filled 16-byte IV
 * and reads the result as UTF-8. Encryption encrypts, Base64-encodes without line wrapping, then
 * URL-encodes. Failures are logged through DebugUtil instead of thrown, so callers get null bytes
 * or an empty string.
 */
package com.minelor.engine.utils.network;

import android.util.Base64;

import com.minelor.enginenew.utils.system.DebugUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {
	private static final String TAG = "SecurityUtils";

	public static String aesDefaultDecrypt(byte[] encryptData) {
		String result = "";
		try {
			// The key is the platform-charset bytes of NetUtils.fuck(). If aesDecrypt returns
			// null, new String(null, ...) throws NullPointerException, which is caught below and
			// leaves result empty.
			result = new String(aesDecrypt(encryptData, NetUtils.fuck().getBytes(), new byte[16]), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			DebugUtil.LogException(TAG, e);
		} catch (NullPointerException ex) {
			DebugUtil.LogException(TAG, ex);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
		// A decrypted text equal to the literal "null" is also reported as empty.
		return (result.equals("null")) ? "" : result;
	}

	public static String aesDecryptFromBase64(byte[] encryptData, byte[] keyBytes) {
		String result = "";
		try {
			// The input bytes are Base64 text. Malformed Base64 throws IllegalArgumentException,
			// which the last catch logs.
			byte[] encryptDataTemp = Base64.decode(encryptData, Base64.DEFAULT);
			result = new String(aesDecrypt(encryptDataTemp, keyBytes, new byte[16]), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			DebugUtil.LogException(TAG, e);
		} catch (NullPointerException ex) {
			DebugUtil.LogException(TAG, ex);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
		return (result.equals("null")) ? "" : result;
	}

	public static byte[] aesDecrypt(byte[] encryptData, byte[] keyBytes, byte[] ivAry) {
		byte[] resultdata = null;
		// Only 16, 24 or 32-byte keys (128/192/256 bits) pass. For example, a 20-byte key returns
		// null here without creating a Cipher.
		if (keyBytes == null || (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32)) {
			DebugUtil.LogErr(TAG, "key's bit length is not 128/192/256");
			return resultdata;
		}

		// An IV of any length other than 16 gets a log line and a null result.
		if (ivAry == null || ivAry.length == 16) {
			try {
				Cipher cipher = null;
				SecretKeySpec skeySpec = null;
				if (ivAry != null) {
					skeySpec = new SecretKeySpec(keyBytes, "AES/CBC/PKCS7Padding");
					cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
					cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(ivAry));
				} else {
					skeySpec = new SecretKeySpec(keyBytes, "AES/ECB/PKCS7Padding");
					cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
					cipher.init(Cipher.DECRYPT_MODE, skeySpec);
				}
				// A ciphertext whose length is not a multiple of 16, or whose padding fails to
				// check, throws here. The exception is logged and resultdata stays null.
				resultdata = cipher.doFinal(encryptData);
			} catch (Exception e) {
				DebugUtil.LogException(TAG, e);
			}
		} else {
			DebugUtil.LogErr(TAG, "iv's bit length is not 16");
		}

		return resultdata;
	}

	public static String aesDefaultEncrypt(String src, String key) {
		// A null or empty key falls back to the same native string that aesDefaultDecrypt uses.
		if (key == null || key.length() == 0) {
			key = NetUtils.fuck();
		}

		String result = "";
		try {
			// If aesEncrypt returns null (for example with a 10-character key), encodeToString
			// throws NullPointerException. That is caught below and the result stays empty.
			result = Base64.encodeToString(aesEncrypt(src.getBytes(), key.getBytes(), new byte[16]), Base64.NO_WRAP);
			// URL-encoding turns Base64's '+', '/' and '=' into %2B, %2F and %3D.
			result = urlEncode(result);
		} catch (NullPointerException ex) {
			DebugUtil.LogException(TAG, ex);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
		return (result.equals("null")) ? "" : result;
	}

	public static byte[] aesEncrypt(byte[] src, byte[] keyBytes, byte[] ivAry) {
		if (keyBytes == null || (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32)) {
			return null;
		}

		// These are the same checks as aesDecrypt, but failing inputs return null without logging.
		if (ivAry != null && ivAry.length != 16) {
			return null;
		}

		try {
			Cipher cipher = null;
			SecretKeySpec skeySpec = null;
			if (ivAry != null) {
				skeySpec = new SecretKeySpec(keyBytes, "AES/CBC/PKCS7Padding");
				cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(ivAry));
			} else {
				skeySpec = new SecretKeySpec(keyBytes, "AES/ECB/PKCS7Padding");
				cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			}
			return cipher.doFinal(src);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
		return null;
	}

	public static String urlEncode(String src) {
		try {
			// The one-argument encode uses the platform default charset and turns spaces into '+'.
			src = URLEncoder.encode(src);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
		return src;
	}

	public static String urlDecode(String src) {
		try {
			// A malformed escape such as a lone '%' is logged, and the input is returned
			// unchanged.
			src = URLDecoder.decode(src);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
		return src;
	}

	public static String EncodeBase64(String str) {
		return Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
	}

	public static String md5Encode(String str) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
			return "";
		}
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		// MD5 always yields 16 bytes, so the result is 32 hex digits.
		byte[] digesta = md.digest(bytes);

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < digesta.length; i++) {
			// Java bytes are signed, so -1 becomes 255. Values below 16 get a leading zero: 10
			// gives "0a", which toUpperCase later makes "0A".
			int b = digesta[i];
			if (b < 0) {
				b += 256;
			}
			if (b < 16) {
				sb.append("0");
			}
			sb.append(Integer.toHexString(b));
		}
		return sb.toString().toUpperCase();
	}
}
