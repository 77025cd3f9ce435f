package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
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

	// the key encrypted for passing to a repeater: AES-GCM under a key derived from the shared secret with PBKDF2 and a
	// random salt; the salt and the IV go before the encrypted key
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
			byte[] salt = new byte[16];
			byte[] iv = new byte[12];
			if (mode == Cipher.ENCRYPT_MODE)
			{
				SecureRandom random = new SecureRandom();
				random.nextBytes(salt);
				random.nextBytes(iv);
			}
			else
			{
				System.arraycopy(data, 0, salt, 0, salt.length);
				System.arraycopy(data, salt.length, iv, 0, iv.length);
			}
			byte[] secretKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(sharedSecret.toCharArray(), salt, 65536, 128)).getEncoded();
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(mode, new SecretKeySpec(secretKey, "AES"), new GCMParameterSpec(128, iv));
			if (mode == Cipher.DECRYPT_MODE)
				return cipher.doFinal(data, salt.length + iv.length, data.length - salt.length - iv.length);
			byte[] encBytes = cipher.doFinal(data);
			byte[] ret = new byte[salt.length + iv.length + encBytes.length];
			System.arraycopy(salt, 0, ret, 0, salt.length);
			System.arraycopy(iv, 0, ret, salt.length, iv.length);
			System.arraycopy(encBytes, 0, ret, salt.length + iv.length, encBytes.length);
			return ret;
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
