package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

/**
 * An HTTP streamer of a virtual host: it says which request paths it handles and serves them (request type 3 is
 * the idle tick of a connection, given every getIdleFrequency() milliseconds).
 */
public interface IHTTPStreamerAdapter
{
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);

	public void setVHost(IVHost vhost);

	public void setProperties(WMSProperties properties);

	public void init();

	public String getAdapterName();

	public boolean canHandle(String path);

	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);

	public int getIdleFrequency();

	public void shutdownSession(IHTTPStreamerSession httpSession);
}
