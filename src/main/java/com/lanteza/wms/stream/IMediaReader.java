/*
 * Declares how a media reader is used for a stream: init binds it to an application instance, a
 * stream and a media name, open and close bracket access to the file, seek moves to a time, and
 * writePackets fills a caller's packet list.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.util.List;

// reads a media file for a stream: open it, move in it, hand out its packets
public interface IMediaReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String mediaName);

	public void open(String basePath, String mediaName);

	public void close();

	public void seek(long timeMillis, int tracks);

	/**
	 * The control and results parameters are the same types a PlaylistCursor hands out through
	 * getWriteControl and getWriteResults.
	 */
	public void writePackets(List<AMFPacket> packets, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] timecodeLast, Object context);

	public String getPath();

	public String getMediaExtension();

	public long getLength();

	public long getDuration();
}
