package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;

// makes the media reader for a file extension from the virtual host's list (extension to reader class name)
public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, Map<String, String> mediaReaders, String mediaExtension)
	{
		if (mediaReaders == null || mediaExtension == null)
			return null;
		String className = mediaReaders.get(mediaExtension.toLowerCase());
		if (className == null)
			return null;
		try
		{
			return (IMediaReader)Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance[" + mediaExtension + "]: " + e.toString());
		}
		return null;
	}
}
