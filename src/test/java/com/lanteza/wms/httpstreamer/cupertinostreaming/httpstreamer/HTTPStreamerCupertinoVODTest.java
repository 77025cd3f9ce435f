package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.server.Server;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

// Apple HLS video on demand of src/test/resources/sample.mp4 (2 s, H.264 10 fps with key frames at 0 s and 1 s,
// AAC 22050 Hz), behind the licence: the server started from the shipped settings (its adapter refused), then the
// application instance's cupertinostreaming context and a session's index as the adapter's onPlaylist/onMediaFile use them.
public class HTTPStreamerCupertinoVODTest
{
	public static byte[] chunkBytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	// splits MPEG-TS into its payload units (PSI sections with pointer field, PES packets): {pid, bytes...}
	public static List<byte[]> payloadUnits(byte[] ts, List<Integer> unitPids)
	{
		assertTrue(ts.length > 0 && ts.length % 188 == 0);
		List<byte[]> units = new ArrayList<byte[]>();
		List<ByteArrayOutputStream> open = new ArrayList<ByteArrayOutputStream>();
		for (int pos = 0; pos < ts.length; pos += 188)
		{
			assertEquals(0x47, ts[pos] & 0xff);
			int pid = ((ts[pos + 1] & 0x1f) << 8) | (ts[pos + 2] & 0xff);
			int start = 4 + ((ts[pos + 3] & 0x20) != 0 ? 1 + (ts[pos + 4] & 0xff) : 0);
			if ((ts[pos + 1] & 0x40) != 0)
			{
				unitPids.add(pid);
				open.add(new ByteArrayOutputStream());
			}
			int last = unitPids.lastIndexOf(pid);
			if (last >= 0 && (ts[pos + 3] & 0x10) != 0)
				open.get(last).write(ts, pos + start, 188 - start);
		}
		for (ByteArrayOutputStream unit : open)
			units.add(unit.toByteArray());
		return units;
	}

	public static long pts(byte[] pes)
	{
		assertEquals(0x000001, ((pes[0] & 0xff) << 16) | ((pes[1] & 0xff) << 8) | (pes[2] & 0xff));
		assertTrue((pes[7] & 0x80) != 0);
		return ((long)((pes[9] >> 1) & 0x07) << 30) | ((pes[10] & 0xff) << 22) | (((pes[11] & 0xff) >> 1) << 15) | ((pes[12] & 0xff) << 7) | ((pes[13] & 0xff) >> 1);
	}

	// the PIDs of the PMT named by the PAT, and of H.264 (0x1b) and AAC (0x0f) in the PMT; checks PAT then PMT come first
	public static int[] pmtVideoAudioPids(List<byte[]> units, List<Integer> unitPids)
	{
		assertEquals(0, (int)unitPids.get(0));
		byte[] pat = units.get(0);
		assertEquals(0x00, pat[1]);
		int pmtPid = ((pat[11] & 0x1f) << 8) | (pat[12] & 0xff);
		assertEquals(pmtPid, (int)unitPids.get(1));
		byte[] pmt = units.get(1);
		assertEquals(0x02, pmt[1]);
		int sectionEnd = 4 + (((pmt[2] & 0x0f) << 8) | (pmt[3] & 0xff)) - 4;
		int pos = 13 + (((pmt[11] & 0x0f) << 8) | (pmt[12] & 0xff));
		int[] ret = {pmtPid, -1, -1};
		for (; pos < sectionEnd; pos += 5 + (((pmt[pos + 3] & 0x0f) << 8) | (pmt[pos + 4] & 0xff)))
		{
			int pid = ((pmt[pos + 1] & 0x1f) << 8) | (pmt[pos + 2] & 0xff);
			if (pmt[pos] == 0x1b)
				ret[1] = pid;
			if (pmt[pos] == 0x0f)
				ret[2] = pid;
		}
		return ret;
	}

	// true if the Annex B bytes of a PES hold a NAL unit of the type (5 IDR slice, 7 SPS)
	public static boolean hasNal(byte[] pes, int nalType)
	{
		for (int i = 9 + (pes[8] & 0xff); i + 3 < pes.length; i++)
		{
			if (pes[i] == 0 && pes[i + 1] == 0 && pes[i + 2] == 1 && (pes[i + 3] & 0x1f) == nalType)
				return true;
		}
		return false;
	}

	// the 90 kHz time of the ID3 tag in front of packed audio
	static long id3Timestamp(byte[] aac) throws Exception
	{
		assertEquals("ID3", new String(aac, 0, 3, "ISO-8859-1"));
		int pos = new String(aac, "ISO-8859-1").indexOf("com.apple.streaming.transportStreamTimestamp") + 45;
		return BufferUtils.byteArrayToLong(aac, pos, 8);
	}

	// the ADTS frames after the ID3 tag of packed AAC
	static int aacFrameCount(byte[] aac)
	{
		int count = 0;
		for (int pos = 10 + (aac[9] & 0x7f) + ((aac[8] & 0x7f) << 7); pos < aac.length; count++)
		{
			assertEquals(0xfff, ((aac[pos] & 0xff) << 4) | ((aac[pos + 1] & 0xf0) >> 4));
			pos += ((aac[pos + 3] & 0x03) << 11) | ((aac[pos + 4] & 0xff) << 3) | ((aac[pos + 5] & 0xe0) >> 5);
		}
		return count;
	}

	@Test
	public void indexOfSampleGivesChunkListAndTSChunksCutAtKeyFrames() throws Exception
	{
		Properties settings = Server.loadSettings();
		settings.setProperty("port", "0");
		settings.setProperty("rtspPort", "0");
		settings.setProperty("contentFolder", "src/test/resources");
		settings.setProperty("vod.cupertinoChunkDurationTarget", "1000");
		Server server = new Server(settings);
		server.start();
		try
		{
			IApplicationInstance appInstance = server.getVHost().getApplication("vod").getAppInstance("_definst_");
			HTTPStreamerApplicationContextCupertinoStreamer appContext = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext("cupertinostreaming", true);
			HTTPStreamerSessionCupertino httpSession = new HTTPStreamerSessionCupertino();
			httpSession.setAppInstance(appInstance);
			httpSession.setStream(appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), null));

			assertNull(httpSession.getIndex(appContext, httpSession, "mp4:missing.mp4", "mp4", "missing.mp4"));
			IHTTPStreamerCupertinoIndex index = httpSession.getIndex(appContext, httpSession, "mp4:sample.mp4", "mp4", "sample.mp4");
			assertNotNull(index);
			assertEquals("avc1.77.10, mp4a.40.2", index.getCodecsStr());
			assertEquals("160x90", index.getResolutionStr());

			// 2 s cut at the key frame at 1 s (target 1 s): two chunks of 1 s
			assertEquals("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:1\n"
				+ "#EXTINF:1,\nmedia_1.ts?{query}\n#EXTINF:1,\nmedia_2.ts?{query}\n#EXT-X-ENDLIST\n", index.getPlaylistStr(false));

			long firstPts = -1;
			for (int n = 1; n <= 2; n++)
			{
				LiveStreamPacketizerCupertinoChunk chunk = index.getChunk("media_" + n + ".ts", false);
				assertNotNull(chunk);
				assertEquals((n - 1) * 1000L, chunk.getStartTimecode());
				assertEquals(1000L, chunk.getDuration());
				assertEquals(10, chunk.getVideoCount());
				assertEquals(1, chunk.getVideoKeyCount());

				List<Integer> unitPids = new ArrayList<Integer>();
				List<byte[]> units = payloadUnits(chunkBytes(chunk), unitPids);
				int[] streamPids = pmtVideoAudioPids(units, unitPids);
				int firstVideo = unitPids.indexOf(streamPids[1]);
				assertEquals(0xe0, units.get(firstVideo)[3] & 0xff);
				assertTrue(hasNal(units.get(firstVideo), 7));
				assertTrue(hasNal(units.get(firstVideo), 5));
				byte[] audio = units.get(unitPids.indexOf(streamPids[2]));
				assertEquals(0xc0, audio[3] & 0xff);
				// ADTS sync word
				assertEquals(0xfff, ((audio[9 + (audio[8] & 0xff)] & 0xff) << 4) | ((audio[10 + (audio[8] & 0xff)] & 0xf0) >> 4));
				long videoPts = pts(units.get(firstVideo));
				if (firstPts < 0)
					firstPts = videoPts;
				else
					assertEquals(firstPts + 90000, videoPts);
			}
			// a chunk past the end: no chunk, handed on to the session's log as the adapter does before its 404
			LiveStreamPacketizerCupertinoChunk pastEnd = index.getChunk("media_3.ts", false);
			assertNull(pastEnd);
			httpSession.logVODChunk(pastEnd);

			// the audio only rendition: packed AAC behind an ID3 timestamp; the AAC frames (46.4 ms each) up to the
			// video's end at 2 s each in one chunk, in order (0-975 ms, then 1021-1997 ms), whether the second chunk
			// comes after a seek or next
			byte[] seeked = chunkBytes(index.getChunk("media_2.aac", true));
			byte[] first = chunkBytes(index.getChunk("media_1.aac", true));
			byte[] second = chunkBytes(index.getChunk("media_2.aac", true));
			assertEquals(22, aacFrameCount(first));
			assertEquals(22, aacFrameCount(second));
			assertArrayEquals(second, seeked);
			assertEquals(22 * 1024 * 90000L / 22050, id3Timestamp(second) - id3Timestamp(first));
		}
		finally
		{
			server.stop();
		}
	}
}
