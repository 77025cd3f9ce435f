package com.lanteza.wms.httpstreamer.model;

/**
 * The definition of an HTTP streamer: its name, the request filter of canHandle ("|" separated, "*.m3u8" ends
 * with, "name*" starts with, "*" all), the live stream packetizer and repeater it plays from, the idle tick in
 * milliseconds and the class of its per application instance context.
 */
public class HTTPStreamerItem
{
	protected String name = null;
	protected String requestFilter = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	protected int idleFrequency = 250;
	protected String applicationContextClass = null;

	public HTTPStreamerItem(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public String getApplicationContextClass()
	{
		return applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}
}
