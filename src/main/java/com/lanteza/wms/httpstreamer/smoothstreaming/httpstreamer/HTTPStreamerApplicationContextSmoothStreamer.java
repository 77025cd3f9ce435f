package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

// the Smooth Streaming settings of an application instance
public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	protected boolean smoothStreamingUseSMILBitrates = false;
	protected int minPlaylistStartDuration = 10000;
	protected int keyFrameAlignmentTolerance = 500;

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem streamerItem)
	{
		super.init(appInstance, streamerItem);

		WMSProperties props = this.getProperties();
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean("smoothStreamingUseSMILBitrates", smoothStreamingUseSMILBitrates);
		minPlaylistStartDuration = props.getPropertyInt("smoothMinPlaylistStartDuration", minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt("smoothKeyFrameAlignmentTolerance", keyFrameAlignmentTolerance);
	}

	// manifest bitrates are the ones the SMIL file names, not the ones measured
	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	// live: milliseconds of fragments a stream needs before its manifest is served
	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}

	// live multi-bitrate: how far (milliseconds) a fragment may start from the requested time and still be served
	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}
}
