/*
 * Checks how a request path splits into application, instance, stream name and query. A path with
 * no instance gets _definst_, and one with no application gets _defapp_. The last element (the
 * playlist or chunk file) is never part of the stream name, and a stream name may span several
 * path elements.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CupertinoStreamingURLTest
{
	@Test
	public void parsesAppAndStreamOfAPlaylistRequest()
	{
		CupertinoStreamingURL url = new CupertinoStreamingURL("/vod/mp4:sample.mp4/playlist.m3u8", true);
		assertEquals("vod", url.getAppName());
		assertEquals("_definst_", url.getAppInstanceName());
		assertEquals("mp4:sample.mp4", url.getStreamName());
		assertEquals("", url.getQueryStr());
	}

	@Test
	public void parsesInstanceSubfolderAndQueryOfAChunkRequest()
	{
		// Two elements between the instance and the file become the stream name "sub/cam1", and
		// the query comes back without its "?".
		CupertinoStreamingURL url = new CupertinoStreamingURL("live/inst1/sub/cam1/media_12.ts?wowzasessionid=123", true);
		assertEquals("live", url.getAppName());
		assertEquals("inst1", url.getAppInstanceName());
		assertEquals("sub/cam1", url.getStreamName());
		assertEquals("wowzasessionid=123", url.getQueryStr());
	}

	@Test
	public void pathWithOnlyTheFileKeepsTheDefaults()
	{
		// Empty path elements and a bare "?" leave both defaults, with an empty stream name and an
		// empty query.
		CupertinoStreamingURL url = new CupertinoStreamingURL("//playlist.m3u8?", true);
		assertEquals("_defapp_", url.getAppName());
		assertEquals("_definst_", url.getAppInstanceName());
		assertEquals("", url.getStreamName());
		assertEquals("", url.getQueryStr());
	}
}
