/*
 * Packets arrive in pieces: a start call allocates a buffer of the size set beforehand, the add
 * call copies chunks into it, and when the copied length equals that size the packet gets the
 * current timecode and goes to addPacket. addPacket updates codec ids, config maps and the last
 * key frame under the stream's lock, appends and trims the packet list, then calls the packetizers
 * outside the lock. startPublishing makes packetizers and records their names; stopPublishing
 * clears the names and removes the packetizers, so later packets reach none.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A published live stream: assembles the audio, video and data packets written into it, keeps the packets since
 * the last video key frame and the codec configs, and hands every packet to the stream's live packetizers.
 */
public class MediaStreamLive extends MediaStream
{
	/** Without video key frames, packets older than this (ms) are trimmed. */
	public static final long TRIM_AGE_NO_KEYFRAMES = 10000;

	/**
	 * Packets kept since the trim point; guarded by the stream's lock and copied out by
	 * getPlayPackets.
	 */
	protected List<AMFPacket> packets = new ArrayList<AMFPacket>();
	/**
	 * Counts every packet ever added; reset clears the list but not this count.
	 */
	protected long packetCount = 0;
	/**
	 * Also the trim anchor: while it is set, trim drops every packet before it.
	 */
	protected AMFPacket lastKeyFrame = null;
	protected AMFPacket audioPacket = null;
	protected AMFPacket videoPacket = null;
	protected AMFPacket dataPacket = null;
	/**
	 * Bytes copied so far into the pending packet of each type; the packet is complete when this
	 * equals its size.
	 */
	protected int audioPos = 0;
	protected int videoPos = 0;
	protected int dataPos = 0;
	/**
	 * Keyed by absolute timecode; a second config at the same timecode replaces the first.
	 */
	protected TreeMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	protected TreeMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	/**
	 * -1 until a non-empty packet of that type arrives, then the codec read from that packet's
	 * first byte.
	 */
	protected int publishVideoCodecId = -1;
	protected int publishAudioCodecId = -1;
	protected List<String> packetizerNames = new ArrayList<String>();

	@Override
	public void startAudioPacket()
	{
		// Type 8 is audio. Starting again discards any unfinished audio packet.
		audioPacket = new AMFPacket(8, src, getAudioSize());
		audioPos = 0;
	}

	@Override
	public void startVideoPacket()
	{
		// Type 9 is video.
		videoPacket = new AMFPacket(9, src, getVideoSize());
		videoPos = 0;
	}

	@Override
	public void startDataPacket()
	{
		// The type comes from setDataType; broadcastPlayMessage uses 15 or 18.
		dataPacket = new AMFPacket(getDataType(), src, getDataSize());
		dataPos = 0;
	}

	@Override
	public void addAudioData(byte[] bytes, int start, int len)
	{
		// The base class sees the data before the null check, so it gets it even when no packet
		// was started.
		super.addAudioData(bytes, start, len);
		if (audioPacket == null)
			return;
		// A chunk must fit the room left: with size 100 and audioPos 90, more than 10 bytes makes
		// arraycopy throw IndexOutOfBoundsException.
		System.arraycopy(bytes, start, audioPacket.getData(), audioPos, len);
		audioPos += len;
		// Only exact equality completes the packet; with size 100, chunks of 60 and 40 finish it
		// on the second call.
		if (audioPos == audioPacket.getSize())
		{
			// The timecode is read when the last chunk arrives, so setAudioTC may come at any
			// point before then.
			audioPacket.setAbsTimecode(getAudioTC());
			addPacket(audioPacket);
			// Further data without a new startAudioPacket is then ignored.
			audioPacket = null;
		}
	}

	@Override
	public void addVideoData(byte[] bytes, int start, int len)
	{
		super.addVideoData(bytes, start, len);
		if (videoPacket == null)
			return;
		System.arraycopy(bytes, start, videoPacket.getData(), videoPos, len);
		videoPos += len;
		if (videoPos == videoPacket.getSize())
		{
			videoPacket.setAbsTimecode(getVideoTC());
			addPacket(videoPacket);
			videoPacket = null;
		}
	}

	@Override
	public void addDataData(byte[] bytes, int start, int len)
	{
		super.addDataData(bytes, start, len);
		if (dataPacket == null)
			return;
		System.arraycopy(bytes, start, dataPacket.getData(), dataPos, len);
		dataPos += len;
		if (dataPos == dataPacket.getSize())
		{
			dataPacket.setAbsTimecode(getDataTC());
			addPacket(dataPacket);
			dataPacket = null;
		}
	}

	/**
	 * A complete packet: keep it (codec configs apart), trim, and hand it to the packetizers.
	 */
	protected void addPacket(AMFPacket packet)
	{
		// Filled under the lock but used after it, so packetizers run without holding this
		// stream's monitor.
		List<ILiveStreamPacketizer> packetizers = new ArrayList<ILiveStreamPacketizer>();
		synchronized(this)
		{
			if (packet.getType() == 9 && packet.getSize() > 0)
			{
				// Updated from every non-empty video packet, configs and key frames included.
				publishVideoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
				// The config test comes first, so a config packet never becomes lastKeyFrame.
				if (FLVUtils.isVideoCodecConfig(packet))
					addVideoCodecConfigPacket(packet.getAbsTimecode(), packet);
				else if (FLVUtils.isVideoKeyFrame(packet))
					lastKeyFrame = packet;
			}
			else if (packet.getType() == 8 && packet.getSize() > 0)
			{
				publishAudioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
				if (FLVUtils.isAudioCodecConfig(packet))
					addAudioCodecConfigPacket(packet.getAbsTimecode(), packet);
			}

			// Config packets and zero-size packets are appended too.
			packets.add(packet);
			packetCount++;
			// Runs after the append, so a new key frame at once drops everything before it.
			trim();

			for (String packetizerName : packetizerNames)
			{
				// false: only existing packetizers are looked up, never created here.
				ILiveStreamPacketizer packetizer = parent.getLiveStreamPacketizer(name, packetizerName, false);
				if (packetizer != null)
					packetizers.add(packetizer);
			}
		}

		// Identity check: true only when this very packet was just stored as the key frame.
		if (packet == lastKeyFrame)
			WMSLoggerFactory.getLogger(MediaStreamLive.class).info("MediaStreamLive[" + getContextStr() + "]: key frame at " + packet.getAbsTimecode() + " ms, packets: " + packetCount);

		for (ILiveStreamPacketizer packetizer : packetizers)
			packetizer.handlePacket(this, packet);
	}

	/**
	 * Keeps the packets from the last video key frame on (or the last TRIM_AGE_NO_KEYFRAMES ms when there is none).
	 */
	@Override
	public synchronized void trim()
	{
		// Example with no key frame: timecodes 0, 5000, 12000 give minTC 2000, so first becomes 1
		// and the packet at 0 is removed.
		int first = 0;
		// With a key frame, it becomes element 0 and all earlier packets go.
		if (lastKeyFrame != null)
			first = packets.indexOf(lastKeyFrame);
		else if (packets.size() > 0)
		{
			long minTC = packets.get(packets.size() - 1).getAbsTimecode() - TRIM_AGE_NO_KEYFRAMES;
			while (first < packets.size() && packets.get(first).getAbsTimecode() < minTC)
				first++;
		}
		if (first > 0)
			packets.subList(0, first).clear();
	}

	@Override
	public void setPlay(boolean isPlay)
	{
		super.setPlay(isPlay);
		// The player is made on the first play and then kept.
		if (isPlay && player == null)
			player = new MediaStreamPlay(this);
	}

	/**
	 * Starts publishing: the stream's live packetizers are made and started.
	 */
	@Override
	public void publish()
	{
		startPublishing();
	}

	@Override
	public void startPublishing()
	{
		// Example: "a, ,b" yields the names a and b; the blank entry is skipped.
		String list = getLiveStreamPacketizerList();
		if (list != null)
		{
			for (String packetizerName : list.split(","))
			{
				packetizerName = packetizerName.trim();
				if (packetizerName.length() == 0)
					continue;
				// true creates the packetizer when missing; null means undefined or refused, and
				// its name is then not recorded.
				ILiveStreamPacketizer packetizer = parent.getLiveStreamPacketizer(name, packetizerName, true);
				if (packetizer == null)
					continue;
				// Started before its name is added, so addPacket cannot hand it packets before
				// startStream.
				packetizer.startStream(this);
				synchronized(this)
				{
					packetizerNames.add(packetizerName);
				}
			}
		}
		notifyActionPublish(name, isRecord, isAppend);
	}

	@Override
	public void stopPublishing()
	{
		List<String> names = null;
		synchronized(this)
		{
			// Copied and cleared under the lock, then removed outside it, so addPacket stops
			// finding these packetizers first.
			names = new ArrayList<String>(packetizerNames);
			packetizerNames.clear();
		}
		for (String packetizerName : names)
			parent.removeLiveStreamPacketizer(name, packetizerName);
		notifyActionUnPublish(name, isRecord, isAppend);
	}

	@Override
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return parent.getLiveStreamPacketizer(name, packetizerName, false);
	}

	@Override
	protected synchronized void reset()
	{
		// Packet count, codec configs and codec ids are left as they are.
		packets.clear();
		lastKeyFrame = null;
		audioPacket = null;
		videoPacket = null;
		dataPacket = null;
	}

	@Override
	public synchronized List<AMFPacket> getPlayPackets()
	{
		// A copy, so callers can iterate while new packets arrive.
		return new ArrayList<AMFPacket>(packets);
	}

	@Override
	public synchronized AMFPacket getLastKeyFrame()
	{
		return lastKeyFrame;
	}

	@Override
	public synchronized AMFPacket getLastPacket()
	{
		return packets.size() == 0 ? null : packets.get(packets.size() - 1);
	}

	@Override
	public synchronized long getMaxTimecode()
	{
		// -1 when no packet is kept.
		return packets.size() == 0 ? -1 : packets.get(packets.size() - 1).getAbsTimecode();
	}

	public synchronized long getPacketCount()
	{
		return packetCount;
	}

	@Override
	public synchronized AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return findCodecConfig(audioCodecConfigs, timecode);
	}

	@Override
	public synchronized void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		audioCodecConfigs.put(new Long(timecode), packet);
	}

	@Override
	public synchronized AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return findCodecConfig(videoCodecConfigs, timecode);
	}

	@Override
	public synchronized void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		videoCodecConfigs.put(new Long(timecode), packet);
	}

	/**
	 * The codec config in force at timecode: the last one at or before it, else the first one.
	 */
	private AMFPacket findCodecConfig(TreeMap<Long, AMFPacket> configs, long timecode)
	{
		// Example: configs at 0 and 5000; timecode 3000 gives the one at 0, 7000 the one at 5000,
		// and -10 falls back to the first, at 0.
		Map.Entry<Long, AMFPacket> entry = configs.floorEntry(new Long(timecode));
		if (entry == null)
			entry = configs.firstEntry();
		return entry == null ? null : entry.getValue();
	}

	@Override
	public synchronized int getPublishVideoCodecId()
	{
		return publishVideoCodecId;
	}

	@Override
	public synchronized void setPublishVideoCodecId(int videoCodecId)
	{
		publishVideoCodecId = videoCodecId;
	}

	@Override
	public synchronized int getPublishAudioCodecId()
	{
		return publishAudioCodecId;
	}

	@Override
	public synchronized void setPublishAudioCodecId(int audioCodecId)
	{
		publishAudioCodecId = audioCodecId;
	}
}
