/*
 * Static facade that hands AES, URL, Base64 and MD5 calls straight to SecurityUtils and exposes
 * the native entry points. init() and purge() wrap the native setup and release calls. The native
 * string method is read by SecurityUtils as its default AES key.
 */
package com.minelor.engine.utils.network;

public class NetUtils {
	private static final String TAG="NetUtils";
	public static void init(){
		initJNI();
	}

	public static String aesDefaultDecrypt(byte[] encryptData)
	{
		return SecurityUtils.aesDefaultDecrypt(encryptData);
	}

	public static byte[] aesDecrypt(byte[] encryptData, byte[] keyBytes, byte[] ivAry)
	{
		return SecurityUtils.aesDecrypt(encryptData, keyBytes, ivAry);
	}

	public static String aesDecryptFromBase64(byte[] encryptData, String key)
	{
		// key.getBytes() uses the platform default charset, and a null key throws
		// NullPointerException here, before SecurityUtils is reached.
		return SecurityUtils.aesDecryptFromBase64(encryptData, key.getBytes());
	}

	public static String aesDefaultEncrypt(String src, String key)
	{
		return SecurityUtils.aesDefaultEncrypt(src, key);
	}

	public static byte[] aesEncrypt(byte[] src, byte[] keyBytes, byte[] ivAry)
	{
		return SecurityUtils.aesEncrypt(src, keyBytes, ivAry);
	}

	public static String urlEncode(String src)
	{
		return SecurityUtils.urlEncode(src);
	}

	public static String urlDecode(String src)
	{
		return SecurityUtils.urlDecode(src);
	}

	public static String md5Encode(String str)
	{
		return SecurityUtils.md5Encode(str);
	}

	public static String EncodeBase64(String src)
	{
		return SecurityUtils.EncodeBase64(src);
	}

	private static native void initJNI();

	private static native void releaseJNI();

	public static native String fuck();

	public static void purge(){
		Runnable purge = new Runnable(){
			@Override
			public void run() {
				releaseJNI();
			}
		};
		// run() is called directly rather than on a new Thread, so the native release happens
		// synchronously on the caller's thread.
		purge.run();
	}
}
