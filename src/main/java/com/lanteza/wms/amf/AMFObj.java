/*
 * Holds mutable fields behind plain getters and setters and does no validation of its own. A new
 * instance starts with isNew true and every other field at zero or false until a caller records
 * what was sent.
 */
package com.lanteza.wms.amf;

/**
 * The state of one outgoing chunk stream: what was last sent on it, so that headers can be compressed.
 */
public class AMFObj
{
	protected int id = 0;
	protected long timecode = 0;
	/**
	 * The absolute time is stored apart from timecode; the two are set through separate setters
	 * and never derived from each other here.
	 */
	protected long absTimecode = 0;
	protected int size = 0;
	protected int type = 0;
	protected int src = 0;
	/**
	 * Only setNew changes this flag; it starts true while every other field starts at zero or
	 * false.
	 */
	protected boolean isNew = true;
	protected boolean lastSentAbsTimecode = false;

	public AMFObj(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}
}
