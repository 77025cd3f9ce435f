/*
 * A value holder for one piece of packetized output. Only the constructor sets type, codec and
 * both timecodes. The byte slice, the duration, the data length and the key flag can be changed
 * afterwards through setters.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

// the TS (or raw audio) bytes of one packet or packet group, with its type (8 audio, 9 video, 18 data/header) and times
public class CupertinoTSHolder
{
	protected int type = 0;
	protected int codec = -1;
	/**
	 * only block[offset .. offset+len) belongs to this holder; the array can be larger.
	 */
	protected byte[] block = null;
	protected int offset = 0;
	protected int len = 0;
	protected long timecode = 0;
	/**
	 * milliseconds; timecode90 is the same instant in 90kHz ticks, 90 per millisecond.
	 */
	protected long timecode90 = 0;
	/**
	 * duration and dataLen are not set by the constructor and stay 0 until their setters are
	 * called.
	 */
	protected int duration = 0;
	protected int dataLen = 0;
	protected boolean key = false;

	public CupertinoTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode, long timecode90)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
		this.timecode90 = timecode90;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public byte[] getBlock()
	{
		return block;
	}

	public void setBlock(byte[] block)
	{
		this.block = block;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}
}
