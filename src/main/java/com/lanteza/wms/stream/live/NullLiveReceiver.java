package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;

/**
 * A live receiver that keeps nothing: the base of receivers that take a stream in chunk by chunk
 * (a repeater edge's receiver). For each message type the level counts the bytes of the current message so far;
 * max is the size of the message.
 */
public class NullLiveReceiver
{
	protected IMediaStream stream = null;
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void close()
	{
	}

	public void addAudioData(byte[] data, int offset, int len, int max, long timecode)
	{
		audioLevel += len;
		if (audioLevel >= max)
			audioLevel = 0;
	}

	public void addVideoData(byte[] data, int offset, int len, int max, long timecode)
	{
		videoLevel += len;
		if (videoLevel >= max)
			videoLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int len, int max, long timecode)
	{
		dataLevel += len;
		if (dataLevel >= max)
			dataLevel = 0;
	}
}
