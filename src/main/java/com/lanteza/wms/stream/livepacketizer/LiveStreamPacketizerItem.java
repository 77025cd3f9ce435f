package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.application.WMSProperties;

/**
 * The definition of a live stream packetizer from the settings: its name, its class and its properties.
 */
public class LiveStreamPacketizerItem
{
	protected String name = null;
	protected String className = null;
	protected WMSProperties properties = new WMSProperties();

	public LiveStreamPacketizerItem(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
