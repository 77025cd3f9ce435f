package com.lanteza.wms.drm.playready;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// encrypts the samples of one track with AES-128 in counter mode (PIFF): each sample gets its own 8 byte IV
// (counter block = IV followed by an 8 byte block count from 0); a new random IV base is drawn per segment
public class PlayReadyEncryptor
{
	public static final int IVSIZE = 8;

	protected PlayReadyKeyInfo keyInfo = null;
	protected SecretKeySpec keySpec = null;
	protected SecureRandom random = new SecureRandom();
	protected long ivBase = 0;
	protected long sampleIndex = 0;

	public void init(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		this.keySpec = new SecretKeySpec(keyInfo.getContentKey(), "AES");
		startSegment();
	}

	public synchronized void startSegment()
	{
		ivBase = random.nextLong();
		sampleIndex = 0;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	// encrypts len bytes from offset; regions is {clear bytes, encrypted bytes} pairs covering the sample, or null
	// to encrypt it all. The encrypted regions form one counter stream.
	public synchronized PlayReadyEncryptionResult encrypt(byte[] buf, int offset, int len, int[][] regions) throws Exception
	{
		byte[] iv = new byte[IVSIZE];
		long ivValue = ivBase + sampleIndex++;
		for (int i = 0; i < IVSIZE; i++)
			iv[i] = (byte)(ivValue >> (8 * (IVSIZE - 1 - i)));
		byte[] counter = new byte[16];
		System.arraycopy(iv, 0, counter, 0, IVSIZE);

		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(counter));

		byte[] out = new byte[len];
		if (regions == null)
			cipher.doFinal(buf, offset, len, out, 0);
		else
		{
			int pos = 0;
			for (int[] region : regions)
			{
				System.arraycopy(buf, offset + pos, out, pos, region[0]);
				pos += region[0];
				if (region[1] > 0)
					cipher.update(buf, offset + pos, region[1], out, pos);
				pos += region[1];
			}
			cipher.doFinal();
		}

		RTPPacketFragmentList fragments = new RTPPacketFragmentList();
		fragments.addPacketFragment(new RTPPacketFragment(out, 0, len));
		return new PlayReadyEncryptionResult(fragments, iv, regions, keyInfo);
	}
}
