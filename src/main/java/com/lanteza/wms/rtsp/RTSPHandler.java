/*
 * Serves RTSP over MINA for encoders that publish. Each connection keeps its state in an IoSession
 * attribute, and handleBytes splits the incoming byte stream into requests and '$'-framed
 * interleaved packets. Requests go through handleRequest, which finds the RTPSession from the
 * Session header or from the connection, does the work of the method and then calls the session's
 * on* hook. Interleaved packets go to a track by channel number. Sessions are shared across
 * connections in a map under random ids, guarded by locking the map, and they end on TEARDOWN, on
 * a new ANNOUNCE or when the connection closes. The usual order is ANNOUNCE, then SETUP for each
 * track, then RECORD.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * The RTSP listener for publishing encoders: parses RTSP requests (ANNOUNCE with SDP, SETUP with interleaved TCP
 * transport, RECORD, TEARDOWN, ...) and interleaved RTP frames ($), drives the RTPSession of the connection and
 * its on* actions, and writes the responses.
 */
public class RTSPHandler extends IoHandlerAdapter
{
	/**
	 * Instance name used when the URI path has only the app and stream segments.
	 */
	public static final String DEFAULT_APPINSTANCE = "_definst_";
	/**
	 * Sent in the Public header of OPTIONS answers and of answers to unknown methods.
	 */
	public static final String PUBLIC_METHODS = "OPTIONS, DESCRIBE, ANNOUNCE, SETUP, RECORD, PLAY, PAUSE, TEARDOWN, GET_PARAMETER, SET_PARAMETER";

	/**
	 * Key of the IoSession attribute that holds the RTSPConnection; sessionOpened sets it and
	 * every other callback reads it.
	 */
	private static final String CONNECTION_ATTR = "rtspConnection";

	protected IVHost vhost = null;
	/**
	 * Sessions by id for all connections, so a Session header can name any of them. Access it only
	 * while holding its lock. announce adds entries and shutdownSession removes them.
	 */
	protected Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	/**
	 * Source of the session ids.
	 */
	protected SecureRandom random = new SecureRandom();

	/**
	 * The state of one RTSP connection: unparsed bytes, where responses go, its session.
	 */
	public static class RTSPConnection
	{
		/**
		 * Received bytes that do not yet make a complete request or frame; they are carried over
		 * between messageReceived calls.
		 */
		protected ByteArrayOutputStream pending = new ByteArrayOutputStream();
		/**
		 * Used for writes only until the connection has a session with a write listener.
		 */
		protected OutputStream output = null;
		protected String ip = null;
		protected IoSession ioSession = null;
		/**
		 * Session of the connection's latest ANNOUNCE; it is null before one and after TEARDOWN or
		 * close.
		 */
		protected RTPSession rtpSession = null;

		public RTSPConnection(OutputStream output, String ip)
		{
			this.output = output;
			this.ip = ip;
		}

		public RTPSession getRTPSession()
		{
			return rtpSession;
		}
	}

	/**
	 * Writes to a MINA session.
	 */
	static class IoSessionOutputStream extends OutputStream
	{
		protected IoSession ioSession = null;

		IoSessionOutputStream(IoSession ioSession)
		{
			this.ioSession = ioSession;
		}

		@Override
		public void write(int b)
		{
			write(new byte[] {(byte)b}, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len)
		{
			// The slice is copied into a new buffer, and flip sets the limit to len so exactly len
			// bytes are sent.
			ByteBuffer buffer = ByteBuffer.allocate(len);
			buffer.put(b, off, len);
			buffer.flip();
			ioSession.write(buffer);
		}
	}

	public RTSPHandler(IVHost vhost)
	{
		this.vhost = vhost;
	}

	@Override
	public void sessionOpened(IoSession ioSession)
	{
		String ip = ioSession.getRemoteAddress().toString();
		// The remote address text is cut down to the host: a leading slash and a trailing ":port"
		// are removed.
		if (ip.startsWith("/"))
			ip = ip.substring(1);
		if (ip.lastIndexOf(':') > 0)
			ip = ip.substring(0, ip.lastIndexOf(':'));
		RTSPConnection conn = new RTSPConnection(new IoSessionOutputStream(ioSession), ip);
		conn.ioSession = ioSession;
		ioSession.setAttribute(CONNECTION_ATTR, conn);
	}

	@Override
	public void messageReceived(IoSession ioSession, Object message)
	{
		RTSPConnection conn = (RTSPConnection)ioSession.getAttribute(CONNECTION_ATTR);
		ByteBuffer buffer = (ByteBuffer)message;
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		// A false return means the peer sent something that is not RTSP, so the connection is
		// dropped.
		if (!handleBytes(conn, data, 0, data.length))
			ioSession.close();
	}

	@Override
	public void sessionIdle(IoSession ioSession, IdleStatus status)
	{
		RTSPConnection conn = (RTSPConnection)ioSession.getAttribute(CONNECTION_ATTR);
		// The idle time is only set in announce, so this fires only for connections that
		// announced; a missing handler makes it a no-op.
		if (conn != null && conn.rtpSession != null && conn.rtpSession.getIdleHandler() != null)
			conn.rtpSession.getIdleHandler().onIdle(conn.rtpSession);
	}

	@Override
	public void sessionClosed(IoSession ioSession)
	{
		RTSPConnection conn = (RTSPConnection)ioSession.getAttribute(CONNECTION_ATTR);
		if (conn != null)
			connectionClosed(conn);
	}

	@Override
	public void exceptionCaught(IoSession ioSession, Throwable cause)
	{
		WMSLoggerFactory.getLogger(RTSPHandler.class).error("RTSPHandler.exceptionCaught: " + cause.toString());
		ioSession.close();
	}

	/**
	 * The connection is gone: its session (if not torn down) is shut down.
	 */
	public void connectionClosed(RTSPConnection conn)
	{
		RTPSession session = conn.rtpSession;
		// The connection forgets the session before it is shut down, so a later close cannot shut
		// it down a second time.
		conn.rtpSession = null;
		if (session != null)
			shutdownSession(session);
	}

	public RTPSession getSession(String sessionId)
	{
		synchronized(sessions)
		{
			return sessions.get(sessionId);
		}
	}

	/**
	 * Bytes from the connection: complete RTSP requests are answered, complete interleaved frames go to their track.
	 *
	 * @return false when the connection sent something that is not RTSP
	 */
	public boolean handleBytes(RTSPConnection conn, byte[] data, int offset, int len)
	{
		conn.pending.write(data, offset, len);
		// All buffered bytes are scanned again on each call, and each loop pass uses up one whole
		// frame or one whole request.
		byte[] buf = conn.pending.toByteArray();
		int pos = 0;
		boolean ok = true;
		while (pos < buf.length)
		{
			if (buf[pos] == '$')
			{
				if (buf.length - pos < 4)
					break;
				// Interleaved frame: '$', a channel byte, then a 16-bit big-endian length. For
				// example, 24 00 01 F4 means channel 0 with 500 bytes, and 504 bytes are used up.
				int channel = buf[pos + 1] & 0xff;
				int frameLen = ((buf[pos + 2] & 0xff) << 8) | (buf[pos + 3] & 0xff);
				if (buf.length - pos < 4 + frameLen)
					break;
				byte[] frame = new byte[frameLen];
				System.arraycopy(buf, pos + 4, frame, 0, frameLen);
				pos += 4 + frameLen;
				handleInterleaved(conn, channel, frame);
				continue;
			}

			// The head of a request ends at the first blank line; until that line has arrived, the
			// bytes wait in pending.
			int headEnd = indexOf(buf, pos, "\r\n\r\n");
			if (headEnd < 0)
				break;
			String head = new String(buf, pos, headEnd - pos, StandardCharsets.UTF_8);
			RTSPRequestMessage request = null;
			int contentLength = 0;
			try
			{
				// The head is first parsed without a body only to read Content-Length. A parse
				// error or a length that is not a number marks the connection as not RTSP, and all
				// buffered bytes are thrown away.
				request = new RTSPRequestMessage(head, null);
				String lengthStr = request.getHeader("Content-Length");
				if (lengthStr != null)
					contentLength = Integer.parseInt(lengthStr.trim());
			}
			catch (RuntimeException e)
			{
				WMSLoggerFactory.getLogger(RTSPHandler.class).warn("RTSPHandler.handleBytes[" + conn.ip + "]: not RTSP: " + e.toString());
				ok = false;
				pos = buf.length;
				break;
			}
			// Waits for the whole body. For example, with the head ending at 100, a 150-byte
			// buffer and Content-Length 60, only 46 body bytes are there. The head is parsed again
			// on the next call.
			if (buf.length - headEnd - 4 < contentLength)
				break;
			String body = new String(buf, headEnd + 4, contentLength, StandardCharsets.UTF_8);
			pos = headEnd + 4 + contentLength;

			request = new RTSPRequestMessage(head, body);
			RTSPResponseMessages responses = handleRequest(conn, request);
			for (RTSPResponseMessage response : responses.getMessages())
				write(conn, response.toBytes());
		}
		// Whatever follows the last complete unit is kept for the next call.
		conn.pending.reset();
		conn.pending.write(buf, pos, buf.length - pos);
		return ok;
	}

	private static int indexOf(byte[] buf, int from, String str)
	{
		byte[] pattern = str.getBytes(StandardCharsets.US_ASCII);
		for (int i = from; i + pattern.length <= buf.length; i++)
		{
			int j = 0;
			while (j < pattern.length && buf[i + j] == pattern[j])
				j++;
			if (j == pattern.length)
				return i;
		}
		return -1;
	}

	private void write(RTSPConnection conn, byte[] data)
	{
		// Once a session exists, responses go through its write listener, which counts the bytes
		// out. If that listener is unhooked, the response is dropped.
		if (conn.rtpSession != null && conn.rtpSession.getRTPWriteListener() != null)
		{
			conn.rtpSession.getRTPWriteListener().write(data);
			return;
		}
		try
		{
			conn.output.write(data);
			conn.output.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPHandler.class).error("RTSPHandler.write[" + conn.ip + "]: " + e.toString());
		}
	}

	/**
	 * An interleaved frame: RTP of a set up track, or RTCP on the channel after it (unknown channels are ignored).
	 */
	protected void handleInterleaved(RTSPConnection conn, int channel, byte[] frame)
	{
		RTPSession session = conn.rtpSession;
		// Frames that arrive before ANNOUNCE are ignored.
		if (session == null)
			return;
		session.getIOPerformanceCounter().incrementMessagesIn(frame.length);
		RTPStream rtpStream = session.getRTSPStream();
		// RTP comes on the channel that SETUP gave the track, and RTCP on the next one. For
		// example, interleaved=0-1 gives RTP on 0 and RTCP on 1. Only RTP frames touch the stream.
		RTPTrack track = rtpStream == null ? null : rtpStream.getTrackByChannel(channel);
		if (track != null)
		{
			rtpStream.touch();
			track.handleRTPPacket(frame, 0, frame.length);
		}
		else if (rtpStream != null && (track = rtpStream.getTrackByChannel(channel - 1)) != null)
			track.handleRTCPPacket(frame, 0, frame.length);
	}

	/**
	 * Answers one request: finds its session (by the Session header, else the connection's), does what the method
	 * needs, then lets the session's listeners see it.
	 */
	public RTSPResponseMessages handleRequest(RTSPConnection conn, RTSPRequestMessage request)
	{
		RTSPResponseMessages responses = new RTSPResponseMessages();
		RTSPResponseMessage response = responses.getResponse();
		String cseq = request.getHeader("CSeq");
		// The client's CSeq is echoed so it can match the reply to its request.
		if (cseq != null)
			response.setHeader("CSeq", cseq);

		RTPSession session = conn.rtpSession;
		String sessionHeader = request.getHeader("Session");
		if (sessionHeader != null)
		{
			// Only the id before any ';' parameters is used. An unknown id gets 454 at once, with
			// no hook and no Session header.
			session = getSession(sessionHeader.split(";")[0].trim());
			if (session == null)
			{
				response.setStatus(454, "Session Not Found");
				return responses;
			}
		}

		String method = request.getMethod();
		if (method.equals("OPTIONS"))
		{
			response.setHeader("Public", PUBLIC_METHODS);
			if (session != null)
				session.onOptions(request, responses);
		}
		else if (method.equals("ANNOUNCE"))
		{
			// ANNOUNCE always makes a new session. If it fails, session is null, so no hook runs
			// and no Session header is sent.
			session = announce(conn, request, response);
			if (session != null)
				session.onAnnounce(request, responses);
		}
		else if (method.equals("DESCRIBE") || method.equals("PLAY"))
		{
			// no RTSP playback: a published stream is described by the SDP it was announced with
			RTPStream published = findPublished(request.getURI());
			// DESCRIBE returns the announced SDP of a stream published here. PLAY answers 501 even
			// when the stream exists.
			if (published == null)
				response.setStatus(404, "Not Found");
			else if (method.equals("PLAY"))
				response.setStatus(501, "Not Implemented");
			else
			{
				response.setHeader("Content-Type", "application/sdp");
				// The trailing slash lets the track control values in the SDP resolve relative to
				// the request URI.
				response.setHeader("Content-Base", request.getURI() + "/");
				response.setBody(published.getSDP());
			}
			if (session != null)
			{
				if (method.equals("PLAY"))
					session.onPlay(request, responses);
				else
					session.onDescribe(request, responses);
			}
		}
		else if (session == null)
			response.setStatus(455, "Method Not Valid in This State");
		else if (method.equals("SETUP"))
		{
			// The SETUP hook runs even when setup set an error status.
			setup(session, request, response);
			session.onSetup(request, responses);
		}
		else if (method.equals("RECORD"))
		{
			RTPStream rtpStream = session.getRTSPStream();
			// RECORD starts publishing only the first time, while the live stream is still null; a
			// repeated RECORD just succeeds. A stream name that is already published gives 403,
			// and the hook runs in every case.
			if (rtpStream == null)
				response.setStatus(455, "Method Not Valid in This State");
			else if (rtpStream.getStream() == null && !rtpStream.startPublishing(session.getAppInstance()))
				response.setStatus(403, "Forbidden");
			session.onRecord(request, responses);
		}
		else if (method.equals("TEARDOWN"))
		{
			// The hook runs before shutdown so the listener sees the session intact. The
			// connection is cleared only when the torn-down session is its own, because a Session
			// header can name another connection's session.
			session.onTeardown(request, responses);
			if (conn.rtpSession == session)
				conn.rtpSession = null;
			shutdownSession(session);
		}
		else if (method.equals("GET_PARAMETER"))
			session.onGetParameter(request, responses);
		else if (method.equals("SET_PARAMETER"))
			session.onSetParameter(request, responses);
		else if (method.equals("PAUSE"))
		{
			response.setStatus(501, "Not Implemented");
			session.onPause(request, responses);
		}
		else if (method.equals("REDIRECT"))
		{
			response.setStatus(501, "Not Implemented");
			session.onRedirect(request, responses);
		}
		else
		{
			// Unknown methods get 501 and no hook.
			response.setStatus(501, "Not Implemented");
			response.setHeader("Public", PUBLIC_METHODS);
		}

		// Added whenever a session was found or created, including on the answer to ANNOUNCE.
		if (session != null)
			response.setHeader("Session", session.getSessionId());
		return responses;
	}

	/**
	 * rtsp://host:port/app[/instance]/stream[?query] to {app, instance, stream, path, query}; null if too short.
	 */
	protected static String[] parseURI(String uri)
	{
		String path = uri;
		int scheme = path.indexOf("://");
		if (scheme >= 0)
		{
			int slash = path.indexOf('/', scheme + 3);
			path = slash < 0 ? "/" : path.substring(slash);
		}
		String query = null;
		int q = path.indexOf('?');
		if (q >= 0)
		{
			query = path.substring(q + 1);
			path = path.substring(0, q);
		}
		// Outer slashes are trimmed and runs of slashes are split on. With three or more segments,
		// the second is the instance and the last is the stream; any segments between them are
		// ignored.
		String[] parts = path.replaceAll("^/+|/+$", "").split("/+");
		// A path with fewer than two segments has no stream name.
		if (parts.length < 2 || parts[0].length() == 0)
			return null;
		String instance = parts.length >= 3 ? parts[1] : DEFAULT_APPINSTANCE;
		return new String[] {parts[0], instance, parts[parts.length - 1], path, query};
	}

	protected IApplicationInstance getAppInstance(String appName, String appInstanceName)
	{
		IApplication application = vhost.getApplication(appName);
		return application == null ? null : application.getAppInstance(appInstanceName);
	}

	/**
	 * ANNOUNCE: a new session for the connection with one stream whose tracks come from the SDP.
	 */
	protected RTPSession announce(RTSPConnection conn, RTSPRequestMessage request, RTSPResponseMessage response)
	{
		String[] parts = parseURI(request.getURI());
		IApplicationInstance appInstance = parts == null ? null : getAppInstance(parts[0], parts[1]);
		if (appInstance == null)
		{
			response.setStatus(404, "Not Found");
			return null;
		}

		// The whole path (with its leading slash) is the stream id, and the last segment is the
		// stream name.
		RTPStream rtpStream = new RTPStream(parts[3], parts[2]);
		rtpStream.setSDP(request.getBody());
		parseSDP(rtpStream, request.getBody());
		// An SDP without m= lines gets 415, and no session is created or registered.
		if (rtpStream.getTracks().size() == 0)
		{
			response.setStatus(415, "Unsupported Media Type");
			return null;
		}

		String sessionId = null;
		RTPSession session = null;
		synchronized(sessions)
		{
			do
			{
				// Ids run from 1 to Integer.MAX_VALUE - 1 in decimal. Taken ids are drawn again,
				// and holding the lock keeps two announces from registering the same id.
				sessionId = Integer.toString(1 + random.nextInt(Integer.MAX_VALUE - 1));
			}
			while (sessions.containsKey(sessionId));
			session = new RTPSession(sessionId);
			sessions.put(sessionId, session);
		}
		session.setVHost(vhost);
		session.setAppInstance(appInstance);
		session.setIp(conn.ip);
		session.setUri(parts[3]);
		session.setQueryStr(parts[4]);
		if (request.getHeader("User-Agent") != null)
			session.setUserAgent(request.getHeader("User-Agent"));
		session.setAnnounce(true);
		// From here on, the connection's responses are written through the session's write
		// listener.
		session.getRTPWriteListener().setOutput(conn.output);
		session.addRTSPStream(rtpStream);
		// MINA takes seconds and the idle frequency is in ms, with a minimum of 1. For example,
		// 2500 gives 2 and 500 gives 1.
		if (conn.ioSession != null && session.getIdleFrequency() > 0)
			conn.ioSession.setIdleTime(IdleStatus.BOTH_IDLE, Math.max(1, session.getIdleFrequency() / 1000));
		// A connection has at most one session, so an earlier one is removed and shut down.
		if (conn.rtpSession != null)
			shutdownSession(conn.rtpSession);
		conn.rtpSession = session;

		WMSLoggerFactory.getLogger(RTSPHandler.class).info("RTSPHandler.announce[" + appInstance.getContextStr() + "/" + parts[2] + "]: session " + sessionId + " from " + conn.ip + ": " + rtpStream.getTracks());
		return session;
	}

	/**
	 * The m= sections of an SDP become tracks (rtpmap, fmtp parameters, control).
	 */
	protected static void parseSDP(RTPStream rtpStream, String sdp)
	{
		RTPTrack track = null;
		// Lines before the first m= are skipped, and each a= line applies to the latest m=
		// section.
		for (String line : sdp.split("\r?\n"))
		{
			line = line.trim();
			if (line.startsWith("m="))
			{
				// Every section other than m=video, including an application section, becomes an
				// audio track.
				track = new RTPTrack(rtpStream, line.startsWith("m=video"));
				rtpStream.addTrack(track);
			}
			else if (track == null)
				continue;
			else if (line.startsWith("a=rtpmap:"))
			{
				// "96 H264/90000" splits into {"96", "H264", "90000"}; further fields, such as a
				// channel count, are ignored.
				String[] map = line.substring(9).split("[ /]");
				if (map.length >= 3)
					track.setRTPMap(Integer.parseInt(map[0]), map[1], Integer.parseInt(map[2]));
			}
			else if (line.startsWith("a=fmtp:"))
			{
				// The parameters follow the payload type after the first space and are separated
				// by ';'. Pairs without '=' are skipped.
				int space = line.indexOf(' ');
				if (space < 0)
					continue;
				for (String param : line.substring(space + 1).split(";"))
				{
					int eq = param.indexOf('=');
					if (eq > 0)
						track.putTrackInfo(param.substring(0, eq).trim(), param.substring(eq + 1).trim());
				}
			}
			else if (line.startsWith("a=control:"))
				track.setControl(line.substring(10).trim());
		}
	}

	/**
	 * SETUP: the track named by the URL gets its interleaved channel (TCP only).
	 */
	protected void setup(RTPSession session, RTSPRequestMessage request, RTSPResponseMessage response)
	{
		RTPStream rtpStream = session.getRTSPStream();
		// The track is matched by the request URL ending in "/" plus its control value, or equal
		// to it.
		RTPTrack track = rtpStream == null ? null : rtpStream.getTrackByURL(request.getURI());
		if (track == null)
		{
			response.setStatus(404, "Not Found");
			return;
		}
		String transport = request.getHeader("Transport");
		// Only interleaved TCP transport is accepted; anything else gets 461 and leaves the track
		// without a channel.
		int interleaved = transport == null ? -1 : transport.indexOf("interleaved=");
		if (interleaved < 0 || transport.indexOf("TCP") < 0)
		{
			response.setStatus(461, "Unsupported Transport");
			return;
		}
		// "interleaved=0-1;mode=record" gives "0-1" and channel 0. The client's Transport header
		// is echoed unchanged.
		String channels = transport.substring(interleaved + 12).split("[;,]")[0];
		track.setChannel(Integer.parseInt(channels.split("-")[0].trim()));
		response.setHeader("Transport", transport);
	}

	/**
	 * The RTP stream of the published stream the URL names, if it is published over RTSP.
	 */
	protected RTPStream findPublished(String uri)
	{
		String[] parts = parseURI(uri);
		IApplicationInstance appInstance = parts == null ? null : getAppInstance(parts[0], parts[1]);
		if (appInstance == null)
			return null;
		// Only streams that carry an RTPStream, meaning those published through announce and
		// RECORD, count; others give null.
		MediaStream stream = appInstance.getStreams().getStream(parts[2]);
		return stream == null ? null : stream.getRTPStream();
	}

	protected void shutdownSession(RTPSession session)
	{
		// Removed from the map first so no request can find it during shutdown. Shutdown errors
		// are logged and not thrown, so the TEARDOWN reply or close handling still goes on.
		synchronized(sessions)
		{
			sessions.remove(session.getSessionId());
		}
		try
		{
			session.shutdown();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPHandler.class).error("RTSPHandler.shutdownSession[" + session.getSessionId() + "]: " + e.toString());
		}
	}
}
