/*
 * Boots the streaming server from a class-path properties file. start builds one virtual host,
 * registers the media caster, packetizer and repeater definitions from the fixed tables, creates
 * one application per name in the applications setting, and builds each HTTP streamer adapter by
 * reflection. It then binds the HTTP handler, and RTSP when rtspPort is positive, on one socket
 * acceptor. On a single thread it schedules each adapter's idle tick and a once-a-second sweep of
 * timed-out streamer sessions. stop tears this down.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtsp.RTSPHandler;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.transport.socket.nio.SocketAcceptor;

/**
 * The start of the server: reads the settings (server.properties on the class path), makes the virtual host with
 * its applications, live stream packetizers and HTTP streamers, and listens for HTTP (and RTSP) on the ports of
 * the settings. An HTTP streamer whose licence check refuses is logged and left out.
 */
public class Server
{
	/**
	 * A resource name looked up on the class path by loadSettings, not a file-system path.
	 */
	public static final String SETTINGS = "server.properties";
	public static final String VHOST_NAME = "_defaultVHost_";

	// the HTTP streamers: name, adapter class, application context class, request filter, packetizer, repeater, idle frequency (ms)
	public static final String[][] HTTPSTREAMERS = {
		{"cupertinostreaming", "com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer",
			"com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer",
			"*.m3u8|*.m3u|*.m3u8key|*.ts|*.aac|*.mp3", "cupertinostreamingpacketizer", "cupertinostreamingrepeater", "250"},
		{"smoothstreaming", "com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerAdapterSmoothStreamer",
			"com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer",
			"*Manifest|*.ismv|*clientaccesspolicy.xml", "smoothstreamingpacketizer", "smoothstreamingrepeater", "250"},
	};

	// the live stream packetizers: name, class
	public static final String[][] LIVESTREAMPACKETIZERS = {
		{"cupertinostreamingpacketizer", "com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino"},
		{"smoothstreamingpacketizer", "com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming"},
	};

	// the live stream repeaters (listed with an edge application's packetizers): name, class, player class (origin), receiver class (edge)
	public static final String[][] LIVESTREAMREPEATERS = {
		{"smoothstreamingrepeater", "com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming",
			"com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater.SmoothStreamerLiveRepeaterPlayer",
			"com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater.SmoothStreamerLiveRepeaterReceiver"},
	};

	protected Properties settings = null;
	protected VHost vhost = null;
	protected SocketAcceptor acceptor = null;
	protected ExecutorService ioExecutor = null;
	protected ScheduledExecutorService idleExecutor = null;
	/**
	 * Kept so that idle lists only the connections accepted on the HTTP port, not the RTSP ones.
	 */
	protected InetSocketAddress httpAddress = null;
	/**
	 * Shared with idle, which drives idle ticks through the same service path as real requests.
	 */
	protected ServerHTTPHandler httpHandler = null;

	public Server(Properties settings)
	{
		this.settings = settings;
	}

	public static Properties loadSettings() throws IOException
	{
		Properties settings = new Properties();
		InputStream in = Server.class.getClassLoader().getResourceAsStream(SETTINGS);
		if (in == null)
			throw new IOException("Settings not found on the class path: " + SETTINGS);
		try
		{
			settings.load(in);
		}
		finally
		{
			// Closed in finally, so a load that throws still releases the stream.
			in.close();
		}
		return settings;
	}

	public static void main(String[] args) throws Exception
	{
		new Server(loadSettings()).start();
	}

	protected int getSettingInt(String name, int defaultValue)
	{
		// The value is trimmed before parsing, and a non-numeric setting throws
		// NumberFormatException out of start.
		return Integer.parseInt(settings.getProperty(name, Integer.toString(defaultValue)).trim());
	}

	/**
	 * Makes the virtual host and its applications and HTTP streamers and listens on the ports
	 */
	public void start() throws IOException
	{
		// The host's base folder is the process's working directory, made absolute.
		vhost = new VHost(VHOST_NAME, new File(".").getAbsolutePath());
		vhost.getMediaCasterList().addMediaCasterDef(new MediaCasterItem("httprepeater"));
		for (String[] packetizer : LIVESTREAMPACKETIZERS)
			vhost.addLiveStreamPacketizerItem(new LiveStreamPacketizerItem(packetizer[0], packetizer[1]));
		for (String[] repeater : LIVESTREAMREPEATERS)
		{
			// Repeaters are registered as packetizer items too, and the player and receiver class
			// names travel in the item's properties.
			LiveStreamPacketizerItem item = new LiveStreamPacketizerItem(repeater[0], repeater[1]);
			item.getProperties().put(MediaCasterStreamItem.REPEATER_PLAYERCLASS, repeater[2]);
			item.getProperties().put(MediaCasterStreamItem.REPEATER_RECEIVERCLASS, repeater[3]);
			vhost.addLiveStreamPacketizerItem(item);
		}

		String contentFolder = new File(settings.getProperty("contentFolder", "content").trim()).getAbsolutePath();
		for (String appName : settings.getProperty("applications", "").split(","))
		{
			appName = appName.trim();
			// Skips the blank left by an empty setting (split gives one empty string) or by
			// doubled commas such as a,,b.
			if (appName.length() == 0)
				continue;
			WMSProperties appProperties = new WMSProperties();
			// Set first, so a per-application streamStoragePath setting overrides it.
			appProperties.put("streamStoragePath", contentFolder);
			for (String name : settings.stringPropertyNames())
			{
				// Copies prefixed settings without the prefix: for application live, live.foo=bar
				// becomes foo=bar. Because the dot is required, live2.foo is not copied for live.
				if (name.startsWith(appName + "."))
					appProperties.put(name.substring(appName.length() + 1), settings.getProperty(name).trim());
			}
			vhost.addApplication(new Application(vhost, appName, appProperties));
			WMSLoggerFactory.getLogger(Server.class).info("Server.start: application " + appName + " (content folder " + contentFolder + ")");
		}

		HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
		for (String[] streamer : HTTPSTREAMERS)
		{
			HTTPStreamerItem item = new HTTPStreamerItem(streamer[0]);
			item.setApplicationContextClass(streamer[2]);
			item.setRequestFilter(streamer[3]);
			item.setLiveStreamPacketizer(streamer[4]);
			item.setLiveStreamRepeater(streamer[5]);
			item.setIdleFrequency(Integer.parseInt(streamer[6]));
			// The item is registered before the adapter is built, so it stays in the context even
			// when the adapter fails below.
			httpStreamerContext.addHTTPStreamerItem(item);
			try
			{
				// Reflection wraps any exception thrown by the adapter's constructor in
				// InvocationTargetException.
				IHTTPStreamerAdapter adapter = (IHTTPStreamerAdapter)Class.forName(streamer[1]).getDeclaredConstructor().newInstance();
				adapter.setHTTPStreamerItem(item);
				adapter.setVHost(vhost);
				adapter.init();
				httpStreamerContext.addHTTPStreamerAdapter(adapter);
				WMSLoggerFactory.getLogger(Server.class).info("Server.start: HTTP streamer " + item.getName() + " started");
			}
			catch (InvocationTargetException e)
			{
				// A LicensingException from the constructor is logged as a refused licence with
				// its message. Other constructor failures log their cause. Either way this
				// streamer is skipped and the loop goes on.
				String reason = e.getCause() instanceof LicensingException ? "licence refused: " + e.getCause().getMessage() : e.getCause().toString();
				WMSLoggerFactory.getLogger(Server.class).warn("Server.start: HTTP streamer " + item.getName() + " not started: " + reason);
			}
			catch (Exception e)
			{
				// Failures outside the constructor, such as a missing class or an exception from
				// init, land here, and the adapter is not added.
				WMSLoggerFactory.getLogger(Server.class).error("Server.start: HTTP streamer " + item.getName() + " not started: " + e.toString());
			}
		}

		// Each I/O thread is a VHostWorkerThread bound to this virtual host.
		ioExecutor = Executors.newCachedThreadPool(r -> new VHostWorkerThread(vhost, r));
		acceptor = new SocketAcceptor(1, ioExecutor);
		// MANUAL adds no executor filter, so handler callbacks run on the I/O threads themselves.
		acceptor.getDefaultConfig().setThreadModel(ThreadModel.MANUAL);
		// Lets a restarted server rebind the port while old sockets linger in TIME_WAIT.
		acceptor.getDefaultConfig().setReuseAddress(true);

		httpAddress = new InetSocketAddress(getSettingInt("port", 1935));
		httpHandler = new ServerHTTPHandler(vhost);
		acceptor.bind(httpAddress, httpHandler);
		WMSLoggerFactory.getLogger(Server.class).info("Server.start: HTTP listens on port " + httpAddress.getPort());

		// The default of 0, or any negative value, leaves RTSP off. Both listeners share the
		// acceptor and its threads.
		int rtspPort = getSettingInt("rtspPort", 0);
		if (rtspPort > 0)
		{
			acceptor.bind(new InetSocketAddress(rtspPort), new RTSPHandler(vhost));
			WMSLoggerFactory.getLogger(Server.class).info("Server.start: RTSP listens on port " + rtspPort);
		}

		// One thread runs every idle tick and the sweep, so they never overlap. With fixed delay,
		// a slow tick postpones the next one instead of stacking up.
		idleExecutor = Executors.newSingleThreadScheduledExecutor(r -> new VHostWorkerThread(vhost, r));
		for (IHTTPStreamerAdapter adapter : httpStreamerContext.getHTTPStreamerAdapters())
		{
			// Clamped to at least 10 ms: 250 gives a tick 250 ms after the previous one ends,
			// while 0 or 5 become 10.
			int idleFrequency = Math.max(10, adapter.getIdleFrequency());
			idleExecutor.scheduleWithFixedDelay(() -> idle(adapter), idleFrequency, idleFrequency, TimeUnit.MILLISECONDS);
		}
		idleExecutor.scheduleWithFixedDelay(() -> httpStreamerContext.getSessions().removeTimedOutSessions(System.currentTimeMillis()), 1, 1, TimeUnit.SECONDS);
	}

	/**
	 * The idle tick of an HTTP streamer for each open connection it served
	 */
	protected void idle(IHTTPStreamerAdapter adapter)
	{
		try
		{
			for (IoSession session : acceptor.getManagedSessions(httpAddress))
			{
				// Only connections whose last routed request went to this same adapter (compared
				// by identity) get the tick.
				if (session.getAttribute(ServerHTTPHandler.ADAPTER_ATTR) == adapter)
					httpHandler.service(session, adapter, new RtmpRequestMessage(RtmpRequestMessage.TYPE_IDLE, vhost));
			}
		}
		catch (Exception e)
		{
			// Catching here keeps the schedule alive, because a scheduled task that throws gets no
			// further runs.
			WMSLoggerFactory.getLogger(Server.class).error("Server.idle: " + e.toString(), e);
		}
	}

	public void stop()
	{
		// Idle ticks stop before the acceptor they read from is unbound. The null checks let stop
		// run even if start never ran or failed partway.
		if (idleExecutor != null)
			idleExecutor.shutdownNow();
		if (acceptor != null)
			acceptor.unbindAll();
		if (ioExecutor != null)
			ioExecutor.shutdownNow();
	}

	/**
	 * Null until start has run.
	 */
	public VHost getVHost()
	{
		return vhost;
	}
}
