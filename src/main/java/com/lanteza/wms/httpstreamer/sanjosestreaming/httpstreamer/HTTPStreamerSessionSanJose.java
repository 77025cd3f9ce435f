package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;

/**
 * The session of a San Jose (HTTP Dynamic Streaming) player; this server has no San Jose streamer, the type is
 * here for the session events of HTTPStreamerAdapterBase.
 */
public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase
{
	public HTTPStreamerSessionSanJose()
	{
		this.sessionProtocol = SESSIONPROTOCOL_SANJOSESTREAMING;
	}
}
