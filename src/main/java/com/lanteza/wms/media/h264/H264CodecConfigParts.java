package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.List;

// the parameter sets of an avcC and the size of the NAL unit length fields of the samples
public class H264CodecConfigParts
{
	protected List<byte[]> sps = new ArrayList<byte[]>();
	protected List<byte[]> pps = new ArrayList<byte[]>();
	protected int nalLengthSize = 4;

	public List<byte[]> getSps()
	{
		return sps;
	}

	public List<byte[]> getPps()
	{
		return pps;
	}

	public int getNalLengthSize()
	{
		return nalLengthSize;
	}

	public void setNalLengthSize(int nalLengthSize)
	{
		this.nalLengthSize = nalLengthSize;
	}
}
