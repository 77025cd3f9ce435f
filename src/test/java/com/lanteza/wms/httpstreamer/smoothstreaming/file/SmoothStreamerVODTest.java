package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.server.Server;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Smooth Streaming video on demand of vod/mp4:sample.mp4 (src/test/resources/sample.mp4: H.264 160x90 10 fps, key
// frames at 0 s and 1 s, 2 s; AAC 22050 Hz mono) the way the adapter's onManifest/onISMVData get it once the licence
// lets them run: the server started on the test content folder, the "vod" instance's smoothstreaming context, the
// session's index of the file.
public class SmoothStreamerVODTest
{
	Server server = null;
	IHTTPStreamerSmoothStreamerIndex index = null;

	@Before
	public void startAndIndex() throws Exception
	{
		Properties settings = Server.loadSettings();
		try (ServerSocket socket = new ServerSocket(0))
		{
			settings.setProperty("port", Integer.toString(socket.getLocalPort()));
		}
		settings.setProperty("rtspPort", "0");
		settings.setProperty("contentFolder", "src/test/resources");
		server = new Server(settings);
		server.start();

		IApplicationInstance appInstance = server.getVHost().getApplication("vod").getAppInstance("_definst_");
		IHTTPStreamerApplicationContext appContext = appInstance.getHTTPStreamerApplicationContext("smoothstreaming", true);
		HTTPStreamerSessionSmoothStreamer session = new HTTPStreamerSessionSmoothStreamer();
		index = session.getIndex(session, appContext, "mp4", "sample.mp4");
		assertNotNull(index);
	}

	@After
	public void stop()
	{
		server.stop();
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
		assertEquals(Arrays.asList(10000000L, 10000000L), durations(video));

		assertTrue(audio.contains("FourCC=\"AACL\" SamplingRate=\"22050\" Channels=\"1\""));
		// CodecPrivateData: the file's AudioSpecificConfig alone
		assertTrue(audio.contains(" CodecPrivateData=\"138856E500\""));
		long audioSum = 0;
		for (long d : durations(audio))
			audioSum += d;
		assertEquals(20464399L, audioSum);
	}

	@Test
	public void videoFragmentIsMoofThenMdatWithTheFragmentsSamples() throws Exception
	{
		byte[] buf = videoFragment(0);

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
		String mp4 = new String(Files.readAllBytes(Paths.get("src/test/resources/sample.mp4")), "ISO-8859-1");
		assertTrue(mp4.indexOf(new String(buf, moofSize + 8, 1599, "ISO-8859-1")) > 0);

		// the last fragment's samples (10 frames from the key frame at 1 s) end at the end of the video track: durations
		// all positive, both fragments adding up to the track's 2 s
		byte[] last = videoFragment(1);
		long sum = 0;
		for (int i = 0; i < 10; i++)
		{
			assertTrue(BufferUtils.byteArrayToInt(last, trun + 16 + i * 12, 4) > 0);
			sum += BufferUtils.byteArrayToInt(last, trun + 16 + i * 12, 4);
		}
		assertEquals(10, BufferUtils.byteArrayToInt(last, trun + 12, 4));
		assertEquals(10000000L, sum);
	}

	// the request v_w{session}_b{bitrate}_c{chunk}.ismv, bitrate as the manifest's video QualityLevel names it
	byte[] videoFragment(int chunk) throws Exception
	{
		Matcher bitrate = Pattern.compile("<QualityLevel Index=\"0\" Bitrate=\"(\\d+)\"").matcher(index.getPlaylistStr());
		assertTrue(bitrate.find());
		RTPPacketFragmentList fragment = index.getFragment(9, Integer.parseInt(bitrate.group(1)), chunk);
		assertNotNull(fragment);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (RTPPacketFragment f : fragment.getFragments())
			out.write(f.getBuffer(), f.getOffset(), f.getLen());
		return out.toByteArray();
	}
}
