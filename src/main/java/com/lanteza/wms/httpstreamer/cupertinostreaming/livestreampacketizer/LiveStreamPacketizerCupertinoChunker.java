/*
 * Fills a chunk from one list of packets, in list order, choosing the format by videoCodec: -1
 * gives an audio-only chunk and any other value gives an MPEG-TS chunk. All conversion goes
 * through the one CupertinoTSPacketizer held by this object. Video codec config packets are fed to
 * that packetizer instead of being written, ahead of the frames that follow them.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

// writes the packets of one VOD chunk into the chunk: MPEG-TS (PAT/PMT, then video frames and groups of
// audioGroupCount audio frames in decode order) or, without video, packed AAC/MP3 behind an ID3 timestamp
public class LiveStreamPacketizerCupertinoChunker
{
	/**
	 * Number of non-config audio frames gathered before a group is written as one TS block; config
	 * packets ride along in the group without being counted.
	 */
	protected int audioGroupCount = 3;
	protected boolean forceH264BaselineProfile = false;
	protected CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();

	public void fillChunk(LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packetList, int videoCodec, int audioCodec)
	{
		// Copied on every fill, so a change made through the setter applies from the next
		// fillChunk.
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);

		if (videoCodec == -1)
		{
			int streamMode = audioCodec == 2 ? LiveStreamPacketizerCupertino.STREAMMODE_MP3 : LiveStreamPacketizerCupertino.STREAMMODE_AAC;
			chunk.setStreamMode(streamMode);
			List<CupertinoPacketHolder> audioList = new ArrayList<CupertinoPacketHolder>();
			long firstTimecode90 = -1;
			for (CupertinoPacketHolder holder : packetList)
			{
				if (holder.getType() != 8)
					continue;
				audioList.add(holder);
				// Codec config packets still go to the converter, but they are neither counted nor
				// used as the ID3 timecode.
				if (!holder.isCodecConfig())
				{
					chunk.incAudioCount();
					chunk.incDataSize(holder.getDataLen());
					if (firstTimecode90 < 0)
						firstTimecode90 = holder.getTimecode90();
				}
			}
			// With no audio frame at all, the chunk keeps no blocks, only its stream mode.
			if (firstTimecode90 < 0)
				return;
			byte[] id3 = tsPacketizer.getAudioID3TagHeader(firstTimecode90);
			chunk.addBlock(id3, 0, id3.length);
			byte[] audio = streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3 ? tsPacketizer.audioPacketsToMP3(audioList) : tsPacketizer.audioPacketsToAAC(audioList);
			if (audio != null)
				chunk.addBlock(audio, 0, audio.length);
			return;
		}

		chunk.setStreamMode(LiveStreamPacketizerCupertino.STREAMMODE_TS);
		byte[] header = tsPacketizer.getTSHeader(videoCodec, audioCodec);
		chunk.addBlock(header, 0, header.length);

		List<CupertinoPacketHolder> audioGroup = new ArrayList<CupertinoPacketHolder>();
		int audioFrames = 0;
		for (CupertinoPacketHolder holder : packetList)
		{
			switch (holder.getType())
			{
			case 8:
				audioGroup.add(holder);
				if (!holder.isCodecConfig())
					audioFrames++;
				// Example with audioGroupCount 3: a1, config, a2, a3 flushes at a3 with four
				// holders. writeAudio empties the list and the counter restarts.
				if (audioFrames >= audioGroupCount)
				{
					writeAudio(chunk, audioGroup);
					audioFrames = 0;
				}
				break;
			case 9:
				if (holder.isCodecConfig())
				{
					tsPacketizer.videoCodecConfigIngest(holder.getPacket());
					break;
				}
				byte[] ts = tsPacketizer.videoPacketToTS(holder);
				// A frame the packetizer returns null for is neither written nor counted.
				if (ts != null)
				{
					chunk.addBlock(ts, 0, ts.length);
					chunk.incVideoCount();
					if (holder.isKey())
						chunk.incVideoKeyCount();
					chunk.incDataSize(holder.getDataLen());
				}
				break;
			}
		}
		// Writes the last group even if it holds fewer than audioGroupCount frames.
		writeAudio(chunk, audioGroup);
	}

	private void writeAudio(LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> audioGroup)
	{
		if (audioGroup.size() == 0)
			return;
		byte[] ts = tsPacketizer.audioPacketsToTS(audioGroup);
		if (ts != null)
		{
			chunk.addBlock(ts, 0, ts.length);
			// Counted once per group, not per frame. If conversion returns null, the group is
			// still cleared and its frames are not written.
			chunk.incAudioCount();
			for (CupertinoPacketHolder holder : audioGroup)
				chunk.incDataSize(holder.getDataLen());
		}
		audioGroup.clear();
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public boolean isForceH264BaselineProfile()
	{
		return forceH264BaselineProfile;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}
}
