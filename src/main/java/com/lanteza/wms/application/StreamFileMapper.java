package com.lanteza.wms.application;

import com.lanteza.wms.stream.MediaStream;

import java.io.File;

/**
 * Maps a stream name to its file in the content folder of the application instance: the name as it is when it
 * has a file extension, else the name with the stream's extension (e.g. myStream + flv = myStream.flv); none (null)
 * for a name that leads out of the content folder.
 */
public class StreamFileMapper
{
	protected IApplicationInstance appInstance = null;

	public StreamFileMapper(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public File streamToFileForRead(MediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForRead(MediaStream stream, String streamName, String streamExt, String queryStr)
	{
		if (streamName == null || streamName.length() == 0)
			return null;
		String fileName = streamName;
		if (streamExt != null && streamExt.length() > 0 && new File(streamName).getName().indexOf('.') < 0)
			fileName = streamName + "." + streamExt;
		File file = new File(appInstance.getStreamStoragePath(), fileName);
		if (!file.toPath().toAbsolutePath().normalize().startsWith(new File(appInstance.getStreamStoragePath()).toPath().toAbsolutePath().normalize()))
			return null;
		return file;
	}

	public File streamToFileForWrite(MediaStream stream)
	{
		return streamToFileForRead(stream);
	}

	public File streamToFileForWrite(MediaStream stream, String streamName, String streamExt, String queryStr)
	{
		return streamToFileForRead(stream, streamName, streamExt, queryStr);
	}
}
