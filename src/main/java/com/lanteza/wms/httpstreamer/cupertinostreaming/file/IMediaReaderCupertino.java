package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;

// a media reader that can cut its file into HLS chunks
public interface IMediaReaderCupertino
{
	public void indexFile(IHTTPStreamerCupertinoIndex cupertinoIndex);

	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk cupertinoChunk, boolean lowLatency);
}
