/*
 * Checks rules that HTTPStreamerAdapterBase applies on its own, through PlainAdapter, a subclass
 * with an empty service: request filter matching, stream name resolution from prefixes and
 * extensions, and where StreamFileMapper puts stream files. adapter() gives each adapter its own
 * HTTPStreamerItem carrying the filter, then calls init.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.StreamFileMapper;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.VHost;

import org.apache.mina.common.IoSession;
import org.junit.Test;

import java.io.File;

public class HTTPStreamerAdapterBaseTest
{
	// the base's rules without a licensed streamer: a subclass that serves nothing
	static class PlainAdapter extends HTTPStreamerAdapterBase
	{
		public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
		{
		}
	}

	private static PlainAdapter adapter(String requestFilter)
	{
		HTTPStreamerItem item = new HTTPStreamerItem("test");
		item.setRequestFilter(requestFilter);
		PlainAdapter adapter = new PlainAdapter();
		adapter.setHTTPStreamerItem(item);
		adapter.init();
		return adapter;
	}

	@Test
	public void requestFilterMatchesEndsStartsOrAll()
	{
		PlainAdapter adapter = adapter("*.m3u8| live/* |bad");
		assertTrue(adapter.canHandle("vod/mp4:a.mp4/playlist.m3u8"));
		assertTrue(adapter.canHandle("live/x.ts"));
		// A .ts name under vod matches neither the ending part nor the beginning part.
		assertFalse(adapter.canHandle("vod/mp4:a.mp4/media_1.ts"));
		assertFalse(adapter.canHandle("bad"));
		assertTrue(adapter("*").canHandle("anything"));
	}

	@Test
	public void streamNameResolvesPrefixAndExtension()
	{
		VHost vhost = new VHost("v", ".");
		IApplicationInstance appInstance = new Application(vhost, "vod", new WMSProperties()).getAppInstance("_definst_");
		PlainAdapter adapter = adapter("*");
		HTTPStreamerSessionCupertino session = new HTTPStreamerSessionCupertino();

		HTTPStreamerStreamNameParts parts = adapter.resolveStreamName(session, appInstance, false, "mp4:sample.mp4");
		assertEquals("sample.mp4", parts.resolvedName);
		assertEquals("mp4", parts.streamExt);
		// A second call with the same session and name returns the very same object, so parts are
		// kept per session rather than rebuilt.
		assertTrue(parts == adapter.resolveStreamName(session, appInstance, false, "mp4:sample.mp4"));
		// Without a session the extension still comes from the name, and a name with neither
		// prefix nor extension falls back to mp4.
		assertEquals("smil", adapter.resolveStreamName(null, appInstance, false, "multi.smil").streamExt);
		assertEquals("mp4", adapter.resolveStreamName(null, appInstance, false, "plain").streamExt);
	}

	@Test
	public void streamFileStaysInTheContentFolder()
	{
		StreamFileMapper mapper = new Application(new VHost("v", "."), "vod", new WMSProperties()).getAppInstance("_definst_").getStreamFileMapper();
		// A read path resolves under the content folder with the extension appended; a write path
		// that climbs out with .. gives null.
		assertEquals(new File("content", "sub/clip.mp4"), mapper.streamToFileForRead(null, "sub/clip", "mp4", null));
		assertNull(mapper.streamToFileForWrite(null, "../outside", "flv", null));
	}
}
