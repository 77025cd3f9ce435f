package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Cuts the packets of a published stream into what an HTTP streaming format serves (chunks, fragments).
 */
public interface ILiveStreamPacketizer
{
	public void init(String streamName, String extension, IApplicationInstance appInstance, LiveStreamPacketizerItem item);

	public void startStream(IMediaStream stream);

	public void resetStream(IMediaStream stream);

	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public void shutdown();

	public int getLiveStreamPacketizerId();

	public boolean isRepeaterEdge();

	public void setRepeaterEdge(boolean isRepeaterEdge);
}
