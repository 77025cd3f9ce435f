/*
 * Serves HTTP adaptive-streaming traffic over the server's Apache MINA sessions: playlists,
 * encryption keys, media chunks and a byte-range availability probe. service is the entry point.
 * It either runs a request through serviceMsg, or, for request type 3, retries a parked request
 * and runs idle-connection housekeeping. serviceMsg chooses a handler from the range header and
 * the path extension. Each handler resolves the application instance and stream, finds or creates
 * an HTTP streamer session keyed by a session-id query parameter, and writes from either a live
 * packetizer or a VOD index. When a handler cannot answer yet, it parks the raw request on the
 * RtmpSessionInfo stored under "wmsSessionInfo", which a later type-3 call retries until
 * requestTimeout.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Adapter whose timeouts and MIME types start at the field defaults below and may be replaced by
 * adapter properties in init; all request handling shares these values across connections.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Set only in init, and only when the root logger has debug enabled; gates the per-request
	 * debug logging and the playlist dump to standard output.
	 */
	protected boolean debugLog = false;
	/**
	 * Milliseconds a parked request may wait before service clears it and answers 404; the age is
	 * measured from the request's own create time.
	 */
	protected int requestTimeout = 8000;
    /**
     * Milliseconds of idle time, with nothing left to write, after which a connection whose client
     * sent "Connection: close" is closed by the type-3 housekeeping in service.
     */
    protected int tcpTimeToLive = 500;
	/**
	 * Milliseconds of idle time allowed on kept-alive connections, and also how long the
	 * scheduled-write byte count may stay unchanged before service treats the write as stalled and
	 * closes the session.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Content-Type for media playlists served by onPlaylist; onCheckAvailability uses its own
	 * fixed type instead.
	 */
	protected String playlistMimeType = "application/vnd.apple.mpegurl";
	protected String videoMimeType = "video/MP2T";
	protected String audioAACMimeType = "audio/x-aac";
	protected String audioMP3MimeType = "audio/mpeg";
	/**
	 * Content-Type used when onEncKey writes raw key bytes.
	 */
	protected String keyMimeType = "binary/octet-stream";
	/**
	 * Name of the query key that asks for the audio-only playlist or chunks; only its presence is
	 * tested, so any value, even an empty one, turns audio-only on.
	 */
	protected String audioOnlyQueryParameter = "wowzaaudioonly";

	
	/**
	 * Runs a license check before the adapter can be used. It reads the "s" and "k" entries from
	 * the shared MediaStreamBase.sinfo map and passes the key's bytes and the string to
	 * RTMPRequestAdapter.fS. The result must contain the text that RTMPRequestAdapter.fN gives for
	 * ModuleConnect.getN(116). A failed containment test and any exception along the way, such as
	 * a null or wrongly typed map entry, both end in the same LicensingException, because the
	 * catch rethrows.
	 */
	public HTTPStreamerAdapterCupertinoStreamer() throws LicensingException
	{
		super();
		
		try
		{
    		String src = (String)MediaStreamBase.sinfo.get("s");
    		BigInteger edc = (BigInteger)MediaStreamBase.sinfo.get("k");
    			
    		String decryptStr = RTMPRequestAdapter.fS(edc.toByteArray(), src);
    		if (decryptStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(116))) < 0)
    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		} 
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
    /**
     * Must run after construction and before requests arrive: the base init runs first so
     * getProperties is ready. Each value then falls back to its current field default when no
     * property is set. The AAC and MP3 audio MIME types are read from the property keys
     * videoAACMimeType and videoMP3MimeType.
     */
    public void init()
    {
    	super.init();
    	
		// Allow the default values to be overridden by the adapter properties
		playlistMimeType = getProperties().getPropertyStr("playlistMimeType", playlistMimeType);		
		videoMimeType = getProperties().getPropertyStr("videoMimeType", videoMimeType);		
		audioAACMimeType = getProperties().getPropertyStr("videoAACMimeType", audioAACMimeType);		
		audioMP3MimeType = getProperties().getPropertyStr("videoMP3MimeType", audioMP3MimeType);		
		keyMimeType = getProperties().getPropertyStr("keyMimeType", keyMimeType);	
		requestTimeout = getProperties().getPropertyInt("requestTimeout", requestTimeout);		
		tcpTimeToLive = getProperties().getPropertyInt("tcpTimeToLive", tcpTimeToLive);		
		tcpKeepAliveTimeout = getProperties().getPropertyInt("tcpKeepAliveTimeout", tcpKeepAliveTimeout);
		audioOnlyQueryParameter = getProperties().getPropertyStr("audioOnlyQueryParameter", audioOnlyQueryParameter);	
        // Checks the root logger rather than this class's logger, so debug output follows the
        // global log level.
        if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
        	debugLog = true;
    }
    
    /**
     * Removes the query string before asking the base class, so "live/cam1/playlist.m3u8?x=1" is
     * matched as "live/cam1/playlist.m3u8".
     */
    public boolean canHandle(String path)
    {
    	int pos = path.indexOf("?");
    	if (pos >= 0)
    		path = path.substring(0, pos);
        boolean canHandle = super.canHandle(path);
        if (debugLog)
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).debug("HTTPStreamerAdapterCupertinoStreaming.canHandle["+path+"]: " + canHandle);
    	return canHandle;
    }
        
    /**
     * One timestamp is taken per call and passed down, so all session touches and timeout checks
     * in this call agree on "now". Type 3 calls do no new work of their own. They either retry a
     * parked request or, when none is parked, check the connection for idleness and stalled
     * writes. Every other type is handed straight to serviceMsg.
     */
    public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {
    	long curTimeMillis = System.currentTimeMillis();
    	
    	// The session info must already be stored under "wmsSessionInfo" on the MINA session; both
    	// branches dereference it without a null check.
    	if (request.getType() == 3)
    	{
    		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");
    		
    		// Clearing before the retry matters: if the handler parks the request again,
    		// isPendingRequest becomes true only because of that new park, and the age check below
    		// can then tell a request that keeps waiting.
    		RtmpRequestMessage requestMessage = rtmpSessionInfo.getAndClearPendingRequest();
    		if (requestMessage != null)
    		{
    			serviceMsg(curTimeMillis, session, requestMessage, response);
    			// Age is taken from the original create time, not from the retry. With the default
    			// 8000 ms, a request parked at time T is dropped on the first type-3 call after
    			// T+8000 that still finds it parked; it is cleared and 404 is set on this call's
    			// response object.
    			if (rtmpSessionInfo.isPendingRequest() && (curTimeMillis - requestMessage.getCreateTime() > requestTimeout))
    			{
					WMSLoggerFactory.getLogger(null).warn("HTTPStreamerAdapterCupertinoStreaming.service: Request timeout: " + requestTimeout);
					requestMessage = rtmpSessionInfo.getAndClearPendingRequest();
    				response.setResponseCode(404);
    			}
    		}
    		else
    		{
    			// Idle time is measured from the last I/O MINA saw on the connection, so any read
    			// or write resets it.
    			long idleTime = curTimeMillis - session.getLastIoTime();
    			long scheduledWriteBytes = session.getScheduledWriteBytes();
    			boolean sessionClosed = false;
    			
    			// No bytes are queued for writing. Resetting the marker to -1 ensures that a later
    			// write backlog starts a fresh stall measurement instead of comparing against an
    			// old count.
    			if (scheduledWriteBytes <= 0)
    			{
    				rtmpSessionInfo.setLastBytesToWriteBytes(-1);
    				// Connections whose last request said "Connection: close" get the short
    				// tcpTimeToLive grace (500 ms by default); others are kept for
    				// tcpKeepAliveTimeout (5000 ms by default).
    				if (rtmpSessionInfo.isCloseOnIdle())
    				{
	    				if (idleTime >= tcpTimeToLive)
	    					session.close();    					
    				}
    				else
    				{
    					if (idleTime >= tcpKeepAliveTimeout)
    					{
    						session.close();
    	    				sessionClosed = true;
    					}
    				}
    			}
    			else
    			{
    				// Stall detection: the marker holds the backlog size seen on the previous
    				// check and the time it was first seen. The connection is closed only when the
    				// backlog is exactly unchanged for more than tcpKeepAliveTimeout; any change
    				// in size restarts the clock in the else branch.
    				long bytesSent = rtmpSessionInfo.getLastBytesToWriteBytes();
    				long timeCode = rtmpSessionInfo.getLastBytesToWriteTimecode();
    				// The -1 guard keeps the first check after a reset from matching. For example,
    				// with 4096 bytes queued at t=0 and still 4096 at t=6000, the default 5000 ms
    				// limit is exceeded and the session closes. If 2048 are queued at t=3000, the
    				// marker moves to 2048/3000 instead.
    				if (bytesSent != -1 && bytesSent == scheduledWriteBytes)
    				{
    					if (curTimeMillis - timeCode > tcpKeepAliveTimeout)
    					{
    						session.close();
    						sessionClosed = true;
    					}
    				}
    				else
    				{
    					// Records the first sighting of this backlog size; later checks compare
    					// against both values.
    					rtmpSessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
    					rtmpSessionInfo.setLastBytesToWriteTimecode(curTimeMillis);
    				}
    			}
    			
    			// While the connection stays open, every HTTP streamer session tied to it is
    			// touched, which keeps them alive between client requests on a persistent
    			// connection.
    			if (!sessionClosed)
    			{
        			Set<IHTTPStreamerSession> httpSessionList = rtmpSessionInfo.getHTTPSession();
        			for (IHTTPStreamerSession httpSession : httpSessionList)
        				httpSession.touch(curTimeMillis);
    			}
    		}
    	}
    	else
    	{
    		serviceMsg(curTimeMillis, session, request, response);
    	}
    }
    
    /**
     * Dispatches one HTTP request. The HTTPStreamerRequest and HTTPStreamerResponse wrappers are
     * built around the raw messages, so headers set through them land on the RtmpResponseMessage.
     * Any exception thrown during dispatch is logged and swallowed, so the caller always gets
     * control back; the response is left as the handler left it.
     */
    public void serviceMsg(long curTimeMillis, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {
    	try
    	{
	    	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");

	    	String path = request.getPath();
	        if (debugLog)
	            WMSLoggerFactory.getLogger(null).debug("HTTPStreamerAdapterCupertinoStreaming.service: " + path);
			
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
			IVHost vhost = request.getVHost();
			
			String rangeStr = httpRequest.getHeader("range");
			String connectionStr = httpRequest.getHeader("connection");
			// The close-on-idle flag is rewritten on every request, so a keep-alive request after
			// a "close" one switches the connection back to the longer keep-alive timeout in
			// service.
			boolean closeOnIdle = false;
			if (connectionStr != null)
			{
				if (connectionStr.equalsIgnoreCase("close"))
					closeOnIdle = true;
			}
			
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			// a range request of "0-1" is treated as an availability check
			boolean isAvailabilityCheck = false;
			// Only the text after the first '=' is compared, after trimming the whole header.
			// "bytes=0-1" gives "0-1" and counts as a probe. "bytes=0-100" or "bytes= 0-1" do not,
			// and go on to normal dispatch.
			if (rangeStr != null)
			{
				rangeStr = rangeStr.trim();
				if (rangeStr.length() > 0)
				{
					int pos = rangeStr.indexOf("=");
					if (pos >= 0)
					{
						if (rangeStr.substring(pos+1).equals("0-1"))
							isAvailabilityCheck = true;
					}
				}
			}
			
			// The extension test must ignore the query, otherwise "playlist.m3u8?x=1" would match
			// no handler.
			int pos = path.indexOf("?");
			if (pos >= 0)
				path = path.substring(0, pos);
	
			// The probe is tested before the extension, so a "0-1" range on any path, even a .ts
			// chunk, gets the probe answer instead of media data.
			if (isAvailabilityCheck) 
			{
				onCheckAvailability(curTimeMillis, session, vhost, httpRequest, httpResponse);
			}
			else if (path.endsWith(".m3u") || path.endsWith(".m3u8"))
			{
				onPlaylist(curTimeMillis, session, vhost, httpRequest, httpResponse);
			}
			else if (path.endsWith(".m3u8key"))
			{
				onEncKey(curTimeMillis, session, vhost, httpRequest, httpResponse);
			}
			else if (path.endsWith(".ts") || path.endsWith(".aac") || path.endsWith(".mp3"))
			{
				onMediaFile(curTimeMillis, session, vhost, httpRequest, httpResponse);
			}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).error("HTTPStreamerAdapterCupertinoStreaming.service: " + e.toString());
			e.printStackTrace();
    	}
    }
    
	/**
	 * Answers the "0-1" range probe by confirming the stream can be served, without creating a
	 * session. On success it writes the two-byte body "#E". A live stream on a repeater whose
	 * packetizer is not up yet is parked for retry. Every other failure ends in 404.
	 */
	public void onCheckAvailability(long curTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
        boolean valid = false;
        boolean pendingRequest = false;
    	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");
    	
    	try
    	{    		
			// The full request path arrives in the "context" header rather than in
			// request.getPath, and is URL-decoded before parsing.
			String urlPath = httpRequest.getHeader("context");
	        
			// Each "break processRequest" jumps past the rest of the block to the shared tail at
			// the end, which turns valid=false into either a parked request or a 404.
			processRequest:
			if (urlPath != null)
	        {
	        	urlPath = HTTPStreamerUtils.urlDecode(urlPath);
	        	
	            if (debugLog)
	            	WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).info("onCheckAvailibility: " + urlPath);

				CupertinoStreamingURL streamingURL = new CupertinoStreamingURL(urlPath, true);
				if (streamingURL != null)
				{
		            String appName = streamingURL.getAppName();
		            String appInstanceName = streamingURL.getAppInstanceName();
		            String streamNameOrAlias = streamingURL.getStreamName();           		
		            
					IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);	            	
					if (appContext == null)
					{
		            	WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.onCheckAvailibility: Application context not loaded ["+urlPath+"]: " + appName + "/" + appInstanceName);						
					}
					else
					{	            	
						IApplicationInstance appInstance = appContext.getAppInstance();		            
						setThreadContext(appInstance);

						boolean isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);
				        // No session exists for a probe, so null is passed. The stream is treated
				        // as found only when resolveStreamName gives a resolved name; otherwise
				        // the request falls through to 404.
				        HTTPStreamerStreamNameParts streamParts = resolveStreamName(null, appInstance, isRepeater, streamNameOrAlias);
				        if (streamParts.resolvedName != null)
				        {
							String responseStr = "";
				        	// SMIL and VOD streams are checked against the file system through
				        	// HTTPStreamerSessionCupertino.doesFileExist; live streams are checked
				        	// against the packetizer map instead.
				        	if (streamParts.streamExt.equals("smil"))
				        	{
								if (!HTTPStreamerSessionCupertino.doesFileExist(appContext, streamNameOrAlias, streamParts.streamExt, streamParts.resolvedName))
									break processRequest;
					        	responseStr = "#E";
				        	}
				        	else if (isLive)
				        	{
				        		MediaStreamMap streams = appInstance.getStreams();
				            	// The final false argument is passed the same way at every lookup
				            	// in this class. The packetizer is chosen by the name held in the
				            	// inherited liveStreamPacketizer field.
				            	ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamParts.resolvedName, this.liveStreamPacketizer, false);	        		
			            		// On a repeater a missing packetizer may only mean the upstream
			            		// pull is not running yet, so the repeat is started and the lookup
			            		// tried once more.
			            		if (liveStreamPacketizer == null && isRepeater)
					    	    {
			                		startLiveStreamRepeat(appInstance, streamParts.repeaterName);
	            	            	liveStreamPacketizer = streams.getLiveStreamPacketizer(streamParts.resolvedName, this.liveStreamPacketizer, false);	        		
					    		}

			            		// A repeater that still has no packetizer parks the request, so a
			            		// later type-3 call in service repeats this whole check. A
			            		// non-repeater logs and answers 404 at once.
			            		if (liveStreamPacketizer == null)
				            	{
				            		if (isRepeater)
				            		{
				            			pendingRequest = true;
				            			break processRequest;
				            		}
				   					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.getAppInstance: Stream not found ["+urlPath+"]: " + streamParts.resolvedName);
				   					break processRequest;
				            	}
				            	// Only this packetizer type can serve these requests; a different
				            	// packetizer under the configured name counts as not available.
				            	if (!(liveStreamPacketizer instanceof LiveStreamPacketizerCupertino))
				            	{
				   					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.getAppInstance: LiveStreamPacketizer wrong type ["+urlPath+"]: " + this.liveStreamPacketizer);
				            		break processRequest;
				            	}
					        	responseStr = "#E";
				        	}
				        	else
				        	{
								if (!HTTPStreamerSessionCupertino.doesFileExist(appContext, streamNameOrAlias, streamParts.streamExt, streamParts.resolvedName))
									break processRequest;
					        	responseStr = "#E";
				        	}

					        // The probe's Content-Type is fixed here and is not taken from
					        // playlistMimeType.
					        httpResponse.setHeader("Content-Type", "application/x-mpegURL");
					        httpResponse.setHeader("Cache-Control", "no-cache");
					        httpResponse.setHeader("Date", getHTTPDate());
							httpResponse.getOutputStream().write(responseStr.getBytes());
							valid = true;
				        }
					}
				}
	        }
    	}
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).error("HTTPStreamerAdapterCupertinoStreaming.onPlaylist: " + e.toString());
        	e.printStackTrace();
        }
        
        // Shared exit: a parked request stores the original raw message, unwrapped from the
        // HTTPStreamerRequest, so it can be passed to serviceMsg again later.
        if (!valid)
        {
	        if (pendingRequest)
	        	rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
	        else
	        	httpResponse.setResponseCode(404);
        }
	}
	
    /**
     * Builds a new HTTP streamer session from the request headers, then registers it through the
     * base createSession, which may reuse the requested id. The referrer, user agent and cookie
     * headers are copied as they come, null included. The stream domain string is added so later
     * isValidStreamDomainStr checks have something to match.
     */
    protected IHTTPStreamerSession createSession(IHTTPRequest httpRequest, IApplicationInstance appInstance, String sessionIdParam, String streamDomainStr)
    {
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionCupertino();
		httpSession.setReferrer(httpRequest.getHeader("referrer"));
		String hostHeader = httpRequest.getHeader("host");
        // The port defaults to 80 when the Host header has no ":port" part or the port text is not
        // a number.
        int hostPort = 80;
        if (hostHeader != null)
        {
	        // For "media-host:8080" the port becomes 8080 and the host "media-host". For
	        // "media-host:abc" parsing fails and is ignored, so the port stays 80, but the host is
	        // still cut at the colon.
	        int pos = hostHeader.indexOf(":");
	        if (pos >= 0)
	        {
	            try
	            {
	                hostPort = Integer.parseInt(hostHeader.substring(pos+1));
	            }
	            catch(Exception e) {}
				hostHeader = hostHeader.substring(0, pos);
	        }
        }
        httpSession.setServerIp(hostHeader);
        httpSession.setServerPort(hostPort);
        // The URI also comes from the "context" header, decoded. Only a '?' after position 0
        // splits off a query, so a path that starts with '?' is kept whole with a null query.
        String uriStr = httpRequest.getHeader("context");
        String queryStr = null;
        if (uriStr != null)
        {
        	uriStr = HTTPStreamerUtils.urlDecode(uriStr);
        	int p = uriStr.indexOf("?");
        	if (p > 0)
        	{
        		queryStr = uriStr.substring(p+1);
        		uriStr = uriStr.substring(0, p);
        	}
        }
        httpSession.setUri(uriStr);
        httpSession.setQueryStr(queryStr);
        httpSession.setUserAgent(httpRequest.getHeader("user-agent"));
        httpSession.setCookieStr(httpRequest.getHeader("cookie"));
        httpSession.addStreamDomainStr(streamDomainStr);
		// Must run after the fields above are set, since the base method receives the filled-in
		// session together with the requested id.
		createSession(httpSession, appInstance, sessionIdParam);
    	
    	return httpSession;
    }
    
	/**
	 * Serves playlists and is where most sessions start. If no session matches the request's id,
	 * one is created, and the client first gets a generated master playlist whose variant URLs
	 * point back to the same path with the new session id in the query. Later requests that carry
	 * the id get the real media playlist from the live packetizer or the VOD index. License,
	 * accept and domain checks answer 403; streams that are not ready on a repeater are parked.
	 */
	public void onPlaylist(long curTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
        boolean valid = false;
        boolean pendingRequest = false;
    	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");
    	
    	try
    	{
			String urlPath = httpRequest.getHeader("context");
	        
			processRequest:
			if (urlPath != null)
	        {
	        	urlPath = HTTPStreamerUtils.urlDecode(urlPath);
	        	
	            if (debugLog)
	            	WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).info("onPlaylist: " + urlPath);
				
				CupertinoStreamingURL streamingURL = new CupertinoStreamingURL(urlPath, true);
				if (streamingURL != null)
				{
		            String appName = streamingURL.getAppName();
		            String appInstanceName = streamingURL.getAppInstanceName();
		            String streamNameOrAlias = streamingURL.getStreamName();           		
		            String queryStr = streamingURL.getQueryStr();
		            
		            // The query map is kept and later extended with the session id, so every URL
		            // written into the playlist keeps the client's original parameters.
		            Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
		            boolean audioOnly = queryMap.containsKey(audioOnlyQueryParameter);
		            
					IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);	            	
					if (appContext == null)
					{
		            	WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.onPlaylist: Application context not loaded ["+urlPath+"]: " + appName + "/" + appInstanceName);						
					}
					else
					{
			        	// Unchecked cast: the context this adapter loads must be this subclass,
			        	// since the host override and the bitrate settings below are read from it.
			        	HTTPStreamerApplicationContextCupertinoStreamer cupertinoStreamerAppContext = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
			        	String domain = cupertinoStreamerAppContext.getPlaylistHostOverride();
			        	String hostHeaderStr = httpRequest.getHeader("host");
			        	if (domain != null)
			        		domain = "http://" + domain;
			        	else if (hostHeaderStr != null)
			        		domain = "http://" + hostHeaderStr;
			        	else
			        		domain = "";
			        	
						IApplicationInstance appInstance = appContext.getAppInstance();		            
						setThreadContext(appInstance);
						String streamDomainStr = getStreamDomainStr(appInstance, streamNameOrAlias);
						
						// The session id is parsed from the raw query string; without one, or when
						// the id is unknown, a new session is made below.
						String sessionIdParam = parseSessionId(queryStr);
						IHTTPStreamerSession httpSession = null;
						HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
						if (sessionIdParam != null)
							httpSession = httpStreamerContext.getSessions().getSession(sessionIdParam);
						
						boolean newSession = false;
						boolean checkSession = false;
						// A new session normally gets a different id from the one asked for, and
						// then checkSession stays true and the client is sent a master playlist
						// carrying the new id. If the base createSession kept the requested id,
						// the client already holds a working id, so the media playlist is served
						// straight away.
						if (httpSession == null)
						{
							newSession = true;
							checkSession = true;
							httpSession = createSession(httpRequest, appInstance, sessionIdParam, streamDomainStr);
							if (sessionIdParam != null && sessionIdParam.equals(httpSession.getSessionId()))
								checkSession = false;
						}
						
						boolean isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);
						// Unlike the probe, the session is passed in, so resolution can use what
						// the session already knows about the stream.
						HTTPStreamerStreamNameParts streamParts = resolveStreamName(httpSession, appInstance, isRepeater, streamNameOrAlias);
						if (streamParts.resolvedName != null)
						{	
							String sessionQueryStr = null;
							// Both branches above leave httpSession non-null, so this branch is a
							// guard; it ends in 404.
							if (httpSession == null)
					   		{
			       				WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.onPlaylist: Should not get here ["+urlPath+"]: " + appName + "/" + appInstanceName);
			       				break processRequest;
					   		}
					   		else 
					   		{
					   			// Only a session made on this request gets its stream extension
					   			// and resolved name; an existing session keeps the ones it started
					   			// with.
					   			if (newSession)
					   			{
					   				httpSession.setStreamExt(streamParts.streamExt);
					   				httpSession.setStreamName(streamParts.resolvedName);
					   			}
					   			
					   			// add the session id to the query string used in the playlist
								queryMap.put("wowzasessionid", httpSession.getSessionId());
								// The rebuilt query, now carrying the session id, is what replaces
								// {query} and is appended to generated variant URLs.
								sessionQueryStr = HTTPUtils.assembleQueryStr(queryMap);
								
					   			// Links the session to this connection so the idle housekeeping in
					   			// service touches it while the connection lives.
					   			rtmpSessionInfo.addHTTPSession(httpSession);
					   			if (httpSession != null)
					   			{
					   				// Validation runs once per session. The inherited packetizer
					   				// name is stored, markSessionValid decides whether the session
					   				// is admitted, and the session type is set to 1 for live and 2
					   				// for VOD. onMediaFile uses those same values.
					   				if (!httpSession.isValidated())
					   				{
			       						httpSession.setLiveStreamingPacketizer(liveStreamPacketizer);
					   					markSessionValid(appInstance, streamParts.resolvedName, streamParts.streamExt, queryStr, "cupertino", httpSession, httpRequest.getRemoteAddr());
					   					httpSession.setSessionType(isLive ? 1 : 2);
					   				}
				   					httpSession.touch(curTimeMillis);
                   				}
					   		}

					   		// markSessionValid leaves the session unvalidated when it is over the
					   		// license limit. 403 is set and valid is forced true, so the shared
					   		// tail does not overwrite the code with 404.
					   		if (!httpSession.isValidated())
					   		{
	                   			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.onPlaylist: Over license limit");
	                   			httpResponse.setResponseCode(403);
					   			valid = true;
					   			break processRequest;
					   		}
					   		
					   		// The creation notice goes out only after validation succeeds, so
					   		// listeners never hear of sessions rejected for licensing; listeners
					   		// may then refuse the session, which the next check honours.
					   		if (newSession)
				   				notifySessionCreate(httpSession, appInstance);
		                   	
		                   	// Checked after notifySessionCreate so a refusal made during that
		                   	// notice is honoured on this same request.
		                   	if (!httpSession.isAcceptSession())
		                   	{
		                        httpResponse.setResponseCode(403);
		                        valid = true;
		                        break processRequest;
		                   	}

		                   	// Rejects requests whose stream domain string is not among those
		                   	// registered on the session; on a new session that set holds only this
		                   	// request's own value.
		                   	if (!httpSession.isValidStreamDomainStr(streamDomainStr))
			            	{
								httpResponse.setResponseCode(403);
								valid = true;
								break processRequest;
			            	}
					   		
					   		String responseStr = "";
					   		boolean replaceVars = false;
				        	// SMIL playlists always come from the session's index, even on a new
				        	// session, since the index builds the multi-rendition playlist. Its
				        	// text holds placeholders, so replaceVars is set.
				        	if (streamParts.streamExt.equals("smil"))
				        	{
				        		IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(appContext, httpSession, streamNameOrAlias, streamParts.streamExt, streamParts.resolvedName);
				        		if (index == null)
				        			break processRequest;
				        		responseStr = index.getPlaylistStr(audioOnly);
								replaceVars = true;
					    		if (httpSession != null)
								{
					    			httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
					    			// On a repeater, every stream named by the SMIL is locked on
					    			// the session, using both the packetizer and repeater names
					    			// and the stream type string.
					    			if (isRepeater)
					    			{
					    				httpSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, getStreamTypeStr());
					    			}
								}
				        	}
				        	else if (checkSession)
				        	{
								// The URI is the decoded path with the query removed; it is
								// URL-encoded again when written, so spaces and reserved
								// characters survive.
								String uri = urlPath;
								int pos = uri.indexOf("?");
								if (pos > 0)
									uri = uri.substring(0, pos);
				        		
								boolean autoCreateMultibitratePlaylist = cupertinoStreamerAppContext.isAutoCreateMultibitratePlaylist();
								boolean useCalculatedVideoBitrate = cupertinoStreamerAppContext.isUseCalculatedVideoBitrate();
								boolean useCalculatedAudioBitrate = cupertinoStreamerAppContext.isUseCalculatedAudioBitrate();
								boolean calculatePlaylistBitrates = cupertinoStreamerAppContext.isCalculatePlaylistBitrates();
								boolean calculateCodecs = cupertinoStreamerAppContext.isCalculateCodecs();
								boolean calculateResolution = cupertinoStreamerAppContext.isCalculateResolution();
								
								int videoBitrate = cupertinoStreamerAppContext.getDefaultVideoBitrate();
								int audioBitrate = cupertinoStreamerAppContext.getDefaultAudioBitrate();
								int maxAudioBitrate = cupertinoStreamerAppContext.getMaxCalculatedAudioBitrate();
								int maxVideoBitrate = cupertinoStreamerAppContext.getMaxCalculatedVideoBitrate();
								int bitrateAdjustFactor = cupertinoStreamerAppContext.getBitrateAdjustmentFactor();
								long calculatedBitrate = 0;
								
								String programIdStr = "";
								String videoCodecStr = "";
								String audioCodecStr = "";
								String videoResolutionStr = "";

								LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = null;
								boolean hasAudioOnlyRendition = false;
								IHTTPStreamerCupertinoIndex index = null;
								// Codec, resolution and rendition data are gathered only when the
								// master playlist has multiple renditions or computed bitrates.
								// Otherwise the configured default bitrates are used, with empty
								// CODECS and RESOLUTION parts.
								if (autoCreateMultibitratePlaylist || calculatePlaylistBitrates)
								{
						       		if (isLive)
						       		{
						       			MediaStreamMap streams = appInstance.getStreams();
						            	// A repeater asks for the packetizer under the inherited
						            	// repeater name; a plain live app uses the packetizer
						            	// name.
						            	String packetizerNameRequested = isRepeater ? liveStreamRepeater : liveStreamPacketizer;
						            	
						            	ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamParts.resolvedName, packetizerNameRequested, false);	        		
					            		if (liveStreamPacketizer == null && isRepeater)
							    	    {
					                		startLiveStreamRepeat(appInstance, streamParts.repeaterName);
			            	            	liveStreamPacketizer = streams.getLiveStreamPacketizer(streamParts.resolvedName, this.liveStreamPacketizer, false);	        		
							    		}
						            	
						        		if (liveStreamPacketizer == null)
						        		{
						        			if (isRepeater)
						        				pendingRequest = true;
						        			else
						        				WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.getAppInstance: Stream not found ["+urlPath+"]: " + streamParts.resolvedName);
						        		}
		        						else
		        						{
						            		if (liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
						            		{
						            			liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
						            			// Each of the three attribute strings is filled only
						            			// when the packetizer gives a non-null value. For
						            			// example, a codecs value of avc1.42e01e,mp4a.40.2
						            			// turns into ,CODECS="avc1.42e01e,mp4a.40.2" in the
						            			// variant line.
						            			hasAudioOnlyRendition = liveStreamPacketizerCupertino.isAudioOnlyRendition();
						            			String codecsStr = liveStreamPacketizerCupertino.getCodecsStr();
						            			if (codecsStr != null)
						            				videoCodecStr = ",CODECS=\"" + codecsStr + "\"";
						            			String audioCodecsStr = liveStreamPacketizerCupertino.getCodecsAudioStr();
						            			if (audioCodecsStr != null)
						            				audioCodecStr = ",CODECS=\"" + audioCodecsStr + "\"";
						            			String videoResolutions = liveStreamPacketizerCupertino.getResolutionStr();
						            			if (videoResolutions != null)
						            				videoResolutionStr = ",RESOLUTION=" + videoResolutions;
						            		}
		        						}						       			
						       		}
						       		else
						       		{
						       			index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(appContext, httpSession, streamNameOrAlias, streamParts.streamExt, streamParts.resolvedName);
						       			if (index != null)
						       			{
						       				// For VOD, an audio-only rendition is offered only
						       				// when the index has both audio and video, since a
						       				// stream with audio alone has nothing to strip away.
						       				hasAudioOnlyRendition = index.getAudioBitrate() > 0 && index.getVideoBitrate() > 0;
						       				String codecsStr = index.getCodecsStr();
						       				if (codecsStr != null)
						       					videoCodecStr = ",CODECS=\"" + codecsStr + "\"";
						       				String audioCodecsStr = index.getCodecsAudioStr();
						       				if (audioCodecsStr != null)
						       					audioCodecStr = ",CODECS=\"" + audioCodecsStr + "\"";
						       				String videoResolutions = index.getResolutionStr();
						       				if (videoResolutions != null)
						       					videoResolutionStr = ",RESOLUTION=" + videoResolutions;
						       			}
						       		}
								}
						       	
						       	// A repeater whose packetizer is missing skips building the
						       	// playlist; responseStr stays empty and the empty check further
						       	// down parks the request.
						       	if (!pendingRequest)
						       	{	
							       	// The computed bandwidth is scaled by bitrateAdjustFactor as a
							       	// percentage, then capped. For example, 1,000,000 bps with
							       	// factor 110 gives 1,100,000; with a max of 800,000 the
							       	// BANDWIDTH value becomes 800,000. A result of 0, from no
							       	// source or a 0 factor, keeps the configured default.
							       	if (useCalculatedVideoBitrate)
							       	{
							       		if (liveStreamPacketizerCupertino != null)
							       		{
							       			calculatedBitrate = liveStreamPacketizerCupertino.getCalculatedBitrate();
							       		}
							       		else if (index != null)
							       		{
							       			// The VOD total is audio plus video plus the ID3 data
							       			// rate. getID3Bitrate gets false here and true in the
							       			// audio-only sum below.
							       			calculatedBitrate = (index.getAudioBitrate() + index.getVideoBitrate() + index.getID3Bitrate(false));
							       		}
							       		
							       		if (calculatedBitrate > 0)
							       		{
							       			calculatedBitrate *= bitrateAdjustFactor;
							       			calculatedBitrate /= 100;
							       		}
							       		
							       		if (calculatedBitrate > 0)
							       		{
							       			videoBitrate = (int)calculatedBitrate;
							       			if (maxVideoBitrate > 0 && videoBitrate > maxVideoBitrate)
							       				videoBitrate = maxVideoBitrate;
								       	}
							       	}

							       	// Reset first, because calculatedBitrate still holds the
							       	// scaled video figure. For example, 64,000 audio plus ID3 with
							       	// factor 110 gives 70,400, then the audio cap applies.
							       	if (useCalculatedAudioBitrate)
							       	{
							       		calculatedBitrate = 0;
							       		if (liveStreamPacketizerCupertino != null)
							       		{
							       			calculatedBitrate = liveStreamPacketizerCupertino.getCalculatedAudioBitrate();
							       		}
							       		else if (index != null)
							       		{
							       			calculatedBitrate = (index.getAudioBitrate() + index.getID3Bitrate(true));
							       		}
							       		
							       		if (calculatedBitrate > 0)
							       		{
							       			calculatedBitrate *= bitrateAdjustFactor;
							       			calculatedBitrate /= 100;
							       		}
							       		
							       		if (calculatedBitrate > 0)
							       		{
							       			audioBitrate = (int)calculatedBitrate;
							       			if (maxAudioBitrate > 0 && audioBitrate > maxAudioBitrate)
							       				audioBitrate = maxAudioBitrate;
							       		}
							       	}
	
							       	// Codec and resolution strings are gathered even when these
							       	// options are off, then blanked here, so the options only
							       	// decide what appears in the playlist.
							       	if (!calculateCodecs)
							       	{
							       		videoCodecStr = "";
							       		audioCodecStr = "";
							       	}
							       	
							       	if (!calculateResolution)
								       	videoResolutionStr = "";
							       	
									// The master playlist has one header line, then a
									// #EXT-X-STREAM-INF line followed by its URL for each
									// rendition.
									StringBuffer sb = new StringBuffer();
									sb.append("#EXTM3U\n");
							        // programIdStr is empty and the 1 is added by string
							        // concatenation, so this always writes "PROGRAM-ID=1".
							        sb.append("#EXT-X-STREAM-INF:PROGRAM-ID="+programIdStr+1+",BANDWIDTH=" + videoBitrate + videoCodecStr + videoResolutionStr + "\n");
							        sb.append(domain + "/"+HTTPStreamerUtils.urlEncode(uri)+"?"+sessionQueryStr+"\n");
							        
									// The audio-only variant puts the audio-only key before the
									// session query, so the client's follow-up request reaches the
									// audio-only branch of onPlaylist and onMediaFile.
									if (autoCreateMultibitratePlaylist && hasAudioOnlyRendition)
									{
								        sb.append("#EXT-X-STREAM-INF:PROGRAM-ID="+programIdStr+1+",BANDWIDTH=" + audioBitrate + audioCodecStr + "\n");
								        sb.append(domain + "/"+HTTPStreamerUtils.urlEncode(uri)+"?"+audioOnlyQueryParameter+"&"+sessionQueryStr+"\n");
									}
									
									responseStr = sb.toString();
								}
				        	}
							else
							{
					       		// An existing session, or a new one that kept its requested id,
					       		// gets the media playlist itself. Live uses the packetizer's text
					       		// and VOD the index's; both may contain placeholders, so
					       		// replaceVars is set.
					       		if (isLive)
					       		{
					       			MediaStreamMap streams = appInstance.getStreams();
					            	String packetizerNameRequested = isRepeater ? liveStreamRepeater : liveStreamPacketizer;
					            	
					            	ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamParts.resolvedName, packetizerNameRequested, false);	        		
				            		if (liveStreamPacketizer == null && isRepeater)
						    	    {
				                		startLiveStreamRepeat(appInstance, streamParts.repeaterName);
		            	            	liveStreamPacketizer = streams.getLiveStreamPacketizer(streamParts.resolvedName, this.liveStreamPacketizer, false);	        		
						    		}
					            	
					        		if (liveStreamPacketizer == null)
					        		{
					        			if (isRepeater)
					        			{
					        				pendingRequest = true;
					        				break processRequest;
					        			}
					   					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.getAppInstance: Stream not found ["+urlPath+"]: " + streamParts.resolvedName);
					        			break processRequest;
					        		}
					        		if (!(liveStreamPacketizer instanceof LiveStreamPacketizerCupertino))
					        		{
					   					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.getAppInstance: LiveStreamPacketizer wrong type ["+urlPath+"]: " + this.liveStreamPacketizer);
					        			break processRequest;
					        		}
					        		
					        		// The text is taken before the emptiness test; if the
					        		// packetizer has no chunks yet, the request is parked and the
					        		// text is not used.
					        		responseStr = audioOnly ? ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistAudioStr() : ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistStr();
					           		// A live stream that has started but has no chunks is parked
					           		// even on a non-repeater, so the client waits, up to
					           		// requestTimeout, rather than getting an empty playlist.
					           		if (((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyPlaylist())
					           		{
					           			pendingRequest = true;
					           			break processRequest;
					           		}					       			
					       		}
					       		else
					       		{
					       			IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(appContext, httpSession, streamNameOrAlias, streamParts.streamExt, streamParts.resolvedName);
					       			if (index == null)
					       				break processRequest;

					       			responseStr = index.getPlaylistStr(audioOnly);
					       		}
					       		replaceVars = true;
							}
				
							// A null or empty playlist parks the request on a repeater. Elsewhere,
							// valid stays false and the tail answers 404.
							if (responseStr == null || responseStr.length() <= 0)
							{
								if (isRepeater)
									pendingRequest = true;
							}
							else
							{
						       	// Placeholders are filled with URL-encoded application, instance
						       	// and stream names. {query} gets the session query, and
						       	// {audioOnly} gets "&" followed by the audio-only key, so it must
						       	// follow an existing query in the template.
						       	if (replaceVars)
						       	{
									responseStr = responseStr.replace("{domain}", domain);
									responseStr = responseStr.replace("{application}", HTTPStreamerUtils.urlEncode(appName));
									responseStr = responseStr.replace("{appInstance}", HTTPStreamerUtils.urlEncode(appInstanceName));
									responseStr = responseStr.replace("{stream}", HTTPStreamerUtils.urlEncode(streamNameOrAlias));
									responseStr = responseStr.replace("{query}", sessionQueryStr);	
									responseStr = responseStr.replace("{audioOnly}", "&"+audioOnlyQueryParameter);
						       	}
										
						       	if (debugLog)
						       		System.out.println(playlistMimeType+":\n"+responseStr);
						       	
						        httpResponse.setHeader("Content-Type", playlistMimeType);
						        httpResponse.setHeader("Cache-Control", "no-cache");
						        httpResponse.setHeader("Date", getHTTPDate());

						        // need to do this so we know the length of the response data
						        byte responseData[] = responseStr.getBytes();
				        		// The body is turned into bytes before writing so that its exact
				        		// length is known for the per-session I/O counter below.
				        		OutputStream outputStream = httpResponse.getOutputStream();
						        outputStream.write(responseData);
			   					valid = true;
			   					
				        		// One playlist counts as one outgoing message; its size is the
				        		// body plus the response header size.
				        		if (responseData != null)
				        		{
				        			if (httpSession != null)
				        				httpSession.getIOPerformanceCounter().incrementMessagesOut((responseData.length + httpResponse.getHeaderSize()), 1);
				        		}
							}
					   	}
	        		}
		   		}
        	}
	   	}
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).error("HTTPStreamerAdapterCupertinoStreaming.onPlaylist: " + e.toString());
        	e.printStackTrace();
        }
        
        // Same tail as in the other handlers: a 403 above has already set valid, so only real
        // misses or parked requests reach here.
        if (!valid)
        {
	        if (pendingRequest)
	        	rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
	        else
	        	httpResponse.setResponseCode(404);
        }
	}

	/**
	 * Serves the AES key for an encrypted stream. The request must carry the id of an existing
	 * session; no session is created, and a missing one gives 404. The key comes from the live
	 * packetizer or the session's VOD index and is written only when its encryption info is
	 * internal and has key bytes. Modules are told before the final accept check, so they can
	 * still refuse the key.
	 */
	public void onEncKey(long curTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
        boolean valid = false;
        boolean pendingRequest = false;
    	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");
    	
    	try
    	{    		
			String urlPath = httpRequest.getHeader("context");
			processRequest:
			if (urlPath != null)
	        {
	        	urlPath = HTTPStreamerUtils.urlDecode(urlPath);
	        	
	            if (debugLog)
	            	WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).info("onEncKey: " + urlPath);
				
				CupertinoStreamingURL streamingURL = new CupertinoStreamingURL(urlPath, true);
				if (streamingURL != null)
				{
		            String appName = streamingURL.getAppName();
		            String appInstanceName = streamingURL.getAppInstanceName();
		            String streamNameOrAlias = streamingURL.getStreamName();           		
		            String queryStr = streamingURL.getQueryStr();
		            
		            Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
		            boolean audioOnly = queryMap.containsKey(audioOnlyQueryParameter);
		            
		            // Unlike the probe and playlist handlers, the context is looked up without the
		            // extra true argument.
		            IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
					if (appContext == null)
					{
		            	WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.onEncKey: Application context not loaded ["+urlPath+"]: " + appName + "/" + appInstanceName);						
					}
					else
					{
						IApplicationInstance appInstance = appContext.getAppInstance();		            
						setThreadContext(appInstance);
						String streamDomainStr = getStreamDomainStr(appInstance, streamNameOrAlias);

						boolean isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);

						// The session id comes only from the query string; a key URL without it
						// finds no session.
						String sessionIdParam = parseSessionId(queryStr);
						IHTTPStreamerSession httpSession = null;
						HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
						if (sessionIdParam != null)
							httpSession = httpStreamerContext.getSessions().getSession(sessionIdParam);

						HTTPStreamerStreamNameParts streamParts = resolveStreamName(httpSession, appInstance, isRepeater, streamNameOrAlias);
						if (streamParts.resolvedName != null)
						{	
							// isActiveSession stays true only in the no-session case, which leaves
							// at the next check; with a session it takes the session's own state,
							// and an inactive session falls through with valid false, giving 404.
							boolean isActiveSession = true;
							IHTTPStreamerCupertinoIndex index = null;
							if (httpSession != null)
							{
				   				if (!httpSession.isValidated())
				   				{
				   					markSessionValid(appInstance, streamParts.resolvedName, streamParts.streamExt, queryStr, "cupertino", httpSession, httpRequest.getRemoteAddr());
				   				}
								httpSession.touch(curTimeMillis);
								isActiveSession = httpSession.isActive();
					   			rtmpSessionInfo.addHTTPSession(httpSession);
							}
							// Key requests may not start sessions, so the session state set above
							// is needed from here on.
							if (httpSession == null)
								break processRequest;
							if (!httpSession.isValidated())
				   			{
                   				WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.onEncKey: Over license limit");
                   				httpResponse.setResponseCode(403);
								valid = true;
								break processRequest;
				   			}

							// The session id added to queryMap here is not read again in this
							// method.
							if (isActiveSession)
							{
								if (httpSession != null)
								{
		            				queryMap.put("wowzasessionid", httpSession.getSessionId());
	
			                    	if (!httpSession.isValidStreamDomainStr(streamDomainStr))
			                    	{
										httpResponse.setResponseCode(403);
										valid = true;
										break processRequest;
			                    	}
								}

								CupertinoEncInfo encInfo = null;
						       	// pendingRequest is never set in this method, so this branch
						       	// always runs and the tail never parks a key request.
						       	if (!pendingRequest)
						       	{	
						       		if (isLive)
						       		{
						            	// Live keys always come from the packetizer under the
						            	// inherited packetizer name, even on a repeater, and no
						            	// repeat is started here.
						            	ILiveStreamPacketizer liveStreamPacketizer = appInstance.getStreams().getLiveStreamPacketizer(streamParts.resolvedName, this.liveStreamPacketizer, false);	        		
						        		if (liveStreamPacketizer == null)
						        		{
						   					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.getAppInstance: LiveStreamPacketizer not found ["+urlPath+"]: " + this.liveStreamPacketizer);
						        			break processRequest;
						        		}
						        		if (!(liveStreamPacketizer instanceof LiveStreamPacketizerCupertino))
						        		{
						   					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.getAppInstance: LiveStreamPacketizer wrong type ["+urlPath+"]: " + this.liveStreamPacketizer);
						        			break processRequest;
						        		}

						        		encInfo = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getEncryptionInfo();
						       		}
						       		else
						       		{
						       			// The VOD key information comes from the same per-session
						       			// index used for playlists and chunks.
						       			index = httpSession == null ? null :  ((HTTPStreamerSessionCupertino)httpSession).getIndex(appContext, httpSession, streamNameOrAlias, streamParts.streamExt, streamParts.resolvedName);
						       			if (index == null)
						       				break processRequest;
						       			encInfo = index.getEncInfo();
						       		}

						       		// Externally held keys, or a missing key, write nothing and
						       		// leave valid false, so the client gets 404.
						       		if (encInfo != null && encInfo.isInternal())
						       		{
						       			byte[] encKeyData = encInfo.getEncKeyBytes();
						       			if (encKeyData != null)
						       			{
						       				// notify the modules of the encryption key request
						       				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpSession, httpRequest, httpResponse);
						       				
						       				// This check comes after
						       				// onHTTPCupertinoEncryptionKeyRequest so that a
						       				// module's refusal during that call turns into a 403
						       				// instead of the key.
						       				if (!httpSession.isAcceptSession())
						       				{
						    					httpResponse.setResponseCode(403);
												valid = true;
												break processRequest;
						       				}

						       				// Key bytes are written as is, with no-cache, using
						       				// keyMimeType, and are counted as one message of body
						       				// plus header size.
						       				httpResponse.setHeader("Content-Type", keyMimeType);
						       				httpResponse.setHeader("Cache-Control", "no-cache");
						       				httpResponse.setHeader("Date", getHTTPDate());

						       				OutputStream outputStream = httpResponse.getOutputStream();
						       				outputStream.write(encKeyData);									

						       				if (encKeyData != null)
						       				{
						       					if (httpSession != null)
						       						httpSession.getIOPerformanceCounter().incrementMessagesOut((encKeyData.length + httpResponse.getHeaderSize()), 1);
						       				}

						       				valid = true;
						       			}
						       		}
					       		}
							}
						}
					}
				}
	        }
    	}
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).error("HTTPStreamerAdapterCupertinoStreaming.onEncKey: " + e.toString());
        	e.printStackTrace();
        }

        if (!valid)
        {
	        if (pendingRequest)
	        	rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
	        else
	        	httpResponse.setResponseCode(404);
        }        
	}
	
	/**
	 * Serves one media chunk. It finds or creates the session, checks licensing, domain and accept
	 * state, then takes the chunk from the VOD index or the live packetizer by the file name at
	 * the end of the URL. The chunk's blocks are written in order and counted on both the stream
	 * and the session. A missing chunk or stream answers 404; this handler never parks a request.
	 */
	public void onMediaFile(long curTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
        boolean valid = false;
        boolean pendingRequest = false;
    	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");
    	
		// Total chunk bytes written; it feeds the debug log and both I/O counters.
		int outstreamingBytes = 0;
    	try
    	{
			String urlPath = httpRequest.getHeader("context");
			processRequest:
	        if (urlPath != null)
	        {
	        	urlPath = HTTPStreamerUtils.urlDecode(urlPath);
	        	
	            if (debugLog)
	            	WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).info("onMediaFile: " + urlPath);
				
				CupertinoStreamingURL streamingURL = new CupertinoStreamingURL(urlPath, true);
				if (streamingURL != null)
				{
		            String appName = streamingURL.getAppName();
		            String appInstanceName = streamingURL.getAppInstanceName();
		            String streamNameOrAlias = streamingURL.getStreamName();           		
		            String queryStr = streamingURL.getQueryStr();
		            
		            Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
		            boolean audioOnly = queryMap.containsKey(audioOnlyQueryParameter);
		            
		            IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
					if (appContext == null)
					{
		            	WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.onMediaFile: Application context not loaded ["+urlPath+"]: " + appName + "/" + appInstanceName);						
					}
					else
					{
						IApplicationInstance appInstance = appContext.getAppInstance();
						setThreadContext(appInstance);
						String streamDomainStr = getStreamDomainStr(appInstance, streamNameOrAlias);

						boolean isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);

						String sessionIdParam = parseSessionId(queryStr);
						IHTTPStreamerSession httpSession = null;
						HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
						if (sessionIdParam != null)
							httpSession = httpStreamerContext.getSessions().getSession(sessionIdParam);
						
						boolean newSession = false;
						// Chunk requests with no known id create a session as playlists do. Here
						// no master-playlist round trip follows, so the request is served on the
						// new session directly.
						if (httpSession == null)
						{
							httpSession = createSession(httpRequest, appInstance, sessionIdParam, streamDomainStr);
							newSession = true;
						}

						HTTPStreamerStreamNameParts streamParts = resolveStreamName(httpSession, appInstance, isRepeater, streamNameOrAlias);
						if (streamParts.resolvedName != null)
						{
							// As in onPlaylist, only a new session records its stream extension
							// and resolved name.
							if (newSession)
					   		{
				   				httpSession.setStreamExt(streamParts.streamExt);
				   				httpSession.setStreamName(streamParts.resolvedName);
					   		}

							boolean isActiveSession = true;
							int sessionType = 0;
							IHTTPStreamerCupertinoIndex index = null;
							if (httpSession != null)
							{
				   				if (!httpSession.isValidated())
				   				{
				   					markSessionValid(appInstance, streamParts.resolvedName, streamParts.streamExt, queryStr, "cupertino", httpSession, httpRequest.getRemoteAddr());
				   				}
								httpSession.touch(curTimeMillis);
								isActiveSession = httpSession.isActive();
								sessionType = httpSession.getSessionType();
					   			rtmpSessionInfo.addHTTPSession(httpSession);
							}
							// Same license rule as the playlist: 403 with valid true, so the tail
							// leaves the code alone.
							if (!httpSession.isValidated())
				   			{
                   				WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.onMediaFile: Over license limit");
                   				httpResponse.setResponseCode(403);
								valid = true;
								break processRequest;
				   			}
							// Sent only for sessions created on this request and only after they
							// pass validation.
							if (newSession)
				   				notifySessionCreate(httpSession, appInstance);

	                    	if (!httpSession.isValidStreamDomainStr(streamDomainStr))
	                    	{
								httpResponse.setResponseCode(403);
								valid = true;
								break processRequest;
	                    	}
							// An inactive session answers 404 through the tail without any accept
							// check or chunk lookup.
							if (isActiveSession)
							{
								if (httpSession != null && !httpSession.isAcceptSession())
			                   	{
			                        httpResponse.setResponseCode(403);
			                        valid = true;
			                        break processRequest;
			                   	}
								
				                // The chunk file name is the text after the last '/', with any
				                // query removed. For "live/cam1/media_12.ts?x=1" it is
				                // "media_12.ts". A path with no '/' is never served.
				                int pos = urlPath.lastIndexOf("/");
				                if (pos >= 0)
				                {
				                    String filename = urlPath.substring(pos+1);
				                    pos = filename.indexOf("?");
				                    if (pos >= 0)
				                        filename = filename.substring(0, pos);
	                
				                    // The stored type wins over the app's current mode, so a
				                    // session first served as VOD keeps reading from the index.
				                    if (sessionType == 0)
										sessionType = isLive ? 1 : 2;
			            
				                    LiveStreamPacketizerCupertinoChunk chunk = null;
						        	if (sessionType == 2)
						        	{
						       			index = httpSession == null ? null :  ((HTTPStreamerSessionCupertino)httpSession).getIndex(appContext, httpSession, streamNameOrAlias, streamParts.streamExt, streamParts.resolvedName);
						       			if (index == null)
						       				break processRequest;
						       			
						               	// The index looks up the chunk by file name, from the
						               	// audio-only rendition when asked; the result is logged on
						               	// the session even when null.
						               	chunk = index.getChunk(filename, audioOnly);
						               	
						               	((HTTPStreamerSessionCupertino)httpSession).logVODChunk(chunk);
						        	}
						        	else
						        	{
				            			// Live chunks need the packetizer under the inherited
				            			// packetizer name. A missing one on a repeater starts the
				            			// repeat and tries once more; chunk requests are never
				            			// parked.
				            			MediaStreamMap streams = appInstance.getStreams();
						       			
				            	    	ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamParts.resolvedName, this.liveStreamPacketizer, false);	        		
						        		if (liveStreamPacketizer == null && isRepeater)
								    	{
				                     		startLiveStreamRepeat(appInstance, streamParts.repeaterName);
			            	            	liveStreamPacketizer = streams.getLiveStreamPacketizer(streamParts.resolvedName, this.liveStreamPacketizer, false);	        		
								    	}
						            	
						        		if (liveStreamPacketizer == null)
						        		{
						   					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.getAppInstance: Stream not found ["+urlPath+"]: " + streamParts.resolvedName);
						        			break processRequest;
						        		}
						        		if (!(liveStreamPacketizer instanceof LiveStreamPacketizerCupertino))
						        		{
						   					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerAdapterCupertinoStreaming.getAppInstance: LiveStreamPacketizer wrong type ["+urlPath+"]: " + this.liveStreamPacketizer);
						        			break processRequest;
						        		}

					                	// Audio-only requests read from the packetizer's audio
					                	// rendition by the same file name.
					                	chunk = audioOnly ? ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkAudioByFilename(filename) : ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkByFilename(filename);

						        		((HTTPStreamerSessionCupertino)httpSession).logLiveChunk(chunk);
						        	}
							       	
					               	// A null chunk, for example one no longer held by the live
					               	// packetizer or an unknown name, leaves valid false and gives
					               	// 404.
					               	if (chunk != null)
					                {
	                    			   	// The play event is logged once per session;
	                    			   	// checkAndSetPlayLogged sets the flag as it tests it, so
	                    			   	// later chunks skip the log.
	                    			   	if (!httpSession.checkAndSetPlayLogged())
	                    			   	{
	                        				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, httpSession.getStream(), "stream", "play", 200, httpSession.getStreamName());                				
	                    			   	}

				                    	// Any stream mode other than MP3 or AAC is served with the
				                    	// video (transport stream) type.
				                    	String mimeType = this.videoMimeType;
						        		switch (chunk.getStreamMode())
						        		{
						        			case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
						        				mimeType = this.audioMP3MimeType;
						        				break;
						        			case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
						        				mimeType = this.audioAACMimeType;
						        				break;
						        		}
	                    			   	httpResponse.setHeader("Content-Type", mimeType);
	                    			   	// Only chunks that mark themselves cacheable may be cached
	                    			   	// publicly; all others get no-cache.
	                    			   	httpResponse.setHeader("Cache-Control", chunk.isCacheable() ? "public" : "no-cache");
	                    			   	httpResponse.setHeader("Date", getHTTPDate());
		
				                        OutputStream outputStream = httpResponse.getOutputStream();
				                        // When the output stream offers the faster write
				                        // interface, each block is handed to it through its
				                        // four-argument write. Otherwise the standard OutputStream
				                        // write copies the same offset and length.
				                        IFasterByteArrayWriteReference fbos = null;
				                        if (outputStream instanceof IFasterByteArrayWriteReference)
				                        	fbos = (IFasterByteArrayWriteReference)outputStream;
				                        
				                		// Blocks are written in list order; the chunk body is
				                		// their concatenation, so the order must not change.
				                		for(LiveStreamingCupertinoBlock block : chunk.getBlockList())
				                		{
				                			if (fbos != null)
				                				fbos.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
				                			else
				                				outputStream.write(block.getBuffer(), block.getOffset(), block.getLen());
				                			// Only body bytes are summed here; header size is
				                			// added just for the session counter below.
				                			outstreamingBytes += block.getLen();
				                		}
				                		if (debugLog)
				                			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).info("onMediaFile: contentLength:" + outstreamingBytes);
				                		
				                		// The stream counter gets body bytes only. The session
				                		// counter gets body plus header size, matching the
				                		// playlist and key handlers; each chunk counts as one
				                		// message.
				                		if (httpSession != null)
				                		{
				                			IMediaStream stream = httpSession.getStream();
				                			if (stream != null)
				                				stream.getMediaIOPerformance().incrementMessagesOut(outstreamingBytes, 1);
					                		
			    							httpSession.getIOPerformanceCounter().incrementMessagesOut((outstreamingBytes + httpResponse.getHeaderSize()), 1);
				                		}
		
						               	valid = true;
					                }
				            	}			                    
				            }
					   	}
		        	}
		        }
	        }
		}
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).error("HTTPStreamerAdapterCupertinoStreaming.onMediaFile: " + e.toString());
        	e.printStackTrace();
        }
        
        // pendingRequest is never set in this method, so every unserved chunk request ends in 404
        // rather than a retry.
        if (!valid)
        {
	        if (pendingRequest)
	        	rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
	        else
	        	httpResponse.setResponseCode(404);
        }        
	}
}
