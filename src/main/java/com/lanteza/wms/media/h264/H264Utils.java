/*
 * Static helpers for H.264 config records and samples. decodeAVCC uses breakApartAVCC to split an
 * avcC record into its SPS and PPS NAL units and reads profile and level from the record header.
 * It then lets decodeSPS replace those values and add the frame size from the first SPS.
 * configPartsToSmoothPrivateData writes the parts as start-code-prefixed NAL units.
 * breakH264PacketIntoDelimitedNALUnits puts that output ahead of key frames while it converts
 * length-prefixed samples to start code form. The other methods turn numeric NAL unit types and
 * profiles into names.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.List;

public class H264Utils
{
	/**
	 * Four-byte Annex B start code placed before each emitted NAL unit.
	 */
	public static final byte[] STARTCODE = {0, 0, 0, 1};

	// decodes an avcC (AVCDecoderConfigurationRecord) at offset: profile, level, and the frame size from its first SPS
	public static H264CodecConfigInfo decodeAVCC(byte[] data, int offset)
	{
		// The length runs to the array end; a null parts means the bytes are not a usable avcC,
		// and that is passed on as null.
		H264CodecConfigParts parts = breakApartAVCC(data, offset, data.length - offset);
		if (parts == null)
			return null;
		H264CodecConfigInfo info = new H264CodecConfigInfo();
		// Bytes 1 and 3 of the record are the profile and level indications; they stand when there
		// is no SPS, otherwise decodeSPS replaces them.
		info.profileIDC = data[offset + 1] & 0xff;
		info.levelIDC = data[offset + 3] & 0xff;
		// An SPS that cannot be read fails the whole decode instead of giving a partial frame
		// size.
		if (parts.getSps().size() > 0 && !decodeSPS(parts.getSps().get(0), info))
			return null;
		return info;
	}

	// reads profile, level, width and height from an SPS NAL unit (header byte included)
	private static boolean decodeSPS(byte[] sps, H264CodecConfigInfo info)
	{
		// The RBSP can only be shorter than the NAL unit, so an array of its length suffices;
		// starting at index 1 skips the NAL header byte.
		byte[] rbsp = new byte[sps.length];
		int len = 0;
		for (int i = 1; i < sps.length; i++)
		{
			// drop emulation prevention bytes (00 00 03)
			if (i >= 3 && sps[i] == 3 && sps[i - 1] == 0 && sps[i - 2] == 0)
				continue;
			rbsp[len++] = sps[i];
		}
		try
		{
			// Fields are read in SPS syntax order, so every field before the size fields must be
			// consumed or skipped, even those not kept.
			BitReader reader = new BitReader(rbsp, len);
			int profileIDC = reader.readBits(8);
			reader.readBits(8); // constraint flags
			int levelIDC = reader.readBits(8);
			reader.readExpGolomb(); // seq_parameter_set_id
			int chromaFormatIDC = 1;
			boolean separateColourPlane = false;
			// These profiles carry chroma format, bit depth and scaling matrix fields; for any
			// other profile chroma format stays 1 (4:2:0).
			if (profileIDC == 100 || profileIDC == 110 || profileIDC == 122 || profileIDC == 244 || profileIDC == 44 || profileIDC == 83 || profileIDC == 86 || profileIDC == 118 || profileIDC == 128 || profileIDC == 138 || profileIDC == 139 || profileIDC == 134 || profileIDC == 135)
			{
				chromaFormatIDC = reader.readExpGolomb();
				if (chromaFormatIDC == 3)
					separateColourPlane = reader.readBit() == 1;
				reader.readExpGolomb(); // bit_depth_luma_minus8
				reader.readExpGolomb(); // bit_depth_chroma_minus8
				reader.readBit(); // qpprime_y_zero_transform_bypass_flag
				if (reader.readBit() == 1) // seq_scaling_matrix_present_flag
				{
					// 4:4:4 has 12 scaling lists instead of 8; the first 6 are 4x4 (16
					// coefficients), the rest 8x8 (64).
					int count = chromaFormatIDC == 3 ? 12 : 8;
					for (int i = 0; i < count; i++)
					{
						if (reader.readBit() == 1)
							skipScalingList(reader, i < 6 ? 16 : 64);
					}
				}
			}
			reader.readExpGolomb(); // log2_max_frame_num_minus4
			// Type 2 has no extra fields, so only types 0 and 1 need skipping.
			int picOrderCntType = reader.readExpGolomb();
			if (picOrderCntType == 0)
				reader.readExpGolomb(); // log2_max_pic_order_cnt_lsb_minus4
			else if (picOrderCntType == 1)
			{
				reader.readBit(); // delta_pic_order_always_zero_flag
				reader.readSignedExpGolomb(); // offset_for_non_ref_pic
				reader.readSignedExpGolomb(); // offset_for_top_to_bottom_field
				int cycle = reader.readExpGolomb();
				for (int i = 0; i < cycle; i++)
					reader.readSignedExpGolomb();
			}
			reader.readExpGolomb(); // max_num_ref_frames
			reader.readBit(); // gaps_in_frame_num_value_allowed_flag
			// Both sizes are coded minus one in 16-pixel units; height counts map units, which
			// cover two macroblock rows when frame_mbs_only is 0.
			int widthInMbs = reader.readExpGolomb() + 1;
			int heightInMapUnits = reader.readExpGolomb() + 1;
			int frameMbsOnly = reader.readBit();
			if (frameMbsOnly == 0)
				reader.readBit(); // mb_adaptive_frame_field_flag
			reader.readBit(); // direct_8x8_inference_flag
			int cropLeft = 0;
			int cropRight = 0;
			int cropTop = 0;
			int cropBottom = 0;
			if (reader.readBit() == 1) // frame_cropping_flag
			{
				cropLeft = reader.readExpGolomb();
				cropRight = reader.readExpGolomb();
				cropTop = reader.readExpGolomb();
				cropBottom = reader.readExpGolomb();
			}

			int cropUnitX = 1;
			// Crop offsets are in units: vertically doubled for interlaced coding and again for
			// 4:2:0, horizontally 2 for 4:2:0 and 4:2:2.
			int cropUnitY = 2 - frameMbsOnly;
			if (chromaFormatIDC != 0 && !separateColourPlane)
			{
				cropUnitX = chromaFormatIDC == 3 ? 1 : 2;
				cropUnitY *= chromaFormatIDC == 1 ? 2 : 1;
			}

			info.profileIDC = profileIDC;
			info.levelIDC = levelIDC;
			// Example: 1080p 4:2:0 progressive codes 120 macroblocks wide, 68 map units high and
			// crop bottom 4, giving 120*16 = 1920 and 1*68*16 - 2*4 = 1080.
			info.width = widthInMbs * 16 - cropUnitX * (cropLeft + cropRight);
			info.height = (2 - frameMbsOnly) * heightInMapUnits * 16 - cropUnitY * (cropTop + cropBottom);
			return true;
		}
		catch (IndexOutOfBoundsException e)
		{
			// info is written only after every read succeeded, so a failed SPS leaves it
			// untouched.
			return false;
		}
	}

	/**
	 * Walks one scaling list only to advance the reader; once nextScale reaches 0 no more deltas
	 * are read, so the remaining entries take no bits.
	 */
	private static void skipScalingList(BitReader reader, int size)
	{
		int lastScale = 8;
		int nextScale = 8;
		for (int j = 0; j < size; j++)
		{
			// Adding 256 keeps the sum non-negative for a negative delta before the modulo.
			if (nextScale != 0)
				nextScale = (lastScale + reader.readSignedExpGolomb() + 256) % 256;
			lastScale = nextScale == 0 ? lastScale : nextScale;
		}
	}

	// splits an avcC into its SPS and PPS NAL units; null if it is not an avcC
	public static H264CodecConfigParts breakApartAVCC(byte[] data, int offset, int len)
	{
		// configurationVersion must be 1 and the range must lie inside data; anything shorter than
		// 7 bytes is rejected.
		if (data == null || len < 7 || offset + len > data.length || data[offset] != 1)
			return null;
		H264CodecConfigParts parts = new H264CodecConfigParts();
		// The low 2 bits are lengthSizeMinusOne, so values 0 to 3 give 1- to 4-byte length fields.
		parts.setNalLengthSize((data[offset + 4] & 0x03) + 1);
		int end = offset + len;
		int pos = offset + 5;
		// Only the low 5 bits count SPS units; the upper bits are reserved.
		int count = data[pos++] & 0x1f;
		for (int i = 0; i < count; i++)
		{
			byte[] nal = readParameterSet(data, pos, end);
			if (nal == null)
				return null;
			parts.getSps().add(nal);
			pos += 2 + nal.length;
		}
		// A record that ends right after its SPS list is accepted with no PPS.
		if (pos >= end)
			return parts;
		// The PPS count is a full byte, unlike the SPS count.
		count = data[pos++] & 0xff;
		for (int i = 0; i < count; i++)
		{
			byte[] nal = readParameterSet(data, pos, end);
			if (nal == null)
				return null;
			parts.getPps().add(nal);
			pos += 2 + nal.length;
		}
		return parts;
	}

	/**
	 * Reads one NAL unit that has a 2-byte length prefix into a new array; null when the prefix or
	 * body would cross end, which makes the caller reject the whole record.
	 */
	private static byte[] readParameterSet(byte[] data, int pos, int end)
	{
		if (pos + 2 > end)
			return null;
		int nalLen = BufferUtils.byteArrayToInt(data, pos, 2);
		if (pos + 2 + nalLen > end)
			return null;
		byte[] nal = new byte[nalLen];
		System.arraycopy(data, pos + 2, nal, 0, nalLen);
		return nal;
	}

	// Smooth Streaming CodecPrivateData: each SPS then each PPS behind a 00 00 00 01 start code
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts parts)
	{
		// Sizes the output exactly first: each unit costs 4 start code bytes plus its length;
		// parts with no units give an empty array.
		int size = 0;
		for (byte[] nal : parts.getSps())
			size += STARTCODE.length + nal.length;
		for (byte[] nal : parts.getPps())
			size += STARTCODE.length + nal.length;
		byte[] ret = new byte[size];
		int pos = 0;
		// SPS units go before PPS units; each call returns the position after what it wrote.
		pos = putStartCodeNALs(parts.getSps(), ret, pos);
		pos = putStartCodeNALs(parts.getPps(), ret, pos);
		return ret;
	}

	/**
	 * buf must have room from pos for every unit and its start code, as sized by the caller.
	 */
	private static int putStartCodeNALs(List<byte[]> nals, byte[] buf, int pos)
	{
		for (byte[] nal : nals)
		{
			System.arraycopy(STARTCODE, 0, buf, pos, STARTCODE.length);
			pos += STARTCODE.length;
			System.arraycopy(nal, 0, buf, pos, nal.length);
			pos += nal.length;
		}
		return pos;
	}

	// turns a length-prefixed H.264 sample into start code delimited NAL units (the sample bytes are referenced,
	// not copied); a key frame (frameType 1) gets the SPS and PPS of parts in front
	public static RTPPacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] buf, int offset, int len, int frameType, H264CodecConfigParts parts)
	{
		RTPPacketFragmentList ret = new RTPPacketFragmentList();
		// Without parts a 4-byte length field is assumed.
		int lengthSize = parts == null ? 4 : parts.getNalLengthSize();
		if (frameType == 1 && parts != null)
		{
			byte[] config = configPartsToSmoothPrivateData(parts);
			// Parts with no parameter sets add nothing instead of an empty fragment.
			if (config.length > 0)
				ret.addPacketFragment(new RTPPacketFragment(config, 0, config.length));
		}
		int pos = offset;
		int end = offset + len;
		// Parsing stops when fewer than lengthSize bytes remain; those trailing bytes are dropped.
		while (pos + lengthSize <= end)
		{
			int nalLen = BufferUtils.byteArrayToInt(buf, pos, lengthSize);
			pos += lengthSize;
			// A zero or negative length, or one that runs past end, ends parsing; units already
			// added are kept.
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			ret.addPacketFragment(new RTPPacketFragment(STARTCODE, 0, STARTCODE.length));
			ret.addPacketFragment(new RTPPacketFragment(buf, pos, nalLen));
			pos += nalLen;
		}
		return ret;
	}

	/**
	 * Names types 1 to 12; any other value gets unknown[n].
	 */
	public static String nalUnitTypeToStr(int nalUnitType)
	{
		switch (nalUnitType)
		{
		case 1:
			return "coded slice";
		case 2:
			return "data partition A";
		case 3:
			return "data partition B";
		case 4:
			return "data partition C";
		case 5:
			return "IDR slice";
		case 6:
			return "SEI";
		case 7:
			return "SPS";
		case 8:
			return "PPS";
		case 9:
			return "access unit delimiter";
		case 10:
			return "end of sequence";
		case 11:
			return "end of stream";
		case 12:
			return "filler";
		}
		return "unknown[" + nalUnitType + "]";
	}

	/**
	 * Used by H264CodecConfigInfo.toString; profiles other than these seven show as Unknown[n].
	 */
	public static String profileToString(int profileIDC)
	{
		switch (profileIDC)
		{
		case 66:
			return "Baseline";
		case 77:
			return "Main";
		case 88:
			return "Extended";
		case 100:
			return "High";
		case 110:
			return "High 10";
		case 122:
			return "High 4:2:2";
		case 244:
			return "High 4:4:4";
		}
		return "Unknown[" + profileIDC + "]";
	}
}
