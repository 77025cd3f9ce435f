/*
 * Holds a track's type, codec id and codec config bytes and gives them a fixed binary form.
 * getSerializeSize sizes a record, serialize writes it and deserialize reads it back. Subclasses
 * append their own fields after these.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.BufferUtils;

import java.util.Arrays;

// codec info of one track: type (8 = audio, 9 = video), FLV codec id and codec config bytes
public class MediaCodecInfoBase
{
	protected int type = 0;
	/**
	 * -1 until a codec id is set.
	 */
	protected int codecId = -1;
	protected byte[] codecConfig = null;

	public void deepCopy(MediaCodecInfoBase mediaCodecInfo)
	{
		type = mediaCodecInfo.type;
		codecId = mediaCodecInfo.codecId;
		// Cloning keeps the two objects from sharing one array; setCodecConfig, by contrast,
		// stores the array it is given.
		codecConfig = mediaCodecInfo.codecConfig == null ? null : mediaCodecInfo.codecConfig.clone();
	}

	public boolean equals(MediaCodecInfoBase mediaCodecInfo)
	{
		if (mediaCodecInfo == null)
			return false;
		if (type != mediaCodecInfo.type)
			return false;
		if (codecId != mediaCodecInfo.codecId)
			return false;
		// Arrays.equals treats two null configs as equal and a null config as unequal to an empty
		// one.
		return Arrays.equals(codecConfig, mediaCodecInfo.codecConfig);
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	// type, codecId, codecConfig length, codecConfig
	public int getSerializeSize()
	{
		// Example: a 5-byte config gives 4 + 4 + 4 + 5 = 17 bytes; a null config gives 12.
		return 4 + 4 + 4 + (codecConfig == null ? 0 : codecConfig.length);
	}

	public int serialize(byte[] bytes, int offset)
	{
		BufferUtils.intToByteArray(type, bytes, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(codecId, bytes, offset, 4);
		offset += 4;
		int len = codecConfig == null ? 0 : codecConfig.length;
		BufferUtils.intToByteArray(len, bytes, offset, 4);
		offset += 4;
		// A null or empty config writes only its zero length.
		if (len > 0)
			System.arraycopy(codecConfig, 0, bytes, offset, len);
		offset += len;
		return offset;
	}

	public int deserialize(byte[] bytes, int offset, int size)
	{
		type = BufferUtils.byteArrayToInt(bytes, offset, 4);
		offset += 4;
		codecId = BufferUtils.byteArrayToInt(bytes, offset, 4);
		offset += 4;
		int len = BufferUtils.byteArrayToInt(bytes, offset, 4);
		offset += 4;
		// A length of zero comes back as null, not an empty array, so an empty config becomes null
		// after a serialize and deserialize round trip.
		codecConfig = null;
		if (len > 0)
		{
			codecConfig = new byte[len];
			System.arraycopy(bytes, offset, codecConfig, 0, len);
		}
		offset += len;
		return offset;
	}
}
