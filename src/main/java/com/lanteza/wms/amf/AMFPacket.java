package com.lanteza.wms.amf;

/**
 * One media message of a stream: an FLV tag body (audio 8, video 9, data 18/15) and its time.
 */
public class AMFPacket
{
	protected int type = 0;
	protected int src = 0;
	protected int size = 0;
	protected byte[] data = null;
	protected long absTimecode = 0;

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	public int getType()
	{
		return type;
	}

	public int getSrc()
	{
		return src;
	}

	public int getSize()
	{
		return size;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getFirstByte()
	{
		return size > 0 ? data[0] & 0xff : -1;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}
}
