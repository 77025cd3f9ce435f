package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// a multi-bitrate live playlist (from a SMIL file): the streams by bitrate in playlist order, and the audio stream
public class SmoothStreamingLivePlaylist
{
	protected Map<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	protected String audioStreamName = null;
	protected String audioBitrate = null;

	// adds a stream under its bitrate key; the first one added is index 0
	public void add(String bitrate, String streamName)
	{
		entries.put(bitrate, new SmoothStreamingLivePlaylistEntry(streamName, entries.size()));
	}

	public Set<String> getBitrates()
	{
		return entries.keySet();
	}

	public SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	// the entry at this place in the playlist, null if there is none
	public SmoothStreamingLivePlaylistEntry get(int index)
	{
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
		{
			if (entry.getIndex() == index)
				return entry;
		}
		return null;
	}

	// renames the bitrate keys (old key -> new key), keeping the playlist order
	public void remapBitrates(Map<String, String> bitrateMap)
	{
		Map<String, SmoothStreamingLivePlaylistEntry> newEntries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (String key : entries.keySet())
		{
			String newKey = bitrateMap.get(key);
			newEntries.put(newKey == null ? key : newKey, entries.get(key));
		}
		entries = newEntries;
	}

	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
			streamNames.add(entry.getStreamName());
		if (audioStreamName != null && !streamNames.contains(audioStreamName))
			streamNames.add(audioStreamName);
		return streamNames;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}
}
