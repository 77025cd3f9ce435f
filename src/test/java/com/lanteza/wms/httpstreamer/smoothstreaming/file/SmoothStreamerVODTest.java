package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

// Smooth Streaming video on demand from src/test/resources/sample.mp4 (H.264 160x90 10 fps, key frames at 0 s
// and 1 s, 2 s; AAC 22050 Hz mono): the index entries are opened on the file the way
// HTTPStreamerSmoothStreamerIndexEntry.open does once the media reader factory has made the reader.
public class SmoothStreamerVODTest
{
	HTTPStreamerSmoothStreamerIndexFile index = null;
	HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;
	HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
	File file = new File("src/test/resources/sample.mp4");

	HTTPStreamerSmoothStreamerIndexEntry open(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		MediaReaderH264SmoothStreamer reader = new MediaReaderH264SmoothStreamer();
		reader.setSmoothVideo(entry.isVideo());
		reader.setSmoothAudio(entry.isAudio());
		reader.init(null, null, "mp4smooth", file.getParent(), file.getName());
		reader.open(file.getParent(), file.getName());
		reader.indexEntry(entry);
		entry.setMediaReader(reader);
		return entry;
	}

	@Before
	public void indexSample()
	{
		index = new HTTPStreamerSmoothStreamerIndexFile();
		videoEntry = new HTTPStreamerSmoothStreamerIndexEntry(file.getName(), "mp4", HTTPStreamerSmoothStreamerIndexBase.VIDEOBITRATE);
		audioEntry = new HTTPStreamerSmoothStreamerIndexEntry(file.getName(), "mp4", HTTPStreamerSmoothStreamerIndexBase.AUDIOBITRATE);
		index.addVideoEntry(HTTPStreamerSmoothStreamerIndexBase.VIDEOBITRATE, videoEntry);
		index.addAudioEntry(HTTPStreamerSmoothStreamerIndexBase.AUDIOBITRATE, audioEntry);
		open(videoEntry);
		open(audioEntry);
	}

	static List<Long> durations(String streamIndex)
	{
		List<Long> ret = new ArrayList<Long>();
		Matcher m = Pattern.compile("<c d=\"(\\d+)\" />").matcher(streamIndex);
		while (m.find())
			ret.add(Long.parseLong(m.group(1)));
		return ret;
	}

	@Test
	public void manifestHasVideoAndAudioWithCodecDataAndFragmentDurations()
	{
		String manifest = index.getPlaylistStr();

		assertTrue(manifest.contains("<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"1\" Duration=\"20464399\">"));
		int videoStart = manifest.indexOf("<StreamIndex Type=\"video\"");
		int audioStart = manifest.indexOf("<StreamIndex Type=\"audio\"");
		assertTrue(videoStart > 0 && audioStart > videoStart);
		String video = manifest.substring(videoStart, audioStart);
		String audio = manifest.substring(audioStart);

		assertTrue(video.contains("Chunks=\"2\""));
		assertTrue(video.contains("FourCC=\"H264\" MaxWidth=\"160\" MaxHeight=\"90\" CodecPrivateData=\"00000001674D400AECA146FC980880000003008000000A078912CB0000000168EF825C80\""));
		// one c per key frame fragment, adding up to the video track's 2 s (100 ns units)
		assertEquals(2, durations(video).size());
		assertEquals(10000000L, (long)durations(video).get(0));
		assertEquals(20000000L, durations(video).get(0) + durations(video).get(1));

		assertTrue(audio.contains("FourCC=\"AACL\" SamplingRate=\"22050\" Channels=\"1\""));
		assertTrue(audio.contains("138856E500\""));
		long audioSum = 0;
		for (long d : durations(audio))
			audioSum += d;
		assertEquals(20464399L, audioSum);
	}

	@Test
	public void videoFragmentIsMoofThenMdatWithTheFragmentsSamples() throws Exception
	{
		RTPPacketFragmentList fragment = videoEntry.getVideoFragment(0);
		assertNotNull(fragment);
		byte[] buf = new byte[fragment.size()];
		int pos = 0;
		for (RTPPacketFragment f : fragment.getFragments())
		{
			System.arraycopy(f.getBuffer(), f.getOffset(), buf, pos, f.getLen());
			pos += f.getLen();
		}

		int moofSize = BufferUtils.byteArrayToInt(buf, 0, 4);
		assertEquals("moof", new String(buf, 4, 4));
		assertEquals("mdat", new String(buf, moofSize + 4, 4));
		assertEquals(buf.length - moofSize, BufferUtils.byteArrayToInt(buf, moofSize, 4));

		// trun (after moof 8, mfhd 16, traf 8, tfhd 16): the 10 frames before the second key frame, 0.1 s each
		int trun = 8 + 16 + 8 + 16;
		assertEquals("trun", new String(buf, trun + 4, 4));
		assertEquals(10, BufferUtils.byteArrayToInt(buf, trun + 12, 4));
		int sampleBytes = 0;
		for (int i = 0; i < 10; i++)
		{
			assertEquals(1000000, BufferUtils.byteArrayToInt(buf, trun + 16 + i * 12, 4));
			sampleBytes += BufferUtils.byteArrayToInt(buf, trun + 20 + i * 12, 4);
		}
		assertEquals(1599, BufferUtils.byteArrayToInt(buf, trun + 20, 4));
		assertEquals(buf.length - moofSize - 8, sampleBytes);

		// the first sample in mdat is the key frame as stored in the file
		byte[] mp4 = Files.readAllBytes(file.toPath());
		byte[] first = new byte[1599];
		System.arraycopy(buf, moofSize + 8, first, 0, first.length);
		int at = -1;
		for (int i = 0; i + first.length <= mp4.length && at < 0; i++)
		{
			if (mp4[i] == first[0] && mp4[i + 1] == first[1] && mp4[i + 2] == first[2] && mp4[i + 3] == first[3] && mp4[i + 4] == first[4])
			{
				byte[] candidate = new byte[first.length];
				System.arraycopy(mp4, i, candidate, 0, first.length);
				if (java.util.Arrays.equals(candidate, first))
					at = i;
			}
		}
		assertTrue(at > 0);
	}
}
