package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

// the data (text) tracks of a live Smooth stream, by name; guarded by the packetizer's manifest lock
public class SmoothStreamingDataTracks
{
	protected Object lock = null;
	protected List<String> trackNames = new ArrayList<String>();

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}

	public int getDataTrackCount()
	{
		synchronized(lock)
		{
			return trackNames.size();
		}
	}

	public List<String> getTrackNames()
	{
		synchronized(lock)
		{
			return new ArrayList<String>(trackNames);
		}
	}
}
