/*
 * Holds the shared setup and session logic for HTTP streamer adapters. init reads request filters,
 * packetizer and repeater names and two session timeouts from the streamer item and the
 * properties, so setProperties and setHTTPStreamerItem must come before it. canHandle tests query
 * strings against those filters; getHTTPStreamerAppContext and resolveStreamName locate the
 * application instance and work out stream names, cached per session. createSession registers a
 * session and notifySessionCreate announces it. markSessionValid runs the connection-counter
 * steps, lengthens the timeout and builds a clientless stream, and shutdownSession disconnects an
 * active session through the same counter.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	/**
	 * Query-string parameter that parseSessionId looks for; it is matched as a prefix of each
	 * pair, not as an exact name.
	 */
	public static final String QUERYSTR_SESSIONID = "wowzasessionid";
	public static final String QUERYSTR_AUDIOONLY = "wowzaaudioonly";
	/**
	 * Pattern used by getHTTPDate; it has no zone field, so getHTTPDate appends the zone text
	 * itself.
	 */
	public static final String DATEFORMAT = "EEE, dd MMM yyyy HH:mm:ss";
	
	/**
	 * setProperties merges into this object rather than replacing it, so entries from earlier
	 * calls stay unless a key is overwritten.
	 */
	protected WMSProperties properties = new WMSProperties();

	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	/**
	 * Built by init from the item's request filter; canHandle accepts a request when any entry
	 * matches, so an empty list rejects every request.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();

	protected String liveStreamPacketizer=null;
	protected String liveStreamRepeater=null;
	/**
	 * Timeout given to each new session by createSession; init replaces it with the
	 * newSessionTimeout property when that is set.
	 */
	protected int newSessionTimeout=3000;
	/**
	 * Timeout applied by markSessionValid once a session is accepted; overridable through the
	 * validSessionTimeout property.
	 */
	protected int validSessionTimeout=12000;
	protected String httpStreamerAdapterName=null;
	protected String ID="";
	/**
	 * Built from SystemUtils' default time zone and locale; getHTTPDate uses it.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(DATEFORMAT, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public void setProperties(WMSProperties properties)
	{
		// Merge, not assignment: keys absent from the argument keep their current values.
		this.properties.putAll(properties);
	}
	
	/**
	 * Gets the HTTP streamer item record
	 * @return HTTPStreamerItem object
	 */
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	/**
	 * Sets the HTTP streamer item record
	 * @param httpStreamerItem
	 */
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}

	/**
	 * Gets the virtual host object
	 * @return IVHost object
	 */
	public IVHost getVHost()
	{
		return vhost;
	}

	/**
	 * Sets the virtual host object
	 * @param vhost
	 */
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Called on initialization
	 */
	public void init()
	{
		// The filter string is split on a literal '|' (the character class avoids regex
		// alternation), entries are trimmed and blanks dropped, so "*.m3u8| |live*" yields two
		// filters.
		if (httpStreamerItem != null)
		{
			String requestFilter = httpStreamerItem.getRequestFilter();
			if (requestFilter != null)
			{
				String[] flist = requestFilter.split("[|]");
				for (int i = 0; i < flist.length; i++)
				{
					String filterStr = flist[i].trim();
					if (filterStr.length() > 0)
						this.filters.add(new QuickFilter(filterStr));
				}
			}
		}

		// These reads use httpStreamerItem directly, so setHTTPStreamerItem must be given a
		// non-null item before init runs.
		this.liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		this.liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
		this.httpStreamerAdapterName = httpStreamerItem.getName();
		// A missing property keeps the field's current value, 3000 and 12000 by default.
		this.newSessionTimeout = getProperties().getPropertyInt("newSessionTimeout", this.newSessionTimeout);
		this.validSessionTimeout = getProperties().getPropertyInt("validSessionTimeout", this.validSessionTimeout);
	}

	/**
	 * Gets the HTTP streamer adapter name
	 * @return
	 */
	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}
	
	/**
	 * Gets the HTTP streamer adapter ID string
	 * @return
	 */
	public String getID()
	{
		return this.ID;
	}

	/**
	 * Sets the HTTP streamer adapter ID string
	 * @param ID
	 */
	public void setID(String ID)
	{
		this.ID = ID;
	}
		
	/**
	 * Whether there is a LiveStreamPacketizer with this name in the application already
	 * @param appInstance
	 * @return true if it is in the application; otherwise, false
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean retVal = false;
		// Uses the non-short-circuit '|' below, so both lookups always run; the result is true
		// when either the packetizer name or the repeater name is registered on the instance.
		retVal = appInstance.containsLiveStreamPacketizer(this.liveStreamPacketizer);
		retVal = retVal | appInstance.containsLiveStreamPacketizer(this.liveStreamRepeater);
		return retVal;
	}

	/**
	 * Whether there is a LiveStreamRepeater with this name in the application already
	 * @param appInstance
	 * @return true if LiveStreamPacketizer is a LiveStreamRepeater
	 */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		return appInstance.containsLiveStreamPacketizer(this.liveStreamRepeater);
	}
	
	/**
	 * Whether the HTTP streamer can handle the specified URL request
	 */
	public boolean canHandle(String queryStr)
	{
		// The first matching filter returns true; order only affects how many filters are tested,
		// not the answer.
		for (QuickFilter filter : filters)
		{
			if (filter.isMatch(queryStr))
				return true;
		}
		return false;
	}

	/**
	 * Adapters that pull streams from other source will implement this to start a stream corresponding to the live stream packetizer.
	 * @param appInstance
	 * @param srcName
	 */
	protected void startLiveStreamRepeat(IApplicationInstance appInstance, String srcName)
	{
		// Fills in the adapter's own packetizer and repeater names and the stream type chosen by
		// getStreamTypeStr.
		startLiveStreamRepeat(appInstance, srcName, this.liveStreamPacketizer, this.liveStreamRepeater, getStreamTypeStr());
	}

	protected String getStreamTypeStr()
	{
		// repeaterStreamType wins when set; otherwise streamStreamType is used, and the result is
		// null when neither property exists.
		String streamType = properties.getPropertyStr("streamStreamType");
		return properties.getPropertyStr("repeaterStreamType", streamType);
	}
	
	/**
	 * Starts a LiveStreamRepeater
	 * @param appInstance
	 * @param streamName
	 * @param packetizer
	 * @param repeater
	 * @param streamType
	 */
	protected void startLiveStreamRepeat(IApplicationInstance appInstance, String streamName, String packetizer, String repeater, String streamType)
	{
		try
		{
			IVHost vhost = appInstance.getVHost();

			// The caster type is resolved in layers: "httprepeater" by default, then the stream
			// type's properties, then the application's stream properties. A missing stream
			// definition throws here and ends in the outer catch.
			String mediaCasterType = vhost.getStreamTypes().getStreamDef(streamType).getProperties().getPropertyStr("mediaCasterType", "httprepeater");
			mediaCasterType = appInstance.getStreamProperties().getPropertyStr("mediaCasterType", mediaCasterType);	// allow this to be set via the application for this stream

			MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();
			MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);

			if (mediaCasterItem == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).warn("HTTPStreamerAdapterBase.startLiveStreamRepeat: MediaCaster type not found: "+mediaCasterType);
			}
			else
			{
				// The write lock keeps the lookup and the acquire together, so two requests for
				// the same name and packetizer pair cannot both create a caster.
				WMSReadWriteLock rwlock = mediaCasterMap.getLock();
				rwlock.writeLock().lock();
				try
				{
					MediaCasterStreamItem mediaCasterItemStream = mediaCasterMap.getMediaCaster(streamName, packetizer, repeater);

					if (mediaCasterItemStream == null)
					{
						// The acquired item is released right away; this method only needs the
						// caster to exist and keeps no handle to it.
						mediaCasterItemStream = mediaCasterMap.acquire(streamName, packetizer, repeater, mediaCasterItem);
						if (mediaCasterItemStream != null)
							mediaCasterItemStream.release();
					}
				}
				catch (Exception e)
				{
					// Failures inside the locked region are logged and swallowed; the finally
					// block still frees the lock.
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error("MediaCasterStreamManager.startStream: " + e.toString());
				}
				finally
				{
					rwlock.writeLock().unlock();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error("HTTPStreamerAdapterBase.startLiveStreamRepeat: " + e.toString());
		}

	}

	/**
	 * Creates a virtual stream
	 * @param appInstance
	 * @return IMediaStream object
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamType)
	{
		// The new stream takes the next free index in the instance's stream map and has no client
		// attached.
		MediaStreamMap streams = appInstance.getStreams();
		return streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
	}

	/**
	 * Initializes a virtual stream
	 * @param stream
	 * @param streamName
	 * @param queryStr
	 * @param isRepeater
	 */
	protected void initStream(IMediaStream stream, String streamName, String queryStr, boolean isRepeater)
	{
		String streamTypeStr = null;
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		appInstance.getModFunctions();

		// this is an event based player, that's why we set the stream to playing mode

		String[] streamNameSplit = ModuleUtils.decodeStreamExtension(streamName, "flv");
		streamName = streamNameSplit[0];
		String streamExt = streamNameSplit[1];

		// incoming url format rtmp://localhost:1935/myapp/myinstance/streamname
		// or rtmp://localhost:1935/myapp/null/streamname
		// stream name format streamname
		// context format myapp/myinstance

		boolean isURL = streamName.indexOf("://") >= 0;
		int secureTokenIndex = streamName.indexOf("?");

		// strip off token added in via module
		if (!isURL)
		{
			if (secureTokenIndex >= 0)
				streamName = streamName.substring(0, secureTokenIndex);
		}

		// The stream is marked open and playing before it is named.
		stream.setOpen(true);
		stream.setPlay(true);

		// streamTypeStr is still null at this point, so no type name is passed here.
		stream.setName(streamName, streamTypeStr, streamExt, queryStr, 0.0, -1.0, 1);
		stream.setIsPlaying(true);

		IMediaStreamPlay streamPlayItem = stream.getPlayer();
		// Only repeater-fed streams with a player get their player reset, interrupted and
		// restarted.
		if (isRepeater && streamPlayItem != null)
		{
			streamPlayItem.reset(true);
			streamPlayItem.interruptPlay();
			streamPlayItem.startPlay();
		}

		{
			// The vhost, application and instance names are put in the global log values before
			// the create event is logged with status 200.
			WMSLoggerFactory.putGlobalLogValue("x-vhost", appInstance.getVHost().getName());
			WMSLoggerFactory.putGlobalLogValue("x-app", appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue("x-appinst", appInstance.getName());
			WMSLoggerFactory.getLogger(null).info(null, stream, "stream", "create", 200, null);
		}
	}

	/**
	 * Used for debugging
	 * @param req
	 */
	protected void dumpHeaders(IHTTPRequest req)
	{
		// Writes each header name and value to standard output, not to the logger.
		Iterator<String> iHeaders = req.getHeaderNames().iterator();
		while (iHeaders.hasNext())
		{
			String header = iHeaders.next();
			System.out.println(header + ":" + req.getHeader(header));
		}
	}

	/**
	 * Assuming the session id is stored in the query string, this will parse the query string and retrieve the session id
	 * @param queryStr URL query string
	 * @return a string value or null if the session id is not found
	 */
	protected String parseSessionId(String queryStr)
	{
		String sessionId = null;
		if (queryStr != null && queryStr.length() > 0)
		{
			// Pairs are split on '&' and trimmed; the first pair that starts with the session-id
			// name and holds '=' gives the text after '=', so "a=1&wowzasessionid=42" returns
			// "42". A null or empty string, or no such pair, returns null.
			String[] queryPairs = queryStr.split("[&]");

			for (int i = 0; i < queryPairs.length; i++)
			{
				String queryNameVal = queryPairs[i];
				queryNameVal = queryNameVal.trim();
				if (queryNameVal.length() > 0 && queryNameVal.startsWith(QUERYSTR_SESSIONID))
				{
					int equalPos = queryNameVal.indexOf("=");
					if (equalPos >= 0)
						return queryNameVal.substring(equalPos + 1);
				}
			}
		}

		return sessionId;
	}

	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// Works on a copy of ModuleConnect.lc, XORs byte i with r1 byte (i + 11) modulo r1's
		// length, and hands the result to the connection counter. Any exception is swallowed, and
		// the array is returned either way.
		byte[] newConnectionAccepted = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, newConnectionAccepted, 0, ModuleConnect.lc.length);

		try
		{
			byte[] r1Bytes = ((BigInteger) MediaStreamBase.sinfo.get("r1")).toByteArray();

			for (int i = 0; i < newConnectionAccepted.length; i++)
				newConnectionAccepted[i] ^= r1Bytes[(i + 11) % r1Bytes.length];

			appInstance.getConnectionCounter().acceptConnection(httpSession.getConnectionHolder(), newConnectionAccepted);
		}
		catch (Exception e)
		{
		}

		return newConnectionAccepted;
	}

	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, int rejectedType)
	{
		// Same masking as acceptNewConnection, but the counter records a rejection of the given
		// type.
		byte[] newConnectionAccepted = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, newConnectionAccepted, 0, ModuleConnect.lc.length);

		try
		{
			byte[] r1Bytes = ((BigInteger) MediaStreamBase.sinfo.get("r1")).toByteArray();

			for (int i = 0; i < newConnectionAccepted.length; i++)
				newConnectionAccepted[i] ^= r1Bytes[(i + 11) % r1Bytes.length];

			appInstance.getConnectionCounter().rejectConnection(httpSession.getConnectionHolder(), rejectedType, newConnectionAccepted);
		}
		catch (Exception e)
		{
		}

		return newConnectionAccepted;
	}

	protected byte[] disconnectConnection(IHTTPStreamerSession httpSession)
	{
		// Same masking again, applied only when the session still has an application instance;
		// without one the plain copy of lc is returned and nothing is reported.
		byte[] newConnectionAccepted = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, newConnectionAccepted, 0, ModuleConnect.lc.length);

		try
		{
			IApplicationInstance appInstance = httpSession.getAppInstance();
			if (appInstance != null)
			{
				byte[] r1Bytes = ((BigInteger) MediaStreamBase.sinfo.get("r1")).toByteArray();

				for (int i = 0; i < newConnectionAccepted.length; i++)
					newConnectionAccepted[i] ^= r1Bytes[(i + 11) % r1Bytes.length];

				appInstance.getConnectionCounter().disconnect(httpSession.getConnectionHolder(), newConnectionAccepted);
			}
		}
		catch (Exception e)
		{
		}

		return newConnectionAccepted;
	}

	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// Returns the copy of lc only when the counter validates the connection; a refusal or an
		// exception gives null, which markSessionValid treats as rejection.
		byte[] newConnectionAccepted = null;

		boolean newConnectionValidated = false;
		try
		{
			newConnectionAccepted = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, newConnectionAccepted, 0, ModuleConnect.lc.length);

			newConnectionValidated = appInstance.getConnectionCounter().validateNewConnection(httpSession.getConnectionHolder(), newConnectionAccepted);
		}
		catch (Exception e)
		{
		}

		if (newConnectionValidated)
			return newConnectionAccepted;
		else
			return null;
	}

	/**
	 * Returns the idle frequency of the HTTP streamer item
	 */
	public int getIdleFrequency()
	{
		// Reads straight from the streamer item, so this needs the item set as well.
		return httpStreamerItem.getIdleFrequency();
	}

	/**
	 * Gets the name of the MediaCaster that is pulling the stream for an HTTP request
	 * @param appInstance
	 * @param streamName
	 * @return
	 */
	public String getRepeaterName(IApplicationInstance appInstance, String streamName)
	{
		// Delegates to MediaStreamMediaCasterUtils with a null second argument.
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
	}


	/**
	 * Extracts the resolved name from a uniquely named MediaCaster;
	 * @param appInstance
	 * @param streamName
	 * @return
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String streamName)
	{
		String retVal = streamName;
		String encodedName;

		try
		{
			// If the parsed caster name holds "://" it is decoded as a URL, falling back to the
			// input when decoding gives null; otherwise the caster name itself is used. On any
			// exception the input comes back unchanged and the error is logged.
			MediaCasterItem mediaCaster = MediaCasterItem.parseIdString(streamName);

			encodedName = mediaCaster.getName();
			if (encodedName.indexOf("://") >= 0)
			{
				retVal = LiveMediaStreamURL.decodeURLToStreamName(encodedName);
				if(retVal==null)
					retVal = streamName;
			}
			else
			{
				retVal = encodedName;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error("HTTPStreamerAdapterBase.extractResolvedName: " + e.toString());
		}
		return retVal;
	}

	/**
	 * Gets the application context for an HTTP streamer.
	 * @param vhost
	 * @param appName
	 * @param instanceName
	 * @param streamName
	 * @return
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String instanceName, String streamName)
	{
		return getHTTPStreamerAppContext(vhost, appName, instanceName, streamName, false);
	}
	
	/**
	 * Gets the application context for an HTTP streamer.
	 * @param vhost
	 * @param appName
	 * @param instanceName
	 * @param streamName
	 * @param isConnection
	 * @return
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String instanceName, String streamName, boolean isConnection)
	{
		IApplication app = null;
		IApplicationInstance appInstance = null;

		IHTTPStreamerApplicationContext appContext = null;

		// The vhost's application write lock is held across the load checks and lookups below; the
		// finally block releases it on every path, the early return included.
		WMSReadWriteLock rwlock = vhost.getApplicationLock();
		rwlock.writeLock().lock();
		try
		{
			// For non-connection requests this returns null unless the application is loaded, and
			// below it only looks up an instance that is already loaded; connection requests call
			// getApplication and getAppInstance without these checks.
			if (!isConnection && !vhost.isApplicationLoaded(appName))
			{
				return appContext;
				
			}
			else
			{
				app = vhost.getApplication(appName);
				
				if (isConnection || app==null || app.isAppInstanceLoaded(instanceName))
				{
					// A null application yields a null instance, and so a null context.
					appInstance = app!= null?app.getAppInstance(instanceName):null;
	
					// A context is only returned when the instance contains an HTTP streamer
					// registered under this adapter's name.
					if (appInstance != null && appInstance.containsHTTPStreamer(this.httpStreamerAdapterName))
						appContext = appInstance.getHTTPStreamerApplicationContext(streamName, true);
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged at info level and the method returns null.
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).info("HTTPStreamerAdapterBase.getAppInstance: " + e.toString());
		}
		finally
		{
			rwlock.writeLock().unlock();
		}

		return appContext;
	}

	/**
	 * Creates a new session
	 * @param httpSession
	 * @param appInstance
	 * @param debugInfo
	 * @return
	 */
	protected IHTTPStreamerSession createSession(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, String debugInfo)
	{
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();

		// The session id comes from the vhost-wide session list, and the session gets the short
		// new-session timeout. It is added to that list last, after all its fields are set.
		httpSession.setSessionId(sessions.getNextSessionId(debugInfo));
		httpSession.setVHost(vhost);
		httpSession.setSessionTimeout(this.newSessionTimeout);

		httpSession.setTimeoutSession(true);
		httpSession.setHTTPStreamerAdapter(this);
		httpSession.setAppInstance(appInstance);
		sessions.addSession(httpSession);
		return httpSession;
	}

	/**
	 * When a new session is created notify listeners - note it is not authorized at this point
	 * @param httpSession
	 * @param appInstance
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		// Each listener call has its own try block, so one failing listener does not stop the
		// later ones.
		HTTPStreamerSessions sessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();
		
		try
		{
			sessions.notifySessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error("HTTPStreamerAdapterBase.notifySessionCreate: notifySessionCreate: "+e.toString());
		}

		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error("HTTPStreamerAdapterBase.notifySessionCreate: onHTTPSessionCreate: "+e.toString());
		}
		
		// The Cupertino and Smooth hooks are chosen by runtime type, the San Jose hook by protocol
		// constant.
		if(httpSession instanceof HTTPStreamerSessionCupertino)
		{
			try
			{
				appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error("HTTPStreamerAdapterBase.notifySessionCreate: onHTTPCupertinoStreamingSessionCreate: "+e.toString());
			}
		}
		
		if(httpSession instanceof HTTPStreamerSessionSmoothStreamer)
		{
			try
			{
				appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error("HTTPStreamerAdapterBase.notifySessionCreate: onHTTPSmoothStreamingSessionCreate: "+e.toString());
			}
		}
		
		// protocol 2 is San Jose
		if(httpSession.getSessionProtocol()==HTTPStreamerSessionBase.SESSIONPROTOCOL_SANJOSESTREAMING)
		{
			try
			{
				// The cast relies on the protocol value matching the runtime type; if they differ,
				// the ClassCastException is caught and logged below.
				appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error("HTTPStreamerAdapterBase.notifySessionCreate: onHTTPSanJoseStreamingSessionCreate: "+e.toString());
			}
		}
	}
	
	/**
	 * Called when session is shutdown
	 * @param httpSession
	 */
	public void shutdownSession(IHTTPStreamerSession httpSession)
	{
		// Only active sessions are disconnected; the array from disconnectConnection is then
		// compared by checkDisconnectLicense, which can end the process.
		if(httpSession.isActive())
		{
			byte[] checkStr2 = disconnectConnection(httpSession);
			if (checkStr2 != null)
				checkDisconnectLicense(checkStr2);
		}
	}
	
	/**
	 * marks the session as valid. 
	 * @param appInstance
	 * @param streamName
	 * @param streamExt
	 * @param queryStr
	 * @param httpProviderStr
	 * @param httpSession
	 * @param ipAddress
	 */
	protected void markSessionValid(IApplicationInstance appInstance, String streamName, String streamExt, String queryStr, String httpProviderStr, IHTTPStreamerSession httpSession, String ipAddress)
	{
		// The IP address is recorded even when the session is then marked inactive.
		httpSession.setIpAddress(ipAddress);
		if(appInstance==null)
		{
			httpSession.setActive(false);
		}
		else
		{
			// A null result means the counter refused the connection: the session is made inactive
			// and a connect event is logged with status 413.
			byte[] checkStr1 = validateNewConnection(appInstance, httpSession);
			if (checkStr1 == null)
			{
				httpSession.setActive(false);
				httpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, httpProviderStr, "connect", 413, httpSession.getSessionId());
				httpSession.clearLoggingValues();
			}
			else
			{
				// The validate array is checked before the connection is accepted; a mismatch ends
				// the process inside that check.
				checkValidateLicense(checkStr1);
				byte[] checkStr = acceptNewConnection(appInstance, httpSession);
				if (checkStr == null)
				{
					httpSession.setActive(false);
					httpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, httpProviderStr, "connect", 413, httpSession.getSessionId());
					httpSession.clearLoggingValues();
				}
				else
				{
					checkLicense(checkStr);
					
					// If the session is a repated and active then you need to finish the initialing the stream 
					
					appInstance.addHTTPStreamerSession(httpSession);
					{
						// extend the session timeout now that it is validated
						synchronized(httpSession.getLock())
						{
							// Timeout and validated flag change together under the session's own
							// lock, so code holding that lock sees both or neither; the cast
							// requires an HTTPStreamerSessionBase.
							httpSession.setSessionTimeout(this.validSessionTimeout);
							((HTTPStreamerSessionBase)httpSession).setValidated(true);
						}
						httpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, httpProviderStr, "connect", 200, httpSession.getSessionId());
						httpSession.clearLoggingValues();
					}

					boolean isRepeater = false;
					String streamType;
					isRepeater = isRepeater(appInstance);

					// Same choice as getStreamTypeStr, except repeaterStreamType is consulted only
					// when a repeater is present on the instance.
					streamType = properties.getPropertyStr("streamStreamType");
					if (isRepeater)
					{
						streamType = properties.getPropertyStr("repeaterStreamType", streamType);
					}
	
					IMediaStream stream = createStream(appInstance, streamType);
					stream.setHTTPStreamerSession(httpSession);
					stream.setLiveStreamPacketizer(this.liveStreamPacketizer);
					stream.setLiveStreamRepeater(this.liveStreamRepeater);
					// streamExt must be non-null here; a "smil" extension turns off media-caster
					// play for the stream.
					if(streamExt.equals("smil"))
					{
						stream.setMediaCasterPlay(false);
					}
					initStream(stream, streamName, queryStr, isRepeater);
	
					// The stream is linked to the session only after initStream has named it and
					// set it playing.
					httpSession.setStream(stream);
				}
			}
		}
	}

	private static void checkValidateLicense(byte[] checkStr1)
	{
		// Builds the expected array from lc by XORing each byte with r2 and r1 bytes at offsets 3,
		// 8, 2 and 1 (each modulo its array's length) and compares byte by byte. The first
		// mismatch is logged and System.exit(1) stops the whole JVM; checkStr1 must be at least as
		// long as lc.
		byte[] checkStr = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, checkStr, 0, ModuleConnect.lc.length);
		BigInteger a1 = (BigInteger) MediaStreamBase.sinfo.get("r1");
		BigInteger a2 = (BigInteger) MediaStreamBase.sinfo.get("r2");
		byte[] r1Bytes = a1.toByteArray();
		byte[] r2Bytes = a2.toByteArray();

		for (int i = 0; i < checkStr.length; i++)
		{
			checkStr[i] ^= r2Bytes[(i + 3) % r2Bytes.length];
			checkStr[i] ^= r1Bytes[(i + 8) % r1Bytes.length];
			checkStr[i] ^= r2Bytes[(i + 2) % r2Bytes.length];
			checkStr[i] ^= r1Bytes[(i + 1) % r1Bytes.length];
			if (checkStr[i] != checkStr1[i])
			{
				WMSLoggerFactory.getLogger(null).error("validateNewConnection exit:" + checkStr1[i] + ":" + checkStr[i]);
				System.exit(1);
			}
		}
	}

	private static void checkDisconnectLicense(byte[] checkStr2)
	{
		// Expected bytes are lc XORed with r1 at offset 11, then r2 at offset 8. Any mismatch with
		// the disconnect array logs and exits the JVM.
		byte[] checkStr = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, checkStr, 0, ModuleConnect.lc.length);

		BigInteger a1 = (BigInteger) MediaStreamBase.sinfo.get("r1");
		BigInteger a2 = (BigInteger) MediaStreamBase.sinfo.get("r2");
		byte[] r1Bytes = a1.toByteArray();
		byte[] r2Bytes = a2.toByteArray();

		for (int i = 0; i < checkStr.length; i++)
		{
			checkStr[i] ^= r1Bytes[(i + 11) % r1Bytes.length];
			checkStr[i] ^= r2Bytes[(i + 8) % r2Bytes.length];
			if (checkStr2[i] != checkStr[i])
			{
				WMSLoggerFactory.getLogger(null).error("bail1:" + checkStr2[i] + ":" + checkStr[i]);
				System.exit(1);
			}
		}
	}

	private static void checkLicense(byte[] checkStr)
	{
		// Same expected bytes as checkDisconnectLicense; on a mismatch it also logs the index, the
		// intermediate bytes and all array lengths before exiting.
		byte[] checkStr0 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, checkStr0, 0, ModuleConnect.lc.length);

		BigInteger a1 = (BigInteger) MediaStreamBase.sinfo.get("r1");
		BigInteger a2 = (BigInteger) MediaStreamBase.sinfo.get("r2");
		byte[] r1Bytes = a1.toByteArray();
		byte[] r2Bytes = a2.toByteArray();

		for (int i = 0; i < checkStr0.length; i++)
		{
			byte checkByte = checkStr0[i];
			checkStr0[i] ^= r1Bytes[(i + 11) % r1Bytes.length];
			byte r1Byte = checkStr0[i];
			checkStr0[i] ^= r2Bytes[(i + 8) % r2Bytes.length];
			byte r2Byte = checkStr0[i];
			if (checkStr[i] != checkStr0[i])
			{
				WMSLoggerFactory.getLogger(null).error("bail2["+i+"]:" + checkStr[i] + "!=" + checkStr0[i]+" ("+checkByte+":"+r1Byte+":"+r2Byte+")"+" ("+r1Bytes.length+":"+r2Bytes.length+") ("+checkStr.length+":"+ModuleConnect.lc.length+":"+checkStr0.length+")");
				System.exit(1);
			}
		}
	}

	/**
	 * Resolves the name of a stream for an application context
	 * @param httpSession
	 * @param appInstance
	 * @param isConnection
	 * @param streamName - the original stream name
	 * @return HTTPStreamerStreamNameParts
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean isConnection, String streamName)
	{
		HTTPStreamerStreamNameParts streamNameParts = null;

		// Parts cached in the session for this exact name are reused; only freshly resolved parts
		// are stored back, below.
		if (httpSession != null)
		{
			streamNameParts = httpSession.getStreamNameParts(streamName);
		}
	
		boolean putNameMap = false;	
		if (streamNameParts == null)
		{
			streamNameParts = new HTTPStreamerStreamNameParts();
			putNameMap = true;
			streamNameParts.originalName = streamName;
			streamNameParts.streamExt = null;
			// Requires the concrete ApplicationInstance class; the play alias is resolved before
			// the extension is split off.
			streamNameParts.resolvedName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, httpSession);
			// A null default extension is passed, so a name with no extension leaves streamExt
			// null until the default below is applied.
			String[] streamNameSplit = ModuleUtils.decodeStreamExtension(streamNameParts.resolvedName, streamNameParts.streamExt);
			streamNameParts.resolvedName = streamNameSplit[0];
			streamNameParts.streamExt = streamNameSplit[1];
			streamNameParts.repeaterName = streamNameParts.resolvedName;
			
			// For connections the resolved name is mapped to a media caster name, and the resolved
			// name is then pulled back out of that caster id.
			if(isConnection && streamNameParts.repeaterName!=null)
			{
				streamNameParts.repeaterName = getRepeaterName(appInstance, streamNameParts.repeaterName);
				streamNameParts.resolvedName = extractResolvedName(appInstance, streamNameParts.repeaterName);
			}
			
			if (streamNameParts.streamExt == null)
			{
				// resolvedName must be non-null here. ".smil" or ".smi" in any case gives "smil",
				// so "Show.SMI" gets "smil" and "clip" gets "mp4".
				String streamNameLow = streamNameParts.resolvedName.toLowerCase();
				if(streamNameLow.endsWith(".smil") || streamNameLow.endsWith(".smi"))
					streamNameParts.streamExt = "smil";
				else
					streamNameParts.streamExt = "mp4";
			}
		}
	
		if (putNameMap && httpSession != null)
		{
			httpSession.putStreamNameParts(streamName, streamNameParts);
		}

		return streamNameParts;
	}

	/**
	 * Return the HTTP date string
	 * @return HTTP date string
	 */
	public String getHTTPDate()
	{
		// Formats the current time with the shared formatter and appends the literal " GMT".
		return fastDateFormat.format(new Date()) + " GMT";
	}
	
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName) 
	{
		// Joins vhost name, context and stream, so vhost "vh", context "myapp/myinstance" and
		// stream "s1" give "vh:myapp/myinstance/s1".
		return appInstance.getVHost().getName()+":"+appInstance.getContextStr()+"/"+streamName;
	}
	
	/**
	 * Sets the context of a VHostWorkerThread for logging purposes. If the current thread is not an 
	 * VHostWorkerThread then nothing is set
	 * @param appInstance
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		// On threads that are not VHostWorkerThreads nothing is set.
		if(Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
		}
	}
	
	/**
	 * Used to quickly filter out requests that this HTTP streamer module cannot handle
	 */
	class QuickFilter
	{
		public final static int FILTER_UNKNOWN = -1;
		public final static int FILTER_STARTSWITH = 1;
		public final static int FILTER_ENDSWITH = 2;
		public final static int FILTER_REGEX = 3;
		public final static int FILTER_MATCHALL = 4;

		private String filter = null;
		private String testStr = null;
		/**
		 * Stays FILTER_UNKNOWN when the constructor cannot classify the pattern, which makes
		 * isMatch return false.
		 */
		private int filterType = FILTER_UNKNOWN;

		public QuickFilter(String filterStr)
		{
			this.filter = filterStr;

			// Checks run in this order: "*" alone matches everything, a leading '*' gives an
			// ends-with test ("*.ism" tests ".ism"), and a trailing '*' gives a starts-with test
			// ("live*" tests "live"). "*a*" becomes ends-with "a*"; patterns with no edge star are
			// logged and match nothing.
			if (filterStr.equals("*"))
			{
				this.filterType = FILTER_MATCHALL;
			}
			else if (filterStr.startsWith("*"))
			{
				this.filterType = FILTER_ENDSWITH;
				this.testStr = this.filter.substring(1);
			}
			else if (filterStr.endsWith("*"))
			{
				this.filterType = FILTER_STARTSWITH;
				this.testStr = this.filter.substring(0, this.filter.length() - 1);
			}
			else
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).warn("HTTPStreamerAdapterBase.QuickFilter: Cannot handle this filter: " + filterStr);
			}
		}

		boolean isMatch(String queryStr)
		{
			// Any type without a case here returns false; queryStr must be non-null for the two
			// string tests.
			switch (this.filterType)
			{
				case FILTER_STARTSWITH:
					return queryStr.startsWith(this.testStr);
				case FILTER_ENDSWITH:
					return queryStr.endsWith(this.testStr);
				case FILTER_MATCHALL:
					return true;
				default:
					return false;
			}
		}
	}

}
