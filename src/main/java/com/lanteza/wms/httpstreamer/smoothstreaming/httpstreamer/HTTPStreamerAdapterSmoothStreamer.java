/*
 * Serves Smooth Streaming HTTP traffic that arrives through the server's RTMP request layer:
 * manifests, media fragments (.ismv) and the client access policy XML. service and serviceMsg
 * route each request by URI suffix to onManifest, onISMVData or onClientAccessPolicy. The manifest
 * and fragment handlers resolve the application context and stream name, find or create an HTTP
 * streamer session, validate it, and then answer from a VOD index or from live packetizers. When
 * live data is not ready yet, the request is parked on the connection's RtmpSessionInfo; a later
 * service call with message type 3 replays it until requestTimeout expires. Those same type 3
 * calls also close idle or stalled connections and keep registered sessions alive.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTPCrossdomainHandler;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Static switch shared by all instances; when true, canHandle, onManifest and onISMVData print
	 * extra diagnostics.
	 */
	public static boolean doDebug = false;
	
	/**
	 * Milliseconds a cached policy string stays in use before onClientAccessPolicy rereads the
	 * file on the next request.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	
	/**
	 * Path template; init may replace it from the "clientAccessPolicyPath" property, and
	 * getClientAccessPolicyFile expands its ${...} variables once against the vhost.
	 */
	protected String clientAccessPolicyPath = "${com.lanteza.wms.context.VHostConfigHome}/conf/clientaccesspolicy.xml";
	/**
	 * Set after the first expansion so the path, which is overwritten in place, is not expanded a
	 * second time.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time in ms of the last read attempt; -1 until a read happens, and the null cache forces the
	 * first read anyway.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached policy XML; stays null until a read of an existing file succeeds.
	 */
	protected String clientAccessPolicyStr = null;

	/**
	 * Captured once in init from the logger's debug state, so later changes to the logger level
	 * are not seen here.
	 */
	protected boolean debugLog = false;
	/**
	 * Maximum ms a parked request may wait, measured from its creation time, before service drops
	 * it with 404.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle ms after which a connection that sent "Connection: close" is closed once nothing is
	 * queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Used twice: the idle ms before a keep-alive connection with an empty queue is closed, and
	 * the ms a non-empty write backlog may stay unchanged before the socket counts as hung.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	// debug
	private Map<String, DebugSession> debugRequests = null;
	/**
	 * Prints the tracked requests about once per second.
	 */
	private DebugThread debugThread = null;
	
	/**
	 * Reads two entries from MediaStreamBase.sinfo and runs a check over them; a failed check or
	 * any exception along the way (missing entry, wrong type) becomes a LicensingException, so the
	 * adapter cannot be created.
	 */
	public HTTPStreamerAdapterSmoothStreamer() throws LicensingException
	{
		try 
		{
			String s = (String)MediaStreamBase.sinfo.get("s");
			if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("k")).toByteArray(), s).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(116))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		} catch (Exception e) {
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		
		// The dump thread is started only when the tracking map exists.
		if (debugRequests != null)
			debugThread.start();
	}
	
	@Override
	public void init()
	{
		// Base initialisation runs first; each property read below falls back to the field's
		// current value, so the initialisers act as defaults.
		super.init();
		clientAccessPolicyPath = properties.getPropertyStr("clientAccessPolicyPath",clientAccessPolicyPath);
	
		requestTimeout = getProperties().getPropertyInt("requestTimeout", requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt("tcpTimeToLive", tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt("tcpKeepAliveTimeout", tcpKeepAliveTimeout);
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}
	
	@Override
	public boolean canHandle(String pathInfo)
	{
		// The query string is stripped so base matching sees only the path, e.g.
		// "/live/Manifest?x=1" is checked as "/live/Manifest".
		int qPos = pathInfo.indexOf("?");
		if (qPos>=0)
			pathInfo = pathInfo.substring(0,qPos);
		boolean result = super.canHandle(pathInfo);
		if (doDebug)
			WMSLoggerFactory.getLogger(null).info("HTTPStreamerAdapterSmoothStreamer.canHandle["+pathInfo+"]: "+result);
		return result;
	}
	
	/**
	 * Builds one line per tracked request in the form "session:request:type" and prints the
	 * result; it locks debugRequests so onISMVData cannot change the maps during iteration.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer status = new StringBuffer();
		status.append("dumpDebugRequests:\n");
		
		synchronized(debugRequests)
		{
			for(String sessionId : debugRequests.keySet())
			{
				DebugSession s = debugRequests.get(sessionId);
				if (s == null)
					continue;
				
				for(String requestId : s.debugRequests.keySet())
				{
					DebugRequest r = s.debugRequests.get(requestId);
					status.append("  "+sessionId+":"+requestId+":"+r.type+"\n");
				}
			}
		}
		
		if (status.length()>0)
			System.out.println(status.toString());
	}
	
	/**
	 * One tracked fragment request; type holds the fragment type from the URL (onISMVData treats 8
	 * as audio and 9 as video).
	 */
	class DebugRequest
	{
		int type = 0;
		String requestId = null;
	}
	
	/**
	 * Tracked requests of one client session, keyed by request id.
	 */
	class DebugSession
	{
		Map<String, DebugRequest> debugRequests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}
	
	/**
	 * Loops forever, dumping roughly every 1000 ms; an exception is printed and the loop
	 * continues.
	 */
	class DebugThread extends Thread
	{
		public void run()
		{
			System.out.println("DebugThread.start");
			
			while(true)
			{
				try
				{
					dumpDebugRequests();
					Thread.currentThread().sleep(1000);
				}
				catch(Exception e)
				{
					System.out.println("DebugThread: "+e.toString());
				}
			}
			
		}	
	}

	/**
	 * Entry point for each message on the connection. A type 3 message is treated as a
	 * housekeeping pass: it retries a parked request if there is one, and otherwise checks idle
	 * and hung-socket timeouts. Any other type is handled as a new request.
	 */
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		// One timestamp is used for every timeout check and touch in this call, so they all
		// compare against the same instant.
		long st=System.currentTimeMillis();
		if (requestMessage.getType()==3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");
			// The pending slot is cleared before the replay; if the replay parks itself again,
			// isPendingRequest becomes true below.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			
			if (pendingRequest!=null)
			{
				serviceMsg(st, session, pendingRequest, responseMessage);
				
				if (rtmpSessionInfo.isPendingRequest())
				{
					// The age counts from the request's original creation, not from the last
					// retry; e.g. created at 1000, now 13500, with the 12000 default gives 12500 >
					// 12000, so the request is dropped.
					if (st-pendingRequest.getCreateTime()>requestTimeout)
					{
						WMSLoggerFactory.getLogger(null).warn("HTTPStreamerAdapterSmoothStreamer.service: Request timeout: "+requestTimeout);
						// Clearing the slot stops further retries; the 404 becomes the final
						// answer.
						rtmpSessionInfo.getAndClearPendingRequest();
						responseMessage.setResponseCode(404);
					}
				}
			}
			else
			{
				// Time since the last read or write on this connection.
				long timeSinceLastMessage = st-session.getLastIoTime();
				
				// Bytes already queued on the session but not yet written to the socket.
				long bytesToWrite = session.getScheduledWriteBytes();
				boolean sessionClosed = false;
				if (bytesToWrite <= 0)
				{
					// An empty queue resets the hung-socket tracker, so a later backlog starts a
					// fresh measurement.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						// nothing queued and the client asked to close: drop the connection once idle
						if (timeSinceLastMessage>=tcpTimeToLive)
							session.close();
					}
					else
					{
						// With keep-alive, an idle connection stays open for tcpKeepAliveTimeout
						// (5000 ms by default) before it is closed; sessionClosed then skips the
						// touch below.
						if (timeSinceLastMessage>=tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
				}
				else
				{
					// check for hung socket
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// Only a backlog that is non-zero and identical across passes counts toward a
					// hang; e.g. 4096 bytes queued at t=0 and still 4096 at t=5200 gives 5200 >
					// 5000, so the connection is closed.
					if (lastBytesToWriteBytes==-1 || lastBytesToWriteBytes!=bytesToWrite)
					{
						// bytes changed or not initialized yet, update and wait for next interval
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(st);
					}
					else
					{
						if (st-lastBytesToWriteTimecode>tcpKeepAliveTimeout)
						{
							// no bytes written and too much time has passed
							session.close();
							sessionClosed = true;
						}
					}
				}
				
				// Touching every HTTP streamer session on this connection keeps them from expiring
				// while the connection is open and not stalled.
				if (!sessionClosed)
				{
					Set<IHTTPStreamerSession> sessions = rtmpSessionInfo.getHTTPSession();
					for(IHTTPStreamerSession s : sessions)
						s.touch(st);
				}
			}
		}
		else
			serviceMsg(st, session, requestMessage, responseMessage);
	}
	
	/**
	 * Strips the query, wraps the RTMP request and response in HTTP views, records the Connection
	 * header for the idle logic in service, and dispatches by suffix. A URI that matches no suffix
	 * gets no response code here. Exceptions are logged and not rethrown.
	 */
	public void serviceMsg(long st, IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");

			String uri = requestMessage.getPath();
			int qPos = uri.indexOf("?");
			if (qPos>=0)
				uri = uri.substring(0,qPos);

			HTTPStreamerRequest request = new HTTPStreamerRequest(requestMessage);
			HTTPStreamerResponse response = new HTTPStreamerResponse(responseMessage);
			
			IVHost vhost = requestMessage.getVHost();
			
			// A missing header leaves closeOnIdle false, so the connection is treated as
			// keep-alive.
			String res = request.getHeader("connection");
			boolean closeOnIdle = false;
			if (res!=null && res.equalsIgnoreCase("close"))
				closeOnIdle = true;
			// Written on every request, so the most recent request on the connection decides how
			// idle handling works.
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
				
			// Suffixes are tested in this order: "Manifest", then ".ismv", then
			// "clientaccesspolicy.xml".
			if (uri.endsWith("Manifest"))
			{
				onManifest(st, session, vhost, request, response);
			}
			else if (uri.endsWith(".ismv"))
				onISMVData(st, session, vhost, request, response);
			else if (uri.endsWith("clientaccesspolicy.xml"))
				onClientAccessPolicy(st, session, vhost, request, response);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error("HTTPStreamerAdapterSmoothStreaming.service: "+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Expands the path lazily once a vhost is known, supplying the vhost name and home path as
	 * variables. While vhost is null it returns the unexpanded path and tries again on the next
	 * call.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved && vhost != null)
		{
			Map<String, String> contextStr = new HashMap<String, String>();
			contextStr.put("com.lanteza.wms.context.VHost", vhost.getName());
			contextStr.put("com.lanteza.wms.context.VHostConfigHome", vhost.getHomePath());
			// The template is replaced by its expansion, so the resolved flag is what prevents a
			// second expansion.
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, contextStr);
			clientAccessPolicyResolved = true;
		}
		
		return new File(clientAccessPolicyPath);
	}
	
	/**
	 * Serves the policy file from a cache that is refreshed when it is empty or older than 5000
	 * ms. A missing file leaves both the cache and the timestamp unchanged, so each later request
	 * checks the file again. A null or empty cache answers 404.
	 */
	public void onClientAccessPolicy(long st, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			if (clientAccessPolicyStr == null || (st-lastClientAccessPolicyRead)>CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File f = getClientAccessPolicyFile();
				if (f.exists())
				{
					BufferedReader bufferedReader = null;
					try
					{
						StringBuffer xmlSB = new StringBuffer();
						// FileReader decodes with the platform default charset.
						bufferedReader = new BufferedReader(new FileReader(f));
						String line = null;
						// Every line, including the last, gets "\n", so line endings are
						// normalised and a trailing newline is always present.
						while ((line = bufferedReader.readLine()) != null)
							xmlSB.append(line+"\n");
						clientAccessPolicyStr = xmlSB.toString();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).error("HTTPStreamerAdapterSmoothStreamer.onClientAccessPolicy: "+f.getPath()+": "+e.toString());
					}
					finally
					{
						if (bufferedReader != null)
						{
							try
							{
								bufferedReader.close();
							}
							catch(Exception eio)
							{					
							}
						}						
					}
					
					// Set even when the read failed partway through, so the old cached string
					// keeps being served for another 5000 ms before the next attempt.
					lastClientAccessPolicyRead = st;
				}
			}
			
			// A null or zero-length cache counts as not found.
			boolean foundFile = true;
			
			if (clientAccessPolicyStr == null)
				foundFile = false;
			else if (clientAccessPolicyStr.length() == 0)
				foundFile = false;
			
			try
			{
				if (foundFile)
				{
					resp.setHeader("Content-Type", "text/xml");
					// getBytes encodes with the platform default charset.
					resp.getOutputStream().write(clientAccessPolicyStr.getBytes());
				}
				else
				{
					resp.setResponseCode(404);
				}
				
			}
			catch(Exception e)
			{
				// Write failures are logged here, so the outer handler only sees errors from the
				// read phase.
				WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error("HTTPCrossdomainHandler.onClientAccessPolicy: "+e.toString());
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error("HTTPStreamerAdapterSmoothStreaming.onClientAccessPolicy: "+e.toString());
			e.printStackTrace();
		}

	}
	
	/**
	 * Builds a session from request headers and registers it through the base createSession. The
	 * session id may be null (manifest path) or the id taken from a fragment URL.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest req, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionSmoothStreamer();
		httpSession.setReferrer(req.getHeader("referrer"));
		String host = req.getHeader("host");
		// Port defaults to 80 when the Host header carries no port or an unparsable one.
		int port=80;
		if (host != null)
		{
			int colon = host.indexOf(":");
			if (colon>=0)
			{
				try
				{
					// "example:8080" yields host "example" and port 8080; "example:abc" keeps port
					// 80 but still trims the host to "example".
					port = Integer.parseInt(host.substring(colon+1));
				}
				catch (Exception e)
				{
					
				}
				host = host.substring(0,colon);
			}
		}
		httpSession.setServerIp(host);
		httpSession.setServerPort(port);
		
		String uri = req.getHeader("context");
		String queryStr = null;
		if (uri != null)
		{
			uri = HTTPStreamerUtils.urlDecode(uri);
			
			int qPos = uri.indexOf("?");
			// The query is split off only when "?" is past position 0; a context of "?a=b" is kept
			// whole as the uri.
			if (qPos > 0)
			{
				queryStr = uri.substring(qPos + 1);
				uri = uri.substring(0, qPos);
			}
		}
		httpSession.setUri(uri);
		httpSession.setQueryStr(queryStr);
		
		httpSession.setUserAgent(req.getHeader("user-agent"));
		httpSession.setCookieStr(req.getHeader("cookie"));
		httpSession.addStreamDomainStr(streamDomainStr);
					
		// Registration happens after every field is set, so the base sees a fully populated
		// session.
		createSession(httpSession, appInstance, sessionId);
		
		return httpSession;
	}
	
	/**
	 * Answers a manifest request. Every failure path leaves the labelled block with
	 * handlingFinished false, and the tail then either parks the request (isPendingRequest) or
	 * answers 404. Live streams are checked for a ready packetizer with enough buffered duration
	 * before a session is created. The manifest body comes from the VOD index string or is
	 * assembled from live packetizer XML pieces, and {sessionid} is then filled in.
	 */
	public void onManifest(long st, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean handlingFinished = false;
		boolean isPendingRequest = false;
		
		// The connection's shared state, used to register the session and to park the request.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");

		handling:
		try
		{
			String contextStr = req.getHeader("context");
			if (contextStr != null)
			{
				contextStr = HTTPStreamerUtils.urlDecode(contextStr);
				if (doDebug)
					System.out.println("onManifest: "+contextStr);
		
				SmoothStreamingURL url = new SmoothStreamingURL(contextStr,true);
				if (url != null)
				{
					String appName = url.getAppName();
					String appInstanceName = url.getAppInstanceName();
					String streamName = url.getStreamName();
					String queryString = url.getQueryStr();
					HTTPUtils.splitQueryStr(queryString);
					
					// This call passes true as an extra argument that the fragment handler does
					// not pass.
					IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost,appName,appInstanceName,getAdapterName(),true);
					if (httpStreamerAppContext == null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreamer.onManifest: Application context not loaded ["+contextStr+"]: "+appName+"/"+appInstanceName);
					}
					else
					{
						// Null when the context is another type; the minimum start duration then
						// falls back to 10000 ms.
						HTTPStreamerApplicationContextSmoothStreamer applicationContextSS =  (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)?(HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext:null;
	
						IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
	
						setThreadContext(appInstance);
						
						String streamDomainStr = getStreamDomainStr(appInstance, streamName);

						boolean liveStream = isLive(appInstance);
						boolean liveStreamRepeater = isRepeater(appInstance);

						// An unresolved name skips all handling and ends in 404.
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(null, appInstance, liveStreamRepeater, streamName);
						if (streamNameParts.resolvedName != null)
						{
							ILiveStreamPacketizer liveStreamPacketizer = null;
							SmoothStreamingLivePlaylist livePlaylist = null;
							boolean hasSmil = false;
							// Repeater applications look packetizers up under the repeater name
							// first; after a wake-up the lookup is retried under the packetizer
							// name.
							String packetizerStr = liveStreamRepeater?this.liveStreamRepeater:this.liveStreamPacketizer;
							
							if (liveStream)
							{
								MediaStreamMap streams = appInstance.getStreams();
				
								// A "smil" extension means a multi-bitrate playlist; anything else
								// is treated as one live stream.
								hasSmil = streamNameParts.streamExt.equals("smil");

								// A value of 0 or less disables the buffered-duration check.
								int minPlaylistStartDuration = applicationContextSS!=null?applicationContextSS.getMinPlaylistStartDuration():10000;

								if (hasSmil)
								{
									// A playlist that cannot be parsed ends in 404.
									livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpStreamerAppContext,streamNameParts.resolvedName,streamNameParts.streamExt);
									if (livePlaylist == null)
									{
										WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreaming.onManifest: Playlist cound not be parsed: "+contextStr);
										break handling;
									}
									
									boolean livePlaylistWouldNotStart = false;
									
									// lookup playlist's live packetizers
									int itemInx = 0;
									// Only the first entry (itemInx 1) can block the start;
									// missing later entries are tolerated, and an entry whose name
									// does not resolve ends the loop early.
									Iterator<String> keys = livePlaylist.getBitrates().iterator();
									while(keys.hasNext())
									{
										itemInx++;
										String key = keys.next();
										SmoothStreamingLivePlaylistEntry item = livePlaylist.get(key);
										HTTPStreamerStreamNameParts itemStreamNameParts = resolveStreamName(null, appInstance, liveStreamRepeater, item.getStreamName());
										if (itemStreamNameParts.resolvedName == null)
											break;
										liveStreamPacketizer = streams.getLiveStreamPacketizer(itemStreamNameParts.resolvedName, packetizerStr, false);
										if (liveStreamPacketizer == null && liveStreamRepeater)
										{
											// Wake up the repeater
											startLiveStreamRepeat(appInstance, itemStreamNameParts.repeaterName);
											liveStreamPacketizer = streams.getLiveStreamPacketizer(itemStreamNameParts.resolvedName, this.liveStreamPacketizer, false);
										}
										
										// Verify each item in the playlist is available
										if (liveStreamPacketizer == null)
										{
											// if this is the first item in the list, the packetizer is required
											if (itemInx == 1)
											{
												// A missing first entry makes the repeater path wait
												// for the stream to appear; otherwise it ends in 404
												// after the warning.
												livePlaylistWouldNotStart = true;
												
												// in repeater mode, it's ok for the packetizer to not be ready yet
												if (liveStreamRepeater)
													isPendingRequest = true;
												else
													WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreaming.onManifest: LiveStreamPacketizer not found ["+itemStreamNameParts.resolvedName+"]: "+this.liveStreamPacketizer);
											}
										}
										else if (!(liveStreamPacketizer instanceof LiveStreamPacketizerSmoothStreaming))
										{
											WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreaming.onManifest: LiveStreamPacketizer wrong type ["+itemStreamNameParts.resolvedName+"]: "+this.liveStreamPacketizer);
										}
										else if (minPlaylistStartDuration>0 && itemInx == 1)
										{
											// verify the playlist's minimum duration is available before starting
											if (((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getPlaylistDuration() < minPlaylistStartDuration)
											{
												// E.g. 6000 ms buffered against a 10000 ms minimum
												// parks the request until more has been packetized.
												livePlaylistWouldNotStart = true;
												isPendingRequest = true;
											}
										}
									}
									
									if (livePlaylistWouldNotStart)
										break handling;
								}
								else
								{
									// lookup packetizer for the stream name
									liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, packetizerStr, false);
									if (liveStreamPacketizer == null)
									{
										if (liveStreamRepeater)
										{
											// Wake up the repeater
											startLiveStreamRepeat(appInstance, streamNameParts.repeaterName);
											// Retry under the plain packetizer name after asking
											// the repeater to start.
											liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
										}
									}
									
									// A repeater may still be connecting, so it waits; a plain
									// live stream without a packetizer ends in 404.
									if (liveStreamPacketizer == null)
									{
										if (liveStreamRepeater)
										{
											isPendingRequest = true;
											break handling;
										}
										else
										{
											WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreaming.onManifest: LiveStreamPacketizer not found ["+contextStr+"]: "+this.liveStreamPacketizer);
											break handling;
										}
									}

									if (!(liveStreamPacketizer instanceof LiveStreamPacketizerSmoothStreaming))
									{
										WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreaming.onManifest: LiveStreamPacketizer wrong type ["+contextStr+"]: "+this.liveStreamPacketizer);
										break handling;
									}
									
									// Same minimum-duration rule as the playlist case, applied to
									// this stream.
									if (minPlaylistStartDuration>0)
									{
										// verify stream reached minimum duration before proceeding
										if (((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getPlaylistDuration() < minPlaylistStartDuration)
										{
											isPendingRequest = true;
											break handling;
										}
									}
								}
							}
							
							IHTTPStreamerSession httpStreamerSession = null;
							boolean isNewSession = false;
							
							if (httpStreamerSession == null)
							{
								isNewSession = true;
								// Every manifest request creates a new session with a null session
								// id.
								httpStreamerSession = createSession(req, appInstance, null, streamDomainStr);
							}
							
							if (isNewSession)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);
							}
	
							if (httpStreamerSession == null)
							{
								// should never get here
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreamer.onManifest: Should not get here ["+contextStr+"]: "+appName+"/"+appInstanceName);
								break handling;
							}
		
							// Registering on the connection lets service's housekeeping touch this
							// session.
							rtmpSessionInfo.addHTTPSession(httpStreamerSession);
							
							// Validation runs once per session; session type 1 marks live and 2
							// marks VOD.
							if (!httpStreamerSession.isValidated())
							{
								httpStreamerSession.setLiveStreamingPacketizer(this.liveStreamPacketizer);
								markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryString, "smoothstreaming", httpStreamerSession, req.getRemoteAddr());
								httpStreamerSession.setSessionType(liveStream ? 1 : 2);
							}
								
							// Listeners are notified only after validation has been attempted.
							if (isNewSession)
								notifySessionCreate(httpStreamerSession, appInstance);
								
							// A rejected session or a stream outside the session's allowed domains
							// gets 403 and is marked finished, so it is neither parked nor given a
							// 404.
							if (!httpStreamerSession.isAcceptSession())
							{
								resp.setResponseCode(403);
								handlingFinished = true;
							}
							else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr))
							{
								resp.setResponseCode(403);
								handlingFinished = true;
							}
							else
							{
								httpStreamerSession.touch(st);
							
								// The parsed playlist is stored on the session so onISMVData can
								// map fragment bitrates to streams without parsing it again.
								if (hasSmil)
									((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).setLivePlaylist(livePlaylist);
								
								// An inactive session writes nothing and leaves handlingFinished
								// false, which ends in 404.
								if (httpStreamerSession.isActive())
								{
									String result = "";
									
									boolean replaceSessionId = true;
									
									if (!liveStream)
									{
										// A null index ends in 404; otherwise the index's stream
										// names are allowed for this session and its manifest
										// string is used as is.
										IHTTPStreamerSmoothStreamerIndex vodIdx = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getIndex(httpStreamerSession, httpStreamerAppContext, streamNameParts.streamExt, streamNameParts.resolvedName);
										if (vodIdx == null)
											break handling;
										
										// update streamDomainStrs from index
										httpStreamerSession.addStreamDomainStrs(vodIdx.getStreamNames());

										// get VOD manifest
										result = vodIdx.getPlaylistStr();
									}
									else if (liveStream)
									{
										// build the manifest from the live stream packetizers
										if (hasSmil)
										{
											// Two passes over the playlist: the first picks
											// bitrate keys and the audio source stream, and the
											// second concatenates one video QualityLevel per
											// available stream and takes every other XML block
											// from the audio source only.
											if (livePlaylist != null)
											{	
												// live streaming
												String SmoothStreamingMediaXML = "";
												
												boolean isVideo = false;
												String XMLStreamIndex_video = "";
												String XMLQualityLevel_video = "";
												String XMLSamples_video = "";
												
												boolean isAudio = false;
												boolean isData = false;
												boolean isProtection = false;
												
												String XMLStreamIndex_audio = "";
												String XMLQualityLevel_audio = "";
												String XMLSamples_audio = "";
												
												String XMLData = "";
												String XMLProtection = "";
		
												int bitrateInx = 0;
		
												MediaStreamMap streams = appInstance.getStreams();
	
												// for each stream in playlist
												Map<String, String> bitrateMap = new HashMap<String, String>();
												boolean bitrateMapIsUnique = true;
												
												boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).isSmoothStreamingUseSMILBitrates();
												
												String firstResolvedStreamName = null;
												String bestAudioResolvedStreamName = null;
												String preferredAudioStreamName = livePlaylist.getAudioStreamName();
												
												Iterator<String> keys = livePlaylist.getBitrates().iterator();
												while(keys.hasNext())
												{
													String key = keys.next();
													SmoothStreamingLivePlaylistEntry item = livePlaylist.get(key);
													HTTPStreamerStreamNameParts itemStreamNameParts = resolveStreamName(httpStreamerSession, appInstance, liveStreamRepeater, item.getStreamName());
													if (itemStreamNameParts.resolvedName == null)
														break;
													ILiveStreamPacketizer ismPacketizer = streams.getLiveStreamPacketizer(itemStreamNameParts.resolvedName, liveStreamRepeater?this.liveStreamPacketizer:packetizerStr, false);
													// Streams whose packetizer does not exist yet are
													// left out of the manifest without a warning.
													if (ismPacketizer == null)
														continue;
													LiveStreamPacketizerSmoothStreaming smoothPacketizer = (LiveStreamPacketizerSmoothStreaming)ismPacketizer;
													
													// keep the first stream name as a backup in case audio isn't found in the media group of streams
													if (firstResolvedStreamName == null)
														firstResolvedStreamName = itemStreamNameParts.resolvedName;
													
													// find the preferred audio stream from the media group
													if (itemStreamNameParts.resolvedName.equals(preferredAudioStreamName))
														bestAudioResolvedStreamName = itemStreamNameParts.resolvedName;
													
													
													// E.g. with SMIL bitrates off and a packetizer
													// measuring 1200000, the key becomes "1200000"; two
													// entries that both measure 800000 collide, and the
													// SMIL keys are kept.
													String itemKey = useSMILBitrates?key:smoothPacketizer.getVideoBitrate()+"";
													if (!bitrateMap.containsValue(itemKey))
													{
														bitrateMap.put(key, itemKey);
													}
													else
													{
														bitrateMapIsUnique = false;
													}
												}
												
												if (bitrateMapIsUnique)
												{
													// only remap when no bitrate collides
													livePlaylist.remapBitrates(bitrateMap);
												}
												
												// Falls back to the first available stream when the
												// preferred audio name is null or matches no
												// available entry.
												if (bestAudioResolvedStreamName == null)
													bestAudioResolvedStreamName = firstResolvedStreamName;
												
												// The keys are read again after the remap, so
												// {videobitrate} receives the advertised key;
												// onISMVData later looks fragment bitrates up by
												// that same key.
												keys = livePlaylist.getBitrates().iterator();
												while(keys.hasNext())
												{
													bitrateInx++;
													String key = keys.next();
													SmoothStreamingLivePlaylistEntry item = livePlaylist.get(key);
													HTTPStreamerStreamNameParts itemStreamNameParts = resolveStreamName(httpStreamerSession, appInstance, liveStreamRepeater, item.getStreamName());
													if (itemStreamNameParts.resolvedName == null)
														break;
													ILiveStreamPacketizer ismPacketizer = streams.getLiveStreamPacketizer(itemStreamNameParts.resolvedName, liveStreamRepeater?this.liveStreamPacketizer:packetizerStr, false);
													if (ismPacketizer == null)
														continue;
													LiveStreamPacketizerSmoothStreaming smoothPacketizer = (LiveStreamPacketizerSmoothStreaming)ismPacketizer;
	
													// Each available stream contributes one video
													// QualityLevel with its own key substituted.
													String XMLQualityLevel_video_entry = smoothPacketizer.getXMLQualityLevelVideo().replace("{videobitrate}", key);
	
													// Only the audio source stream sets the flags that
													// decide which StreamIndex blocks are emitted; if no
													// stream matches, every flag stays false and the
													// manifest holds only the XML declaration and the
													// closing tag.
													if (itemStreamNameParts.resolvedName.equals(bestAudioResolvedStreamName))
													{
														isVideo = smoothPacketizer.isXMLIsVideo();
														isAudio = smoothPacketizer.isXMLIsAudio();
														isData = smoothPacketizer.isXMLIsData();
														isProtection = smoothPacketizer.isXMLIsProtection();
														
														String tmpQualityLevel = smoothPacketizer.getXMLQualityLevelAudio();
														int audioBitrate = smoothPacketizer.getAudioBitrate();
														String audioBitrateStr = ((Integer)audioBitrate).toString();
														// With SMIL bitrates on, the playlist's audio
														// bitrate replaces the measured one when the
														// playlist provides it.
														if (useSMILBitrates && livePlaylist.getAudioBitrate()!=null)
															audioBitrateStr = livePlaylist.getAudioBitrate();
														String XMLQualityLevel_audio_entry = tmpQualityLevel.replace("{audiobitrate}", audioBitrateStr);
	
														SmoothStreamingMediaXML = smoothPacketizer.getXMLSmoothStreamingMedia();
														
														// video blocks of xml
														XMLStreamIndex_video = smoothPacketizer.getXMLStreamIndexVideo();
														XMLQualityLevel_video = XMLQualityLevel_video + XMLQualityLevel_video_entry;
														XMLSamples_video = smoothPacketizer.getXMLSamplesVideo();
														
														// audio blocks of xml
														XMLStreamIndex_audio = smoothPacketizer.getXMLStreamIndexAudio();
														XMLQualityLevel_audio = XMLQualityLevel_audio_entry;
														XMLSamples_audio = smoothPacketizer.getXMLSamplesAudio();
	
														XMLData = smoothPacketizer.getXMLData();
														XMLProtection = smoothPacketizer.getXMLProtection();
													}
													else
													{
														XMLQualityLevel_video = XMLQualityLevel_video + XMLQualityLevel_video_entry;
													}
												}
	
												// Assembly order: declaration, media header, video
												// block, audio block, data, protection, closing tag;
												// each StreamIndex block gets its closing tag
												// appended here after its contents.
												StringBuffer playlistBuffer = new StringBuffer();
												playlistBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
												playlistBuffer.append(SmoothStreamingMediaXML);
												
												if (isVideo)
												{
													playlistBuffer.append(XMLStreamIndex_video);
													playlistBuffer.append(XMLQualityLevel_video);
													playlistBuffer.append(XMLSamples_video);
													playlistBuffer.append("</StreamIndex>\n");
												}
												
												if (isAudio)
												{
													playlistBuffer.append(XMLStreamIndex_audio);
													playlistBuffer.append(XMLQualityLevel_audio);
													playlistBuffer.append(XMLSamples_audio);
													playlistBuffer.append("</StreamIndex>\n");
												}
												
												if (isData)
													playlistBuffer.append(XMLData);
												
												if (isProtection)
													playlistBuffer.append(XMLProtection);
												
												playlistBuffer.append("</SmoothStreamingMedia>\n");
												result = playlistBuffer.toString();
											}
											
											// add media streams to the session's allowed stream names list
											if (httpStreamerSession != null)
											{
												// Adding every playlist stream name lets fragment
												// requests for any member pass the stream-domain
												// check in onISMVData; repeater streams are also
												// locked to this session.
												List<String> mediaStreamNames = livePlaylist.getStreamNames();
												httpStreamerSession.addStreamDomainStrs(mediaStreamNames);
												if (liveStreamRepeater)
													httpStreamerSession.lockRepeaterStreams(mediaStreamNames, this.liveStreamPacketizer, this.liveStreamRepeater, getStreamTypeStr());
											}
											
										}
										else
										{
											// simple case - single bitrate live smoothstreamer feed
											if (liveStreamPacketizer == null)
												break handling;
											String ismcStr = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLISMC();
											int videoBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoBitrate();
											int audioBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioBitrate();
											result = ismcStr.replace("{videobitrate}", videoBitrate + "").replace("{audiobitrate}", audioBitrate + "");
										}
									}
									
									httpStreamerSession.touch(st);
									
									if (replaceSessionId)
									{
										// The manifest's {sessionid} placeholders receive this
										// session's id; onISMVData finds sessions by the id parsed
										// from a fragment URL.
										String sessionId = httpStreamerSession.getSessionId();
										result = result.replace("{sessionid}",sessionId);
									}
								
									if (doDebug)
										System.out.println(result);
									
									// No-cache headers keep HTTP caches from reusing a manifest
									// that changes as the live stream advances.
									resp.setHeader("Content-Type", "text/xml");
									resp.setHeader("Pragma", "no-cache");
									resp.setHeader("Cache-Control", "no-cache");
									resp.setHeader("Date", getHTTPDate());
									
									// getBytes encodes with the platform default charset.
									byte[] outBuffer = result.getBytes();
	
									resp.getOutputStream().write(outBuffer);
		
									handlingFinished = true;
									
									httpStreamerSession.touch(st);
		
									if (outBuffer != null && httpStreamerSession != null)
									{
										// Counts the body plus the response header size as one
										// outgoing message.
										httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(outBuffer.length + resp.getHeaderSize(),1);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).error("HTTPStreamerAdapterSmoothStreaming.onManifest: "+e.toString());
			e.printStackTrace();
		}
		
		if (!handlingFinished)
		{
			// A parked request keeps the raw RTMP message so service can replay it; the cast holds
			// because serviceMsg always builds an HTTPStreamerRequest.
			if (isPendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}
	
	/**
	 * Answers one fragment request. The fragment URL supplies session id, fragment type, bitrate,
	 * chunk id and start timecode; the session is looked up in the vhost's shared session table or
	 * recreated under that id. After the same validation and 403 checks as the manifest, the
	 * fragment comes from the VOD index or a live packetizer and its buffers are written out.
	 * Missing data parks the request, and service retries it until requestTimeout.
	 */
	public void onISMVData(long st, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean handlingFinished = false;
		boolean isPendingRequest = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");

		handling:
		try
		{
			String contextStr = req.getHeader("context");
			if (contextStr != null)
			{
				contextStr = HTTPStreamerUtils.urlDecode(contextStr);
				if (doDebug)
					System.out.println("onISMVData: "+contextStr);

				SmoothStreamingURL url = new SmoothStreamingURL(contextStr,true);
				if (url != null)
				{
					String appName = url.getAppName();
					String appInstanceName = url.getAppInstanceName();
					String streamName = url.getStreamName();
					String queryString = url.getQueryStr();
					HTTPUtils.splitQueryStr(queryString);

					// Looked up without the extra argument that onManifest passes.
					IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost,appName,appInstanceName,getAdapterName());
					if (httpStreamerAppContext == null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreamer.onISMVData: Application context not loaded ["+contextStr+"]: "+appName+"/"+appInstanceName);
					}
					else
					{
						HTTPStreamerApplicationContextSmoothStreamer applicationContextSS =  (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)?(HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext:null;

						IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();

						setThreadContext(appInstance);
						
						String streamDomainStr = getStreamDomainStr(appInstance, streamName);

						boolean liveStream = isLive(appInstance);
						boolean liveStreamRepeater = isRepeater(appInstance);
						String packetizerStr = liveStreamRepeater?this.liveStreamRepeater:this.liveStreamPacketizer;

						// A fragment URL that cannot be decoded ends in 404.
						SmoothStreamerFragmentId streamerFragmentId = SmoothStreamerFragmentId.parseURL(contextStr);						
						if (streamerFragmentId == null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreaming.getAppInstance: Error decoding fragment name ["+contextStr+"]");
							break handling;
						}
						
						DebugSession debugSession = null;
						DebugRequest debugRequest = null;
						// Tracking is skipped entirely when no debug map exists.
						if (debugRequests != null)
						{
							synchronized(debugRequests)
							{
								debugSession = debugRequests.get(streamerFragmentId.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = streamerFragmentId.getSessionId();
									debugRequests.put(debugSession.sessionId, debugSession);
								}
							
								debugRequest = debugSession.debugRequests.get(streamerFragmentId.getChunkId()+"");
								if (debugRequest == null)
								{
									debugRequest = new DebugRequest();
									debugRequest.type = streamerFragmentId.getFragmentType();
									debugRequest.requestId = streamerFragmentId.getStartTimecode()+"";
									debugSession.debugRequests.put(debugRequest.requestId, debugRequest);
								}
							}
						}
						
						String requestSessionId = streamerFragmentId.getSessionId();
						
						IHTTPStreamerSession httpStreamerSession = null;
						boolean isNewSession = false;

						// Sessions live in the vhost-wide table, so fragments can be fetched on a
						// different connection from the one that loaded the manifest.
						HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();

						// With no session id in the URL the session stays null, the handling below
						// is skipped, and the request ends in 404.
						if (requestSessionId != null)
						{
							httpStreamerSession = httpStreamerContext.getSessions().getSession(requestSessionId);
							if (httpStreamerSession == null)
							{
								// A recreated session has no stored live playlist, so live SMIL
								// fragments for it end in 404 when the playlist lookup below
								// returns null.
								httpStreamerSession = createSession(req, appInstance, requestSessionId, streamDomainStr);
								isNewSession = true;
							}
						}
						
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpStreamerSession, appInstance, liveStreamRepeater, streamName);
						if (streamNameParts.resolvedName != null)
						{
							if (isNewSession)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);
							}
	
							boolean sessionExists = true;
							boolean isSessionStart = false;
							
							if (httpStreamerSession != null)
							{
								// Validation runs once per session, as in onManifest.
								if (!httpStreamerSession.isValidated())
									markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryString, "smoothstreaming", httpStreamerSession, req.getRemoteAddr());
								
								httpStreamerSession.touch(st);
								
								// An inactive session sets no response code here, which ends in
								// 404.
								boolean sessionIsActive = httpStreamerSession.isActive();
								
								httpStreamerSession.getSessionType();
								
								// Registering on this connection lets service's housekeeping touch
								// the session.
								rtmpSessionInfo.addHTTPSession(httpStreamerSession);
		
								if (sessionIsActive)
								{
									if (isNewSession)
										notifySessionCreate(httpStreamerSession, appInstance);
									
									if (!httpStreamerSession.isAcceptSession())
									{
										resp.setResponseCode(403);
										handlingFinished = true;
									}
									else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr))
									{
										resp.setResponseCode(403);
										handlingFinished = true;
									}
									else
									{
										RTPPacketFragmentList inBuffer = null;
		
										if (!liveStream)
										{
											// index
											IHTTPStreamerSmoothStreamerIndex vodIdx = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getIndex(httpStreamerSession, httpStreamerAppContext, streamNameParts.streamExt, streamNameParts.resolvedName);
											if (vodIdx == null)
												break handling;
											
											// The VOD fragment is selected by type, bitrate and
											// chunk id; a null result parks the request.
											inBuffer = vodIdx.getFragment(streamerFragmentId.getFragmentType(), streamerFragmentId.getBitrate(), streamerFragmentId.getChunkId());
											
											((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).logVODFragment(streamerFragmentId,inBuffer);
										}
										else
										{
											boolean hasSMIL = streamNameParts.streamExt.equals("smil"); 
											
											MediaStreamMap streams = appInstance.getStreams();
											
											if (hasSMIL)
											{
												// The playlist stored on the session by onManifest.
												SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getLivePlaylist();
												if (livePlaylist == null)
													break handling;
												
												// fragment type 8 is audio
												if (streamerFragmentId.getFragmentType() == 8)
												{
													// by default, just read from the first bitrate stream
													SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(0);
													
													
													// Audio is always served from playlist entry 0,
													// whatever bitrate the URL names.
													HTTPStreamerStreamNameParts itemStreamNameParts = resolveStreamName(httpStreamerSession, appInstance, liveStreamRepeater, entry.getStreamName());
													if (itemStreamNameParts.resolvedName == null)
														break handling;
													ILiveStreamPacketizer ismPacketizer = streams.getLiveStreamPacketizer(itemStreamNameParts.resolvedName, liveStreamRepeater?this.liveStreamPacketizer:packetizerStr, false);
													if (ismPacketizer == null)
														break handling;
													inBuffer = ((LiveStreamPacketizerSmoothStreaming)ismPacketizer).getAudioPacket(streamerFragmentId.getStartTimecode());
												}
												// fragment type 9 is video
												else if (streamerFragmentId.getFragmentType() == 9)
												{
													// use bitrate from url to get the video chunk
													SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(streamerFragmentId.getBitrate()+"");
													if (entry == null)
														entry = livePlaylist.get(0);
													
													HTTPStreamerStreamNameParts itemStreamNameParts = resolveStreamName(httpStreamerSession, appInstance, liveStreamRepeater, entry.getStreamName());
													if (itemStreamNameParts.resolvedName == null)
														break handling;
													ILiveStreamPacketizer ismPacketizer = streams.getLiveStreamPacketizer(itemStreamNameParts.resolvedName, liveStreamRepeater?this.liveStreamPacketizer:packetizerStr, false);
													if (ismPacketizer == null)
														break handling;
													LiveStreamPacketizerSmoothStreaming smoothPacketizer = (LiveStreamPacketizerSmoothStreaming)ismPacketizer;
													
													// Entries after the first use the lookup that allows
													// the configured keyframe alignment tolerance; entry
													// 0 uses the exact lookup.
													if (entry.getIndex() > 0)
													{
														// use lenient lookup to smooth playback
														int keyFrameAlignmentTolerance = applicationContextSS.getKeyFrameAlignmentTolerance();
														inBuffer = smoothPacketizer.getVideoPacket(streamerFragmentId.getStartTimecode(), keyFrameAlignmentTolerance);
													}
													else
													{
														// do a strict lookup for the first playlist entry
														inBuffer = smoothPacketizer.getVideoPacket(streamerFragmentId.getStartTimecode());
													}
													
													// E.g. a request at bitrate 1500000 whose packetizer
													// has no fragment at that timecode is answered with
													// entry 0's fragment at the same timecode.
													if (inBuffer == null && entry.getIndex()>0)
													{
														// if there is no data for this chunk in the requested bitrate
														// check the first playlist entry for a packet
														entry = livePlaylist.get(0);
														
														itemStreamNameParts = resolveStreamName(httpStreamerSession, appInstance, liveStreamRepeater, entry.getStreamName());
														if (itemStreamNameParts.resolvedName == null)
															break handling;
														ismPacketizer = streams.getLiveStreamPacketizer(itemStreamNameParts.resolvedName, liveStreamRepeater?this.liveStreamPacketizer:packetizerStr, false);
														if (ismPacketizer == null)
															break handling;
														
														inBuffer = ((LiveStreamPacketizerSmoothStreaming)ismPacketizer).getVideoPacket(streamerFragmentId.getStartTimecode());
													}
												}
											}
											else
											{
												// non-SMIL simple case, stream has only one bitrate
												ILiveStreamPacketizer ismPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
												if (ismPacketizer == null)
												{
													WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreaming.getAppInstance: LiveStreamPacketizer not found ["+contextStr+"]: "+this.liveStreamPacketizer);
													break handling;
												}
												if (!(ismPacketizer instanceof LiveStreamPacketizerSmoothStreaming))
												{
													WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreaming.getAppInstance: LiveStreamPacketizer wrong type ["+contextStr+"]: "+this.liveStreamPacketizer);
													break handling;
												}
												// Fragment types other than 8 and 9 leave inBuffer
												// null, so the request is parked.
												if (streamerFragmentId.getFragmentType() == 9)
													inBuffer = ((LiveStreamPacketizerSmoothStreaming)ismPacketizer).getVideoPacket(streamerFragmentId.getStartTimecode());
												else if (streamerFragmentId.getFragmentType() == 8)
													inBuffer = ((LiveStreamPacketizerSmoothStreaming)ismPacketizer).getAudioPacket(streamerFragmentId.getStartTimecode());
											}
											
											((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).logLiveFragment(streamerFragmentId,inBuffer);
										}
		
										// The request is parked and retried by service until
										// requestTimeout has elapsed since its creation, then
										// answered with 404.
										if (inBuffer == null)
										{
											if (doDebug)
												System.out.println("missing["+contextStr+"]");

											isPendingRequest = true;
										}
										else
										{
											// check play logged flag
											if (!httpStreamerSession.checkAndSetPlayLogged())
											{
												WMSLoggerFactory.getLogger(ModuleCore.class).info(null, httpStreamerSession.getStream(), "stream", "play", 200, httpStreamerSession.getStreamName());	
											}
		
											resp.setHeader("Content-Type", "video/mp4");
											resp.setHeader("Pragma", "no-cache");
											resp.setHeader("Cache-Control", "no-cache");
											resp.setHeader("Date", getHTTPDate());
		
											OutputStream respOut = resp.getOutputStream();
											IFasterByteArrayWriteReference fastrefOut = null;
											// Uses the faster write path when the output stream
											// offers it; otherwise it writes each fragment with
											// plain OutputStream writes.
											if (respOut instanceof IFasterByteArrayWriteReference)
												fastrefOut = (IFasterByteArrayWriteReference)respOut;
											int bytesWritten = 0;
		
											// Fragments are written in list order, and their
											// lengths are summed for the counters.
											List<RTPPacketFragment> fragments = inBuffer.getFragments();
											for (int i = 0; i < fragments.size(); i++)
											{
												RTPPacketFragment fragment = fragments.get(i);
												if (fastrefOut != null)
													fastrefOut.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen(), true);
												else
													respOut.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
												
												bytesWritten += fragment.getLen();
											}
		
											if (httpStreamerSession != null)
											{
												IMediaStream playStream = httpStreamerSession.getStream();
												if (playStream != null)
													playStream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);
												// The stream counter gets body bytes only; the
												// session counter also includes the response header
												// size.
												httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten + resp.getHeaderSize(),1);
											}
											
											if (doDebug)
												System.out.println("sent["+contextStr+"]: "+bytesWritten);
										
											handlingFinished = true;
										
											// A tracked request is removed once its fragment has
											// been sent.
											if (debugRequests != null)
											{
												synchronized(debugRequests)
												{
													if (debugRequest != null)
														debugSession.debugRequests.remove(streamerFragmentId.getStartTimecode()+"");
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).error("HTTPStreamerAdapterSmoothStreaming.onISMVData: "+e.toString());
			e.printStackTrace();
		}
		
		if (!handlingFinished)
		{
			if (isPendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}
}
