package com.lanteza.wms.server;

import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A request handed to an HTTP streamer: an HTTP request (type 1: method, path with query, headers, body, the
 * virtual host and the client's address) or the idle tick of a connection (type 3).
 */
public class RtmpRequestMessage
{
	public static final int TYPE_HTTP = 1;
	public static final int TYPE_IDLE = 3;

	protected int type = TYPE_HTTP;
	protected String method = null;
	protected String path = null;
	protected Map<String, String> headers = new LinkedHashMap<String, String>();
	protected byte[] body = new byte[0];
	protected IVHost vhost = null;
	protected String remoteAddr = null;
	protected long createTime = System.currentTimeMillis();

	public RtmpRequestMessage(int type, IVHost vhost)
	{
		this.type = type;
		this.vhost = vhost;
	}

	public int getType()
	{
		return type;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	/**
	 * Gets a header by its name in any case
	 */
	public String getHeader(String name)
	{
		return headers.get(name.toLowerCase());
	}

	public void setHeader(String name, String value)
	{
		headers.put(name.toLowerCase(), value);
	}

	public List<String> getHeaderNames()
	{
		return new ArrayList<String>(headers.keySet());
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public String getRemoteAddr()
	{
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr)
	{
		this.remoteAddr = remoteAddr;
	}

	public long getCreateTime()
	{
		return createTime;
	}
}
