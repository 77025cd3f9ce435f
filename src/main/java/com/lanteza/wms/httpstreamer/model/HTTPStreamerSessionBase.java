/*
 * Holds the state of one player of an HTTP streamer: its vhost and application instance, request
 * details, timeout clock, the stream names it may play and the repeater streams it keeps running.
 * touch and isTimedOut share the lock object, and the session counts as timed out only when
 * timeoutSession is set. lockRepeaterStreams starts a repeat through the adapter and then acquires
 * its media caster. shutdown lets the adapter close the session, marks the session inactive,
 * releases those casters, removes it from the application instance and shuts down a MediaStream.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The session of a player of an HTTP streamer.
 */
public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	/**
	 * Values of sessionProtocol. The field starts at SMOOTHSTREAMING, and this class offers only a
	 * getter for it.
	 */
	public static final int SESSIONPROTOCOL_SMOOTHSTREAMING = 0;
	public static final int SESSIONPROTOCOL_CUPERTINOSTREAMING = 1;
	public static final int SESSIONPROTOCOL_SANJOSESTREAMING = 2;

	protected String sessionId = null;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	protected HTTPStreamerAdapterBase httpStreamerAdapter = null;
	protected int sessionProtocol = SESSIONPROTOCOL_SMOOTHSTREAMING;
	/**
	 * Guards lastTouch only. The synchronized methods use this object's own monitor, which is a
	 * different one, so holding one does not exclude the other.
	 */
	protected Object lock = new Object();
	/**
	 * In milliseconds, compared strictly. Example: with lastTouch 1000 and timeout 30000, the
	 * session is not timed out at 31000 but is at 31001.
	 */
	protected int sessionTimeout = 0;
	protected boolean timeoutSession = false;
	/**
	 * Set at construction, so a session that is never touched is timed from its creation.
	 */
	protected long lastTouch = System.currentTimeMillis();
	protected boolean active = true;
	protected boolean validated = false;
	protected boolean acceptSession = true;
	protected boolean playLogged = false;
	protected String ipAddress = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String queryStr = null;
	protected String referrer = null;
	protected String userAgent = null;
	protected String cookieStr = null;
	protected String streamName = null;
	protected String streamExt = null;
	protected String liveStreamingPacketizer = null;
	protected int sessionType = 0;
	protected IMediaStream stream = null;
	/**
	 * Keyed by stream name and guarded by this object's monitor.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNameParts = new HashMap<String, HTTPStreamerStreamNameParts>();
	protected Map<String, HTTPStreamerFileInfo> fileInfos = new HashMap<String, HTTPStreamerFileInfo>();
	/**
	 * Entries take the form "vhostName:contextStr/streamName", as built by addStreamDomainStrs;
	 * isValidStreamDomainStr needs an exact match.
	 */
	protected Set<String> streamDomainStrs = new HashSet<String>();
	/**
	 * Names whose repeat this session already started, so each is started and locked once.
	 */
	protected Set<String> repeaterStreams = new HashSet<String>();
	protected HTTPStreamerMediaCasterStreamLock repeaterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(this);
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

	public HTTPStreamerSessionBase()
	{
		// Marks the holder, which was built with this session, as an HTTP connection.
		connectionHolder.setConnectionType(ConnectionHolder.TYPE_HTTP);
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public void setHTTPStreamerAdapter(HTTPStreamerAdapterBase httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		this.sessionTimeout = sessionTimeout;
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		this.timeoutSession = timeoutSession;
	}

	public void touch(long curTimeMillis)
	{
		synchronized(lock)
		{
			lastTouch = curTimeMillis;
		}
	}

	public boolean isTimedOut(long curTimeMillis)
	{
		synchronized(lock)
		{
			return timeoutSession && curTimeMillis - lastTouch > sessionTimeout;
		}
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isValidated()
	{
		return validated;
	}

	public void setValidated(boolean validated)
	{
		this.validated = validated;
	}

	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public synchronized HTTPStreamerStreamNameParts getStreamNameParts(String streamName)
	{
		return streamNameParts.get(streamName);
	}

	public synchronized void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts parts)
	{
		streamNameParts.put(streamName, parts);
	}

	public synchronized void putFileInfo(String streamName, HTTPStreamerFileInfo fileInfo)
	{
		fileInfos.put(streamName, fileInfo);
	}

	public synchronized void addStreamDomainStr(String streamDomainStr)
	{
		streamDomainStrs.add(streamDomainStr);
	}

	/**
	 * Reads appInstance at call time, so setAppInstance must come first; with no application
	 * instance set, nothing is added.
	 */
	public void addStreamDomainStrs(List<String> streamNames)
	{
		if (streamNames == null || appInstance == null)
			return;
		for (String name : streamNames)
			addStreamDomainStr(appInstance.getVHost().getName() + ":" + appInstance.getContextStr() + "/" + name);
	}

	public synchronized boolean isValidStreamDomainStr(String streamDomainStr)
	{
		return streamDomainStrs.contains(streamDomainStr);
	}

	/**
	 * Does nothing until both the adapter and the application instance are set.
	 */
	public void lockRepeaterStreams(List<String> streamNames, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		if (streamNames == null || httpStreamerAdapter == null || appInstance == null)
			return;
		for (String name : streamNames)
		{
			synchronized(this)
			{
				// Only the set update is synchronized, so when two calls bring the same name, only
				// the first goes on to start it. The name is recorded before the repeat starts, so
				// a later call with that name does nothing even if this one throws.
				if (!repeaterStreams.add(name))
					continue;
			}
			// the media caster of the stream goes by its name on the origin, as the manifest request started it
			String repeaterName = httpStreamerAdapter.getRepeaterName(appInstance, name);
			// Starting comes first so that a running media caster exists for the lock, which does
			// nothing when it finds none.
			httpStreamerAdapter.startLiveStreamRepeat(appInstance, repeaterName, liveStreamPacketizer, liveStreamRepeater, streamType);
			repeaterStreamLock.lockRepeaterStreams(repeaterName, appInstance, liveStreamPacketizer, liveStreamRepeater, streamType);
		}
	}

	/**
	 * Returns the previous value and sets it in one step: the first caller gets false and every
	 * later caller gets true.
	 */
	public synchronized boolean checkAndSetPlayLogged()
	{
		boolean wasLogged = playLogged;
		playLogged = true;
		return wasLogged;
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void updateLoggingValues()
	{
		if (vhost != null)
			WMSLoggerFactory.putGlobalLogValue("x-vhost", vhost.getName());
		if (appInstance != null)
		{
			WMSLoggerFactory.putGlobalLogValue("x-app", appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue("x-appinst", appInstance.getName());
		}
		if (ipAddress != null)
			WMSLoggerFactory.putGlobalLogValue("c-ip", ipAddress);
		if (sessionId != null)
			WMSLoggerFactory.putGlobalLogValue("x-sessionid", sessionId);
	}

	/**
	 * Removes all five keys whether or not updateLoggingValues set them.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue("x-vhost");
		WMSLoggerFactory.removeGlobalLogValue("x-app");
		WMSLoggerFactory.removeGlobalLogValue("x-appinst");
		WMSLoggerFactory.removeGlobalLogValue("c-ip");
		WMSLoggerFactory.removeGlobalLogValue("x-sessionid");
	}

	public void shutdown()
	{
		try
		{
			// Adapter exceptions are logged and swallowed so that the remaining steps still run.
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error("HTTPStreamerSessionBase.shutdown[" + sessionId + "]: " + e.toString());
		}
		setActive(false);
		// Without an application instance, no caster is released and the session stays registered.
		if (appInstance != null)
		{
			repeaterStreamLock.unlockRepeaterStreams(appInstance);
			appInstance.removeHTTPStreamerSession(this);
		}
		// Only a MediaStream is shut down; any other IMediaStream is left as it is.
		if (stream instanceof MediaStream)
			((MediaStream)stream).shutdown();
	}
}
