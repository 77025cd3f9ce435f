/*
 * Feeds four seconds of packets through a published live stream into CupertinoPacketHandler and
 * checks the MPEG-TS chunks a test writer collects. The packets are the sample file read twice,
 * with the second pass shifted by 2 s. The handler drives the writer in order: startChunk, then
 * addToChunk for each packet, then endChunk. The writer turns each chunk into a TS header followed
 * by the TS of its packets, and keeps a chunk only once it has ended. The byte-level checks reuse
 * the MPEG-TS helpers of the VOD test.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerCupertinoVODTest;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.PlaylistCursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

// Apple HLS from a live stream, behind the licence: the live application's packetizer is refused when the stream
// publishes, so the packets the published MediaStreamLive gets (4 s: sample.mp4 twice, written into the stream the
// way RTPPacket writes them) go to CupertinoPacketHandler as LiveStreamPacketizerCupertino.handlePacket hands them
// on, with a chunk writer that writes TS as LiveStreamPacketizerCupertino.addToChunk does.
public class CupertinoPacketHandlerLiveTest
{
	/**
	 * Lists chunks in the order they end. The chunk field holds the one being filled, so
	 * addToChunk and endChunk rely on an earlier startChunk.
	 */
	static class TSChunkWriter implements ICupertinoChunkWriter
	{
		CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
		List<LiveStreamPacketizerCupertinoChunk> chunks = new ArrayList<LiveStreamPacketizerCupertinoChunk>();
		LiveStreamPacketizerCupertinoChunk chunk = null;

		public void startChunk(int streamMode, int videoCodec, int audioCodec, long startTimecode)
		{
			// The sequence number is one more than the number of chunks ended so far, giving 1, 2
			// and 3 in this test.
			chunk = new LiveStreamPacketizerCupertinoChunk(chunks.size() + 1);
			chunk.setStartTimecode(startTimecode);
			// Each chunk opens with its own header, which pmtVideoAudioPids expects to find as the
			// first two payload units (PAT, then PMT).
			byte[] header = tsPacketizer.getTSHeader(videoCodec, audioCodec);
			chunk.addBlock(header, 0, header.length);
		}

		public void endChunk(long endTimecode)
		{
			// The duration is the end timecode minus the start, e.g. a chunk started at 1000 and
			// ended at 2000 lasts 1000.
			chunk.setDuration(endTimecode - chunk.getStartTimecode());
			// The chunk still open when the packets run out is never added, which is why three
			// chunks are expected and not four.
			chunks.add(chunk);
		}

		public void addToChunk(CupertinoPacketHolder packetHolder)
		{
			byte[] ts = null;
			// For type 8 (audio), the holder's grouped packets become TS together. A video codec
			// config only primes the packetizer, adds no bytes and is not counted. Any other video
			// packet is written and counted, with key frames counted as well.
			if (packetHolder.getType() == 8)
				ts = tsPacketizer.audioPacketsToTS(packetHolder.getHolders());
			else if (packetHolder.getType() == 9 && packetHolder.isCodecConfig())
				tsPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
			else if (packetHolder.getType() == 9)
			{
				ts = tsPacketizer.videoPacketToTS(packetHolder);
				chunk.incVideoCount();
				if (packetHolder.isKey())
					chunk.incVideoKeyCount();
			}
			// Holders of other types, and codec configs, add no block.
			if (ts != null)
				chunk.addBlock(ts, 0, ts.length);
		}

		/**
		 * Codec info is ignored, since the test checks only the TS bytes and the counters.
		 */
		public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
		{
		}

		public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
		{
		}
	}

	@Test
	public void publishedPacketsAreCutIntoTSChunksAtKeyFrames() throws Exception
	{
		Properties settings = Server.loadSettings();
		settings.setProperty("port", "0");
		settings.setProperty("rtspPort", "0");
		settings.setProperty("contentFolder", "src/test/resources");
		Server server = new Server(settings);
		server.start();
		try
		{
			IApplicationInstance appInstance = server.getVHost().getApplication("live").getAppInstance("_definst_");
			MediaStreamMap streams = appInstance.getStreams();
			MediaStream stream = (MediaStream)streams.getStreamClientless(streams.getNextStreamIndex(), "live");
			stream.setName("myStream");
			stream.publish();
			// With create false, no packetizer exists for the stream, so the handler below is the
			// only thing cutting these packets.
			assertNull(streams.getLiveStreamPacketizer("myStream", "cupertinostreamingpacketizer", false));

			CupertinoPacketHandler handler = new CupertinoPacketHandler();
			TSChunkWriter writer = new TSChunkWriter();
			handler.setChunkWriter(writer);
			// 1000 ms target: with key frames 1 s apart, each chunk is cut at the next key frame,
			// 1 s after its start.
			handler.setChunkDurationTarget(1000);
			handler.startStream(stream);

			MediaReaderH264 reader = new MediaReaderH264();
			reader.open("src/test/resources", "sample.mp4");
			for (int pass = 0; pass < 2; pass++)
			{
				List<AMFPacket> packets = new ArrayList<AMFPacket>();
				reader.seek(0, 3);
				PlaylistCursor cursor = new PlaylistCursor();
				// 2 s of each track (the last audio frame, at 2043 ms, would overlap the next pass)
				cursor.getWriteControl().setMaxTC(1999);
				reader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), new long[10], null);
				for (AMFPacket packet : packets)
				{
					// Shifting the second pass by 2000 ms keeps timecodes rising, e.g. the key
					// frame at 0 ms of pass 2 becomes 2000.
					long tc = packet.getAbsTimecode() + pass * 2000;
					if (packet.getType() == 9)
					{
						// The video calls run in the same order as RTPUtils.writeCodecConfig:
						// timecode, size, start, data. The handler is then handed
						// stream.getLastPacket(), taken to be the packet just written.
						stream.setVideoTC(tc, true);
						stream.setVideoSize(packet.getSize());
						stream.startVideoPacket();
						stream.addVideoData(packet.getData(), 0, packet.getSize());
					}
					else
					{
						stream.setAudioTC(tc, true);
						stream.setAudioSize(packet.getSize());
						stream.startAudioPacket();
						stream.addAudioData(packet.getData(), 0, packet.getSize());
					}
					handler.handlePacket(stream, stream.getLastPacket());
				}
			}
			reader.close();

			// key frames every second, chunk target 1 s: the chunks from 0, 1 and 2 s are complete (the last stays open)
			assertEquals(3, writer.chunks.size());
			// Presentation time of the first chunk's key frame, the base for the later chunks.
			long firstPts = -1;
			for (int n = 0; n < 3; n++)
			{
				LiveStreamPacketizerCupertinoChunk chunk = writer.chunks.get(n);
				assertEquals(n * 1000L, chunk.getStartTimecode());
				assertEquals(1000L, chunk.getDuration());
				// At 10 fps, a 1 s chunk holds 10 frames, of which one, the first, is a key frame.
				assertEquals(10, chunk.getVideoCount());
				assertEquals(1, chunk.getVideoKeyCount());

				List<Integer> unitPids = new ArrayList<Integer>();
				List<byte[]> units = HTTPStreamerCupertinoVODTest.payloadUnits(HTTPStreamerCupertinoVODTest.chunkBytes(chunk), unitPids);
				int[] streamPids = HTTPStreamerCupertinoVODTest.pmtVideoAudioPids(units, unitPids);
				// The first PES on the video PID named in the PMT must carry an SPS (type 7) and
				// an IDR slice (type 5), so each chunk can start decoding on its own.
				byte[] firstVideo = units.get(unitPids.indexOf(streamPids[1]));
				assertTrue(HTTPStreamerCupertinoVODTest.hasNal(firstVideo, 7));
				assertTrue(HTTPStreamerCupertinoVODTest.hasNal(firstVideo, 5));
				// Byte 3 of a PES header is its stream id, and 0xc0 marks the audio stream.
				assertEquals(0xc0, units.get(unitPids.indexOf(streamPids[2]))[3] & 0xff);
				// the key frames' presentation times rise by 1 s (90 kHz)
				long pts = HTTPStreamerCupertinoVODTest.pts(firstVideo);
				// e.g. the chunk from 2 s must start at firstPts + 180000 in 90 kHz units.
				if (n > 0)
					assertEquals(firstPts + n * 90000L, pts);
				// The base is set only from the first chunk and is left as is afterwards.
				firstPts = n == 0 ? pts : firstPts;
			}
		}
		finally
		{
			// Stopped in finally so the server shuts down even when an assertion fails.
			server.stop();
		}
	}
}
