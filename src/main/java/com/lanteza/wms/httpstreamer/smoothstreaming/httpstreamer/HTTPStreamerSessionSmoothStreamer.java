package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.HashMap;
import java.util.Map;

/**
 * The session of a Smooth Streaming player: the indexes of the files it plays (made once per stream), the live
 * playlist (SMIL) it plays and the count of the fragments it was sent.
 */
public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase
{
	protected Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	protected SmoothStreamingLivePlaylist livePlaylist = null;
	protected long vodFragmentCount = 0;
	protected long liveFragmentCount = 0;

	public HTTPStreamerSessionSmoothStreamer()
	{
		this.sessionProtocol = SESSIONPROTOCOL_SMOOTHSTREAMING;
	}

	/**
	 * Gets the index of a file (or SMIL file) the session plays, indexing it the first time; null if nothing could be indexed
	 */
	public synchronized IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamExt, String resolvedName)
	{
		String key = streamExt + ":" + resolvedName;
		IHTTPStreamerSmoothStreamerIndex index = indexes.get(key);
		if (index == null)
		{
			HTTPStreamerSmoothStreamerIndexFile indexFile = new HTTPStreamerSmoothStreamerIndexFile();
			indexFile.init(httpSession, appContext, streamExt, resolvedName);
			indexFile.indexFile();
			if (indexFile.getAllEntries().isEmpty())
			{
				indexFile.close();
				return null;
			}
			index = indexFile;
			indexes.put(key, index);
		}
		return index;
	}

	public synchronized SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public synchronized void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

	public synchronized void logVODFragment(SmoothStreamerFragmentId fragmentId, RTPPacketFragmentList fragments)
	{
		if (fragments != null)
			vodFragmentCount++;
	}

	public synchronized void logLiveFragment(SmoothStreamerFragmentId fragmentId, RTPPacketFragmentList fragments)
	{
		if (fragments != null)
			liveFragmentCount++;
	}

	@Override
	public void shutdown()
	{
		synchronized(this)
		{
			for (IHTTPStreamerSmoothStreamerIndex index : indexes.values())
				index.close();
			indexes.clear();
		}
		super.shutdown();
	}
}
