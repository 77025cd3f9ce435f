package com.lanteza.wms.rtp.depacketizer;

/**
 * A piece of a media frame: len bytes of buffer from offset (the buffer is shared, not copied).
 */
public class RTPPacketFragment
{
	protected byte[] buffer = null;
	protected int offset = 0;
	protected int len = 0;

	public RTPPacketFragment(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}

	public int size()
	{
		return len;
	}
}
