package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

/**
 * The H.264 parameter sets found in a frame: one SPS and its PPSs (NAL units without start codes).
 */
public class RTPPacketCodecConfigInfo
{
	public byte[] sps = null;
	public List<byte[]> ppss = null;
}
