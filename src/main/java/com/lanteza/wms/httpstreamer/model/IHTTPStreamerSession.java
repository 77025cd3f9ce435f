package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

/**
 * A player of an HTTP streamer: it lives across the player's requests (found again by its session id), plays one
 * stream of an application instance and times out when its requests stop.
 */
public interface IHTTPStreamerSession
{
	public String getSessionId();

	public void setSessionId(String sessionId);

	public void setVHost(IVHost vhost);

	public IApplicationInstance getAppInstance();

	public void setAppInstance(IApplicationInstance appInstance);

	public void setHTTPStreamerAdapter(HTTPStreamerAdapterBase httpStreamerAdapter);

	/**
	 * Gets the protocol of the session (0 Smooth Streaming, 1 Cupertino, 2 San Jose)
	 */
	public int getSessionProtocol();

	public Object getLock();

	public void setSessionTimeout(int sessionTimeout);

	public void setTimeoutSession(boolean timeoutSession);

	/**
	 * Marks the session used at the time given (milliseconds)
	 */
	public void touch(long curTimeMillis);

	public boolean isActive();

	public void setActive(boolean active);

	public boolean isValidated();

	public boolean isAcceptSession();

	public void setIpAddress(String ipAddress);

	public void setServerIp(String serverIp);

	public void setServerPort(int serverPort);

	public void setUri(String uri);

	public void setQueryStr(String queryStr);

	public void setReferrer(String referrer);

	public void setUserAgent(String userAgent);

	public void setCookieStr(String cookieStr);

	public String getStreamName();

	public void setStreamName(String streamName);

	public void setStreamExt(String streamExt);

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer);

	/**
	 * Gets the session type (1 live, 2 video on demand)
	 */
	public int getSessionType();

	public void setSessionType(int sessionType);

	public IMediaStream getStream();

	public void setStream(IMediaStream stream);

	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName);

	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts);

	public void putFileInfo(String streamName, HTTPStreamerFileInfo fileInfo);

	/**
	 * Adds a stream domain string (vhost:application/appInstance/stream) the session may play
	 */
	public void addStreamDomainStr(String streamDomainStr);

	/**
	 * Adds the streams (names in the session's application instance) the session may play
	 */
	public void addStreamDomainStrs(List<String> streamNames);

	public boolean isValidStreamDomainStr(String streamDomainStr);

	/**
	 * Starts the repeaters of the streams the session plays from another server
	 */
	public void lockRepeaterStreams(List<String> streamNames, String liveStreamPacketizer, String liveStreamRepeater, String streamType);

	/**
	 * Whether the play of the session was logged already; marks it logged
	 */
	public boolean checkAndSetPlayLogged();

	public ConnectionHolder getConnectionHolder();

	public IOPerformanceCounter getIOPerformanceCounter();

	/**
	 * Puts the session's values (vhost, application, client ip, session id) into the log values
	 */
	public void updateLoggingValues();

	public void clearLoggingValues();

	/**
	 * Whether the session timed out at the time given (milliseconds)
	 */
	public boolean isTimedOut(long curTimeMillis);

	/**
	 * Ends the session: its adapter lets the connection go, its stream is shut down
	 */
	public void shutdown();
}
