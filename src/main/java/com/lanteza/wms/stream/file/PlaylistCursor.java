package com.lanteza.wms.stream.file;

// where a media reader stands while it writes the packets of a playlist item: the limits it writes to and what it wrote
public class PlaylistCursor
{
	protected PlaylistWriteControl writeControl = new PlaylistWriteControl();
	protected PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	public PlaylistReaderWriteResults getWriteResults()
	{
		return writeResults;
	}
}
