/*
 * A listener receives callbacks at the steps of a VOD index's life. The four setup callbacks
 * (create, init, open, index) share one signature: the index, the application context, the
 * player's session and three file paths. The two fill callbacks instead take the index item and
 * the chunk being filled, plus whether ID3v2 metadata goes into it. onDestroy gets only the index.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

// listener of the steps of an HLS VOD index (added to HTTPStreamerApplicationContextCupertinoStreamer)
public interface IHTTPStreamerCupertinoVODActionNotify
{
	public void onCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String baseFilePath, String indexFilePath, String chunkFilePath);

	public void onInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String baseFilePath, String indexFilePath, String chunkFilePath);

	public void onOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String baseFilePath, String indexFilePath, String chunkFilePath);

	public void onIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String baseFilePath, String indexFilePath, String chunkFilePath);

	/**
	 * onFillChunkStart and onFillChunkEnd receive the same item, chunk and flag, so a listener can
	 * compare the chunk before and after it is filled.
	 */
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean includeID3v2Metadata);

	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean includeID3v2Metadata);

	public void onDestroy(IHTTPStreamerCupertinoIndex index);
}
