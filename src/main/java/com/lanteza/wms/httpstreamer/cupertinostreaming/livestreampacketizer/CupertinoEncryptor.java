package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES-128-CBC (PKCS7 padding) of one chunk, piece by piece; the IV is the chunk's media sequence number as HLS
// prescribes when the playlist gives no IV
public class CupertinoEncryptor
{
	protected Cipher cipher = null;

	public void init(CupertinoEncInfo encInfo, int chunkId)
	{
		try
		{
			byte[] iv = new byte[16];
			for (int i = 0; i < 4; i++)
				iv[15 - i] = (byte)(chunkId >> (8 * i));
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encInfo.getEncKeyBytes(), "AES"), new IvParameterSpec(iv));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncryptor.class).error("CupertinoEncryptor.init: " + e.toString());
			cipher = null;
		}
	}

	// the encrypted bytes for this piece (may be fewer or more than given as CBC works in 16 byte blocks); the last
	// piece gets the padding; null if the encryptor could not be set up
	public byte[] encryptChunk(byte[] buf, int offset, int len, boolean isLast)
	{
		if (cipher == null)
			return null;
		try
		{
			byte[] out = isLast ? cipher.doFinal(buf, offset, len) : cipher.update(buf, offset, len);
			return out == null ? new byte[0] : out;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncryptor.class).error("CupertinoEncryptor.encryptChunk: " + e.toString());
		}
		return null;
	}

	public void close()
	{
		cipher = null;
	}
}
