package com.lanteza.wms.stream.file;

// limits for a media reader's writePackets: the highest timecode (milliseconds) to write
public class PlaylistWriteControl
{
	protected long maxTC = Long.MAX_VALUE;

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}
}
