package com.lanteza.wms.client;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStream;

/**
 * A client connection that plays or publishes streams: its id, the responses queued for it, the AMF channel
 * state of its streams and its stream access rights.
 */
public interface IClient
{
	public int getClientId();

	public String getUri();

	public ResponseFunctions getRespFunctions();

	public AMFObj getRespAMFAudioObj(MediaStream stream);

	public AMFObj getRespAMFVideoObj(MediaStream stream);

	public AMFObj getRespAMFDataObj(MediaStream stream);

	/**
	 * Gets the AMF object of a channel of the connection (e.g. 3 the command channel)
	 */
	public AMFObj getResponseAMFObj(int id);

	public String getStreamReadAccess();

	public String getStreamWriteAccess();

	public String getStreamAudioSampleAccess();

	public String getStreamVideoSampleAccess();

	/**
	 * Whether the client's Flash version is 9.0.115 or later
	 */
	public boolean isFlashVersion90115();
}
