/*
 * Holds one finished live fragment with plain getters and setters. The byte list is made with the
 * object and has no setter, so callers add to the list that getFragmentList returns instead of
 * replacing it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

// a finished live fragment: its bytes (header then samples), start and stop time (100 ns units) and media info
public class SmoothStreamingFragment
{
	protected long startTimecode = 0;
	protected long stopTimecode = 0;
	/**
	 * Both media infos start null and nothing here requires them to be set.
	 */
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	/**
	 * Made empty here and never reassigned, so every caller of getFragmentList gets the same list.
	 */
	protected RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public RTPPacketFragmentList getFragmentList()
	{
		return fragmentList;
	}
}
