package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

// chunk file names and stream encryption keys of HLS streams
public class LiveStreamPacketizerCupertinoUtils
{
	public static final String KEYFILE_EXT = ".key";
	public static final String INTERNAL_KEY_URL = "key.m3u8key";

	// "media_12.ts" (or .aac/.mp3) -> 12; -1 if the name is not a chunk name
	public static int chunkFilenameToIndex(String filename)
	{
		if (filename == null)
			return -1;
		int start = filename.lastIndexOf('_');
		int end = filename.lastIndexOf('.');
		if (start < 0 || end <= start + 1)
			return -1;
		try
		{
			return Integer.parseInt(filename.substring(start + 1, end));
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	public static String streamModeToFileExtension(int streamMode)
	{
		switch (streamMode)
		{
		case 2:
			return ".mp3";
		case 3:
			return ".aac";
		default:
			return ".ts";
		}
	}

	// the AES-128 key of a stream from the file [stream name].key in the application instance's content folder:
	// lines "key=[32 hex digits]" and optionally "url=[key URL]"; without a URL this server hands out the key
	// (internal) at key.m3u8key next to the chunk list. null if there is no such file or no valid key.
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String name = streamName;
		int pos = name.lastIndexOf('.');
		if (pos > name.lastIndexOf('/') && pos > name.lastIndexOf(':'))
			name = name.substring(0, pos);
		pos = name.indexOf(':');
		if (pos >= 0)
			name = name.substring(pos + 1);
		File keyFile = new File(appInstance.getStreamStoragePath(), name + KEYFILE_EXT);
		if (!keyFile.isFile())
			return null;

		Properties keyProperties = new Properties();
		try (FileReader reader = new FileReader(keyFile))
		{
			keyProperties.load(reader);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertinoUtils.class).error("LiveStreamPacketizerCupertinoUtils.getEncInfo[" + keyFile.getPath() + "]: " + e.toString());
		}
		String key = keyProperties.getProperty("key");
		String url = keyProperties.getProperty("url");

		if (key == null || key.length() != 32)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertinoUtils.class).warn("LiveStreamPacketizerCupertinoUtils.getEncInfo[" + keyFile.getPath() + "]: no valid key");
			return null;
		}
		byte[] keyBytes = BufferUtils.decodeHexString(key);
		if (keyBytes == null || keyBytes.length != 16)
			return null;
		boolean internal = url == null || url.length() == 0;
		CupertinoEncInfo encInfo = new CupertinoEncInfo(key, keyBytes, internal ? INTERNAL_KEY_URL : url);
		encInfo.setInternal(internal);
		return encInfo;
	}
}
