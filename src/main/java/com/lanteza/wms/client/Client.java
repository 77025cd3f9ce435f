/*
 * Holds one connection's id, URI, Flash version, chunk size, queued responses and stream access
 * strings, and makes AMF objects only when they are first asked for, handing back the same object
 * on later calls. Per-stream objects sit in a map guarded by that map's own lock, while the
 * per-channel objects use the instance lock, so the two lookups never wait on each other. doIdle
 * copies the stream keys under the map lock and then works through them without it, so a stream
 * added meanwhile is reached on the next call.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A client connection. The AMF objects of a stream are made when the stream first asks for them (audio, video and
 * data channel of the stream); doIdle sends the messages waiting in those streams.
 */
public class Client implements IClient
{
	public static final int DEFAULT_CHUNKSIZE = 128;

	protected int clientId = 0;
	protected String uri = "";
	protected String flashVer = "";
	protected int sendChunkSize = DEFAULT_CHUNKSIZE;
	protected ResponseFunctions respFunctions = new ResponseFunctions();
	/**
	 * Each value holds three objects (index 0 audio, 1 video, 2 data), all made together on the
	 * first request for any of them.
	 */
	protected Map<MediaStream, AMFObj[]> streamAMFObjs = new HashMap<MediaStream, AMFObj[]>();
	protected Map<Integer, AMFObj> responseAMFObjs = new HashMap<Integer, AMFObj>();
	protected String streamReadAccess = "*";
	protected String streamWriteAccess = "*";
	protected String streamAudioSampleAccess = "";
	protected String streamVideoSampleAccess = "";

	public Client(int clientId, String uri, String flashVer)
	{
		this.clientId = clientId;
		this.uri = uri;
		this.flashVer = flashVer;
	}

	public int getClientId()
	{
		return clientId;
	}

	public String getUri()
	{
		return uri;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	// channels of a stream: 3 + 1 audio, 3 + 2 video, 3 + 3 data after the command channel 3
	protected AMFObj getStreamAMFObj(MediaStream stream, int index)
	{
		synchronized(streamAMFObjs)
		{
			AMFObj[] objs = streamAMFObjs.get(stream);
			if (objs == null)
			{
				objs = new AMFObj[] {new AMFObj(4), new AMFObj(5), new AMFObj(6)};
				streamAMFObjs.put(stream, objs);
			}
			// index must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
			return objs[index];
		}
	}

	public AMFObj getRespAMFAudioObj(MediaStream stream)
	{
		return getStreamAMFObj(stream, 0);
	}

	public AMFObj getRespAMFVideoObj(MediaStream stream)
	{
		return getStreamAMFObj(stream, 1);
	}

	public AMFObj getRespAMFDataObj(MediaStream stream)
	{
		return getStreamAMFObj(stream, 2);
	}

	/**
	 * Locks the instance rather than streamAMFObjs; the same id always returns the object made on
	 * its first request.
	 */
	public synchronized AMFObj getResponseAMFObj(int id)
	{
		AMFObj obj = responseAMFObjs.get(id);
		if (obj == null)
		{
			obj = new AMFObj(id);
			responseAMFObjs.put(id, obj);
		}
		return obj;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	// flashVer is e.g. "WIN 9,0,115,0"
	public boolean isFlashVersion90115()
	{
		int[] minVersion = {9, 0, 115};
		// Leading non-digits are dropped before splitting on commas, so "WIN 9,0,115,0" gives [9,
		// 0, 115, 0].
		String[] parts = flashVer.replaceAll("^[^0-9]*", "").split(",");
		for (int i = 0; i < minVersion.length; i++)
		{
			int part = 0;
			try
			{
				// A missing part counts as 0, so "9,0" compares as 9.0.0 and fails on the third
				// part; a part that is not a number makes the whole check false.
				part = i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
			}
			catch (NumberFormatException e)
			{
				return false;
			}
			// The first part that differs decides: "10,0,2" is true on 10 > 9, "9,0,28" is false
			// on 28 < 115, and three equal parts fall through to true.
			if (part != minVersion[i])
				return part > minVersion[i];
		}
		return true;
	}

	/**
	 * Sends the messages waiting in the streams of the client
	 */
	public void doIdle()
	{
		List<MediaStream> streams = null;
		synchronized(streamAMFObjs)
		{
			// The copy lets processSendDirectMessages run without holding the map lock.
			streams = new ArrayList<MediaStream>(streamAMFObjs.keySet());
		}
		for (MediaStream stream : streams)
			stream.processSendDirectMessages();
	}
}
