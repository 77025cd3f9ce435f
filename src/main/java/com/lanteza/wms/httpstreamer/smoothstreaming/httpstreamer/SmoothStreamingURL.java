/*
 * Splits a smooth-streaming request address into application, application instance, stream name,
 * query string and host, defaulting to "_defapp_" and "_definst_". Each constructor calls
 * decode(), which parses full URIs with java.net.URI and plain paths directly; both routes end in
 * decodePath(). When the address targets a service, decodePath() drops the final path segment
 * before assigning names.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName = "_defapp_";
	private String appInstanceName = "_definst_";
	private String queryStr = "";
	private String host = null;
	
	public SmoothStreamingURL(String url)
	{
		this.url = url;
		decode(false);
	}
	
	public SmoothStreamingURL(String url, boolean isHTTPService)
	{
		if (url.indexOf("://") < 0)
		{
			if (url.indexOf(":/") >= 0)
				url = url.replace(":/", "://127.0.0.1/");
		}
		this.url = url;
		decode(isHTTPService);
	}

	public void decode(boolean isService)
	{
		if (url.indexOf("://") >= 0)
			decodeURL(isService);
		else
			decodeNonURL(isService);
	}
	
	public void decodeNonURL(boolean isService)
	{
		String path = url;
		if (path.startsWith("/"))
			path = path.substring(1);
		decodePath(path, isService);
	}
	
	/* stream  app/stream  app/appInstance/path/to/stream */
	public void decodePath(String path, boolean isService)
	{
		if (path == null)
			return;

		// The query is split off at the first '?' before the path is cut into segments.
		int pos = path.indexOf("?");
		if (pos >= 0)
		{
			queryStr = path.substring(pos+1);
			path = path.substring(0,pos);
		}

		String strParts[] = path.split("/");
		List<String> parts = new ArrayList<String>();
		// Empty segments are dropped, so "app//s/" yields two parts.
		for(int i=0; i< strParts.length; i++)
		{
			String name = strParts[i].trim();
			if (name.length() != 0)
				parts.add(name);
		}
		
		int count = parts.size();
		// For a service, the last segment is excluded. For example, "app/inst/dir/name/Manifest"
		// gives app "app", instance "inst" and stream "dir/name".
		if (isService && count > 0)
			count--;
		
		// With no segments left, all names keep their current values.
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

			streamName = "";
			for(int i=2; i<count; i++)
			{
				if (streamName.length() > 0)
					streamName +="/";
				streamName += parts.get(i);
			}
		}
	}

	public void decodeURL(boolean isHTTPService)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
    		// On a malformed URI the fields keep their prior values and no host is set.
    		WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn("RTSPCore.announce: context url is bad format("+url+"): "+e.toString());
            return;
		}
		
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		host = uri.getHost();
		// Defaults are restored first because decodePath() only assigns the fields that the
		// segment count reaches.
		streamName = "";
		appName = "_defapp_";
		appInstanceName = "_definst_";
		
		decodePath(uri.getPath(), isHTTPService);
	}
	
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getUrlId()
	{
		// For example, a bare stream "s" yields "_defapp_/_definst_/s".
		return getAppName()+"/"+getAppInstanceName()+"/"+streamName;
	}
	
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

}
