package com.lanteza.wms.mediareader.h264;

// where a reader is in its file: the next audio and video sample numbers (0-based)
public class H264StreamPosition
{
	protected long audioSample = 0;
	protected long videoSample = 0;

	public H264StreamPosition(long audioSample, long videoSample)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public void setAudioSample(long audioSample)
	{
		this.audioSample = audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public void setVideoSample(long videoSample)
	{
		this.videoSample = videoSample;
	}
}
