package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

/**
 * The player of a played stream. A stream played through a media caster (isMediaCasterPlay) on a repeater
 * application holds the running media caster of its name from the start of play until it is closed or shut down.
 * The rest has nothing to do for a stream played over HTTP.
 */
public class MediaStreamPlay implements IMediaStreamPlay
{
	protected MediaStream stream = null;
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();

	public MediaStreamPlay(MediaStream stream)
	{
		this.stream = stream;
	}

	public void setName(String name, String alternateName, String ext, String queryString, double start, double length, int transition)
	{
	}

	public void switchName(String name, String alternateName, String ext, String queryString, double start, double length, int transition)
	{
	}

	public void stopName(String name, String alternateName, String ext, String queryString, double start, double length, int transition)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void startPlay()
	{
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		if (stream.isMediaCasterPlay() && appInstance.containsLiveStreamPacketizer(stream.getLiveStreamRepeater()))
		{
			String repeaterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, stream.getName());
			mediaCasterStreamLock.lockRepeaterStreams(repeaterName, appInstance, stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater(), stream.getStreamType());
		}
	}

	public void interruptPlay()
	{
	}

	public void reset(boolean flag)
	{
	}

	public void close()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(stream.getStreams().getAppInstance());
	}

	public void shutdown()
	{
		close();
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	public void initLiveStreamRepeating(String sourceId, String sourceType)
	{
	}

	public void updateLoggingValues()
	{
	}
}
