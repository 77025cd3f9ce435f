/*
 * Exercises the live stream repeat path of HTTPStreamerAdapterBase on an edge application instance
 * and captures each log4j event in Messages so that tests can check the lines written. setUp
 * attaches the appender and builds a fresh edge instance, and tearDown detaches the appender so
 * that events do not pile up across tests. One test gives startLiveStreamRepeat an unknown caster
 * type, and one asks a MediaCasterStreamMap for an origin it cannot reach. The last starts a full
 * Server, locks a stream through a session and checks that shutdown releases the lock.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.VHost;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.mina.common.IoSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HTTPStreamerAdapterBaseRepeatTest
{
	/**
	 * Appender that keeps each event as its level, a space and the rendered message, for example
	 * "WARN HTTPStreamerAdapterBase...", which logged() then searches.
	 */
	static class Messages extends AppenderSkeleton
	{
		List<String> messages = new ArrayList<String>();

		protected void append(LoggingEvent event)
		{
			messages.add(event.getLevel() + " " + event.getRenderedMessage());
		}

		public void close()
		{
		}

		/**
		 * No layout is needed because append reads the rendered message directly.
		 */
		public boolean requiresLayout()
		{
			return false;
		}
	}

	private Messages messages = new Messages();
	private ApplicationInstance edge = null;
	/**
	 * Anonymous subclass with an empty service, enough to reach the base's repeat and lock logic.
	 */
	private HTTPStreamerAdapterBase adapter = new HTTPStreamerAdapterBase()
	{
		public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
		{
		}
	};

	@Before
	public void setUp()
	{
		// Attached to the root logger so events from any logger reach it; tearDown removes it
		// again.
		Logger.getRootLogger().addAppender(messages);
		// The VHost is rooted at the system temp folder, so no content folder of the project is
		// needed.
		VHost vhost = new VHost("_defaultVHost_", System.getProperty("java.io.tmpdir"));
		edge = new ApplicationInstance(new Application(vhost, "edge", new WMSProperties()), "_definst_");
	}

	@After
	public void tearDown()
	{
		Logger.getRootLogger().removeAppender(messages);
	}

	/**
	 * True when any captured line contains the text; substring matching lets assertions ignore the
	 * rest of the line.
	 */
	private boolean logged(String text)
	{
		for (String message : messages.messages)
		{
			if (message.indexOf(text) >= 0)
				return true;
		}
		return false;
	}

	@Test
	public void unknownMediaCasterTypeIsLoggedAndStartsNothing()
	{
		// An unknown mediaCasterType in the stream properties must be logged and must leave no
		// caster registered under that name, packetizer and repeater.
		edge.getStreamProperties().put("mediaCasterType", "nosuchcaster");
		String streamName = "http://127.0.0.1:1935/live/_definst_/myStream";
		adapter.startLiveStreamRepeat(edge, streamName, "smoothstreamingpacketizer", "smoothstreamingrepeater", "live");

		// Passing the captured list as the assertion message shows every logged line when the
		// check fails.
		assertTrue(messages.messages.toString(), logged("WARN HTTPStreamerAdapterBase.startLiveStreamRepeat: MediaCaster type not found: nosuchcaster"));
		assertNull(edge.getMediaCasterStreams().getMediaCaster(streamName, "smoothstreamingpacketizer", "smoothstreamingrepeater"));
	}

	@Test
	public void remoteOriginIsLoggedAsNotAvailable()
	{
		MediaCasterStreamMap map = new MediaCasterStreamMap(edge);
		String streamName = "http://192.0.2.1:1935/live/_definst_/myStream";
		// acquire gives null for an origin it cannot reach, logs that, and leaves nothing in the
		// map.
		assertNull(map.acquire(streamName, "smoothstreamingpacketizer", "smoothstreamingrepeater", new MediaCasterItem("httprepeater")));
		assertTrue(messages.messages.toString(), logged("remote origin not available"));
		assertNull(map.getMediaCaster(streamName, "smoothstreamingpacketizer", "smoothstreamingrepeater"));
	}

	@Test
	public void shippedEdgeSessionStartsAndHoldsTheRepeaterOfItsOrigin() throws Exception
	{
		Properties settings = Server.loadSettings();
		// Binding a socket to port 0 picks a free port, and closing it right away leaves that port
		// for the Server to use.
		try (ServerSocket socket = new ServerSocket(0))
		{
			settings.setProperty("port", Integer.toString(socket.getLocalPort()));
		}
		settings.setProperty("rtspPort", "0");
		Server server = new Server(settings);
		server.start();
		MediaCasterStreamItem caster = null;
		try
		{
			// The edge application as loaded from the server's own settings, not the one built in
			// setUp.
			ApplicationInstance shippedEdge = (ApplicationInstance)server.getVHost().getApplication("edge").getAppInstance("_definst_");
			adapter.setHTTPStreamerItem(server.getVHost().getHTTPStreamerContext().getHTTPStreamerItem("smoothstreaming"));
			// The adapter gets its item before init; the caster is later looked up under the
			// smoothstreamingpacketizer and smoothstreamingrepeater names.
			adapter.init();
			assertTrue(adapter.isRepeater(shippedEdge));

			HTTPStreamerSessionBase session = new HTTPStreamerSessionBase()
			{
			};
			session.setAppInstance(shippedEdge);
			session.setHTTPStreamerAdapter(adapter);
			// Locking the bare name myStream makes the session start a repeater for the full
			// origin URL, so the lock list then holds that URL and not myStream.
			session.lockRepeaterStreams(Arrays.asList("myStream"), adapter.liveStreamPacketizer, adapter.liveStreamRepeater, adapter.getStreamTypeStr());

			String repeaterName = "http://localhost:1935/live/_definst_/myStream";
			caster = shippedEdge.getMediaCasterStreams().getMediaCaster(repeaterName, "smoothstreamingpacketizer", "smoothstreamingrepeater");
			assertNotNull(messages.messages.toString(), caster);
			assertTrue(caster.isRunning());
			assertTrue(logged("repeating live/_definst_/myStream (smoothstreamingrepeater)"));
			assertEquals(Arrays.asList(repeaterName), session.repeaterStreamLock.lockedNames);

			session.setActive(false);	// no licensed connection to disconnect
			// shutdown releases the locks taken above, leaving lockedNames empty.
			session.shutdown();
			assertTrue(session.repeaterStreamLock.lockedNames.isEmpty());
		}
		finally
		{
			// The caster and the server are stopped even when an assertion fails, so a failing
			// test does not leave them running.
			if (caster != null)
				caster.stop();
			server.stop();
		}
	}
}
