package com.lanteza.wms.application;

import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

/**
 * A running instance of an application (e.g. vod/_definst_): its streams, content folder, settings, live stream
 * packetizers, HTTP streamers and sessions.
 */
public interface IApplicationInstance
{
	public String getName();

	public IApplication getApplication();

	public IVHost getVHost();

	/**
	 * Gets the context string application/appInstance
	 */
	public String getContextStr();

	public MediaStreamMap getStreams();

	public WMSProperties getProperties();

	public WMSProperties getStreamProperties();

	public WMSProperties getHTTPStreamerProperties();

	/**
	 * Gets the content folder of the application instance
	 */
	public String getStreamStoragePath();

	public StreamFileMapper getStreamFileMapper();

	public boolean containsLiveStreamPacketizer(String name);

	/**
	 * Gets the comma separated names of the live stream packetizers of the application instance
	 */
	public String getLiveStreamPacketizerList();

	public LiveStreamPacketizerItem getLiveStreamPacketizerItem(String name);

	public boolean containsHTTPStreamer(String name);

	/**
	 * Gets the context of an HTTP streamer (by its name) in this application instance, making it when create is true
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean create);

	public void addHTTPStreamerSession(IHTTPStreamerSession httpSession);

	public void removeHTTPStreamerSession(IHTTPStreamerSession httpSession);

	public void removePlayStreamByName(IMediaStream stream);

	public void addRTPSession(RTPSession rtpSession);

	public void removeRTPSession(RTPSession rtpSession);

	public int getRTPIdleFrequency();

	public ConnectionCounter getConnectionCounter();

	public ModuleFunctions getModFunctions();

	public MediaCasterStreamMap getMediaCasterStreams();
}
