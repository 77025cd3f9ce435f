/*
 * Collects the bytes of one chunk as an ordered list of blocks, each holding a reference to a
 * caller's array with an offset and length, along with what describes the chunk: start timecode,
 * duration, stream mode, cache flag, key URL, repeater key bytes and codec info. addBlock keeps
 * size equal to the sum of the block lengths. The inc methods let the chunker count frames, key
 * frames and media payload bytes as it writes them.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

// one media_N.ts (or .aac/.mp3) chunk: its blocks of bytes and what they hold
public class LiveStreamPacketizerCupertinoChunk
{
	/**
	 * Fixed at construction; there is no setter.
	 */
	protected int chunkIndex = 0;
	protected long startTimecode = 0;
	protected long duration = 0;
	/**
	 * Defaults to MPEG-TS; the chunker overwrites it with the MP3 or AAC mode for audio-only
	 * chunks.
	 */
	protected int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
	protected boolean cacheable = false;
	protected String encUrl = null;
	protected byte[] encRepeaterBytes = null;
	protected boolean newCodecInfo = false;
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	protected int audioCount = 0;
	protected int videoCount = 0;
	protected int videoKeyCount = 0;
	/**
	 * size counts every byte added, including the TS header or ID3 tag block, whereas dataSize
	 * counts only the packets' data lengths.
	 */
	protected int size = 0;
	protected long dataSize = 0;
	/**
	 * The order of the list is the order the bytes go out. getBlockList hands out this list
	 * itself, so changes made to it bypass size.
	 */
	protected List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	/**
	 * Only len counts toward size, not buffer.length: addBlock(buf, 188, 376) adds 376.
	 */
	public void addBlock(byte[] buffer, int offset, int len)
	{
		blockList.add(new LiveStreamingCupertinoBlock(buffer, offset, len));
		size += len;
	}

	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blockList;
	}

	// total bytes of the blocks
	public int getSize()
	{
		return size;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	/**
	 * In TS chunks the chunker calls this once per written audio group; in AAC/MP3 chunks it calls
	 * it once per frame.
	 */
	public void incAudioCount()
	{
		audioCount++;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	// bytes of media payload (without TS overhead)
	public long getDataSize()
	{
		return dataSize;
	}

	public void incDataSize(int len)
	{
		dataSize += len;
	}
}
