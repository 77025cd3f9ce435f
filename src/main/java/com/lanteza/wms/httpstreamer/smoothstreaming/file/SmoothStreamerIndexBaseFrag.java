package com.lanteza.wms.httpstreamer.smoothstreaming.file;

// one fragment of an indexed file: its start time (100 ns units) and the number of its first sample
public class SmoothStreamerIndexBaseFrag
{
	protected long timecode = 0;
	protected long sample = 0;

	public SmoothStreamerIndexBaseFrag(long timecode, long sample)
	{
		this.timecode = timecode;
		this.sample = sample;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getSample()
	{
		return sample;
	}
}
