package com.lanteza.wms.rtp.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * One media track of an RTP stream (an SDP m= section): codec, clock rate, fmtp parameters and the interleaved
 * channel. It takes the track's RTP packets apart into frames (H.264: single NAL units, STAP-A, FU-A; AAC:
 * AU-headers) and writes them into the stream through RTPPacket.
 */
public class RTPTrack
{
	public static final String CODEC_H264 = "H264";
	public static final String CODEC_AAC = "MPEG4-GENERIC";
	/** Frames a video frame's decode time stays behind the presentation times (B-frames). */
	public static final int REORDER_DEPTH = 2;

	protected RTPStream rtpStream = null;
	protected String control = null;
	protected boolean isVideo = true;
	protected int payloadType = -1;
	protected String codecName = null;
	protected int clockRate = 90000;
	protected int channel = -1;
	protected Map<String, String> trackInfo = new HashMap<String, String>();
	protected byte[] sps = null;
	protected List<byte[]> pps = null;
	protected byte[] codecConfig = null;
	protected boolean wroteAudioConfig = false;

	protected int lastSeq = -1;
	protected long firstTimestamp = -1;
	protected long lastTimestamp = 0;
	protected long timestampWraps = 0;
	protected long firstTimecode = 0;
	protected long srWallClock = -1;
	protected long srTimestamp = 0;
	protected PriorityQueue<Long> presentationTimes = new PriorityQueue<Long>();
	protected RTPPacket frame = null;
	protected long frameTimestamp = 0;
	protected boolean frameBroken = false;
	protected byte[] fuLength = null;
	protected int fuSize = 0;
	protected long framesWritten = 0;
	protected long framesDropped = 0;

	public RTPTrack(RTPStream rtpStream, boolean isVideo)
	{
		this.rtpStream = rtpStream;
		this.isVideo = isVideo;
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public boolean isVideo()
	{
		return isVideo;
	}

	public String getControl()
	{
		return control;
	}

	public void setControl(String control)
	{
		this.control = control;
	}

	public int getPayloadType()
	{
		return payloadType;
	}

	/**
	 * From an SDP rtpmap: payload type, codec name, clock rate.
	 */
	public void setRTPMap(int payloadType, String codecName, int clockRate)
	{
		this.payloadType = payloadType;
		this.codecName = codecName;
		this.clockRate = clockRate;
	}

	public String getCodecName()
	{
		return codecName;
	}

	/**
	 * @return the FLV codec id of the track: 7 (H.264), 10 (AAC), -1 (other)
	 */
	public int getFLVCodecId()
	{
		if (CODEC_H264.equalsIgnoreCase(codecName))
			return 7;
		if (CODEC_AAC.equalsIgnoreCase(codecName))
			return 10;
		return -1;
	}

	public int getChannel()
	{
		return channel;
	}

	public void setChannel(int channel)
	{
		this.channel = channel;
	}

	public String getTrackInfo(String name)
	{
		return trackInfo.get(name.toLowerCase());
	}

	/**
	 * An fmtp parameter; sprop-parameter-sets also gives the track's SPS and PPS.
	 */
	public void putTrackInfo(String name, String value)
	{
		trackInfo.put(name.toLowerCase(), value);
		if (name.equalsIgnoreCase("sprop-parameter-sets"))
		{
			for (String set : value.split(","))
			{
				byte[] nalUnit = Base64.getDecoder().decode(set.trim());
				if (nalUnit.length == 0)
					continue;
				if ((nalUnit[0] & 0x1f) == 7)
					sps = nalUnit;
				else if ((nalUnit[0] & 0x1f) == 8)
				{
					if (pps == null)
						pps = new ArrayList<byte[]>();
					pps.add(nalUnit);
				}
			}
		}
	}

	public byte[] getSPS()
	{
		return sps;
	}

	public List<byte[]> getPPS()
	{
		return pps;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public void checkSendMetadata(long tc)
	{
		rtpStream.checkSendMetadata(tc);
	}

	public long getFramesWritten()
	{
		return framesWritten;
	}

	public long getFramesDropped()
	{
		return framesDropped;
	}

	/**
	 * One RTP packet of this track (header included). The buffer must stay untouched: frames refer to it.
	 */
	public void handleRTPPacket(byte[] buf, int offset, int len)
	{
		if (len < 12 || ((buf[offset] >> 6) & 3) != 2)
			return;

		boolean hasPadding = (buf[offset] & 0x20) != 0;
		boolean hasExtension = (buf[offset] & 0x10) != 0;
		int csrcCount = buf[offset] & 0x0f;
		boolean marker = (buf[offset + 1] & 0x80) != 0;
		int seq = BufferUtils.byteArrayToInt(buf, offset + 2, 2);
		long timestamp = BufferUtils.byteArrayToLong(buf, offset + 4, 4);

		int pos = offset + 12 + csrcCount * 4;
		int end = offset + len;
		if (hasExtension)
		{
			if (pos + 4 > end)
				return;
			pos += 4 + BufferUtils.byteArrayToInt(buf, pos + 2, 2) * 4;
		}
		if (hasPadding)
			end -= buf[end - 1] & 0xff;
		if (pos >= end)
			return;

		boolean lost = lastSeq >= 0 && seq != ((lastSeq + 1) & 0xffff);
		lastSeq = seq;

		if (CODEC_H264.equalsIgnoreCase(codecName))
			handleH264(buf, pos, end - pos, seq, timestamp, marker, lost);
		else if (CODEC_AAC.equalsIgnoreCase(codecName))
			handleAAC(buf, pos, end - pos, seq, timestamp);
	}

	/**
	 * An RTCP packet of this track: the first sender report gives the RTP time of a wall clock (NTP) time.
	 */
	public void handleRTCPPacket(byte[] buf, int offset, int len)
	{
		if (len < 20 || (buf[offset + 1] & 0xff) != 200 || srWallClock >= 0)
			return;
		srWallClock = BufferUtils.byteArrayToLong(buf, offset + 8, 4) * 1000 + (BufferUtils.byteArrayToLong(buf, offset + 12, 4) * 1000 >> 32);
		srTimestamp = BufferUtils.byteArrayToLong(buf, offset + 16, 4);
	}

	/**
	 * RTP time to ms since the track's first packet (32 bit wrap handled); with a sender report before it, on the
	 * stream's clock, which all tracks share.
	 */
	protected long toTimecode(long timestamp)
	{
		if (firstTimestamp < 0)
		{
			firstTimestamp = timestamp;
			if (srWallClock >= 0)
				firstTimecode = rtpStream.toTimecode(srWallClock + (int)(timestamp - srTimestamp) * 1000L / clockRate);
		}
		else if (timestamp < lastTimestamp && lastTimestamp - timestamp > 0x80000000L)
			timestampWraps++;
		lastTimestamp = timestamp;
		return firstTimecode + ((timestampWraps << 32) + timestamp - firstTimestamp) * 1000 / clockRate;
	}

	protected void handleH264(byte[] buf, int pos, int len, int seq, long timestamp, boolean marker, boolean lost)
	{
		if (lost && frame != null)
			frameBroken = true;
		if (frame != null && timestamp != frameTimestamp)
			flushFrame();
		if (frame == null)
		{
			frame = new RTPPacket(seq, toTimecode(timestamp));
			frameTimestamp = timestamp;
			frameBroken = false;
			fuLength = null;
		}

		int nalType = buf[pos] & 0x1f;
		if (nalType >= 1 && nalType <= 23)
			addNALUnit(buf, pos, len);
		else if (nalType == 24)
		{
			// STAP-A: 16 bit size + NAL unit, repeated
			int p = pos + 1;
			int end = pos + len;
			while (p + 2 <= end)
			{
				int size = BufferUtils.byteArrayToInt(buf, p, 2);
				p += 2;
				if (size == 0 || p + size > end)
				{
					frameBroken = true;
					break;
				}
				addNALUnit(buf, p, size);
				p += size;
			}
		}
		else if (nalType == 28 && len >= 2)
		{
			// FU-A: indicator, header (S E R type), part of the NAL unit
			int fuHeader = buf[pos + 1] & 0xff;
			boolean isStart = (fuHeader & 0x80) != 0;
			boolean isEnd = (fuHeader & 0x40) != 0;
			if (isStart)
			{
				if (fuLength != null)
					frameBroken = true;
				fuLength = new byte[4];
				frame.addFragment(new RTPPacketFragment(fuLength, 0, 4));
				byte[] nalHeader = new byte[] {(byte)((buf[pos] & 0xe0) | (fuHeader & 0x1f))};
				frame.addFragment(new RTPPacketFragment(nalHeader, 0, 1));
				fuSize = 1;
			}
			else if (fuLength == null)
			{
				frameBroken = true;
				return;
			}
			frame.addFragment(new RTPPacketFragment(buf, pos + 2, len - 2));
			fuSize += len - 2;
			if (isEnd)
			{
				BufferUtils.intToByteArray(fuSize, fuLength, 0, 4);
				fuLength = null;
			}
		}
		else
			frameBroken = true;

		if (marker)
			flushFrame();
	}

	private void addNALUnit(byte[] buf, int pos, int len)
	{
		byte[] nalLength = new byte[4];
		BufferUtils.intToByteArray(len, nalLength, 0, 4);
		frame.addFragment(new RTPPacketFragment(nalLength, 0, 4));
		frame.addFragment(new RTPPacketFragment(buf, pos, len));
	}

	/**
	 * The frame is complete: written into the stream, or dropped when a part of it was lost.
	 */
	protected void flushFrame()
	{
		RTPPacket packet = frame;
		frame = null;
		if (packet == null)
			return;
		if (fuLength != null)
			frameBroken = true;
		fuLength = null;

		if (frameBroken)
		{
			framesDropped++;
			WMSLoggerFactory.getLogger(RTPTrack.class).warn("RTPTrack.flushFrame[" + rtpStream.getStreamName() + "/" + control + "]: frame at " + packet.getTimecode() + " ms dropped: packets lost");
			return;
		}

		IMediaStream stream = rtpStream.getStream();
		if (stream == null)
			return;

		// the RTP time is the presentation time; the decode time is the presentation times in arrival order,
		// REORDER_DEPTH frames behind, so that it never goes backwards nor past the presentation time
		long pts = packet.getTimecode();
		do
			presentationTimes.add(pts);
		while (presentationTimes.size() <= REORDER_DEPTH);
		packet.setTimecode(presentationTimes.poll());
		packet.setTimeoffset(pts - packet.getTimecode());

		if (codecConfig == null && sps != null && pps != null)
		{
			// parameter sets only in the SDP: the codec config goes first
			byte[] params = null;
			String profileLevelId = getTrackInfo("profile-level-id");
			if (profileLevelId != null)
				params = BufferUtils.decodeHexString(profileLevelId);
			codecConfig = RTPUtils.formatH264CodecConfig(sps, pps, params);
			RTPUtils.writeCodecConfig(this, packet.getTimecode(), codecConfig);
		}

		packet.write(this, packet.getTimecode());
		framesWritten++;
	}

	/**
	 * AAC (mpeg4-generic, AAC-hbr): AU-headers (size, index) then the access units, 1024 samples each.
	 */
	protected void handleAAC(byte[] buf, int pos, int len, int seq, long timestamp)
	{
		IMediaStream stream = rtpStream.getStream();
		if (stream == null || len < 2)
			return;

		long tc = toTimecode(timestamp);
		if (!wroteAudioConfig)
		{
			String config = getTrackInfo("config");
			if (config != null)
			{
				byte[] audioConfig = BufferUtils.decodeHexString(config);
				stream.setAudioTC(Math.max(tc, 0), true);
				stream.setAudioSize(audioConfig.length + 2);
				stream.startAudioPacket();
				stream.addAudioData(new byte[] {(byte)0xaf, 0}, 0, 2);
				stream.addAudioData(audioConfig, 0, audioConfig.length);
			}
			wroteAudioConfig = true;
		}

		int sizeLength = parseInt(getTrackInfo("sizelength"), 13);
		int indexLength = parseInt(getTrackInfo("indexlength"), 3);
		int headerBits = BufferUtils.byteArrayToInt(buf, pos, 2);
		int headerBytes = (headerBits + 7) / 8;
		int auPos = pos + 2 + headerBytes;
		int end = pos + len;
		for (int bit = 0, i = 0; bit + sizeLength + indexLength <= headerBits; bit += sizeLength + indexLength, i++)
		{
			int auSize = readBits(buf, pos + 2, bit, sizeLength);
			if (auPos + auSize > end)
				break;
			RTPPacket packet = new RTPPacket(seq, tc);
			packet.setType(0x8);
			packet.setCodec(10);
			packet.setFrameType(0xf);
			packet.addFragment(new RTPPacketFragment(buf, auPos, auSize));
			// an access unit before the start of the stream (that another track began) is left out
			long auTC = tc + i * 1024L * 1000 / clockRate;
			if (auTC >= 0)
				packet.write(this, auTC);
			auPos += auSize;
		}
	}

	private static int readBits(byte[] buf, int offset, int bitOffset, int count)
	{
		int value = 0;
		for (int i = 0; i < count; i++)
		{
			int bit = bitOffset + i;
			value = (value << 1) | ((buf[offset + bit / 8] >> (7 - bit % 8)) & 1);
		}
		return value;
	}

	private static int parseInt(String value, int defaultValue)
	{
		try
		{
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	@Override
	public String toString()
	{
		return codecName + "/" + clockRate + (control == null ? "" : " " + control) + (channel < 0 ? "" : " ch" + channel);
	}
}
