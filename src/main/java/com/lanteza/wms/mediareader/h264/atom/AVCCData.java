package com.lanteza.wms.mediareader.h264.atom;

// the codec config of a sample description: the avcC record of an avc1 entry (profile and level from it), or the
// AudioSpecificConfig of an mp4a entry's esds
public class AVCCData
{
	protected byte[] avccBytes = null;
	protected int avcProfile = 0;
	protected int avcLevel = 0;

	public AVCCData(byte[] avccBytes, boolean isAVCC)
	{
		this.avccBytes = avccBytes;
		if (isAVCC && avccBytes.length >= 4)
		{
			avcProfile = avccBytes[1] & 0xff;
			avcLevel = avccBytes[3] & 0xff;
		}
	}

	public byte[] getAvccBytes()
	{
		return avccBytes;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}
}
