package com.lanteza.wms.mediareader.h264;

// one sample as read from the file: its bytes are buffer[boffset .. boffset+size) of a read-ahead block
public class H264ReadAheadPacket
{
	protected byte[] buffer = null;
	public int boffset = 0;
	protected long size = 0;

	public H264ReadAheadPacket(byte[] buffer, int boffset, long size)
	{
		this.buffer = buffer;
		this.boffset = boffset;
		this.size = size;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public long getSize()
	{
		return size;
	}
}
