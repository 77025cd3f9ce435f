package com.lanteza.wms.stream;

/**
 * A stream that belongs to no client and is never published: it carries a name and the stream map
 * for readers that need a stream.
 */
public class MediaStreamDisconnected extends MediaStream
{
	@Override
	public void trim()
	{
	}

	@Override
	public void publish()
	{
	}
}
