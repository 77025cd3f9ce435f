package com.lanteza.wms.drm.playready;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

// one encrypted sample: its bytes, its IV and, for video, its {clear bytes, encrypted bytes} regions
public class PlayReadyEncryptionResult
{
	protected RTPPacketFragmentList fragments = null;
	protected byte[] iv = null;
	protected int[][] subSamples = null;
	protected PlayReadyKeyInfo keyInfo = null;

	public PlayReadyEncryptionResult(RTPPacketFragmentList fragments, byte[] iv, int[][] subSamples, PlayReadyKeyInfo keyInfo)
	{
		this.fragments = fragments;
		this.iv = iv;
		this.subSamples = subSamples;
		this.keyInfo = keyInfo;
	}

	public RTPPacketFragmentList getFragments()
	{
		return fragments;
	}

	public byte[] getIv()
	{
		return iv;
	}

	public int[][] getSubSamples()
	{
		return subSamples;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}
}
