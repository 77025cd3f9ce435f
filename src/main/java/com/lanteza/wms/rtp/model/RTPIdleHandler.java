package com.lanteza.wms.rtp.model;

/**
 * Called when an RTSP session's connection has been idle for the session's idle frequency.
 */
public interface RTPIdleHandler
{
	public void onIdle(RTPSession session);
}
