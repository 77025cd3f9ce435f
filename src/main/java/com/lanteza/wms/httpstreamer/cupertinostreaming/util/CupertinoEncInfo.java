package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// the AES-128 key of an HLS stream (hex and bytes), the URL players fetch it from, and the key as sent to repeaters
// (encrypted with a shared secret)
public class CupertinoEncInfo
{
	protected String encKey = null;
	protected byte[] encKeyBytes = null;
	protected String encUrl = null;
	protected byte[] encRepeaterBytes = null;
	protected boolean internal = false;

	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encKeyBytes = encKeyBytes;
		this.encUrl = encUrl;
	}

	// the key encrypted (AES, key = MD5 of the shared secret) for passing to a repeater
	public static byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes, String sharedSecret)
	{
		return crypt(Cipher.ENCRYPT_MODE, encKeyBytes, sharedSecret);
	}

	public static byte[] repeaterKeyToEncryptionKey(byte[] encRepeaterBytes, String sharedSecret)
	{
		return crypt(Cipher.DECRYPT_MODE, encRepeaterBytes, sharedSecret);
	}

	private static byte[] crypt(int mode, byte[] data, String sharedSecret)
	{
		if (data == null || sharedSecret == null)
			return null;
		try
		{
			byte[] secretKey = MessageDigest.getInstance("MD5").digest(sharedSecret.getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(secretKey, "AES"));
			return cipher.doFinal(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error("CupertinoEncInfo.crypt: " + e.toString());
		}
		return null;
	}

	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	// true when this server hands out the key itself (the .m3u8key request)
	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
}
