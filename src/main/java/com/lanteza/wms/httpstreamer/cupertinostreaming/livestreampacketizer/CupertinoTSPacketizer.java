/*
 * Builds MPEG-TS and packed audio bytes while keeping state across calls, so one instance should
 * serve one output stream. getTSHeader sets the PCR PID that later video and audio writers read,
 * so it should run before them. videoCodecConfigIngest stores the SPS/PPS that videoPacketToTS
 * puts before key frames. Audio config packets and MP3 frame headers update the AAC settings and
 * the MP3 stream type. Each PID's continuity counter runs on across all calls.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.io.ByteArrayOutputStream;
import java.util.List;

// turns FLV style H.264 / AAC / MP3 packets into MPEG-TS (188-byte packets: PAT, PMT, PES with PTS/DTS, PCR) or into
// packed audio (ADTS AAC / MP3 frames behind an ID3 timestamp tag)
public class CupertinoTSPacketizer
{
	/**
	 * 4 header bytes plus 184 bytes of adaptation field and payload.
	 */
	public static final int TS_PACKET_SIZE = 188;
	public static final int PID_PAT = 0x0000;
	public static final int PID_PMT = 0x0100;
	public static final int PID_VIDEO = 0x0101;
	public static final int PID_AUDIO = 0x0102;
	public static final int STREAMTYPE_H264 = 0x1B;
	public static final int STREAMTYPE_AAC = 0x0F;
	public static final int STREAMTYPE_MPEG1AUDIO = 0x03;
	public static final int STREAMTYPE_MPEG2AUDIO = 0x04;

	protected boolean forceH264BaselineProfile = false;
	protected int forceAACProfile = -1;

	/**
	 * one 4-bit counter per 13-bit PID (0x2000 values); it wraps from 15 to 0.
	 */
	protected int[] continuityCounters = new int[0x2000];
	protected int pcrPID = PID_VIDEO;
	/**
	 * changed by audioPacketsToES when it sees an MP3 frame header, so a header made before any
	 * MP3 packet lists MPEG-1 audio.
	 */
	protected int mp3StreamType = STREAMTYPE_MPEG1AUDIO;
	protected H264CodecConfigParts videoConfig = null;
	protected AACFrame aacFrame = null;

	// PAT and PMT for a program with H.264 video (videoCodec 7) and AAC (10) or MP3 (2) audio
	public byte[] getTSHeader(int videoCodec, int audioCodec)
	{
		boolean hasVideo = videoCodec == 7;
		boolean hasAudio = audioCodec == 10 || audioCodec == 2;
		// audio carries the PCR only when there is audio and no video; with neither, the video PID
		// stays.
		pcrPID = hasVideo || !hasAudio ? PID_VIDEO : PID_AUDIO;

		byte[] pat = new byte[]{0x00, (byte)0xB0, 0x0D, 0x00, 0x01, (byte)0xC1, 0x00, 0x00, 0x00, 0x01, (byte)(0xE0 | (PID_PMT >> 8)), (byte)(PID_PMT & 0xFF)};
		// section_length counts the bytes after the length field plus the 4-byte CRC: 12 - 3 + 4 =
		// 13.
		pat[2] = (byte)(pat.length - 3 + 4);

		ByteArrayOutputStream pmt = new ByteArrayOutputStream();
		pmt.write(0x02);
		pmt.write(0xB0);
		pmt.write(0x00);
		pmt.write(0x00);
		pmt.write(0x01);
		pmt.write(0xC1);
		pmt.write(0x00);
		pmt.write(0x00);
		pmt.write(0xE0 | (pcrPID >> 8));
		pmt.write(pcrPID & 0xFF);
		pmt.write(0xF0);
		pmt.write(0x00);
		if (hasVideo)
			writeStreamEntry(pmt, STREAMTYPE_H264, PID_VIDEO);
		if (hasAudio)
			writeStreamEntry(pmt, audioCodec == 10 ? STREAMTYPE_AAC : mp3StreamType, PID_AUDIO);
		byte[] pmtBytes = pmt.toByteArray();
		// e.g. video plus AAC gives 12 + 5 + 5 = 22 bytes, so the length is 22 - 3 + 4 = 23.
		pmtBytes[2] = (byte)(pmtBytes.length - 3 + 4);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeSection(out, PID_PAT, pat);
		writeSection(out, PID_PMT, pmtBytes);
		return out.toByteArray();
	}

	private void writeStreamEntry(ByteArrayOutputStream out, int streamType, int pid)
	{
		out.write(streamType);
		out.write(0xE0 | (pid >> 8));
		out.write(pid & 0xFF);
		out.write(0xF0);
		out.write(0x00);
	}

	// one PSI section (plus its CRC) in one TS packet
	private void writeSection(ByteArrayOutputStream out, int pid, byte[] section)
	{
		byte[] packet = new byte[TS_PACKET_SIZE];
		java.util.Arrays.fill(packet, (byte)0xFF);
		packet[0] = 0x47;
		packet[1] = (byte)(0x40 | (pid >> 8));
		packet[2] = (byte)(pid & 0xFF);
		packet[3] = (byte)(0x10 | nextContinuityCounter(pid));
		// pointer field 0: the section starts right after it. The section plus 9 bytes must fit in
		// 188.
		packet[4] = 0x00;
		System.arraycopy(section, 0, packet, 5, section.length);
		// the CRC covers the section only, not the pointer field; bytes after it keep the 0xFF
		// fill.
		int crc = crc32(section, 0, section.length);
		int pos = 5 + section.length;
		packet[pos] = (byte)(crc >> 24);
		packet[pos + 1] = (byte)(crc >> 16);
		packet[pos + 2] = (byte)(crc >> 8);
		packet[pos + 3] = (byte)crc;
		out.write(packet, 0, packet.length);
	}

	private int nextContinuityCounter(int pid)
	{
		// returns the current value and then advances modulo 16.
		int cc = continuityCounters[pid];
		continuityCounters[pid] = (cc + 1) & 0x0F;
		return cc;
	}

	// CRC-32/MPEG-2
	public static int crc32(byte[] data, int offset, int len)
	{
		// starts at all ones, MSB first, with no final XOR.
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (data[i] & 0xFF) << 24;
			for (int b = 0; b < 8; b++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}

	// ID3v2.4 tag with the PRIV frame com.apple.streaming.transportStreamTimestamp (33-bit 90kHz time) that starts a
	// packed audio chunk
	public byte[] getAudioID3TagHeader(long timecode90)
	{
		byte[] owner = "com.apple.streaming.transportStreamTimestamp".getBytes();
		int frameSize = owner.length + 1 + 8;
		// the owner is 44 bytes, so frameSize = 44 + 1 (NUL terminator) + 8 = 53, tagSize = 53 +
		// 10 (frame header) = 63, and buf = 63 + 10 (tag header) = 73.
		int tagSize = 10 + frameSize;
		byte[] buf = new byte[10 + tagSize];
		buf[0] = 'I';
		buf[1] = 'D';
		buf[2] = '3';
		buf[3] = 4;
		writeSyncSafe(tagSize, buf, 6);
		buf[10] = 'P';
		buf[11] = 'R';
		buf[12] = 'I';
		buf[13] = 'V';
		writeSyncSafe(frameSize, buf, 14);
		// the owner starts at 20, after the 4-byte ID, the 4-byte size and 2 zero flag bytes.
		System.arraycopy(owner, 0, buf, 20, owner.length);
		int pos = 20 + owner.length + 1;
		// the 33-bit time is written as 8 big-endian bytes, so the upper bytes are zero.
		long ts = timecode90 & 0x1FFFFFFFFL;
		for (int i = 0; i < 8; i++)
			buf[pos + i] = (byte)(ts >> (56 - (8 * i)));
		return buf;
	}

	public static void writeSyncSafe(int value, byte[] buf, int offset)
	{
		// 7 bits per byte, e.g. 200 becomes 0, 0, 1, 0x48.
		buf[offset] = (byte)((value >> 21) & 0x7F);
		buf[offset + 1] = (byte)((value >> 14) & 0x7F);
		buf[offset + 2] = (byte)((value >> 7) & 0x7F);
		buf[offset + 3] = (byte)(value & 0x7F);
	}

	// remember SPS/PPS of an H.264 codec config packet (avcC behind the 5 byte FLV video header)
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		// the 5 FLV bytes are the codec byte, the AVC packet type and a 3-byte composition time.
		if (packet == null || packet.getSize() <= 5)
			return;
		H264CodecConfigParts parts = H264Utils.breakApartAVCC(packet.getData(), 5, packet.getSize() - 5);
		if (parts == null)
			return;
		// sets profile_idc (byte 1) to 66 and level_idc (byte 3) to 30 in the stored SPS arrays;
		// this only affects config ingested after the flag is set.
		if (forceH264BaselineProfile)
		{
			for (byte[] sps : parts.getSps())
			{
				if (sps.length > 3)
				{
					sps[1] = 66;
					sps[3] = 30;
				}
			}
		}
		videoConfig = parts;
	}

	// one H.264 frame as a PES (access unit delimiter, SPS/PPS before key frames, NAL units with start codes) in TS
	// packets on the video PID; PCR on key frames or when video carries the PCR
	public byte[] videoPacketToTS(CupertinoPacketHolder packetHolder)
	{
		AMFPacket packet = packetHolder.getPacket();
		if (packet == null || packet.getSize() <= 5)
			return null;
		byte[] data = packet.getData();
		int size = packet.getSize();
		// the 24-bit signed composition offset in milliseconds, sign-extended.
		int cts = ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
		if ((cts & 0x800000) != 0)
			cts |= 0xFF000000;
		// without a stored config, NAL lengths are assumed to be 4 bytes.
		int nalLengthSize = videoConfig == null ? 4 : videoConfig.getNalLengthSize();

		ByteArrayOutputStream es = new ByteArrayOutputStream(size + 64);
		es.write(H264Utils.STARTCODE, 0, 4);
		// an access unit delimiter with primary_pic_type 7; delimiters found in the data are
		// dropped below so there is only one.
		es.write(0x09);
		es.write(0xF0);
		if (packetHolder.isKey() && videoConfig != null)
		{
			for (byte[] sps : videoConfig.getSps())
			{
				es.write(H264Utils.STARTCODE, 0, 4);
				es.write(sps, 0, sps.length);
			}
			for (byte[] pps : videoConfig.getPps())
			{
				es.write(H264Utils.STARTCODE, 0, 4);
				es.write(pps, 0, pps.length);
			}
		}
		int pos = 5;
		while (pos + nalLengthSize <= size)
		{
			int nalLen = 0;
			for (int i = 0; i < nalLengthSize; i++)
				nalLen = (nalLen << 8) | (data[pos + i] & 0xFF);
			pos += nalLengthSize;
			// a zero length or a NAL running past the packet ends the loop, and the rest of the
			// packet is dropped.
			if (nalLen <= 0 || pos + nalLen > size)
				break;
			int nalType = data[pos] & 0x1F;
			if (nalType != 9)
			{
				es.write(H264Utils.STARTCODE, 0, 4);
				es.write(data, pos, nalLen);
			}
			pos += nalLen;
		}

		long dts = packetHolder.getTimecode90();
		// e.g. a cts of 40 ms adds 3600 ticks; when cts is 0, makePES writes only the PTS.
		long pts = dts + (cts * 90L);
		byte[] pes = makePES(0xE0, es.toByteArray(), pts, dts, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream(pes.length + (pes.length / 184 + 2) * 4 + 16);
		// the PCR value is the DTS; the random access flag is set on key frames.
		writePES(out, PID_VIDEO, pes, pcrPID == PID_VIDEO, dts, packetHolder.isKey());
		return out.toByteArray();
	}

	// audio frames (config packets only update the codec settings) as one PES in TS packets on the audio PID
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		// a one-element array that lets audioPacketsToES return the first output frame's 90kHz
		// time.
		long[] firstTimecode90 = new long[]{-1};
		byte[] es = audioPacketsToES(holders, firstTimecode90);
		if (es == null)
			return null;
		byte[] pes = makePES(0xC0, es, firstTimecode90[0], -1, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream(pes.length + (pes.length / 184 + 2) * 4 + 16);
		writePES(out, PID_AUDIO, pes, pcrPID == PID_AUDIO, firstTimecode90[0], false);
		return out.toByteArray();
	}

	// packed audio: ADTS AAC frames
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToES(holders, new long[]{-1});
	}

	// packed audio: MP3 frames
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToES(holders, new long[]{-1});
	}

	private byte[] audioPacketsToES(List<CupertinoPacketHolder> holders, long[] firstTimecode90)
	{
		if (holders == null)
			return null;
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null || packet.getSize() < 2)
				continue;
			byte[] data = packet.getData();
			int size = packet.getSize();
			// the high nibble of the first FLV byte: 10 is AAC, 2 is MP3, and other codecs are
			// skipped.
			int codec = (data[0] >> 4) & 0x0F;
			if (codec == 10)
			{
				// AAC packet type 0 is the AudioSpecificConfig; it is remembered, adds no output
				// and does not set the first timecode.
				if (data[1] == 0)
				{
					AACFrame frame = AACUtils.decodeAACCodecConfig(data, 2);
					if (frame != null)
						aacFrame = frame;
					continue;
				}
				AACFrame frame = getAACFrame(holder);
				if (frame == null)
					continue;
				byte[] adts = new byte[7];
				// a 7-byte ADTS header sized for the raw frame of size - 2 bytes.
				AACUtils.writeADTSHeader(frame, size - 2, adts, 0);
				es.write(adts, 0, adts.length);
				es.write(data, 2, size - 2);
			}
			else if (codec == 2)
			{
				if (size > 2 && (data[1] & 0xFF) == 0xFF)
					mp3StreamType = ((data[2] >> 3) & 0x03) == 3 ? STREAMTYPE_MPEG1AUDIO : STREAMTYPE_MPEG2AUDIO;
				es.write(data, 1, size - 1);
			}
			else
				continue;
			if (firstTimecode90[0] < 0)
				firstTimecode90[0] = holder.getTimecode90();
		}
		// null when nothing was written, e.g. for holders that are only config packets.
		if (es.size() == 0)
			return null;
		return es.toByteArray();
	}

	// the AAC settings for ADTS headers: from the last config packet, else from the holder's codec info
	private AACFrame getAACFrame(CupertinoPacketHolder holder)
	{
		AACFrame frame = aacFrame;
		if (frame == null && holder.getCodecInfo() instanceof MediaCodecInfoAudio)
		{
			MediaCodecInfoAudio info = (MediaCodecInfoAudio)holder.getCodecInfo();
			frame = new AACFrame();
			frame.setProfileObjectType(info.getAudioObjectType());
			frame.setSampleRate(info.getAudioSampleFrequency());
			frame.setChannels(info.getAudioChannels());
			frame.setSampleCount(info.getAudioSamplesPerFrame());
			// caches the derived settings, so later holders reuse them until a config packet
			// replaces them.
			aacFrame = frame;
		}
		if (frame != null && forceAACProfile >= 0 && frame.getProfileObjectType() != forceAACProfile)
		{
			// the forced profile goes into a copy, so the cached frame keeps the real profile.
			AACFrame forced = new AACFrame();
			forced.setProfileObjectType(forceAACProfile);
			forced.setSampleRate(frame.getSampleRate());
			forced.setChannels(frame.getChannels());
			forced.setSampleCount(frame.getSampleCount());
			frame = forced;
		}
		return frame;
	}

	// PES packet: start code, stream id, length (0 = unbounded for large video), PTS and optional DTS
	private byte[] makePES(int streamId, byte[] es, long pts, long dts, boolean video)
	{
		// a DTS is written only when it is given and differs from the PTS; the header data is 5 or
		// 10 bytes.
		boolean hasDTS = dts >= 0 && dts != pts;
		int headerDataLen = hasDTS ? 10 : 5;
		byte[] pes = new byte[9 + headerDataLen + es.length];
		pes[0] = 0x00;
		pes[1] = 0x00;
		pes[2] = 0x01;
		pes[3] = (byte)streamId;
		// PES_packet_length counts the bytes after it, e.g. a 1000-byte audio ES gives 3 + 5 +
		// 1000 = 1008; above 65535 it becomes 0.
		int pesLen = 3 + headerDataLen + es.length;
		if (pesLen > 0xFFFF)
			pesLen = 0;
		pes[4] = (byte)(pesLen >> 8);
		pes[5] = (byte)pesLen;
		// the marker bits are 10; video also sets data_alignment (0x04).
		pes[6] = (byte)(video ? 0x84 : 0x80);
		pes[7] = (byte)(hasDTS ? 0xC0 : 0x80);
		pes[8] = (byte)headerDataLen;
		// the prefix is 0011 for a PTS followed by a DTS, 0010 for a PTS alone, and 0001 for the
		// DTS.
		writeTimestamp(pes, 9, hasDTS ? 0x03 : 0x02, pts);
		if (hasDTS)
			writeTimestamp(pes, 14, 0x01, dts);
		System.arraycopy(es, 0, pes, 9 + headerDataLen, es.length);
		return pes;
	}

	private void writeTimestamp(byte[] buf, int offset, int prefix, long ts)
	{
		ts &= 0x1FFFFFFFFL;
		// the 33 bits are split 3/15/15, with a marker bit 1 after each part.
		buf[offset] = (byte)((prefix << 4) | (((ts >> 30) & 0x07) << 1) | 1);
		buf[offset + 1] = (byte)(ts >> 22);
		buf[offset + 2] = (byte)((((ts >> 15) & 0x7F) << 1) | 1);
		buf[offset + 3] = (byte)(ts >> 7);
		buf[offset + 4] = (byte)(((ts & 0x7F) << 1) | 1);
	}

	// splits a PES into TS packets; the first gets the adaptation field with PCR / random access, the last is stuffed
	private void writePES(ByteArrayOutputStream out, int pid, byte[] pes, boolean withPCR, long pcr, boolean randomAccess)
	{
		int pos = 0;
		byte[] packet = new byte[TS_PACKET_SIZE];
		while (pos < pes.length)
		{
			boolean first = pos == 0;
			boolean flags = first && (withPCR || randomAccess);
			// only the first packet gets flags: 1 flag byte plus 6 PCR bytes.
			int afLen = flags ? (1 + (withPCR ? 6 : 0)) : -1;
			int space = 184 - (afLen < 0 ? 0 : afLen + 1);
			int remaining = pes.length - pos;
			// the last packet grows the adaptation field as stuffing, e.g. 100 bytes left with no
			// flags gives stuff 84, afLen 83 (1 + 83 + 100 = 184); with stuff 1, afLen is 0 and
			// only the length byte is written.
			if (remaining < space)
			{
				int stuff = space - remaining;
				afLen = afLen < 0 ? stuff - 1 : afLen + stuff;
				space = remaining;
			}

			packet[0] = 0x47;
			packet[1] = (byte)((first ? 0x40 : 0x00) | (pid >> 8));
			packet[2] = (byte)(pid & 0xFF);
			packet[3] = (byte)((afLen >= 0 ? 0x30 : 0x10) | nextContinuityCounter(pid));
			int p = 4;
			if (afLen >= 0)
			{
				packet[p++] = (byte)afLen;
				int afEnd = p + afLen;
				if (afLen > 0)
				{
					// a zero-length field has no flags byte.
					packet[p++] = (byte)((flags && randomAccess ? 0x40 : 0x00) | (flags && withPCR ? 0x10 : 0x00));
					if (flags && withPCR)
					{
						// 33-bit PCR base, 6 reserved one bits and an extension of 0.
						long base = pcr & 0x1FFFFFFFFL;
						packet[p++] = (byte)(base >> 25);
						packet[p++] = (byte)(base >> 17);
						packet[p++] = (byte)(base >> 9);
						packet[p++] = (byte)(base >> 1);
						packet[p++] = (byte)(((base & 0x01) << 7) | 0x7E);
						packet[p++] = 0x00;
					}
					while (p < afEnd)
						packet[p++] = (byte)0xFF;
				}
			}
			// p + space is always 188, so every byte of the reused packet array is rewritten.
			System.arraycopy(pes, pos, packet, p, space);
			pos += space;
			out.write(packet, 0, TS_PACKET_SIZE);
		}
	}

	public boolean isForceH264BaselineProfile()
	{
		return forceH264BaselineProfile;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	/**
	 * -1 keeps the real profile; a value of 0 or more replaces the profile object type in ADTS
	 * headers.
	 */
	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}
}
