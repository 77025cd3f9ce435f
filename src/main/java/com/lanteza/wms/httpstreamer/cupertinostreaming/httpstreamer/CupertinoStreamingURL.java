package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import java.util.ArrayList;
import java.util.List;

// the parts of an HLS request path: [app]/[appInstance]/[stream]/[file]?[query]
// (stream | app/stream | app/appInstance/path/to/stream; for a service request the last part is the requested file,
// e.g. playlist.m3u8, media_1.ts)
public class CupertinoStreamingURL
{
	protected String url = null;
	protected String streamName = "";
	protected String appName = "_defapp_";
	protected String appInstanceName = "_definst_";
	protected String queryStr = "";

	public CupertinoStreamingURL(String url, boolean isHTTPService)
	{
		this.url = url;
		decodePath(url, isHTTPService);
	}

	protected void decodePath(String path, boolean isHTTPService)
	{
		if (path == null)
			return;

		int pos = path.indexOf("?");
		if (pos >= 0)
		{
			queryStr = path.substring(pos + 1);
			path = path.substring(0, pos);
		}

		List<String> parts = new ArrayList<String>();
		for (String part : path.split("/"))
		{
			String name = part.trim();
			if (name.length() != 0)
				parts.add(name);
		}

		int count = parts.size();
		if (isHTTPService && count > 0)
			count--;

		if (count == 1)
		{
			streamName = parts.get(0);
		}
		else if (count == 2)
		{
			appName = parts.get(0);
			streamName = parts.get(1);
		}
		else if (count > 2)
		{
			appName = parts.get(0);
			appInstanceName = parts.get(1);
			StringBuffer sb = new StringBuffer();
			for (int i = 2; i < count; i++)
			{
				if (sb.length() > 0)
					sb.append("/");
				sb.append(parts.get(i));
			}
			streamName = sb.toString();
		}
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
}
