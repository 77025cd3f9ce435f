package com.lanteza.wms.media.mp3;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	// MPEGLAYER3WAVEFORMAT (little endian) from the 4 bytes of an MP3 frame header; null if they are not a header
	public static byte[] mp3FrameToWaveFormatEX(byte[] frame)
	{
		MP3HeaderData headerData = new MP3HeaderData();
		int header = MP3BufferedDecoder.syncHeader((byte)0, frame, headerData);
		if (header == 0)
			return null;
		MP3BufferedDecoder.decodeHeader(header, 0, headerData);

		int channels = headerData.h_mode == 3 ? 1 : 2;
		int sampleRate = MP3BufferedDecoder.frequency(headerData);
		int bitrate = MP3BufferedDecoder.bitrate(headerData);

		byte[] ret = new byte[30];
		putLE(ret, 0, 0x0055, 2);					// wFormatTag: MPEG layer 3
		putLE(ret, 2, channels, 2);					// nChannels
		putLE(ret, 4, sampleRate, 4);				// nSamplesPerSec
		putLE(ret, 8, bitrate / 8, 4);				// nAvgBytesPerSec
		putLE(ret, 12, 1, 2);						// nBlockAlign
		putLE(ret, 14, 0, 2);						// wBitsPerSample
		putLE(ret, 16, 12, 2);						// cbSize
		putLE(ret, 18, 1, 2);						// wID: MPEGLAYER3_ID_MPEG
		putLE(ret, 20, 2, 4);						// fdwFlags: padding off
		putLE(ret, 24, MP3BufferedDecoder.framesize(headerData), 2);	// nBlockSize
		putLE(ret, 26, 1, 2);						// nFramesPerBlock
		putLE(ret, 28, 1393, 2);					// nCodecDelay
		return ret;
	}

	private static void putLE(byte[] buf, int offset, int value, int len)
	{
		for (int i = 0; i < len; i++)
			buf[offset + i] = (byte)((value >> (8 * i)) & 0xff);
	}
}
