package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.SmoothStreamingURL;

// the parts of an HLS request path: [app]/[appInstance]/[stream]/[file]?[query]
// (stream | app/stream | app/appInstance/path/to/stream; for a service request the last part is the requested file,
// e.g. playlist.m3u8, media_1.ts), decoded as SmoothStreamingURL.decodePath decodes a request path
public class CupertinoStreamingURL
{
	protected SmoothStreamingURL pathParts = new SmoothStreamingURL("");

	public CupertinoStreamingURL(String url, boolean isHTTPService)
	{
		pathParts.decodePath(url, isHTTPService);
	}

	public String getStreamName()
	{
		return pathParts.getStreamName();
	}

	public String getAppName()
	{
		return pathParts.getAppName();
	}

	public String getAppInstanceName()
	{
		return pathParts.getAppInstanceName();
	}

	public String getQueryStr()
	{
		return pathParts.getQueryStr();
	}
}
