/*
 * Holds the state of one RTSP client session: its streams, the application instance and virtual
 * host it belongs to, its authentication handlers, request details and I/O counters. The stream
 * map and ordered list are filled by addRTSPStream and emptied by shutdown. The last stream added
 * acts as the session's current stream for I/O deltas and logging. setAppInstance registers the
 * session and arms shutdown, which then runs its teardown at most once. The RTSP method callbacks
 * fan each request out to a snapshot of the registered action listeners, and updateLoggingValues /
 * clearLoggingValues push and remove per-session global log fields.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only the vhost and user-agent accessors are synchronized (on this), and the listener list has
 * its own lock; every other field is read and written without locking.
 */
public class RTPSession
{
	/**
	 * Values kept in lastAuthenticateMethod, which starts at AUTHMETHOD_UNKNOWN.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
    public static final int AUTHMETHOD_PLAY = 1;
    public static final int AUTHMETHOD_PUBLISH = 2;
    
	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	/**
	 * Kept in step with streamsOrder by addRTSPStream and removeRTSPStream. Adding a second stream
	 * with an existing id replaces the map entry while the list keeps both objects.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	/**
	 * Insertion order of the streams; its last element is what getRTSPStream() returns.
	 */
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
    protected IVHost vhost = null;
    protected String userAgent = "known";
    protected String cookieStr = null;
	protected String ip = "127.0.0.1";
    protected boolean isSessionValid = true;
    protected IAuthenticateRTSP authenticatePlayHandler = null;
    protected IAuthenticateRTSP authenticatePublishHandler = null;
    protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;
    protected IApplicationInstance appInstance = null;
    /**
     * Set together with appInstance and nulled at the end of shutdown, so it works as the "not yet
     * shut down" flag.
     */
    protected IApplicationInstance appInstanceShutdown = null;
    protected boolean loggedConnect = false;
    protected WMSProperties properties = new WMSProperties();
    protected boolean isDescribe = false;
    protected boolean isAnnounce = false;
    /**
     * Built with a back-reference to this session; shutdown unhooks and nulls it, so
     * getRTPWriteListener returns null afterwards.
     */
    protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
    protected long timeCreated = -1L;
    protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
    /**
     * Baselines for addIOPerformance and addIOPerformance2. Two are needed so that two independent
     * consumers each receive their own deltas.
     */
    protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
    protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
    protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
    protected boolean isConnected = false;
    protected RTPIdleHandler idleHandler = null;
    protected String serverIp = null;
    protected int serverPort = 80;
    protected String uri = null;
    protected String referrer = null;
    protected String queryStr = null;
    protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
    protected ElapsedTimer elapsedTime = new ElapsedTimer();
    /**
     * Stays -1 until setAppInstance copies the application's RTP idle frequency into it.
     */
    protected int idleFrequency = -1;
    protected boolean debugRTSPSession = false;
    /**
     * The play range bounds default to -1; this class only stores them.
     */
    protected double rtspPlayRangeStart = -1;
    protected double rtspPlayRangeStop = -1;
    protected boolean shutdownClient = false;
    
	/**
	 * Records the creation time in milliseconds and sets the connection holder's type before any
	 * caller can read it.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
        this.timeCreated =  System.currentTimeMillis();
        connectionHolder.setConnectionType(1);
	}
    
    public void acceptSession()
    {
    	isSessionValid=true;
    }
    
    public void rejectSession()
    {
    	isSessionValid=false;
    }
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	/**
	 * Sets the stream's back-reference to this session before indexing it, so the stream is never
	 * reachable from the session without knowing its owner.
	 */
	public void addRTSPStream(RTPStream stream)
	{
		stream.setSession(this);
		streams.put(stream.getStreamId(), stream);
		streamsOrder.add(stream);
	}

	/**
	 * Returns null and leaves the order list untouched when the id is unknown.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream stream = streams.remove(streamId);
		if (stream!=null)
			streamsOrder.remove(stream);
		return stream;
	}
	
	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}
	
	/**
	 * Returns the most recently added stream that is still present, or null when there are none.
	 * addIOPerformance and updateLoggingValues both rely on this as the session's current stream.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream stream = null;
		if (streamsOrder.size()>0)
			stream = streamsOrder.get(streamsOrder.size()-1);
		return stream;
	}
	
	public synchronized IVHost getVHost()
	{
		return vhost;
	}
	
	public synchronized void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public synchronized String getUserAgent()
	{
		return userAgent;
	}
	
	public synchronized void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	/**
	 * Walks the map values, so a stream replaced by a duplicate id is not touched even though it
	 * stays in streamsOrder.
	 */
	public void touch()
	{
		for(RTPStream stream : streams.values())
			stream.touch();
	}	
  
	public void shutdown()
	{
		shutdown(new RTPRequestStatus());
	}
	
    /**
     * Does nothing unless setAppInstance was given a non-null instance and shutdown has not
     * already run. A second call therefore returns immediately.
     */
    public void shutdown(RTPRequestStatus requestStatus)
    {
    	if (appInstanceShutdown!=null)
    	{
    		if (isConnected())
    		{
    			// The array returned here is the same one handed to the connection counter, and
    			// checkDisconnectLicense compares against it afterwards.
    			byte[] rlc = disconnectConnection();
    			if(rlc!=null)
    				checkDisconnectLicense(rlc);
    			setConnected(false);
    		}
    		// Deregisters from the application before the streams are shut down.
    		appInstance.removeRTPSession(this);
    		for(RTPStream stream : streams.values())
    		{
    			// Each stream is shut down in its own try so that one failing stream still lets
    			// the rest, and the clearing below, proceed.
    			try
    			{
    				stream.shutdown(requestStatus);
    			}
    			catch(Exception e)
    			{
	            	WMSLoggerFactory.getLogger(ModuleCore.class).error("RTPSession.shutdown: "+e.toString());
    			}
    		}
    		streams.clear();
    		streamsOrder.clear();
    		if (rtpWriteListener!=null)
    			rtpWriteListener.unhook();
    		rtpWriteListener=null;
    		appInstanceShutdown = null;
    	}
    }
    
    /**
     * Copies ModuleConnect.lc, XORs each byte i with byte (i+11) mod n of the "r1" value in
     * MediaStreamBase.sinfo, and passes the result to the application's connection counter. For
     * example, with n = 16, byte 0 uses index 11 and byte 5 uses index 0. Any exception, including
     * a missing "r1", is swallowed and the array is still returned in whatever state it reached.
     */
    private byte[] disconnectConnection()
    {
    	byte[] lc = new byte[ModuleConnect.lc.length];
    	System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
    	
    	try
		{
	    	BigInteger r1 = (BigInteger) MediaStreamBase.sinfo.get("r1");
			byte[] r1b = r1.toByteArray();
	    
			for (int i=0; i<lc.length; i++)
			{
				lc[i] ^= r1b[(i+11)%r1b.length];
			}
			
    		appInstance.getConnectionCounter().disconnect(getConnectionHolder(), lc);
		}
		catch(Exception e) {}
	
		return lc;
    }
    
    /**
     * Rebuilds the expected bytes from ModuleConnect.lc by XORing with "r1" at offset 11 and "r2"
     * at offset 8, then compares them byte by byte with rlc. Because rlc is the array that went
     * through disconnect after only the r1 step, each byte matches only where that call left it
     * equal to the r1-and-r2 result. Nothing here catches exceptions, so a missing "r1" or "r2"
     * throws out of shutdown.
     */
    private void checkDisconnectLicense(byte[] rlc)
    {
    	byte[] lc = new byte[ModuleConnect.lc.length];
    	System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
    	
    	BigInteger r1 = (BigInteger) MediaStreamBase.sinfo.get("r1");
    	BigInteger r2 = (BigInteger) MediaStreamBase.sinfo.get("r2");
	    
    	byte[] r1b = r1.toByteArray();
    	byte[] r2b = r2.toByteArray();
		
    	for (int i=0; i<ModuleConnect.lc.length; i++)
    	{
    		lc[i] ^= r1b[(i+11)%r1b.length];
    		lc[i] ^= r2b[(i+8)%r2b.length];

    		// The first differing byte logs both values and ends the whole JVM with status 1, not
    		// just this session.
    		if (rlc[i]!=lc[i])
    		{
    			WMSLoggerFactory.getLogger(null).error("bail1:"+rlc[i]+":"+lc[i]);
    			System.exit(1);
    		}
    	}
    }

	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}
	
	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Registers with the new instance before storing it, and does not remove the session from any
	 * previous instance. Passing null also clears appInstanceShutdown, so a later shutdown does
	 * nothing.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance!=null)
			appInstance.addRTPSession(this);
		this.appInstance = appInstance;
		this.appInstanceShutdown = appInstance;
		if (appInstance!=null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}
	
	/**
	 * The non-short-circuit | evaluates both flags; the result is the same as ||.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return isAnnounce | isDescribe;
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}

    /**
     * Adds the I/O done since the previous call into the caller's counter. It takes a cloned
     * snapshot of the session counter, lets addDifference combine it with the stored baseline,
     * then keeps the snapshot as the new baseline. When there is no current stream, or it has no
     * underlying stream, the baseline is left as is, so the next delta also covers the skipped
     * interval.
     */
    public void addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
    {    	
    	RTPStream stream = getRTSPStream();
    	if (stream==null)
    		return;
    	
    	if (stream.getStream()==null)
    		return;

    	IOPerformanceCounter ioTotal = getIOPerformanceCounter().clone();
    	ioPerformanceCounter.addDifference(ioTotal, totalIOPerformanceLast);
    	totalIOPerformanceLast = ioTotal;
    }
    
    /**
     * Same as addIOPerformance but against its own baseline, so calls to one never shrink the
     * deltas seen by the other.
     */
    public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounter)
    {    	
    	RTPStream stream = getRTSPStream();
    	if (stream==null)
    		return;
    	
    	if (stream.getStream()==null)
    		return;

    	IOPerformanceCounter ioTotal = getIOPerformanceCounter().clone();
    	ioPerformanceCounter.addDifference(ioTotal, totalIOPerformance2Last);
    	totalIOPerformance2Last = ioTotal;
    }

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}
	
	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}
	
	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	/**
	 * Requires a session id that parses as an int (otherwise NumberFormatException) and a non-null
	 * appInstance and vhost (otherwise NullPointerException). The values go into
	 * WMSLoggerFactory's global table, so clearLoggingValues is needed to keep them from carrying
	 * into unrelated log lines.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue("c-client-id", new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue("c-ip", ip);
		WMSLoggerFactory.putGlobalLogValue("c-proto", "rtsp");
		WMSLoggerFactory.putGlobalLogValue("x-app", appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue("x-appinst", appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue("x-vhost", getVHost().getName());
		
		String pageUri = getUri();
		String pageQueryStr = getQueryStr();
		// The query is appended to the page URI only when non-empty, yet the three query keys
		// further down are set whenever it is non-null, even if empty.
		if (pageQueryStr!=null && pageQueryStr.length()>0)
			pageUri += "?" + pageQueryStr;
		String pageReferrer = getReferrer();
		if (pageReferrer==null)
			pageReferrer = "";
		// Each '|' in the referrer is replaced with "%7c" before logging.
		pageReferrer = pageReferrer.replace("|","%7c");
		
		String s_uri = "";
		if (pageUri!=null && pageUri.toLowerCase().indexOf("://")<0)
		{
			s_uri = "rtsp://"+serverIp+":"+serverPort;
			if (!pageUri.startsWith("/"))
				s_uri = s_uri + "/";
		}
		
		String x_sname = null;
		RTPStream stream = getRTSPStream();
		if (stream!=null)
			x_sname = stream.getStreamNameLogging();
		
		WMSLoggerFactory.putGlobalLogValue("s-uri", s_uri+pageUri);
		// The stem keys use the raw uri without the query string, while s-uri and x-suri use the
		// page URI with it.
		WMSLoggerFactory.putGlobalLogValue("cs-uri-stem", s_uri+uri);
		WMSLoggerFactory.putGlobalLogValue("x-suri", s_uri+pageUri);
		WMSLoggerFactory.putGlobalLogValue("x-suri-stem", s_uri+uri);

		if (x_sname!=null)
			WMSLoggerFactory.putGlobalLogValue("x-sname", x_sname);
		else
			WMSLoggerFactory.removeGlobalLogValue("x-sname");
		
		if (pageQueryStr!=null)
		{
			WMSLoggerFactory.putGlobalLogValue("x-suri-query", pageQueryStr);
			WMSLoggerFactory.putGlobalLogValue("x-sname-query", pageQueryStr);
			WMSLoggerFactory.putGlobalLogValue("cs-uri-query", pageQueryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue("x-suri-query");
			WMSLoggerFactory.removeGlobalLogValue("x-sname-query");
			WMSLoggerFactory.removeGlobalLogValue("cs-uri-query");
		}
		
		WMSLoggerFactory.putGlobalLogValue("c-referrer", pageReferrer);
		WMSLoggerFactory.putGlobalLogValue("c-user-agent", userAgent);
		WMSLoggerFactory.putGlobalLogValue("s-ip", serverIp);
		WMSLoggerFactory.putGlobalLogValue("s-port", serverPort);
		
		long sc_bytes = 0;
		long cs_bytes = 0;
		// The byte counts stay 0 when the session has no stream, even if the counter has recorded
		// traffic.
		if (stream!=null)
		{
			sc_bytes = getIOPerformanceCounter().getMessagesOutBytes();
			cs_bytes = getIOPerformanceCounter().getMessagesInBytes();
		}
		
		WMSLoggerFactory.putGlobalLogValue("sc-bytes", new Long(sc_bytes));
		WMSLoggerFactory.putGlobalLogValue("cs-bytes", new Long(cs_bytes));
		// Elapsed milliseconds are logged as seconds; for example, 2500 ms becomes 2.5.
		double duration = elapsedTime.getTime() / 1000.0;
		WMSLoggerFactory.putGlobalLogValue("x-duration", new Double(duration));
		
		if (stream!=null)
		{
			IMediaReader mediaReader = stream.getMediaReader();
			if (mediaReader!=null)
			{
				WMSLoggerFactory.putGlobalLogValue("x-file-name", mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue("x-file-ext", mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue("x-file-size", new Long(mediaReader.getLength()));
				// The reader's duration is divided by 1000.0, so 90000 is logged as 90.0.
				WMSLoggerFactory.putGlobalLogValue("x-file-length", new Double(mediaReader.getDuration() / 1000.0));
				WMSLoggerFactory.putGlobalLogValue("x-spos", new Long(stream.getVODLastTimeTC()));
			}
		}
	}
	
	/**
	 * Removes the per-session global log keys one by one. A key added to updateLoggingValues needs
	 * its own removal here, or it stays in the global table.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue("c-client-id");
		WMSLoggerFactory.removeGlobalLogValue("c-ip");
		WMSLoggerFactory.removeGlobalLogValue("c-proto");
		WMSLoggerFactory.removeGlobalLogValue("x-app");
		WMSLoggerFactory.removeGlobalLogValue("x-appinst");
		WMSLoggerFactory.removeGlobalLogValue("x-vhost");
		WMSLoggerFactory.removeGlobalLogValue("s-uri");
		WMSLoggerFactory.removeGlobalLogValue("cs-uri-stem");
		WMSLoggerFactory.removeGlobalLogValue("cs-uri-query");
		WMSLoggerFactory.removeGlobalLogValue("c-referrer");
		WMSLoggerFactory.removeGlobalLogValue("c-user-agent");
		WMSLoggerFactory.removeGlobalLogValue("s-ip");
		WMSLoggerFactory.removeGlobalLogValue("s-port");
		WMSLoggerFactory.removeGlobalLogValue("x-file-name");
		WMSLoggerFactory.removeGlobalLogValue("x-file-ext");
		WMSLoggerFactory.removeGlobalLogValue("x-file-size");
		WMSLoggerFactory.removeGlobalLogValue("x-file-length");
		WMSLoggerFactory.removeGlobalLogValue("sc-bytes");
		WMSLoggerFactory.removeGlobalLogValue("cs-bytes");
		WMSLoggerFactory.removeGlobalLogValue("x-spos");
		WMSLoggerFactory.removeGlobalLogValue("x-suri");
		WMSLoggerFactory.removeGlobalLogValue("x-suri-stem");
		WMSLoggerFactory.removeGlobalLogValue("x-sname");
		WMSLoggerFactory.removeGlobalLogValue("x-suri-query");
		WMSLoggerFactory.removeGlobalLogValue("x-sname-query");
	}


	public void addActionListener(IRTSPActionNotify rtspActionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(rtspActionNotify);
		}
	}
	
	public void removeActionListener(IRTSPActionNotify rtspActionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(rtspActionNotify);
		}
	}
	
	/**
	 * Copies the listeners under the lock so that callbacks run without holding it, and listeners
	 * may add or remove themselves during dispatch. It returns null rather than an empty list when
	 * there are none, which is why each dispatcher checks for null.
	 */
	private List<IRTSPActionNotify> getLocalActionListeners()
	{
		List<IRTSPActionNotify> actionListenersLocal = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size()>0)
			{
				actionListenersLocal = new ArrayList<IRTSPActionNotify>();
				actionListenersLocal.addAll(actionListeners);
			}
		}
		return actionListenersLocal;
	}
	
	/**
	 * Every on* dispatcher follows this pattern. Listeners are called in registration order on the
	 * caller's thread, and an exception from one propagates and skips the listeners after it.
	 */
	public void onDescribe(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListenersLocal = getLocalActionListeners();
		if (actionListenersLocal!=null)
		{
			for(IRTSPActionNotify actionListener : actionListenersLocal)
				actionListener.onDescribe(this, request, responses);
		}
	}
	
	public void onAnnounce(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListenersLocal = getLocalActionListeners();
		if (actionListenersLocal!=null)
		{
			for(IRTSPActionNotify actionListener : actionListenersLocal)
				actionListener.onAnnounce(this, request, responses);
		}
	}
	
	public void onGetParameter(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListenersLocal = getLocalActionListeners();
		if (actionListenersLocal!=null)
		{
			for(IRTSPActionNotify actionListener : actionListenersLocal)
				actionListener.onGetParameter(this, request, responses);
		}		
	}
	
	public void onSetParameter(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListenersLocal = getLocalActionListeners();
		if (actionListenersLocal!=null)
		{
			for(IRTSPActionNotify actionListener : actionListenersLocal)
				actionListener.onSetParameter(this, request, responses);
		}
	}
	
	public void onOptions(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListenersLocal = getLocalActionListeners();
		if (actionListenersLocal!=null)
		{
			for(IRTSPActionNotify actionListener : actionListenersLocal)
				actionListener.onOptions(this, request, responses);
		}
	}
	
	public void onPause(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListenersLocal = getLocalActionListeners();
		if (actionListenersLocal!=null)
		{
			for(IRTSPActionNotify actionListener : actionListenersLocal)
				actionListener.onPause(this, request, responses);
		}
	}
	
	public void onPlay(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListenersLocal = getLocalActionListeners();
		if (actionListenersLocal!=null)
		{
			for(IRTSPActionNotify actionListener : actionListenersLocal)
				actionListener.onPlay(this, request, responses);
		}
	}
	
	public void onRecord(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListenersLocal = getLocalActionListeners();
		if (actionListenersLocal!=null)
		{
			for(IRTSPActionNotify actionListener : actionListenersLocal)
				actionListener.onRecord(this, request, responses);
		}		
	}
	
	public void onRedirect(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListenersLocal = getLocalActionListeners();
		if (actionListenersLocal!=null)
		{
			for(IRTSPActionNotify actionListener : actionListenersLocal)
				actionListener.onRedirect(this, request, responses);
		}
	}
	
	public void onSetup(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListenersLocal = getLocalActionListeners();
		if (actionListenersLocal!=null)
		{
			for(IRTSPActionNotify actionListener : actionListenersLocal)
				actionListener.onSetup(this, request, responses);
		}
	}
	
	
	/**
	 * Only notifies the listeners; stream and session cleanup happen in shutdown, not here.
	 */
	public void onTeardown(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListenersLocal = getLocalActionListeners();
		if (actionListenersLocal!=null)
		{
			for(IRTSPActionNotify actionListener : actionListenersLocal)
				actionListener.onTeardown(this, request, responses);
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	/**
	 * Overwritten by setAppInstance whenever a non-null instance is set.
	 */
	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}
	
	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}
	
	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * Replacing the counter keeps both I/O baselines taken from the old one, so the next
	 * addIOPerformance delta is measured against those snapshots.
	 */
	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	/**
	 * Only stored here; this class never reads the flag.
	 */
	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}
}
