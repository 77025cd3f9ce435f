/*
 * Drives the live repeater path from origin to edge in memory. Holders are serialized and written
 * as chunked messages by SmoothStreamerLiveRepeaterPlayer, then passed to
 * MediaCasterStreamItem.relay. A receiver rebuilds them and keeps each deserialized holder with
 * its timecode. Two tests compare what the edge rebuilds with what was sent, including timecodes
 * beyond the three-byte chunk field. A third starts a full server and checks that an edge session
 * keeps its media caster running until the session shuts down, forcing idle time by moving
 * idleSince back. The last loads the packetizer base class in a fresh class loader to check the
 * first id it hands out.
 */
package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater.SmoothStreamerLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentHeader;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolderSerialized;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.mina.common.IoSession;
import org.junit.Test;

public class MediaCasterStreamItemTest
{
	/** Stands in for the edge's receiver (whose packetizer the licence refuses): rebuilds each message as the receiver does. */
	static class MessageReceiver extends NullLiveReceiver
	{
		/**
		 * Holds each rebuilt holder in arrival order. timecodes holds, at the same index, the
		 * timecode given with that message's final piece.
		 */
		List<SmoothStreamingRepeaterHolder> holders = new ArrayList<SmoothStreamingRepeaterHolder>();
		List<Long> timecodes = new ArrayList<Long>();
		/**
		 * Holds the message being reassembled. It is null between messages, so the next call
		 * allocates a buffer of that message's full length, max.
		 */
		byte[] packet = null;

		@Override
		public void addVideoData(byte[] data, int offset, int len, int max, long timecode)
		{
			if (packet == null)
				packet = new byte[max];
			// videoLevel is the inherited count of bytes already copied, so each piece lands right
			// after the one before it.
			System.arraycopy(data, offset, packet, videoLevel, len);
			videoLevel += len;
			// Once max bytes are in, the whole message is parsed. The buffer and the count are
			// both reset so that the next call starts a new message.
			if (videoLevel >= max)
			{
				holders.add(SmoothStreamingRepeaterHolder.deserialize(packet, 0, max));
				timecodes.add(timecode);
				packet = null;
				videoLevel = 0;
			}
		}
	}

	/** A packetizer of the origin: ids as the base class gives them (the Smooth packetizer's licence refuses). */
	public static class Packetizer extends LiveStreamPacketizerBase
	{
		/**
		 * The three hooks do nothing; only the id numbering of LiveStreamPacketizerBase is
		 * exercised.
		 */
		public void internalStartStream(IMediaStream stream)
		{
		}

		public void internalResetStream(IMediaStream stream)
		{
		}

		public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
		{
		}
	}

	/**
	 * Every holder built here has type 9 and fragment id 4; only the repeater type and the start
	 * time vary.
	 */
	private static SmoothStreamingRepeaterHolder holder(int repeaterType, long startTime)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setType(9);
		holder.setRepeaterType(repeaterType);
		holder.setFragmentId(4);
		holder.setStartTime(startTime);
		return holder;
	}

	private static byte[] bytes(RTPPacketFragment fragment)
	{
		byte[] bytes = new byte[fragment.getLen()];
		System.arraycopy(fragment.getBuffer(), fragment.getOffset(), bytes, 0, bytes.length);
		return bytes;
	}

	private static SmoothStreamingRepeaterHolder media(long startTime, int sequence, byte[] sample, int length)
	{
		SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
		packet.setType(9);
		// The sample with sequence 0 is marked frame type 1 and every later one frame type 2.
		packet.setFrameType(sequence == 0 ? 1 : 2);
		packet.setTimecode(startTime);
		// length may be shorter than sample, in which case the fragment covers only the first
		// length bytes. This lets one array back packets of different sizes.
		packet.getFragmentList().addPacketFragment(new RTPPacketFragment(sample, 0, length));
		SmoothStreamingRepeaterHolder media = holder(SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET, startTime);
		media.setSequence(sequence);
		media.setMediaPacket(packet);
		return media;
	}

	/** The origin's repeater player writes each holder as chunked messages (the first firstPlay of them in one play, the rest in
	 * a second); the edge's media caster hands that output to the receiver. */
	private static MessageReceiver relayToEdge(List<SmoothStreamingRepeaterHolder> sent, int firstPlay)
	{
		SmoothStreamerLiveRepeaterPlayer player = new SmoothStreamerLiveRepeaterPlayer();
		AMFObj tag = new AMFObj(MediaCasterStreamItem.CHUNKSTREAM_ID);
		// The work buffer and the chunk size passed to packetOutput are both 128. The edge item
		// below gets the same chunk size, so it reads chunks at the boundaries where the player
		// cut them.
		byte[] workBuffer = new byte[128];
		ByteArrayOutputStream[] plays = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
		for (int i = 0; i < sent.size(); i++)
		{
			SmoothStreamingRepeaterHolderSerialized s = sent.get(i).serialize();
			// Holders with an index below firstPlay are written to the first stream and the rest
			// to the second, all by the same player.
			player.packetOutput(plays[i < firstPlay ? 0 : 1], s.getHeader(), s.getHoffset(), s.getHlen(), s.getData(), s.getDoffset(), s.getDlen(), s.getTimecode(), s.getType(), tag, workBuffer, 128);
		}

		MediaCasterStreamItem item = new MediaCasterStreamItem(null, "http://127.0.0.1/live/_definst_/myStream", "smoothstreamingpacketizer", "smoothstreamingrepeater", new MediaCasterItem("httprepeater"));
		MessageReceiver receiver = new MessageReceiver();
		// The receiver and the chunk size are set on the fields directly, so relay's output goes
		// to the collecting receiver.
		item.receiver = receiver;
		item.chunkSize = 128;
		for (ByteArrayOutputStream play : plays)
			item.relay(play.toByteArray(), 0, play.size());
		return receiver;
	}

	private static void assertSameAtEdge(List<SmoothStreamingRepeaterHolder> sent, MessageReceiver receiver)
	{
		assertEquals(sent.size(), receiver.holders.size());
		for (int i = 0; i < sent.size(); i++)
		{
			SmoothStreamingRepeaterHolder s = sent.get(i);
			SmoothStreamingRepeaterHolder r = receiver.holders.get(i);
			assertEquals(s.getRepeaterType(), r.getRepeaterType());
			assertEquals(s.getType(), r.getType());
			assertEquals(s.getSequence(), r.getSequence());
			assertEquals(s.getFragmentId(), r.getFragmentId());
			assertEquals(s.getStartTime(), r.getStartTime());
			assertEquals(s.getEndTime(), r.getEndTime());
			assertEquals(s.getRepeaterMessage(), r.getRepeaterMessage());
			// The chunk timecode the receiver got for each message is checked against the holder's
			// getTimecode(). A timecode lost in the chunk headers therefore fails here even when
			// the holder itself parses.
			assertEquals(s.getTimecode(), receiver.timecodes.get(i).longValue());
			if (s.getMediaPacket() != null)
			{
				assertEquals(s.getMediaPacket().getTimecode(), r.getMediaPacket().getTimecode());
				assertEquals(s.getMediaPacket().getFrameType(), r.getMediaPacket().getFrameType());
				// Only the first fragment is compared, because media() builds packets with a
				// single fragment.
				assertArrayEquals(bytes(s.getMediaPacket().getFragmentList().getFragments().get(0)), bytes(r.getMediaPacket().getFragmentList().getFragments().get(0)));
			}
		}
	}

	@Test
	public void originPlayerOutputGivesEdgeTheSameFragment()
	{
		byte[] moof = {0, 0, 0, 16, 'm', 'o', 'o', 'f', 0, 0, 0, 8, 'm', 'f', 'h', 'd'};
		byte[] sample = new byte[300];
		for (int i = 0; i < sample.length; i++)
			sample[i] = (byte)(i * 13);

		List<SmoothStreamingRepeaterHolder> sent = new ArrayList<SmoothStreamingRepeaterHolder>();
		// Sends a whole fragment in order. It starts with a startStream repeater message, then the
		// fragment start and its moof header. Two samples follow, of 300 and 200 bytes, with start
		// times 400000 apart. The fragment end comes last.
		sent.add(SmoothStreamingRepeaterHolder.createRepeaterMessage("startStream"));
		sent.add(holder(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT, 40000000L));
		SmoothStreamingRepeaterHolder header = holder(SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER, 40000000L);
		header.setFragmentHeader(new SmoothStreamingFragmentHeader());
		header.getFragmentHeader().setHeaderData(new RTPPacketFragment(moof, 0, moof.length));
		sent.add(header);
		for (int i = 0; i < 2; i++)
			sent.add(media(40000000L + i * 400000L, i, sample, sample.length - i * 100));
		SmoothStreamingRepeaterHolder end = holder(SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT, 40000000L);
		end.setEndTime(60000000L);
		sent.add(end);

		// With firstPlay at 3 the first play ends after the fragment header, so the two samples
		// and the end arrive in the second relay call.
		MessageReceiver receiver = relayToEdge(sent, 3);
		assertSameAtEdge(sent, receiver);
		// Index 2 is the header holder, and its moof bytes must come through unchanged.
		assertArrayEquals(moof, bytes(receiver.holders.get(2).getFragmentHeader().getHeaderData()));
	}

	@Test
	public void timecodesPastTheThreeByteHeaderFieldReachTheEdge()
	{
		// 5 h in (past 0xffffff ms): a media packet over three chunks as the first (absolute) timecode, a step on, a step back
		long fiveHours = 5L * 3600 * 1000 * 10000;
		List<SmoothStreamingRepeaterHolder> sent = new ArrayList<SmoothStreamingRepeaterHolder>();
		// fiveHours is 180,000,000,000 in start-time units, a timecode of 18,000,000 ms, which is
		// above 0xffffff = 16,777,215. The 300-byte sample plus its header spans three 128-byte
		// chunks. The next two holders step +400000 (+40 ms) and then -20000000 (-2000 ms).
		sent.add(media(fiveHours, 0, new byte[300], 300));
		sent.add(holder(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT, fiveHours + 400000L));
		sent.add(holder(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT, fiveHours - 20000000L));
		// firstPlay at 1 puts the media holder alone in the first play and the two fragment starts
		// in the second.
		assertSameAtEdge(sent, relayToEdge(sent, 1));
	}

	/** As if the caster had been idle for its idle time since now. */
	private static void passIdleTime(MediaCasterStreamItem caster)
	{
		// idleSince is changed while holding the caster's monitor, so the change goes under the
		// same lock as the caster's other synchronized code.
		synchronized(caster)
		{
			caster.idleSince -= MediaCasterStreamItem.IDLE_TIMEOUT;
		}
	}

	@Test
	public void edgeSessionOfALiveStreamHoldsItsMediaCasterUntilItEnds() throws Exception
	{
		Properties settings = Server.loadSettings();
		// Binding port 0 picks a free port. The socket is closed when the try block ends, before
		// the server is created, so the server can take that port.
		try (ServerSocket socket = new ServerSocket(0))
		{
			settings.setProperty("port", Integer.toString(socket.getLocalPort()));
		}
		settings.setProperty("rtspPort", "0");
		Server server = new Server(settings);
		server.start();
		try
		{
			IApplicationInstance edge = server.getVHost().getApplication("edge").getAppInstance("_definst_");
			HTTPStreamerItem item = server.getVHost().getHTTPStreamerContext().getHTTPStreamerItem("smoothstreaming");
			// An empty anonymous subclass is enough to give the adapter a concrete session object.
			HTTPStreamerSessionBase session = new HTTPStreamerSessionBase()
			{
			};
			new HTTPStreamerAdapterBase()
			{
				{
					// the edge session of a live stream (not a SMIL) as the Smooth streamer's onManifest makes it; the licence
					// refuses it in markSessionValid, so what markSessionValid does once it is accepted follows
					setHTTPStreamerItem(item);
					init();
					HTTPStreamerStreamNameParts parts = resolveStreamName(null, edge, true, "myStream");
					// The repeater is started for the resolved repeater name before the session
					// and stream exist. The stream then gets the adapter's packetizer and
					// repeater, and is initialised with the resolved name and with whether the
					// edge application is a repeater.
					startLiveStreamRepeat(edge, parts.repeaterName);
					createSession(session, edge, null);
					IMediaStream stream = createStream(edge, getStreamTypeStr());
					stream.setHTTPStreamerSession(session);
					stream.setLiveStreamPacketizer(liveStreamPacketizer);
					stream.setLiveStreamRepeater(liveStreamRepeater);
					initStream(stream, parts.resolvedName, "", isRepeater(edge));
					session.setStream(stream);
				}

				// service is left empty because the adapter is built only for the work its
				// initializer does.
				public void service(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
				{
				}
			};

			MediaCasterStreamItem caster = edge.getMediaCasterStreams().getMediaCaster("http://localhost:1935/live/_definst_/myStream", "smoothstreamingpacketizer", "smoothstreamingrepeater");
			// With the idle time already used up, the caster is still running three play intervals
			// later only if something holds it.
			passIdleTime(caster);
			Thread.sleep(3 * MediaCasterStreamItem.PLAY_INTERVAL);
			assertTrue("the session's player holds the caster", caster.isRunning());

			session.setActive(false);	// no licensed connection to disconnect
			session.shutdown();
			// Idle time is passed again after the shutdown so that release need not wait for the
			// real timeout. The loop then polls for up to 30 play intervals.
			passIdleTime(caster);
			for (int i = 0; i < 30 && caster.isRunning(); i++)
				Thread.sleep(MediaCasterStreamItem.PLAY_INTERVAL);
			assertFalse("released when the session ended", caster.isRunning());
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void packetizersNumberFromOneSoASwitchAwayFromTheFirstIsSent() throws Exception
	{
		// the repeater player sends switchStream when the id it played before is > 0, startStream when none came before (-1);
		// the first packetizer made (the class loaded afresh) must be seen as a packetizer
		URL[] path = {LiveStreamPacketizerBase.class.getProtectionDomain().getCodeSource().getLocation(), Packetizer.class.getProtectionDomain().getCodeSource().getLocation()};
		// With a null parent, the loader finds LiveStreamPacketizerBase and Packetizer itself from
		// their code-source locations. Their static state therefore starts fresh instead of being
		// shared with the classes the test already loaded.
		try (URLClassLoader loader = new URLClassLoader(path, null))
		{
			Object first = loader.loadClass(Packetizer.class.getName()).getDeclaredConstructor().newInstance();
			// Reflection is needed because a class from the other loader cannot be cast to the
			// test's own Packetizer type; the boxed id must be 1.
			assertEquals(1, first.getClass().getMethod("getLiveStreamPacketizerId").invoke(first));
		}
	}
}
