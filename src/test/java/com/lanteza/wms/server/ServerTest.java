/*
 * Starts a real server on a free port for each test and talks raw HTTP to it over a socket. It
 * checks that without a licence no HTTP streamer adapters are registered, so HLS and Smooth
 * requests get an empty 404, and that a POST announcing a huge body gets 413. It also checks that
 * both live packetizer constructors throw LicensingException. start loads the default settings,
 * overrides port and sets rtspPort to "0"; each test stops the server in finally.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Test;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;

public class ServerTest
{
	/**
	 * Binding to port 0 lets the OS choose a free port; the socket is closed on return so the
	 * server can bind the same number.
	 */
	private static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	private static String get(int port, String path) throws Exception
	{
		// Connection: close makes the server end the connection after replying, which is what lets
		// send's readAllBytes return.
		return send(port, "GET " + path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
	}

	private static String send(int port, String request) throws Exception
	{
		try (Socket socket = new Socket("localhost", port))
		{
			// With a 5-second read timeout, a server that never replies or closes fails the test
			// with a timeout instead of hanging it.
			socket.setSoTimeout(5000);
			OutputStream out = socket.getOutputStream();
			// ISO-8859-1 maps each char to exactly one byte and back, so the raw response text
			// survives unchanged.
			out.write(request.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			InputStream in = socket.getInputStream();
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	private static Server start(int port) throws Exception
	{
		Properties settings = Server.loadSettings();
		settings.setProperty("port", Integer.toString(port));
		settings.setProperty("rtspPort", "0");
		Server server = new Server(settings);
		server.start();
		return server;
	}

	@Test
	public void requestOfRefusedStreamerGets404() throws Exception
	{
		int port = freePort();
		Server server = start(port);
		try
		{
			// no licence: both HTTP streamers refused, so nothing handles the HLS request
			assertTrue(server.getVHost().getHTTPStreamerContext().getHTTPStreamerAdapters().isEmpty());
			assertTrue(server.getVHost().isApplicationLoaded("vod"));
			String response = get(port, "/vod/mp4:sample.mp4/playlist.m3u8");
			assertTrue(response, response.startsWith("HTTP/1.1 404 Not Found\r\n"));
			assertTrue(response, response.contains("Content-Length: 0\r\n"));
			// The Smooth Streaming Manifest request must get a byte-identical response to the HLS
			// playlist request.
			assertEquals(response, get(port, "/vod/mp4:sample.mp4/Manifest"));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void requestWithHugeBodyGets413() throws Exception
	{
		int port = freePort();
		Server server = start(port);
		try
		{
			// refused at once, not buffered until the body is there
			String response = send(port, "POST /vod/x HTTP/1.1\r\nHost: localhost\r\nContent-Length: 2000000000\r\n\r\nabc");
			// Only 3 of the 2000000000 announced body bytes are sent, so a reply that waited for
			// the body would trip the 5-second timeout.
			assertTrue(response, response.startsWith("HTTP/1.1 413 Request Entity Too Large\r\n"));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void liveStreamPacketizersRefuseWithoutLicence()
	{
		try
		{
			// Each empty catch below is the passing path; reaching fail means the constructor
			// accepted no licence.
			new LiveStreamPacketizerCupertino();
			fail("HLS packetizer started without a licence");
		}
		catch (LicensingException e)
		{
		}
		try
		{
			new LiveStreamPacketizerSmoothStreaming();
			fail("Smooth packetizer started without a licence");
		}
		catch (LicensingException e)
		{
		}
	}
}
