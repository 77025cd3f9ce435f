package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

// one audio or video sample of a fragment: its bytes, time (100 ns units), composition offset and frame type
public class SmoothStreamingMediaPacket
{
	// 8 = audio, 9 = video
	protected int type = 0;
	protected long timecode = 0;
	protected int ctts = 0;
	// 1 = key frame, 2 = delta frame, 0 = audio
	protected int frameType = 0;
	protected RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getCTTS()
	{
		return ctts;
	}

	public void setCTTS(int ctts)
	{
		this.ctts = ctts;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public RTPPacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	public void setFragmentList(RTPPacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}

	// number of bytes of the sample
	public int getSize()
	{
		return fragmentList == null ? 0 : fragmentList.size();
	}
}
