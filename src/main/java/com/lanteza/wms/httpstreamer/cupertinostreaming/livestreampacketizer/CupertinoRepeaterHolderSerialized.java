package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * A CupertinoRepeaterHolder as it goes to an edge: one message of the given type and timecode, made of
 * a header block (length prefixed) followed by the payload (the TS block of a chunk, may be empty).
 */
public class CupertinoRepeaterHolderSerialized
{
	protected long timecode = 0;
	protected int type = 0;
	protected byte[] header = null;
	protected int hoffset = 0;
	protected int hlen = 0;
	protected byte[] data = null;
	protected int doffset = 0;
	protected int dlen = 0;

	public long getTimecode()
	{
		return timecode;
	}

	public int getType()
	{
		return type;
	}

	public byte[] getHeader()
	{
		return header;
	}

	public int getHoffset()
	{
		return hoffset;
	}

	public int getHlen()
	{
		return hlen;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDoffset()
	{
		return doffset;
	}

	public int getDlen()
	{
		return dlen;
	}
}
