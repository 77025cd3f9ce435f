package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * A live player that plays nothing: the base of players that write a stream out themselves
 * (a repeater origin's player). play() returns the number of bytes written.
 */
public class NullLivePlayer
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
	}

	public void close()
	{
	}

	public int play(IMediaStream stream, OutputStream outputStream, AMFObj amf, AMFObj bodyDataObj, AMFObj tag, long[] usercount)
	{
		return 0;
	}

	public int play(OutputStream outputStream, AMFObj amf, AMFObj bodyDataObj, AMFObj tag, long[] usercount)
	{
		return 0;
	}
}
