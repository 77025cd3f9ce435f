/*
 * Each test starts a server on a free port and builds RTSP requests and interleaved RTP and RTCP
 * frames by hand. It feeds them to RTSPHandler.handleBytes on a connection whose replies are
 * captured, then reads the live stream back from the application's stream map. publish runs
 * ANNOUNCE, a SETUP for each track the SDP names, and RECORD. The tests send H.264 in STAP-A, FU-A
 * and single NAL packets, then check the resulting video packets, decode times and composition
 * offsets, key-frame detection and the dropping of incomplete frames. They also check audio and
 * video alignment from sender reports and the error replies.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;

/**
 * An encoder publishing H.264 over RTSP (interleaved TCP) into a live stream, through RTSPHandler, RTPSession,
 * RTPTrack and RTPPacket.
 */
public class RTSPPublishTest
{
	// SPS and PPS of src/test/resources/sample.mp4 (160x90, Main profile, level 1.0)
	static final byte[] SPS = BufferUtils.decodeHexString("674d400aeca146fc980880000003008000000a078912cb");
	static final byte[] PPS = BufferUtils.decodeHexString("68ef825c80");
	static final byte[] IDR = {0x65, (byte)0x88, (byte)0x84, 0x00, 0x33};
	// P slice: first_mb_in_slice 0, slice_type 0 (P)
	static final byte[] P_SLICE = {0x41, (byte)0xc0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte)0x88};

	static final String URL = "rtsp://127.0.0.1/live/myStream";
	/**
	 * Describes one H.264 track on a 90 kHz clock with payload type 96 as streamid=0, which
	 * publish sets up on channels 0-1.
	 */
	static final String SDP = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=test\r\nt=0 0\r\n"
		+ "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
		+ "a=fmtp:96 packetization-mode=1; profile-level-id=4D400A\r\na=control:streamid=0\r\n";
	/**
	 * Adds an AAC track at 44100 Hz with 13-bit AU sizes and 3-bit indexes as streamid=1, which
	 * publish sets up on channels 2-3.
	 */
	static final String SDP_AUDIO = SDP + "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 MPEG4-GENERIC/44100/2\r\n"
		+ "a=fmtp:97 profile-level-id=1;mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3;config=1210\r\na=control:streamid=1\r\n";

	Server server = null;
	IApplicationInstance appInstance = null;
	MediaStreamMap streams = null;
	RTSPHandler handler = null;
	/**
	 * Collects what the handler writes back. request resets it before each call, so it holds only
	 * the latest reply.
	 */
	ByteArrayOutputStream clientIn = new ByteArrayOutputStream();
	RTSPHandler.RTSPConnection conn = null;
	/**
	 * Starts at 1 and grows with each request, so publish's ANNOUNCE is CSeq 1 in a fresh test.
	 */
	int cseq = 1;

	@Before
	public void setUp() throws Exception
	{
		Properties settings = Server.loadSettings();
		try (ServerSocket socket = new ServerSocket(0))
		{
			settings.setProperty("port", Integer.toString(socket.getLocalPort()));
		}
		settings.setProperty("rtspPort", "0");
		server = new Server(settings);
		server.start();
		handler = new RTSPHandler(server.getVHost());
		appInstance = server.getVHost().getApplication("live").getAppInstance(RTSPHandler.DEFAULT_APPINSTANCE);
		streams = appInstance.getStreams();
		// Replies on this connection go to clientIn.
		conn = new RTSPHandler.RTSPConnection(clientIn, "127.0.0.1");
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	String request(String method, String url, String headers, String body)
	{
		// The bodies here are ASCII, so the char count given as Content-Length equals the number
		// of bytes sent.
		String msg = method + " " + url + " RTSP/1.0\r\nCSeq: " + (cseq++) + "\r\n" + headers
			+ (body == null ? "" : "Content-Length: " + body.length() + "\r\n") + "\r\n" + (body == null ? "" : body);
		clientIn.reset();
		handler.handleBytes(conn, msg.getBytes(), 0, msg.length());
		return new String(clientIn.toByteArray());
	}

	static byte[] rtp(int seq, long timestamp, boolean marker, byte[]... payload)
	{
		// Video packets default to interleaved channel 0 and payload type 96, matching the SDP's
		// video track.
		return rtp(0, 96, seq, timestamp, marker, payload);
	}

	static byte[] rtp(int channel, int payloadType, int seq, long timestamp, boolean marker, byte[]... payload)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 0x80 is RTP version 2 with no padding, extension or CSRCs, so the header is exactly 12
		// bytes; the SSRC is four 0x12 bytes.
		out.write(0x80);
		out.write((marker ? 0x80 : 0) | payloadType);
		out.write(seq >> 8);
		out.write(seq);
		for (int i = 3; i >= 0; i--)
			out.write((int)(timestamp >> (8 * i)));
		for (int i = 0; i < 4; i++)
			out.write(0x12);
		for (byte[] part : payload)
			out.write(part, 0, part.length);
		byte[] packet = out.toByteArray();
		return interleaved(channel, packet);
	}

	static byte[] interleaved(int channel, byte[] packet)
	{
		byte[] frame = new byte[packet.length + 4];
		// The '$' byte, the channel byte and a 16-bit length frame the packet on the RTSP TCP
		// connection, so a packet must stay under 65536 bytes.
		frame[0] = '$';
		frame[1] = (byte)channel;
		frame[2] = (byte)(packet.length >> 8);
		frame[3] = (byte)packet.length;
		System.arraycopy(packet, 0, frame, 4, packet.length);
		return frame;
	}

	static byte[] stapA(byte[]... nalUnits)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 0x78 is a NAL header of type 24, STAP-A, with NRI 3. Each unit follows with a 16-bit
		// size in front of it.
		out.write(0x78);
		for (byte[] nalUnit : nalUnits)
		{
			out.write(nalUnit.length >> 8);
			out.write(nalUnit.length);
			out.write(nalUnit, 0, nalUnit.length);
		}
		return out.toByteArray();
	}

	static byte[] fuA(byte[] nalUnit, int from, int to, boolean isStart, boolean isEnd)
	{
		byte[] ret = new byte[2 + to - from];
		// The FU indicator keeps the fragmented NAL unit's F and NRI bits with type 28. The FU
		// header carries the start and end flags and the unit's type, so callers pass from = 1 to
		// skip the unit's own header byte, which these two bytes stand in for. For example,
		// fuA(P_SLICE, 1, 4, ...) carries bytes 1-3.
		ret[0] = (byte)((nalUnit[0] & 0xe0) | 28);
		ret[1] = (byte)((isStart ? 0x80 : 0) | (isEnd ? 0x40 : 0) | (nalUnit[0] & 0x1f));
		System.arraycopy(nalUnit, from, ret, 2, to - from);
		return ret;
	}

	static byte[] avcFrame(int firstByte, int offset, byte[]... nalUnits)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The first byte is 0x17 for an AVC key frame or 0x27 for an AVC inter frame. The 1 marks
		// NAL-unit data. Then come a 24-bit composition offset in ms and each NAL unit with a
		// 4-byte length.
		out.write(firstByte);
		out.write(1);
		out.write(offset >> 16);
		out.write(offset >> 8);
		out.write(offset);
		for (byte[] nalUnit : nalUnits)
		{
			byte[] len = new byte[4];
			BufferUtils.intToByteArray(nalUnit.length, len, 0, 4);
			out.write(len, 0, 4);
			out.write(nalUnit, 0, nalUnit.length);
		}
		return out.toByteArray();
	}

	void send(byte[] frame)
	{
		handler.handleBytes(conn, frame, 0, frame.length);
	}

	/**
	 * ANNOUNCE, SETUP (track n on interleaved channels 2n-2n+1), RECORD: the session id.
	 */
	String publish(String sdp)
	{
		String resp = request("ANNOUNCE", URL, "Content-Type: application/sdp\r\n", sdp);
		String sessionId = conn.getRTPSession().getSessionId();
		assertTrue(resp, resp.startsWith("RTSP/1.0 200 OK\r\n") && resp.contains("CSeq: 1\r\n") && resp.contains("Session: " + sessionId + "\r\n"));
		// Tracks are set up for as long as the SDP names streamid=n. Track n takes RTP channel 2n
		// and RTCP channel 2n+1, so SDP_AUDIO's audio track uses 2-3.
		for (int n = 0; sdp.contains("streamid=" + n); n++)
		{
			String channels = "interleaved=" + (2 * n) + "-" + (2 * n + 1);
			resp = request("SETUP", URL + "/streamid=" + n, "Transport: RTP/AVP/TCP;unicast;" + channels + ";mode=record\r\nSession: " + sessionId + "\r\n", null);
			assertTrue(resp, resp.startsWith("RTSP/1.0 200 OK\r\n") && resp.contains(channels));
		}
		resp = request("RECORD", URL, "Session: " + sessionId + "\r\n", null);
		assertTrue(resp, resp.startsWith("RTSP/1.0 200 OK\r\n"));
		return sessionId;
	}

	// an RTCP sender report: RTP time timestamp is NTP time seconds.0
	static byte[] senderReport(int channel, long seconds, long timestamp)
	{
		// The report is 28 bytes. packet[1] = 200 is the sender-report type and packet[3] = 6 is
		// the length in 32-bit words minus one. The SSRC is left 0, the NTP seconds sit at offset
		// 8 with a zero fraction, and the RTP timestamp sits at 16.
		byte[] packet = new byte[28];
		packet[0] = (byte)0x80;
		packet[1] = (byte)200;
		packet[3] = 6;
		BufferUtils.intToByteArray((int)seconds, packet, 8, 4);
		BufferUtils.intToByteArray((int)timestamp, packet, 16, 4);
		return interleaved(channel, packet);
	}

	@Test
	public void publishH264OverInterleavedTCP()
	{
		String sessionId = publish(SDP);
		MediaStream stream = streams.getStream("myStream");
		// both packetizers the settings list for live are defined but refused (no licence); publishing goes on without them
		assertEquals("cupertinostreamingpacketizer,smoothstreamingpacketizer", stream.getLiveStreamPacketizerList());
		for (String packetizerName : stream.getLiveStreamPacketizerList().split(","))
		{
			assertNotNull(appInstance.getLiveStreamPacketizerItem(packetizerName));
			assertNull(streams.getLiveStreamPacketizer("myStream", packetizerName, true));
		}

		// STAP-A with SPS, PPS and an IDR slice; a P slice in three FU-A fragments; a single NAL unit P slice
		send(rtp(1, 1000, true, stapA(SPS, PPS, IDR)));
		send(rtp(2, 10000, false, fuA(P_SLICE, 1, 4, true, false)));
		send(rtp(3, 10000, false, fuA(P_SLICE, 4, 7, false, false)));
		send(rtp(4, 10000, true, fuA(P_SLICE, 7, 10, false, true)));
		// The timestamps step by 9000 ticks, which is 100 ms at 90 kHz.
		send(rtp(5, 19000, true, P_SLICE));

		List<AMFPacket> packets = stream.getPlayPackets();
		// Three packets, because the FU-A fragments with sequences 2-4 join into one P slice.
		assertEquals(3, packets.size());
		// presentation times 0, 100, 200 ms: decode times REORDER_DEPTH frames behind (0 at the start), the rest as offset
		assertArrayEquals(avcFrame(0x17, 0, SPS, PPS, IDR), packets.get(0).getData());
		assertArrayEquals(avcFrame(0x27, 100, P_SLICE), packets.get(1).getData());
		assertArrayEquals(avcFrame(0x27, 200, P_SLICE), packets.get(2).getData());
		for (AMFPacket packet : packets)
			assertEquals(0, packet.getAbsTimecode());

		// the codec config: AVC sequence header with the avcC of the SPS/PPS
		byte[] avcC = BufferUtils.decodeHexString("014d400affe10017674d400aeca146fc980880000003008000000a078912cb01000568ef825c80");
		byte[] expected = new byte[5 + avcC.length];
		expected[0] = 0x17;
		System.arraycopy(avcC, 0, expected, 5, avcC.length);
		// The expected data is 0x17, packet type 0 and a zero offset (the four zero bytes left in
		// expected), followed by the avcC.
		assertArrayEquals(expected, stream.getVideoCodecConfigPacket(0).getData());

		String resp = request("TEARDOWN", URL, "Session: " + sessionId + "\r\n", null);
		assertTrue(resp, resp.startsWith("RTSP/1.0 200 OK\r\n"));
		// TEARDOWN must remove the stream from the map and the session from the handler.
		assertNull(streams.getStream("myStream"));
		assertNull(handler.getSession(sessionId));
	}

	@Test
	public void lostFUAFragmentDropsTheFrame()
	{
		publish(SDP);
		send(rtp(1, 0, true, stapA(SPS, PPS, IDR)));
		// the middle fragment (seq 3) is lost
		send(rtp(2, 9000, false, fuA(P_SLICE, 1, 4, true, false)));
		send(rtp(4, 9000, true, fuA(P_SLICE, 7, 10, false, true)));
		// a fragment without its start is lost too
		send(rtp(5, 18000, true, fuA(P_SLICE, 7, 10, false, true)));
		send(rtp(6, 27000, true, P_SLICE));

		List<AMFPacket> packets = streams.getStream("myStream").getPlayPackets();
		// Of the four frames sent, only the first and the last are kept. The last, 27000 ticks
		// after the first, comes out 300 ms later, carried as its composition offset while its
		// decode time stays 0.
		assertEquals(2, packets.size());
		assertEquals(0, packets.get(0).getAbsTimecode());
		assertEquals(0, packets.get(1).getAbsTimecode());
		assertArrayEquals(avcFrame(0x27, 300, P_SLICE), packets.get(1).getData());
	}

	@Test
	public void sliceInAccessUnitDelimiterMakesAKeyFrame()
	{
		publish(SDP);
		send(rtp(1, 0, true, stapA(SPS, PPS, IDR)));
		// an access unit delimiter with a start code and an I slice (first_mb_in_slice 0, slice_type 7) after it
		byte[] aud = {0x09, (byte)0xf0, 0x00, 0x00, 0x00, 0x01, 0x41, (byte)0x88, 0x11, 0x22};
		send(rtp(2, 9000, true, aud));
		assertArrayEquals(avcFrame(0x17, 100, aud), streams.getStream("myStream").getLastKeyFrame().getData());
	}

	@Test
	public void bFramesGetDecodeTimecodesAndOffsets()
	{
		publish(SDP);
		// decode order I P B b b P B b b (B-frames referring to B-frames), presentation times in frames of 40 ms
		int[] frames = {0, 4, 2, 1, 3, 8, 6, 5, 7};
		for (int i = 0; i < frames.length; i++)
			send(rtp(i + 1, 5000 + frames[i] * 3600, true, i == 0 ? stapA(SPS, PPS, IDR) : P_SLICE));

		List<AMFPacket> packets = streams.getStream("myStream").getPlayPackets();
		assertEquals(frames.length, packets.size());
		for (int i = 0; i < frames.length; i++)
		{
			AMFPacket packet = packets.get(i);
			assertTrue(i == 0 || packet.getAbsTimecode() >= packets.get(i - 1).getAbsTimecode());
			// Bytes 2-4 of the tag hold the composition offset, so decode time plus offset must
			// give back the presentation time; for i = 2, frames[2] = 2 must come to 80 ms.
			assertEquals(frames[i] * 40L, packet.getAbsTimecode() + BufferUtils.byteArrayToInt(packet.getData(), 2, 3));
		}
	}

	@Test
	public void tracksStartingAtDifferentTimesKeepTheirOffset()
	{
		publish(SDP_AUDIO);
		// the sender reports: both tracks' RTP times against one wall clock; the audio starts 480 ms after the video
		send(senderReport(1, 3900000000L, 90000));
		send(senderReport(3, 3900000000L, 7000));
		// The video key frame at RTP time 90000 is that instant, so its time is 0.
		send(rtp(0, 96, 1, 90000, true, stapA(SPS, PPS, IDR)));
		// At 44100 Hz, 480 ms is 480 * 441 / 10 = 21168 ticks after 7000. The payload is a 16-bit
		// AU-headers length of 16, then one header with size 4 in its top 13 bits and index 0,
		// then the 4 AAC bytes.
		send(rtp(2, 97, 1, 7000 + 480 * 441 / 10, true, new byte[] {0, 16, 0, 4 << 3, 0x21, 0x10, 0x04, 0x60}));

		MediaStream stream = streams.getStream("myStream");
		assertEquals(0, stream.getLastKeyFrame().getAbsTimecode());
		assertEquals(480, stream.getLastPacket().getAbsTimecode());
		// Type 8 marks the last packet as the audio one.
		assertEquals(8, stream.getLastPacket().getType());
	}

	@Test
	public void secondPublishOfAPublishedNameIsRefused()
	{
		publish(SDP);
		MediaStream stream = streams.getStream("myStream");
		RTSPHandler.RTSPConnection first = conn;
		// The second publisher shares clientIn, so request still captures its replies.
		conn = new RTSPHandler.RTSPConnection(clientIn, "127.0.0.2");
		request("ANNOUNCE", URL, "", SDP);
		String sessionId = conn.getRTPSession().getSessionId();
		request("SETUP", URL + "/streamid=0", "Session: " + sessionId + "\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n", null);
		String resp = request("RECORD", URL, "Session: " + sessionId + "\r\n", null);
		// 403, because the first connection already publishes this name.
		assertTrue(resp, resp.startsWith("RTSP/1.0 403 "));

		// the second's packets and its end leave the first alone
		send(rtp(1, 0, true, stapA(SPS, PPS, IDR)));
		handler.connectionClosed(conn);
		// Closing the refused connection leaves the first one's stream in place, and the key frame
		// sent on the refused session never reached it.
		assertNull(stream.getLastKeyFrame());
		conn = first;
		// Back on the first connection, the same packet does reach the stream.
		send(rtp(1, 0, true, stapA(SPS, PPS, IDR)));
		assertEquals(stream, streams.getStream("myStream"));
		assertNotNull(stream.getLastKeyFrame());
	}

	@Test
	public void requestErrors()
	{
		// an application that does not exist, a session that does not exist, a stream that is not published, no session
		assertTrue(request("ANNOUNCE", "rtsp://127.0.0.1/nosuchapp/myStream", "", SDP).startsWith("RTSP/1.0 404 Not Found\r\n"));
		assertTrue(request("SETUP", URL + "/streamid=0", "Session: 12345\r\nTransport: RTP/AVP/TCP;interleaved=0-1\r\n", null).startsWith("RTSP/1.0 454 Session Not Found\r\n"));
		assertTrue(request("DESCRIBE", URL, "", null).startsWith("RTSP/1.0 404 Not Found\r\n"));
		// 455 is Method Not Valid in This State: RECORD came with no session.
		assertTrue(request("RECORD", URL, "", null).startsWith("RTSP/1.0 455 "));

		// UDP transport is not served
		request("ANNOUNCE", URL, "", SDP);
		String sessionId = conn.getRTPSession().getSessionId();
		// 461 is Unsupported Transport; only interleaved TCP is accepted.
		assertTrue(request("SETUP", URL + "/streamid=0", "Session: " + sessionId + "\r\nTransport: RTP/AVP;unicast;client_port=5000-5001\r\n", null).startsWith("RTSP/1.0 461 "));
	}

	@Test(expected = Exception.class)
	public void disconnectLicenceCheckRefuses()
	{
		request("ANNOUNCE", URL, "", SDP);
		RTPSession session = conn.getRTPSession();
		// setConnected(true) puts the session on the path where shutdown runs the disconnect
		// check.
		session.setConnected(true);
		// no licence keys (MediaStreamBase.sinfo is empty): checkDisconnectLicense cannot check and throws
		session.shutdown();
	}
}
