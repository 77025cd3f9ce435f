package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

// receives the chunks that CupertinoPacketHandler cuts from a stream
public interface ICupertinoChunkWriter
{
	public void startChunk(int streamMode, int videoCodec, int audioCodec, long startTimecode);

	public void endChunk(long endTimecode);

	public void addToChunk(CupertinoPacketHolder packetHolder);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	// which packet types the writer takes; a writer takes all unless it says otherwise
	public default boolean isPacketizeAudio()
	{
		return true;
	}

	public default boolean isPacketizeVideo()
	{
		return true;
	}

	public default boolean isPacketizeData()
	{
		return true;
	}
}
