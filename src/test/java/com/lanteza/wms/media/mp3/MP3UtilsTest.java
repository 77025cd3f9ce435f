/*
 * Decodes one MPEG audio frame header with the buffered decoder's syncHeader and decodeHeader, and
 * checks its rate, samples per frame and mode. It then checks the WAVEFORMATEX bytes MP3Utils
 * derives from the same four bytes, and that invalid headers are refused.
 */
package com.lanteza.wms.media.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.junit.Test;

public class MP3UtilsTest
{
	// FF FB 90 64: MPEG-1 layer 3, 128 kbit/s, 44100 Hz, no padding, joint stereo
	@Test
	public void decodesFrameHeaderAndWaveFormat()
	{
		byte[] header = {(byte)0xFF, (byte)0xFB, (byte)0x90, (byte)0x64};
		MP3HeaderData headerData = new MP3HeaderData();
		// syncHeader returns the header as a code, which decodeHeader needs; it returns 0 when the
		// bytes are not a frame header.
		int code = MP3BufferedDecoder.syncHeader((byte)0, header, headerData);
		MP3BufferedDecoder.decodeHeader(code, 0, headerData);
		assertEquals(44100, MP3BufferedDecoder.frequency(headerData));
		assertEquals(1152, MP3BufferedDecoder.samples_per_frame(headerData));
		assertEquals(1, headerData.h_mode);

		byte[] waveFormat = MP3Utils.mp3FrameToWaveFormatEX(header);
		// The fields are little-endian: byte 0 is the low byte of the format tag and byte 2 is the
		// low byte of the channel count.
		assertEquals(0x55, waveFormat[0]);
		assertEquals(2, waveFormat[2]);
		// nBlockSize: 144 * 128000 / 44100 = 417 bytes
		assertEquals(417, (waveFormat[24] & 0xff) | (waveFormat[25] & 0xff) << 8);

		// bad sync or reserved sample rate: not a header
		assertEquals(0, MP3BufferedDecoder.syncHeader((byte)0, new byte[] {(byte)0xFF, 0x0B, (byte)0x90, 0x64}, headerData));
		// In 0x9C the two sample-rate bits are 11, the reserved value, so no wave format is built
		// and null comes back.
		assertNull(MP3Utils.mp3FrameToWaveFormatEX(new byte[] {(byte)0xFF, (byte)0xFB, (byte)0x9C, 0x64}));
	}
}
