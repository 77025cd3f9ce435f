/*
 * Stands in for javazoom.jl.decoder.buffered.MP3BufferedDecoder of the product's modified JLayer (MP3 decoder
 * library), which is not served anywhere. Only the MPEG audio frame header part is here: finding and
 * decoding the 4-byte header, sample rate and samples per frame. No audio decoding.
 */
package javazoom.jl.decoder.buffered;

public class MP3BufferedDecoder
{
	public static final int MPEG2_LSF = 0;
	public static final int MPEG1 = 1;
	public static final int MPEG25_LSF = 2;

	private static final int[][] FREQUENCIES = {
		{22050, 24000, 16000},	// MPEG 2
		{44100, 48000, 32000},	// MPEG 1
		{11025, 12000, 8000}	// MPEG 2.5
	};

	// kbit/s; [lsf][layer-1][index]
	private static final int[][][] BITRATES = {
		{
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}
		},
		{
			{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
			{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
		}
	};

	// checks the 4 header bytes; returns the header as an int, or 0 when they are not a valid frame header
	// (syncmode 0 = initial sync: any valid header is accepted)
	public static int syncHeader(byte syncmode, byte[] buf, MP3HeaderData headerData)
	{
		if (buf == null || buf.length < 4)
			return 0;
		int header = ((buf[0] & 0xff) << 24) | ((buf[1] & 0xff) << 16) | ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
		if ((header & 0xffe00000) != 0xffe00000)
			return 0;
		if (((header >>> 19) & 3) == 1) // reserved version
			return 0;
		if (((header >>> 17) & 3) == 0) // reserved layer
			return 0;
		if (((header >>> 12) & 0xf) == 0xf) // bad bitrate
			return 0;
		if (((header >>> 10) & 3) == 3) // reserved sample rate
			return 0;
		return header;
	}

	// fills headerData from a header returned by syncHeader (offset: where the header was found, not needed here)
	public static void decodeHeader(int header, int offset, MP3HeaderData headerData)
	{
		int versionBits = (header >>> 19) & 3;
		if (versionBits == 0)
			headerData.h_version = MPEG25_LSF;
		else if (versionBits == 3)
			headerData.h_version = MPEG1;
		else
			headerData.h_version = MPEG2_LSF;
		headerData.h_layer = 4 - ((header >>> 17) & 3);
		headerData.h_protection_bit = (header >>> 16) & 1;
		headerData.h_bitrate_index = (header >>> 12) & 0xf;
		headerData.h_sample_frequency = (header >>> 10) & 3;
		headerData.h_padding_bit = (header >>> 9) & 1;
		headerData.h_mode = (header >>> 6) & 3;
		headerData.h_mode_extension = (header >>> 4) & 3;
	}

	public static int frequency(MP3HeaderData headerData)
	{
		return FREQUENCIES[headerData.h_version][headerData.h_sample_frequency];
	}

	public static int samples_per_frame(MP3HeaderData headerData)
	{
		if (headerData.h_layer == 1)
			return 384;
		if (headerData.h_layer == 3 && headerData.h_version != MPEG1)
			return 576;
		return 1152;
	}

	// bits per second
	public static int bitrate(MP3HeaderData headerData)
	{
		int lsf = headerData.h_version == MPEG1 ? 1 : 0;
		return BITRATES[lsf][headerData.h_layer - 1][headerData.h_bitrate_index] * 1000;
	}

	// frame length in bytes, header included
	public static int framesize(MP3HeaderData headerData)
	{
		int bitrate = bitrate(headerData);
		int freq = frequency(headerData);
		if (headerData.h_layer == 1)
			return ((12 * bitrate) / freq + headerData.h_padding_bit) * 4;
		return (samples_per_frame(headerData) / 8 * bitrate) / freq + headerData.h_padding_bit;
	}
}
