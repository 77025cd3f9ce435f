package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CupertinoEncryptorTest
{
	// a chunk encrypted piece by piece (as the packetizer hands its TS blocks over) decrypts, with the HLS default
	// IV (the chunk's sequence number), to the original bytes
	@Test
	public void chunkEncryptedInPiecesDecryptsWithSequenceNumberIV() throws Exception
	{
		byte[] key = new byte[16];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte)(i * 7 + 1);
		byte[] plain = new byte[188 * 3 + 5];
		for (int i = 0; i < plain.length; i++)
			plain[i] = (byte)i;

		CupertinoEncryptor encryptor = new CupertinoEncryptor();
		encryptor.init(new CupertinoEncInfo("00", key, "key.m3u8key"), 5);
		ByteArrayOutputStream enc = new ByteArrayOutputStream();
		enc.write(encryptor.encryptChunk(plain, 0, 188, false));
		enc.write(encryptor.encryptChunk(plain, 188, 190, false));
		enc.write(encryptor.encryptChunk(plain, 378, plain.length - 378, true));
		assertEquals(0, enc.size() % 16);

		byte[] iv = new byte[16];
		iv[15] = 5;
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		assertArrayEquals(plain, cipher.doFinal(enc.toByteArray()));
	}

	// the stream key as handed to a repeater is salted: the same key and secret never give the same bytes twice, and
	// each decrypts back to the key with the secret
	@Test
	public void repeaterKeyIsSaltedAndDecryptsWithTheSharedSecret()
	{
		byte[] key = new byte[16];
		key[3] = 9;
		byte[] first = CupertinoEncInfo.encryptionKeyToRepeaterKey(key, "secret");
		byte[] second = CupertinoEncInfo.encryptionKeyToRepeaterKey(key, "secret");
		assertFalse(Arrays.equals(first, second));
		assertArrayEquals(key, CupertinoEncInfo.repeaterKeyToEncryptionKey(first, "secret"));
		assertArrayEquals(key, CupertinoEncInfo.repeaterKeyToEncryptionKey(second, "secret"));
	}
}
