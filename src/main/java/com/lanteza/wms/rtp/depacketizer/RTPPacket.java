/*
 * Gathers the payload fragments of one media packet and writes them to the track's IMediaStream as
 * a single packet behind a short header. For video with codec 7, write walks the payload as a
 * sequence of NAL units, each a 4-byte big-endian length followed by the unit, starting with its
 * header byte. From these units it picks the frame type, collects SPS and PPS into a codec config
 * for the track, can drop units of higher types, and trims a truncated tail off the fragment list.
 * getH264CodecConfigInfo runs the same walk only to collect SPS and PPS. Stream properties are
 * read once per instance by init on the first write.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RTPPacket {
	/**
	 * Each fragment points into some buffer by offset and length; size is kept as their total by
	 * addFragment and clearFragments, and write may trim this list or replace it with a filtered
	 * one.
	 */
	protected List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	protected long seq = 0;
	protected long timecode = 0;
	/**
	 * Composition time offset; its low 24 bits go big-endian into bytes 2 to 4 of the codec 7
	 * header.
	 */
	protected long timeoffset = 0;
	protected int size = 0;
	protected int type = 0x9;
	protected int codec = 7;
	/**
	 * Packed into the header's upper nibble for type 0x9 and lower nibble for type 0x8; in the
	 * codec 7 path 1 marks a keyframe (logged as key), 2 an inter frame, 3 a B slice.
	 */
	protected int frameType = 0;
	protected boolean debugLog = false;
	protected boolean isRTPPacketDebug = false;
	/**
	 * When above 0, only NAL units whose type is below this value are kept; init loads it with a
	 * default of 0, which turns filtering off.
	 */
	protected int nalUnitFilter = -1;
	protected boolean isISliceKey = true;
	protected boolean isAllISliceKey = false;
	/**
	 * Stays true until init has read the stream properties, so they are read once per instance.
	 */
	protected boolean getProperties = true;

	private static long saveStartTimecode = -1;
	private static boolean wroteVideoConfig = false;
	private static boolean wroteAudioConfig = false;
	private static long lastVideoTC = -1;

	public RTPPacket() {

	}

	/**
	 * The new list holds the same fragment objects; isISliceKey, isAllISliceKey, isRTPPacketDebug
	 * and getProperties are not copied, so the clone starts from defaults and reads properties
	 * again.
	 */
	@Override
	public RTPPacket clone() {
		RTPPacket rtpPacket = new RTPPacket();
		rtpPacket.seq = seq;
		rtpPacket.timecode = timecode;
		rtpPacket.timeoffset = timeoffset;
		rtpPacket.size = size;
		rtpPacket.type = type;
		rtpPacket.codec = codec;
		rtpPacket.frameType = frameType;
		rtpPacket.debugLog = debugLog;
		rtpPacket.nalUnitFilter = nalUnitFilter;
		rtpPacket.fragments.addAll(fragments);
		return rtpPacket;
	}

	public boolean isDebugLog() {
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}

	public RTPPacket(long seq, long timecode) {
		this.seq = seq;
		this.timecode = timecode;
	}

	public List<RTPPacketFragment> getFragments() {
		return fragments;
	}

	public long getSeq() {
		return seq;
	}

	public void setSeq(long seq) {
		this.seq = seq;
	}

	public long getTimecode() {
		return timecode;
	}

	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getCodec() {
		return codec;
	}

	public void setCodec(int codec) {
		this.codec = codec;
	}

	public int getFrameType() {
		return frameType;
	}

	public void setFrameType(int frameType) {
		this.frameType = frameType;
	}

	/**
	 * Adds fragment.size() to the running total so that toArray and write see the right length.
	 */
	public void addFragment(RTPPacketFragment fragment) {
		fragments.add(fragment);
		size = size + fragment.size();
	}

	public void clearFragments() {
		fragments.clear();
		size = 0;
	}

	public long getTimeoffset() {
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset) {
		this.timeoffset = timeoffset;
	}

	/**
	 * Same as write with disableAddData false.
	 */
	public void write(RTPTrack track, long tc) {
		write(track, tc, false);
	}

	/**
	 * The result is size bytes long, so it matches the fragments only while size equals the sum of
	 * their lengths.
	 */
	public byte[] toArray() {
		byte[] buffer = new byte[size];

		int ptr = 0;
		for (RTPPacketFragment f : fragments) {
			if (buffer != null) {
				System.arraycopy(f.getBuffer(), f.getOffset(), buffer, ptr, f.getLen());
				ptr += f.getLen();
			}
		}
		return buffer;
	}

	/**
	 * Result of scanning the body of an access unit delimiter: whether a keyframe unit was seen
	 * and any SPS or PPS found.
	 */
	class AudDecode {
		public boolean isKeyFrame = false;
		public RTPPacketCodecConfigInfo codecConfigInfo = null;
	}

	/**
	 * Walks the length-prefixed NAL units without writing anything. Each SPS replaces the previous
	 * one, and each PPS is appended. Whatever is missing is taken from the track. Returns null
	 * unless both SPS and PPS end up present.
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack track) {
		RTPPacketCodecConfigInfo codecConfigInfo = null;

		byte[] packetHeader = new byte[5];

		int packetPayloadSize = getSize();

		RTPPacketFragmentListReader reader = new RTPPacketFragmentListReader(fragments, packetPayloadSize);

		// Each unit needs at least 5 bytes: a 4-byte length plus the header byte.
		while (reader.remaining() >= 5) {

			reader.get(packetHeader);

			// Example: prefix bytes 00 00 00 0A 67 give a size of 10 and a header of 0x67; 0x67 &
			// 0x1F = 7, and 9 body bytes follow.
			int nalUnitSize = BufferUtils.byteArrayToInt(packetHeader, 0, 4);
			int nalUnitHeader = packetHeader[4] & 0xFF;
			// Counts body bytes already read into a copy, so that the skip below advances only
			// over what is left.
			int nalUnitSkippedSize = 0;
			int nalUnitClass = nalUnitHeader & 0x1F; // 5=I 1=P 8=PPS 7=SPS

			if (nalUnitSize > 1 && (nalUnitClass == 7 || nalUnitClass == 8)) {
				int requiredSize = nalUnitSize - 1;

				if (reader.remaining() >= requiredSize - nalUnitSkippedSize) {

					// The copy includes the header byte at index 0, followed by the nalUnitSize -
					// 1 body bytes.
					byte[] nalUnitTmpBuffer = new byte[nalUnitSize];
					nalUnitTmpBuffer[0] = packetHeader[4];
					reader.get(nalUnitTmpBuffer, 1, nalUnitTmpBuffer.length - 1);
					nalUnitSkippedSize += nalUnitSize - 1;

					if (codecConfigInfo == null) {
						codecConfigInfo = new RTPPacketCodecConfigInfo();
					}

					if (nalUnitClass == 7) {
						codecConfigInfo.sps = nalUnitTmpBuffer;
					} else if (nalUnitClass == 8) {
						if (codecConfigInfo.ppss == null)
							codecConfigInfo.ppss = new ArrayList<byte[]>();
						codecConfigInfo.ppss.add(nalUnitTmpBuffer);
					}

				}
			} else if (nalUnitSize > 1 && nalUnitClass == 9) { // access unit delimiter
				int requiredSize = nalUnitSize - 1;

				if (reader.remaining() >= requiredSize - nalUnitSkippedSize) {

					byte[] nalUnitTmpBuffer = new byte[nalUnitSize];
					nalUnitTmpBuffer[0] = packetHeader[4];
					reader.get(nalUnitTmpBuffer, 1, nalUnitTmpBuffer.length - 1);
					nalUnitSkippedSize += nalUnitSize - 1;

					// Scanning begins at index 3, past the header byte and the two bytes after it,
					// over length - 3 bytes.
					AudDecode audDecode = decodeAud(nalUnitTmpBuffer, 3, nalUnitTmpBuffer.length - 3);
					if (audDecode.isKeyFrame) {
						frameType = 1;
					}
					if (audDecode.codecConfigInfo != null) {
						codecConfigInfo = audDecode.codecConfigInfo;
					}
				}

			}

			// For a unit already copied, requiredSize - nalUnitSkippedSize is 0, so nothing more
			// is skipped.
			int requiredSize = nalUnitSize - 1;
			if (reader.remaining() < requiredSize - nalUnitSkippedSize)
				break;

			reader.skip(requiredSize - nalUnitSkippedSize);

			if (reader.remaining() == 0)
				break;
		}

		// A partial set found in the packet is completed from the track's stored SPS and PPS when
		// a track is given.
		if (codecConfigInfo != null) {
			if (codecConfigInfo.sps == null && track != null) {
				codecConfigInfo.sps = track.getSPS();
			}
			if (codecConfigInfo.ppss == null && track != null) {
				codecConfigInfo.ppss = track.getPPS();
			}
			if (codecConfigInfo.sps == null || codecConfigInfo.ppss == null) {
				codecConfigInfo = null;
			}
		}
		return codecConfigInfo;
	}

	public void decodeAudNALUnit(AudDecode au, byte[] abData, int dataOffset, int dataSize) {
		if (dataSize < 1)
			return;
		int nalUnitHeader = abData[dataOffset];
		int nalUnitType = nalUnitHeader & 0x1F;
		if (nalUnitType == 5)
			au.isKeyFrame = true;
		else if (nalUnitType == 7 || nalUnitType == 8) {
			if (au.codecConfigInfo == null) {
				au.codecConfigInfo = new RTPPacketCodecConfigInfo();
			}
			byte[] ccbuf = new byte[dataSize];
			System.arraycopy(abData, dataOffset, ccbuf, 0, dataSize);
			if (nalUnitType == 7)
				au.codecConfigInfo.sps = ccbuf;
			else if (nalUnitType == 8) {
				if (au.codecConfigInfo.ppss == null)
					au.codecConfigInfo.ppss = new ArrayList<byte[]>();
				au.codecConfigInfo.ppss.add(ccbuf);
			}
		} else if (nalUnitType == 1) {
			byte[] sliceHeaderBuffer = new byte[20];
			int rc = 0;
			// copy the slice header (after the NAL unit header byte), dropping emulation prevention bytes
			for (int ii = 1; ii < sliceHeaderBuffer.length + 1 && ii < dataSize; ii++) {
				// Inside 00 00 03, the 03 is an emulation prevention byte and is skipped. The
				// check looks at the raw input bytes, not the copied ones.
				if (ii >= 2 && abData[dataOffset + ii] == 3 && abData[dataOffset + ii - 1] == 0 && abData[dataOffset + ii - 2] == 0)
					continue;
				sliceHeaderBuffer[rc++] = abData[dataOffset + ii];
			}
			BitReader br = new BitReader(sliceHeaderBuffer, rc);
			br.readExpGolomb(); // first_mb_in_slice
			// Both fields are unsigned exp-Golomb codes; for example, bits 1 then 011 give
			// first_mb_in_slice 0 and slice type 2.
			int sliceType = br.readExpGolomb();
			if (sliceType == 2 || sliceType == 7)
				au.isKeyFrame = true;
		}
	}

	/**
	 * Splits the data at 00 00 01 start codes and passes each unit, from the byte after a start
	 * code to the next start code, to decodeAudNALUnit; the last unit runs to dataSize.
	 */
	public AudDecode decodeAud(byte[] abData, int dataOffset, int dataSize) {
		AudDecode au = new AudDecode();
		int nalCount = 0;
		int nalUnitStart = -1;
		// The bound dataSize - 3 keeps ii + 2 in range, so a start code in the last three bytes is
		// not detected.
		for (int ii = 0; ii < dataSize - 3; ii++) {
			if (abData[dataOffset + ii] == 0 && abData[dataOffset + ii + 1] == 0 && abData[dataOffset + ii + 2] == 1) {
				if (nalUnitStart >= 0) {
					nalCount++;
					decodeAudNALUnit(au, abData, dataOffset + nalUnitStart, ii - nalUnitStart);
				}
				// Example: data beginning 00 00 01 65 sets nalUnitStart to 3, where the 0x65
				// header byte sits.
				nalUnitStart = ii + 3;
			}
		}
		// Any start code found leaves nalUnitStart at 3 or more, so this is false only when none
		// was found.
		if (nalUnitStart > 0) {
			nalCount++;
			decodeAudNALUnit(au, abData, dataOffset + nalUnitStart, dataSize - nalUnitStart);
		}
		return au;
	}

	/**
	 * stream may be null, in which case nothing is read and getProperties stays true for the next
	 * call.
	 */
	private void init(IMediaStream stream) {
		if (getProperties && stream != null) {
			nalUnitFilter = stream.getProperties().getPropertyInt("nalUnitFilter", 0);
			isISliceKey = stream.getProperties().getPropertyBoolean("isISliceKey", isISliceKey);
			isAllISliceKey = stream.getProperties().getPropertyBoolean("isAllISliceKey", isAllISliceKey);
			// Turning on isRTPPacketDebug also turns on debugLog and switches its messages from
			// debug to info level.
			isRTPPacketDebug = stream.getProperties().getPropertyBoolean("isRTPPacketDebug", isRTPPacketDebug);
			if (isRTPPacketDebug)
				debugLog = true;

			getProperties = false;
		}
	}

	/**
	 * Builds a header from type, codec and frameType, parsing NAL units first for video with codec
	 * 7, then sends the header and fragments to the stream with the given timecode. Any exception
	 * is logged and the packet is dropped.
	 */
	public void write(RTPTrack track, long tc, boolean disableAddData) {

		if (disableAddData)
			return;

		try {

			byte[] packetHeader = null;
			// A null RTP stream here throws, and the exception is caught below; a null media
			// stream only skips the final write.
			IMediaStream videoStream = track.getRTPStream().getStream();

			boolean doWritePacket = true;

			init(videoStream);

			if (type == 0x9) {

				if (codec == 7) {

					// default to an inter frame; reset if a keyframe is found
					frameType = 2;

					byte[] nalUnitHeaderData = new byte[5];
					byte[] sliceHeaderBuffer = new byte[20];
					byte[] sliceHeaderData = new byte[20];
					int packetPayloadSize = getSize();
					byte[] arrayBuffer = null;

					boolean hasFilteredNalUnits = false;

					List<RTPPacketFragment> filteredFragments = null;

					if (nalUnitFilter > 0) {
						filteredFragments = new ArrayList<RTPPacketFragment>();
					}

					RTPPacketCodecConfigInfo codecConfigInfo = null;

					RTPPacketFragmentListReader reader = new RTPPacketFragmentListReader(fragments, packetPayloadSize);

					// only written once a slice, SEI or access unit delimiter is found
					doWritePacket = false;

					while (true) {

						// With under 5 bytes left, the fragments are cut to the bytes consumed so
						// far (reader.count()), and size is set to match.
						if (reader.remaining() < 5) {
							int trimSize = reader.count();
							if (trimSize < 0)
								trimSize = 0;
							if (trimSize > 0)
								RTPPacketFragmentListReader.trim(fragments, trimSize);

							this.size = trimSize;

							if (!disableAddData)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn("RTPPacket.write: Bad packet: Incomplete NAL Units.");
							break;
						}

						// The byte position of this unit's 4-byte length prefix, used below to
						// trim the packet or to build a filtered fragment.
						int nalUnitOffset = reader.count();

						reader.get(nalUnitHeaderData);

						int nalUnitSize = BufferUtils.byteArrayToInt(nalUnitHeaderData, 0, 4);
						int nalUnitHeader = nalUnitHeaderData[4] & 0xFF;

						int nalUnitOfficialType = nalUnitHeader & 0x1F;

						int nalUnitSkippedSize = 0;

						int dumpLen = nalUnitSize - 1;
						// When the stated body is longer than what remains, the packet is cut back
						// to just before this unit's prefix.
						if (dumpLen > reader.remaining()) {
							// the NAL unit is cut short: the packet ends before it
							RTPPacketFragmentListReader.trim(fragments, nalUnitOffset);
							this.size = nalUnitOffset;
							break;
						}

						if (nalUnitSize < 0)
							break;

						if (debugLog) {
							String str = "  nalUnit: hdr:" + Integer.toHexString(nalUnitHeader & 0xFF);
							str += " sz:" + nalUnitSize + ":" + packetPayloadSize;
							str += " typ:" + H264Utils.nalUnitTypeToStr(nalUnitOfficialType);
							if (this.isRTPPacketDebug)
								WMSLoggerFactory.getLogger(RTPPacket.class).info(str);
							else {
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(str);
							}
						}

						if (nalUnitOfficialType == 5) { // IDR slice
							frameType = 1;
							doWritePacket = true;

						} else if (nalUnitOfficialType == 9) { // access unit delimiter

							doWritePacket = true;

							int requiredSize = nalUnitSize - 1;

							if (reader.remaining() >= requiredSize - nalUnitSkippedSize) {

								byte[] nalUnitTmpBuffer = new byte[nalUnitSize];
								nalUnitTmpBuffer[0] = nalUnitHeaderData[4];
								reader.get(nalUnitTmpBuffer, 1, nalUnitTmpBuffer.length - 1);
								nalUnitSkippedSize += nalUnitSize - 1;

								AudDecode audDecode = decodeAud(nalUnitTmpBuffer, 3, nalUnitTmpBuffer.length - 3);
								if (audDecode.isKeyFrame) {
									frameType = 1;
								}
								if (audDecode.codecConfigInfo != null) {
									codecConfigInfo = audDecode.codecConfigInfo;
								}
							}

						} else if (nalUnitOfficialType == 7 || nalUnitOfficialType == 8) { // SPS, PPS
							int requiredSize = nalUnitSize - 1;

							if (reader.remaining() >= requiredSize - nalUnitSkippedSize) {

								byte[] nalUnitTmpBuffer = new byte[nalUnitSize];
								nalUnitTmpBuffer[0] = nalUnitHeaderData[4];
								reader.get(nalUnitTmpBuffer, 1, nalUnitTmpBuffer.length - 1);
								nalUnitSkippedSize += nalUnitSize - 1;

								if (codecConfigInfo == null) {
									codecConfigInfo = new RTPPacketCodecConfigInfo();
								}

								if (nalUnitOfficialType == 7) {
									codecConfigInfo.sps = nalUnitTmpBuffer;

								} else if (nalUnitOfficialType == 8) {
									if (codecConfigInfo.ppss == null)
										codecConfigInfo.ppss = new ArrayList<byte[]>();
									codecConfigInfo.ppss.add(nalUnitTmpBuffer);
								}
							}
						} else if (nalUnitOfficialType == 1) { // non-IDR slice
							doWritePacket = true;

							// At most 20 slice header bytes are read, and never more than remain
							// or more than the unit's body; these count as skipped.
							int maxLen = sliceHeaderBuffer.length;
							if (maxLen > reader.remaining())
								maxLen = reader.remaining();
							if (maxLen > nalUnitSize - 1)
								maxLen = nalUnitSize - 1;

							reader.get(sliceHeaderBuffer, 0, maxLen);

							// drop emulation prevention bytes
							int rc = 0;
							for (int ii = 0; ii < maxLen; ii++) {
								if (ii >= 2 && sliceHeaderBuffer[ii] == 3 && sliceHeaderBuffer[ii - 1] == 0 && sliceHeaderBuffer[ii - 2] == 0)
									continue;
								sliceHeaderData[rc++] = sliceHeaderBuffer[ii];
							}
							nalUnitSkippedSize += maxLen;

							BitReader br = new BitReader(sliceHeaderData, rc);
							br.readExpGolomb(); // first_mb_in_slice
							int sliceType = br.readExpGolomb();
							if (sliceType == 2 || sliceType == 7) // I slice
								frameType = isISliceKey ? 1 : 2;
							else if (sliceType == 1 || sliceType == 6) // B slice
								frameType = 3;
							if (isAllISliceKey)
								frameType = 1;
							if (debugLog) {
								String str = "  sliceType:" + sliceType + " frameType:" + frameType + ":" + FLVUtils.frameTypeToString(frameType) + " isISliceIsKey:" + this.isISliceKey + " isAllISliceKey:" + this.isAllISliceKey;
								if (this.isRTPPacketDebug)
									WMSLoggerFactory.getLogger(RTPPacket.class).info(str);
								else {
									WMSLoggerFactory.getLogger(RTPPacket.class).debug(str);
								}
							}
						} else if (nalUnitOfficialType <= 6) {
							doWritePacket = true;
						}

						if (filteredFragments != null) {
							if (nalUnitOfficialType < nalUnitFilter) {
								// Covers the prefix plus the unit (nalUnitSize + 4) at its offset
								// in the whole payload. The buffer is set once the payload has
								// been flattened.
								RTPPacketFragment fragmentStartHeaderAndType = new RTPPacketFragment(null, nalUnitOffset, nalUnitSize + 4);
								filteredFragments.add(fragmentStartHeaderAndType);
							} else {
								hasFilteredNalUnits = true;
							}
						}
						int requiredSize = nalUnitSize - 1;
						if (reader.remaining() < requiredSize - nalUnitSkippedSize) {
							// Goes back to this unit's prefix. Example: a unit at offset 100 after
							// a 5-byte header and 20 slice bytes were read gives count 125, and
							// 125 - 5 - 20 = 100.
							int trimSize = reader.count() - 5 - nalUnitSkippedSize;
							if (trimSize < 0)
								trimSize = 0;
							if (trimSize > 0)
								RTPPacketFragmentListReader.trim(fragments, trimSize);

							this.size = trimSize;
							if (!disableAddData)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn("RTPPacket.write: Bad packet: Incomplete NAL Units.");
							break;
						}
						reader.skip(requiredSize - nalUnitSkippedSize);

						if (reader.remaining() == 0)
							break;
					}

					// The current fragments are flattened into one array starting at 0, so the
					// filtered fragments' payload offsets point at the same bytes. size then
					// becomes the total of the kept fragments.
					if (filteredFragments != null && hasFilteredNalUnits) {

						if (getSize() >= 0) {
							arrayBuffer = new byte[getSize()];
							int ptr = 0;

							for (RTPPacketFragment f : fragments) {
								int count = f.getLen();
								byte[] buffer = f.getBuffer();
								System.arraycopy(buffer, f.getOffset(), arrayBuffer, ptr, count);
								ptr += count;
							}

							size = 0;
							for (RTPPacketFragment f : filteredFragments) {
								f.setBuffer(arrayBuffer);
								size += f.getLen();
							}
							fragments = filteredFragments;
						}
					}

					// The config is built from SPS, the PPS list, and the track's profile-level-id
					// hex when present. It is stored on the track when it is new or differs, and
					// sent to the stream only when the track had none before.
					if (codecConfigInfo != null) {
						boolean doWrite = false;
						boolean doWriteStream = false;
						byte[] codecConfig = null;

						if (codecConfigInfo.sps != null && codecConfigInfo.ppss != null) {
							byte[] params = null;

							// get the fmtp profile-level-id info
							String rtpParams = track.getTrackInfo("profile-level-id");
							if (rtpParams != null)
								params = BufferUtils.decodeHexString(rtpParams);
							codecConfig = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, params);

							if (codecConfig != null) {
								byte[] curCodecConfig = track.getCodecConfig();
								if (curCodecConfig == null) {
									doWrite = true;
									doWriteStream = true;
								} else {
									if (!Arrays.equals(curCodecConfig, codecConfig))
										doWrite = true;
								}
							}
						}

						if (debugLog && (doWrite || doWriteStream)) {
							String str = "RTPPacket.write: videoCodecConfig[set:" + doWrite + " send:" + doWriteStream + "]: " + DebugUtils.formatBytesShort(codecConfig);
							if (this.isRTPPacketDebug)
								WMSLoggerFactory.getLogger(RTPPacket.class).info(str);
							else {
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(str);
							}
						}

						if (doWrite) {
							track.setCodecConfig(codecConfig);
						}
						if (doWriteStream) {
							RTPUtils.writeCodecConfig(track, tc, codecConfig);
						}
					}

				}

				switch (codec) {
				case 7:
					packetHeader = new byte[5];
					// Codec goes in the low nibble and frameType in the high one. Example: codec 7
					// with frameType 1 gives 0x17, and with frameType 2 gives 0x27.
					packetHeader[0] = (byte) (codec + (frameType << 4));
					packetHeader[1] = (byte) 1;
					// composition time offset
					packetHeader[2] = (byte) ((timeoffset >> 16) & 0xFF);
					packetHeader[3] = (byte) ((timeoffset >> 8) & 0xFF);
					packetHeader[4] = (byte) ((timeoffset >> 0) & 0xFF);
					break;
				default:
					packetHeader = new byte[1];
					packetHeader[0] = (byte) (codec + (frameType << 4));
					break;
				}

			} else if (type == 0x8) {

				switch (codec) {
				case 10:
					packetHeader = new byte[2];
					// For audio the nibbles are swapped. Example: codec 10 with frameType 0 gives
					// 0xA0, and codec 10 adds a second byte of 1.
					packetHeader[0] = (byte) ((codec << 4) + frameType);
					packetHeader[1] = (byte) 1;
					break;
				default:
					packetHeader = new byte[1];
					packetHeader[0] = (byte) ((codec << 4) + frameType);
					break;
				}
			}

			// Outside the codec 7 path doWritePacket stays true, so only an empty payload stops
			// those writes. sz counts the header bytes as well as the payload.
			if (doWritePacket && getSize() > 0) {
				int sz = getSize() + (packetHeader == null ? 0 : packetHeader.length);

				if (videoStream != null) {

					// Runs before each packet is started, so the track can send its metadata
					// first.
					track.checkSendMetadata(tc);

					if (debugLog) {
						String str = "  writePacket[" + (type == 0x9 ? "vid" : "aud") + "]: sz:" + sz;

						str += " tc:" + tc + ":" + this.timecode + ":" + System.currentTimeMillis() + ":" + timeoffset;
						if (type == 0x9)
							str += " key:" + (frameType == 1);
						if (this.isRTPPacketDebug)
							WMSLoggerFactory.getLogger(RTPPacket.class).info(str);
						else {
							WMSLoggerFactory.getLogger(RTPPacket.class).debug(str);
						}
					}
					byte[] arrayBuffer = null;
					int ptr = 0;
					if (type == 0x9) {
						int fragmentsSize = packetHeader.length;
						for (RTPPacketFragment f : fragments) {
							fragmentsSize += f.getLen();
						}
						// The timecode and total size are set before startVideoPacket, then the
						// header bytes are added ahead of the payload.
						videoStream.setVideoTC(tc, true);
						videoStream.setVideoSize(sz);

						videoStream.startVideoPacket();
						videoStream.addVideoData(packetHeader, 0, packetHeader.length);
					} else if (type == 0x8) {
						videoStream.setAudioTC(tc, true);
						videoStream.setAudioSize(sz);

						videoStream.startAudioPacket();
						videoStream.addAudioData(packetHeader, 0, packetHeader.length);
					} else if (type == 0x12 || type == 0xF) {
						videoStream.setDataType(type);
						videoStream.setDataTC(tc, true);
						videoStream.setDataSize(sz);

						videoStream.startDataPacket();
						if(packetHeader!=null)
							videoStream.addDataData(packetHeader, 0, packetHeader.length);
					}

					for (RTPPacketFragment f : fragments) {
						// Fragments of zero length, such as ones that have been trimmed empty, are
						// skipped.
						if (f.getLen() <= 0)
							continue;

						if (type == 0x9) {
							if (arrayBuffer != null) {
								System.arraycopy(f.getBuffer(), f.getOffset(), arrayBuffer, ptr, f.getLen());
								ptr += f.getLen();
							}

							videoStream.addVideoData(f.getBuffer(), f.getOffset(), f.getLen());

						} else if (type == 0x8) {
							videoStream.addAudioData(f.getBuffer(), f.getOffset(), f.getLen());
						} else if (type == 0x12 || type == 0xF) {
							videoStream.addDataData(f.getBuffer(), f.getOffset(), f.getLen());
						}
					}
					if (arrayBuffer == null)
						return;

					{
						int maxLayer = 0;
						ptr = 0;
						int count = 0;
						while (arrayBuffer.length - ptr >= 5) {

							int nalUnitSize = BufferUtils.byteArrayToInt(arrayBuffer, ptr, 4);
							int nalUnitHeader = arrayBuffer[ptr + 4];
							int nalUnitOfficialType = nalUnitHeader & 0x1f;
							int nalUnitLayer = (nalUnitHeader >> 5) & 7;
							if (nalUnitLayer > maxLayer)
								maxLayer = nalUnitLayer;

							ptr += 4 + nalUnitSize;
							count++;
							if (ptr >= arrayBuffer.length)
								break;
						}
						if (ptr != arrayBuffer.length) {
							return;
						}
					}
				}
			}
		} catch (Exception e) {
			// The exception does not propagate, so the caller cannot tell whether the packet
			// reached the stream.
			WMSLoggerFactory.getLogger(RTPPacket.class).error("RTPPacket.write: " + e.toString());
			e.printStackTrace();
		}
	}
}
