/*
 * Parses request paths into their parts. SmoothStreamingURL splits manifest URLs into host,
 * application, instance, stream and query. SmoothStreamerFragmentId reads the type letter and the
 * w, b, c or s fields of a fragment file name, and gives null or leaves a field at 0 when the name
 * is malformed.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SmoothStreamingURLTest
{
	@Test
	public void manifestRequestGivesAppAndStream()
	{
		// With no instance in the path the instance name defaults to _definst_, and the stream
		// name keeps its mp4: prefix.
		SmoothStreamingURL url = new SmoothStreamingURL("vod/mp4:sample.mp4/Manifest", true);
		assertEquals("vod", url.getAppName());
		assertEquals("_definst_", url.getAppInstanceName());
		assertEquals("mp4:sample.mp4", url.getStreamName());
	}

	@Test
	public void fullManifestURLGivesHostAndQuery()
	{
		// Scheme, host and port are taken off the front, and the part after '?' becomes the query
		// string without the '?'.
		SmoothStreamingURL url = new SmoothStreamingURL("http://localhost:1935/vod/inst1/mp4:sample.mp4/Manifest?a=1", true);
		assertEquals("localhost", url.getHost());
		assertEquals("vod", url.getAppName());
		assertEquals("inst1", url.getAppInstanceName());
		assertEquals("mp4:sample.mp4", url.getStreamName());
		assertEquals("a=1", url.getQueryStr());
	}

	// the fragment names the manifest announces: v_w{sessionid}_b{bitrate}_c{chunk id}.ismv (VOD), _s{start time} (live)
	@Test
	public void videoAudioAndLiveFragmentNamesAreParsed()
	{
		SmoothStreamerFragmentId video = SmoothStreamerFragmentId.parseURL("vod/mp4:sample.mp4/v_w1234_b350000_c3.ismv");
		// A leading v gives type 9 and a gives 8; the session id stays a string, while bitrate and
		// chunk are read as numbers.
		assertEquals(9, video.getFragmentType());
		assertEquals("1234", video.getSessionId());
		assertEquals(350000, video.getBitrate());
		assertEquals(3, video.getChunkId());

		SmoothStreamerFragmentId audio = SmoothStreamerFragmentId.parseURL("vod/mp4:sample.mp4/a_w1234_b24000_c1.ismv");
		assertEquals(8, audio.getFragmentType());

		// Live names carry an s start time in place of c, read as a long.
		SmoothStreamerFragmentId live = SmoothStreamerFragmentId.parseURL("live/myStream/v_w1234_b500000_s20000000.ismv");
		assertEquals(9, live.getFragmentType());
		assertEquals(20000000L, live.getStartTimecode());
	}

	@Test
	public void malformedFragmentNamesAreRejectedOrIgnored()
	{
		// no file name with an extension after the last '/' (so also the QualityLevels(..)/Fragments(..) form): no fragment id
		assertNull(SmoothStreamerFragmentId.parseURL("vod/mp4:sample.mp4/QualityLevels(350000)/Fragments(video=0)"));
		// A bare file name with no path before it is rejected as well.
		assertNull(SmoothStreamerFragmentId.parseURL("v_w1_b2_c3.ismv"));

		// a part that is not a number is skipped, the others are kept
		SmoothStreamerFragmentId id = SmoothStreamerFragmentId.parseURL("vod/mp4:sample.mp4/v_w9_bfast_c7.ismv");
		assertNotNull(id);
		// "fast" is not a number, so the bitrate stays 0 while chunk 7 is still read.
		assertEquals(0, id.getBitrate());
		assertEquals(7, id.getChunkId());
	}
}
