package com.lanteza.wms.media.h264;

// what an H.264 codec config (avcC and its first SPS) says about the video
public class H264CodecConfigInfo
{
	public int profileIDC = 0;
	public int levelIDC = 0;
	public int width = 0;
	public int height = 0;

	public String toString()
	{
		return "{H264CodecConfigInfo: profile:" + H264Utils.profileToString(profileIDC) + ", level:" + (levelIDC / 10) + "." + (levelIDC % 10) + ", frameSize:" + width + "x" + height + "}";
	}
}
