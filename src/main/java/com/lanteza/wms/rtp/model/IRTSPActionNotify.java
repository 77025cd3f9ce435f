/*
 * Callbacks for the RTSP requests of a session, one method for each of eleven RTSP request kinds,
 * from DESCRIBE to TEARDOWN. Each method gets the session, the parsed request and the response set
 * that is being built for that request. An implementation can therefore read the request and
 * adjust what goes back to the client.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

/**
 * Listener of an RTSP session's requests; it may change the responses before they are sent.
 */
public interface IRTSPActionNotify
{
	public void onDescribe(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses);

	/**
	 * ANNOUNCE is the request that creates a session, so this is the first callback a new
	 * publishing session can reach.
	 */
	public void onAnnounce(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses);

	public void onGetParameter(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses);

	public void onSetParameter(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses);

	public void onOptions(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses);

	public void onPause(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses);

	public void onPlay(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses);

	public void onRecord(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses);

	public void onRedirect(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses);

	public void onSetup(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses);

	/**
	 * The session is still whole when this is called, so a listener can read its streams before
	 * they are shut down.
	 */
	public void onTeardown(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses);
}
