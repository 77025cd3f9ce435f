package com.lanteza.wms.rtp.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The RTSP connection of a session: what the server writes to the client goes through here until unhook().
 */
public class RTPWriteListener
{
	protected RTPSession rtpSession = null;
	protected OutputStream output = null;

	public RTPWriteListener(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public synchronized void setOutput(OutputStream output)
	{
		this.output = output;
	}

	/**
	 * Writes bytes to the client; false when the connection is unhooked or fails.
	 */
	public synchronized boolean write(byte[] data)
	{
		if (output == null)
			return false;
		try
		{
			output.write(data);
			output.flush();
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(RTPWriteListener.class).error("RTPWriteListener.write: " + e.toString());
			return false;
		}
		rtpSession.getIOPerformanceCounter().incrementMessagesOut(data.length, 1);
		return true;
	}

	public synchronized void unhook()
	{
		output = null;
	}
}
