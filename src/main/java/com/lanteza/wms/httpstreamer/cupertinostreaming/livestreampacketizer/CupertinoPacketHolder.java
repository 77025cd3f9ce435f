package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;

import java.util.ArrayList;
import java.util.List;

// one FLV style packet (type 8 audio, 9 video, 18 data) on its way into a chunk, with its times in milliseconds and
// in 90kHz; an audio holder with no packet groups several audio holders into one TS packet run
public class CupertinoPacketHolder
{
	protected AMFPacket packet = null;
	protected int type = 0;
	protected int codec = -1;
	protected boolean codecConfig = false;
	protected boolean key = false;
	protected long timecode = 0;
	protected long timecode90 = 0;
	protected MediaCodecInfoBase codecInfo = null;
	protected List<CupertinoPacketHolder> holders = null;
	protected boolean packetRead = true;

	// codec, key frame and codec config are read from the packet's first bytes on first use (the VOD reader fills
	// the bytes after it made the holder)
	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.type = packet.getType();
		this.timecode = packet.getAbsTimecode();
		this.timecode90 = timecode90;
		this.packetRead = false;
	}

	protected void readPacket()
	{
		if (packetRead)
			return;
		packetRead = true;
		if (type == 9 && packet.getSize() > 0)
		{
			codec = FLVUtils.getVideoCodec(packet.getData()[0]);
			codecConfig = FLVUtils.isVideoCodecConfig(packet);
			key = FLVUtils.isVideoKeyFrame(packet);
		}
		else if (type == 8 && packet.getSize() > 0)
		{
			codec = FLVUtils.getAudioCodec(packet.getData()[0]);
			codecConfig = FLVUtils.isAudioCodecConfig(packet);
		}
	}

	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
	}

	public void addHolder(CupertinoPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<CupertinoPacketHolder>();
		holders.add(holder);
	}

	// the grouped holders, or this holder alone
	public List<CupertinoPacketHolder> getHolders()
	{
		if (holders == null)
		{
			List<CupertinoPacketHolder> list = new ArrayList<CupertinoPacketHolder>();
			list.add(this);
			return list;
		}
		return holders;
	}

	public int getPacketCount()
	{
		return holders == null ? (packet == null ? 0 : 1) : holders.size();
	}

	// milliseconds from this holder's start to the end of its last audio frame (0 for a single video/data packet)
	public long getDuration()
	{
		if (holders == null || holders.size() == 0)
			return 0;
		long duration = holders.get(holders.size() - 1).getTimecode() - timecode;
		if (codecInfo instanceof MediaCodecInfoAudio)
		{
			MediaCodecInfoAudio audioInfo = (MediaCodecInfoAudio)codecInfo;
			if (audioInfo.getAudioSampleFrequency() > 0)
				duration += (audioInfo.getAudioSamplesPerFrame() * 1000L) / audioInfo.getAudioSampleFrequency();
		}
		return duration;
	}

	// bytes of packet payload
	public int getDataLen()
	{
		if (holders == null)
			return packet == null ? 0 : packet.getSize();
		int len = 0;
		for (CupertinoPacketHolder holder : holders)
			len += holder.getDataLen();
		return len;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		readPacket();
		return codec;
	}

	public boolean isCodecConfig()
	{
		readPacket();
		return codecConfig;
	}

	public boolean isKey()
	{
		readPacket();
		return key;
	}

	public void setKey(boolean key)
	{
		readPacket();
		this.key = key;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public MediaCodecInfoBase getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoBase codecInfo)
	{
		this.codecInfo = codecInfo;
	}
}
