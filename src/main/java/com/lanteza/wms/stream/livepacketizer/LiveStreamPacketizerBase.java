/*
 * Holds what each packetizer subclass shares, and passes startStream, resetStream and handlePacket
 * on to the abstract internal* methods. init is meant to run first: it sets the stream name,
 * extension and owning instance, fills the properties from the item, and records the first touch
 * time. After shutdown, packets are dropped here, while start and reset still reach the subclass.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/**
 * What every live stream packetizer shares: its stream, settings, id, last activity; the packets reach
 * the subclass through the internal* methods.
 */
public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer
{
	/**
	 * Static, so ids count up across every packetizer in the process, starting at 1.
	 */
	private static int nextPacketizerId = 1;

	/**
	 * Taken from the synchronized counter when the object is built, so packetizers built on
	 * different threads still get different ids.
	 */
	protected int liveStreamPacketizerId = newPacketizerId();
	protected String streamName = null;
	protected String extension = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamPacketizerItem item = null;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isRepeaterEdge = false;
	protected boolean isShutdown = false;
	protected long lastTouch = 0;

	/**
	 * Synchronized on the class so that the read and the increment of the counter cannot
	 * interleave between threads.
	 */
	private static synchronized int newPacketizerId()
	{
		return nextPacketizerId++;
	}

	public void init(String streamName, String extension, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		this.streamName = streamName;
		this.extension = extension;
		this.appInstance = appInstance;
		this.item = item;
		// With no item, the properties stay the empty set created with the field.
		if (item != null)
			WMSProperties.cloneProperties(item.getProperties(), properties);
		// Setting up counts as activity, so lastTouch holds the init time rather than 0.
		touch(System.currentTimeMillis());
	}

	public abstract void internalStartStream(IMediaStream stream);

	public abstract void internalResetStream(IMediaStream stream);

	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);

	public void startStream(IMediaStream stream)
	{
		internalStartStream(stream);
	}

	public void resetStream(IMediaStream stream)
	{
		internalResetStream(stream);
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The only gate on shutdown: from then on, packets never reach internalHandlePacket.
		if (!isShutdown)
			internalHandlePacket(stream, packet);
	}

	public void shutdown()
	{
		isShutdown = true;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getContextStr()
	{
		// With no instance the result is just the stream name, e.g. "myStream"; otherwise it is
		// the instance's context string, a slash and the name.
		return (appInstance == null ? "" : appInstance.getContextStr() + "/") + streamName;
	}

	public void touch(long time)
	{
		lastTouch = time;
	}

	public int getLiveStreamPacketizerId()
	{
		return liveStreamPacketizerId;
	}

	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}

	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}
}
