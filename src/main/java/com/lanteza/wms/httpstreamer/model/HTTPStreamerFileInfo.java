package com.lanteza.wms.httpstreamer.model;

/**
 * What an HTTP streamer session learned about a media file it serves: its name, length in bytes and duration
 * in seconds.
 */
public class HTTPStreamerFileInfo
{
	protected String name = null;
	protected long length = 0;
	protected double duration = 0.0;

	public HTTPStreamerFileInfo(String name, long length, double duration)
	{
		this.name = name;
		this.length = length;
		this.duration = duration;
	}

	public String getName()
	{
		return name;
	}

	public long getLength()
	{
		return length;
	}

	public double getDuration()
	{
		return duration;
	}
}
