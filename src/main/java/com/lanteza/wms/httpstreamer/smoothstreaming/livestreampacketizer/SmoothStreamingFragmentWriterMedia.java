/*
 * Carries what SmoothStreamingFragmentWriter reads to size and write one fragment: packets, timing
 * and timescale, track and sequence numbers, optional PlayReady sample data and read-ahead
 * entries.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.List;

public class SmoothStreamingFragmentWriterMedia
{
	public List<SmoothStreamingMediaPacket> packets = null;
	public PlayReadySampleData playReadySampleData = null;
	public int sequenceNumber = 1;
	public int trackId = 2;
	public int defaultSampleFlags = 0xc0;
	public int firstSampleFlags = 0x40;
	public long lastTimecode = 0;
	public boolean writeUUID = true;
	public long timescale = 10000;
	
	public long[] readAheadStartTimes = {};
	public long[] readAheadDurations = {};
}
