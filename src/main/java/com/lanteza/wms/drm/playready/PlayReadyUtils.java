package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

// PlayReady (PIFF) sample encryption of Smooth Streaming audio and H.264 video
public class PlayReadyUtils
{
	public static final int ALGORITHM_NONE = 0;
	public static final int ALGORITHM_AESCTR = 1;
	public static final int ALGORITHM_AESCBC = 2;

	public static String algorithmIdToString(int algorithmId)
	{
		switch (algorithmId)
		{
		case ALGORITHM_NONE:
			return "none";
		case ALGORITHM_AESCTR:
			return "AES-CTR";
		case ALGORITHM_AESCBC:
			return "AES-CBC";
		}
		return "unknown("+algorithmId+")";
	}

	// the whole audio sample is encrypted; null on error
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] buf, int offset, int len)
	{
		try
		{
			return encryptor.encrypt(buf, offset, len, null);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyUtils.class).error("PlayReadyUtils.encryptAudio: "+e.toString());
		}
		return null;
	}

	// an H.264 sample of 4 byte length prefixed NAL units: the first clearSize bytes of each NAL unit (length prefix
	// included) stay clear, the rest is encrypted; null on error
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] buf, int offset, int len, int clearSize)
	{
		try
		{
			List<int[]> regions = new ArrayList<int[]>();
			int pos = 0;
			while (pos < len)
			{
				int nalSize = 4;
				if (pos + 4 <= len)
					nalSize += BufferUtils.byteArrayToInt(buf, offset + pos, 4);
				if (nalSize < 4 || pos + nalSize > len)
					nalSize = len - pos;
				int clear = Math.min(clearSize, nalSize);
				regions.add(new int[]{clear, nalSize - clear});
				pos += nalSize;
			}
			return encryptor.encrypt(buf, offset, len, regions.toArray(new int[regions.size()][]));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyUtils.class).error("PlayReadyUtils.encryptVideo: "+e.toString());
		}
		return null;
	}
}
