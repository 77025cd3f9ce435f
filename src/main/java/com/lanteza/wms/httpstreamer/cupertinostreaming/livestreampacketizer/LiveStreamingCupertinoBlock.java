package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

// one piece of a chunk's bytes (a run of TS packets or of audio frames)
public class LiveStreamingCupertinoBlock
{
	protected byte[] buffer = null;
	protected int offset = 0;
	protected int len = 0;

	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}
}
