package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The session of an HLS (Cupertino) player: the indexes of the files it plays (made once per stream) and the
 * count of the chunks it was sent.
 */
public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase
{
	protected Map<String, HTTPStreamerCupertinoIndexFile> indexes = new HashMap<String, HTTPStreamerCupertinoIndexFile>();
	protected long vodChunkCount = 0;
	protected long liveChunkCount = 0;
	protected long chunkBytes = 0;

	public HTTPStreamerSessionCupertino()
	{
		this.sessionProtocol = SESSIONPROTOCOL_CUPERTINOSTREAMING;
	}

	/**
	 * Gets the name of a stream's file in the content folder: the resolved name, else the name with its extension
	 */
	protected static String getStreamFileName(IHTTPStreamerApplicationContext appContext, String streamExt, String resolvedName)
	{
		String storagePath = appContext.getAppInstance().getStreamStoragePath();
		if (!new File(storagePath, resolvedName).isFile() && streamExt != null)
			return resolvedName + "." + streamExt;
		return resolvedName;
	}

	public static boolean doesFileExist(IHTTPStreamerApplicationContext appContext, String streamNameOrAlias, String streamExt, String resolvedName)
	{
		return resolvedName != null && new File(appContext.getAppInstance().getStreamStoragePath(), getStreamFileName(appContext, streamExt, resolvedName)).isFile();
	}

	/**
	 * Gets the index of a file the session plays, indexing the file the first time; null if the file cannot be indexed
	 */
	public synchronized IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamNameOrAlias, String streamExt, String resolvedName)
	{
		HTTPStreamerCupertinoIndexFile index = indexes.get(streamNameOrAlias);
		if (index == null && doesFileExist(appContext, streamNameOrAlias, streamExt, resolvedName))
		{
			HTTPStreamerCupertinoIndexFile indexFile = new HTTPStreamerCupertinoIndexFile();
			indexFile.init(appContext, httpSession, streamExt, getStreamFileName(appContext, streamExt, resolvedName));
			if (indexFile.indexFile())
			{
				index = indexFile;
				indexes.put(streamNameOrAlias, index);
			}
			else
				indexFile.close();
		}
		return index;
	}

	public synchronized void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		vodChunkCount++;
		chunkBytes += chunk.getSize();
	}

	public synchronized void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		liveChunkCount++;
		chunkBytes += chunk.getSize();
	}

	@Override
	public void shutdown()
	{
		synchronized(this)
		{
			for (HTTPStreamerCupertinoIndexFile index : indexes.values())
				index.close();
			indexes.clear();
		}
		super.shutdown();
	}
}
