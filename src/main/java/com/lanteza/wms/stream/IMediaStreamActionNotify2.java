package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Listener of a stream's actions that also hears of metadata and of raw pauses.
 */
public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify
{
	public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);

	public void onPauseRaw(IMediaStream stream, boolean isPause, double location);
}
