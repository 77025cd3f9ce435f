package com.lanteza.wms.client;

/**
 * The connection a connection counter counts (an RTSP session, an HTTP session...) and its type.
 */
public class ConnectionHolder
{
	public static final int TYPE_CLIENT = 0;
	public static final int TYPE_RTP = 1;
	public static final int TYPE_HTTP = 2;

	protected Object connection = null;
	protected int connectionType = TYPE_CLIENT;

	public ConnectionHolder(Object connection)
	{
		this.connection = connection;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}
}
