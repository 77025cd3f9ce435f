package com.lanteza.wms.mediacaster.wowza;

/**
 * The URL of a live stream on an origin: scheme://host[:port]/application/instance/stream
 * (the stream name may hold further slashes). Parts that are missing are null (port -1).
 */
public class LiveMediaStreamURL
{
	protected String scheme = null;
	protected String host = null;
	protected int port = -1;
	protected String appName = null;
	protected String appInstanceName = null;
	protected String streamName = null;

	public LiveMediaStreamURL(String url)
	{
		int pos = url == null ? -1 : url.indexOf("://");
		if (pos <= 0)
			return;
		scheme = url.substring(0, pos);
		String rest = url.substring(pos + 3);

		String[] parts = rest.split("/", 4);
		String hostPort = parts[0];
		int colon = hostPort.lastIndexOf(':');
		if (colon > 0 && hostPort.indexOf(']') < colon)
		{
			try
			{
				port = Integer.parseInt(hostPort.substring(colon + 1));
				hostPort = hostPort.substring(0, colon);
			}
			catch (NumberFormatException e)
			{
			}
		}
		host = hostPort;
		if (parts.length > 1 && parts[1].length() > 0)
			appName = parts[1];
		if (parts.length > 2 && parts[2].length() > 0)
			appInstanceName = parts[2];
		if (parts.length > 3 && parts[3].length() > 0)
			streamName = parts[3];
	}

	/**
	 * The stream name of an origin stream URL, or null when the URL names no stream.
	 */
	public static String decodeURLToStreamName(String url)
	{
		return new LiveMediaStreamURL(url).getStreamName();
	}

	public String getScheme()
	{
		return scheme;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}
}
