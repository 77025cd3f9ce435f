/*
 * Builds a running instance from its application's settings. The constructor reads the content
 * folder, the packetizer and streamer names and the RTP idle period once, then creates the stream
 * map, file mapper and media caster map, each given this instance. HTTP streamer contexts are
 * created lazily by class name from the virtual host's streamer list, only for names this instance
 * enables, and then cached. The context map and the two session lists are each locked on the
 * collection itself.
 */
package com.lanteza.wms.application;

import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A running instance of an application. Its settings come from the application's: streamStoragePath (content
 * folder), liveStreamPacketizers and httpStreamers (comma separated names), rtpIdleFrequency (ms).
 */
public class ApplicationInstance implements IApplicationInstance
{
	protected String name = null;
	protected Application application = null;
	/**
	 * These three property sets are filled from the application's settings in the constructor,
	 * each through its own cloneProperties call.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	protected String streamStoragePath = null;
	/**
	 * The trimmed raw text is kept so getLiveStreamPacketizerList returns it as given, beside the
	 * split list used for lookups.
	 */
	protected String liveStreamPacketizerList = "";
	protected List<String> liveStreamPacketizers = new ArrayList<String>();
	protected List<String> httpStreamers = new ArrayList<String>();
	/**
	 * The value 75 is the fallback passed to getPropertyInt when the setting is absent.
	 */
	protected int rtpIdleFrequency = 75;
	protected MediaStreamMap streams = null;
	protected StreamFileMapper streamFileMapper = null;
	protected ConnectionCounter connectionCounter = new ConnectionCounter();
	protected ModuleFunctions modFunctions = new ModuleFunctions();
	protected MediaCasterStreamMap mediaCasterStreams = null;
	protected Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	protected List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	protected List<RTPSession> rtpSessions = new ArrayList<RTPSession>();

	public ApplicationInstance(Application application, String name)
	{
		this.application = application;
		this.name = name;
		// The application's properties must be available before any instance is made.
		WMSProperties appProperties = application.getProperties();
		WMSProperties.cloneProperties(appProperties, properties);
		WMSProperties.cloneProperties(appProperties, streamProperties);
		WMSProperties.cloneProperties(appProperties, httpStreamerProperties);
		// A missing streamStoragePath falls back to the relative folder name content.
		this.streamStoragePath = appProperties.getPropertyStr("streamStoragePath", "content");
		this.liveStreamPacketizerList = appProperties.getPropertyStr("liveStreamPacketizers", "").trim();
		this.liveStreamPacketizers = splitNames(liveStreamPacketizerList);
		// Unlike the packetizer names, the raw streamer text is not kept, only its split names.
		this.httpStreamers = splitNames(appProperties.getPropertyStr("httpStreamers", ""));
		this.rtpIdleFrequency = appProperties.getPropertyInt("rtpIdleFrequency", rtpIdleFrequency);
		// These objects are created after every setting field is assigned. They receive this
		// instance before the constructor has returned.
		this.streams = new MediaStreamMap(this);
		this.streamFileMapper = new StreamFileMapper(this);
		this.mediaCasterStreams = new MediaCasterStreamMap(this);
	}

	protected static List<String> splitNames(String names)
	{
		List<String> list = new ArrayList<String>();
		// Parts are trimmed and empty parts dropped, so " a, ,b " gives [a, b]; duplicates stay. A
		// null argument throws NullPointerException.
		for (String name : names.split(","))
		{
			if (name.trim().length() > 0)
				list.add(name.trim());
		}
		return list;
	}

	public String getName()
	{
		return name;
	}

	public IApplication getApplication()
	{
		return application;
	}

	public IVHost getVHost()
	{
		return application.getVHost();
	}

	public String getContextStr()
	{
		// For example, application vod with instance _definst_ gives vod/_definst_.
		return application.getName() + "/" + name;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}

	public String getStreamStoragePath()
	{
		return streamStoragePath;
	}

	public StreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}

	public boolean containsLiveStreamPacketizer(String name)
	{
		// Matching is exact and case-sensitive against the trimmed names, and null never matches.
		return name != null && liveStreamPacketizers.contains(name);
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public LiveStreamPacketizerItem getLiveStreamPacketizerItem(String name)
	{
		// Packetizers not enabled for this instance give null even when the virtual host defines
		// them.
		return containsLiveStreamPacketizer(name) ? application.getVHost().getLiveStreamPacketizerItem(name) : null;
	}

	public boolean containsHTTPStreamer(String name)
	{
		return name != null && httpStreamers.contains(name);
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean create)
	{
		// The lookup and creation share the map's lock, so concurrent callers for one name get the
		// same context.
		synchronized(httpStreamerContexts)
		{
			IHTTPStreamerApplicationContext appContext = httpStreamerContexts.get(name);
			// This returns the cached context, or null when none exists and either create is false
			// or the streamer is not enabled here.
			if (appContext != null || !create || !containsHTTPStreamer(name))
				return appContext;

			// The result is null when the virtual host has no such streamer or the streamer has no
			// context class name.
			HTTPStreamerItem streamerItem = application.getVHost().getHTTPStreamerContext().getHTTPStreamerItem(name);
			if (streamerItem == null || streamerItem.getApplicationContextClass() == null)
				return null;
			try
			{
				// The class is loaded by name and built with its no-argument constructor. Any
				// failure, including a failed cast, is logged and gives null, and nothing is
				// cached, so a later call tries again.
				appContext = (IHTTPStreamerApplicationContext)Class.forName(streamerItem.getApplicationContextClass()).getDeclaredConstructor().newInstance();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.getHTTPStreamerApplicationContext[" + getContextStr() + "]: " + name + ": " + e.toString());
				return null;
			}
			// init runs before the context is cached, so callers waiting on the lock never get an
			// uninitialized context. If init throws, nothing is cached.
			appContext.init(this, streamerItem);
			httpStreamerContexts.put(name, appContext);
			return appContext;
		}
	}

	/**
	 * Resolves the alias of a stream name for playback: this server has no alias lists, a name stands for itself
	 */
	public String internalResolvePlayAlias(String name, IHTTPStreamerSession httpSession)
	{
		return name;
	}

	public void addHTTPStreamerSession(IHTTPStreamerSession httpSession)
	{
		synchronized(httpStreamerSessions)
		{
			// The check and the add share the lock, and contains uses equals, so an equal session
			// is not added twice.
			if (!httpStreamerSessions.contains(httpSession))
				httpStreamerSessions.add(httpSession);
		}
	}

	public void removeHTTPStreamerSession(IHTTPStreamerSession httpSession)
	{
		synchronized(httpStreamerSessions)
		{
			// Removing a session that is not in the list does nothing.
			httpStreamerSessions.remove(httpSession);
		}
	}

	/**
	 * A player's stream is shut down: the HTTP sessions playing it leave the application instance
	 */
	public void removePlayStreamByName(IMediaStream stream)
	{
		synchronized(httpStreamerSessions)
		{
			Iterator<IHTTPStreamerSession> iter = httpStreamerSessions.iterator();
			while (iter.hasNext())
			{
				// Sessions match the stream by identity, not by name, and the iterator's remove
				// lets the list shrink during the walk.
				if (iter.next().getStream() == stream)
					iter.remove();
			}
		}
	}

	public void addRTPSession(RTPSession rtpSession)
	{
		synchronized(rtpSessions)
		{
			// As with HTTP sessions, equal RTP sessions are added only once, with the check and
			// add under one lock.
			if (!rtpSessions.contains(rtpSession))
				rtpSessions.add(rtpSession);
		}
	}

	public void removeRTPSession(RTPSession rtpSession)
	{
		synchronized(rtpSessions)
		{
			// Removing a session that is not in the list does nothing.
			rtpSessions.remove(rtpSession);
		}
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ModuleFunctions getModFunctions()
	{
		return modFunctions;
	}

	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}
}
