package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// one stream of a multi-bitrate live playlist (SMIL): its stream name and its place in the playlist (0 = first)
public class SmoothStreamingLivePlaylistEntry
{
	protected String streamName = null;
	protected int index = 0;

	public SmoothStreamingLivePlaylistEntry(String streamName, int index)
	{
		this.streamName = streamName;
		this.index = index;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public int getIndex()
	{
		return index;
	}
}
