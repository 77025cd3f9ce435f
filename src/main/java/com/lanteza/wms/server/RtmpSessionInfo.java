package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.HashSet;
import java.util.Set;

/**
 * What the server keeps about a connection (IoSession attribute "wmsSessionInfo"): the HTTP streamer sessions it
 * served, a request waiting to be served again (a live stream not there yet), whether to close it when idle, and
 * the bytes waiting to be written at the last idle tick (to find a hung connection).
 */
public class RtmpSessionInfo
{
	protected Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	protected RtmpRequestMessage pendingRequest = null;
	protected boolean closeOnIdle = false;
	protected long lastBytesToWriteBytes = -1;
	protected long lastBytesToWriteTimecode = -1;

	public synchronized void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		httpSessions.add(httpSession);
	}

	/**
	 * Gets (a copy of) the HTTP streamer sessions of the connection
	 */
	public synchronized Set<IHTTPStreamerSession> getHTTPSession()
	{
		return new HashSet<IHTTPStreamerSession>(httpSessions);
	}

	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		RtmpRequestMessage request = pendingRequest;
		pendingRequest = null;
		return request;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}
}
