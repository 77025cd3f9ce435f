package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

// one chunk of a VOD index: its number and its time span (milliseconds)
public interface IHTTPStreamerCupertinoIndexItem
{
	public int getIndex();

	public void setIndex(int index);

	public long getStartTimecode();

	public void setStartTimecode(long startTimecode);

	public long getStopTimecode();

	public void setStopTimecode(long stopTimecode);
}
