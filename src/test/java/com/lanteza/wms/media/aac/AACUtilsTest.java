/*
 * Decodes a two-byte AAC AudioSpecificConfig into an AACFrame and checks the seven-byte ADTS
 * header that writeADTSHeader builds from it.
 */
package com.lanteza.wms.media.aac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AACUtilsTest
{
	// AudioSpecificConfig 12 10: AAC LC, 44100 Hz, 2 channels; ADTS header for a 100-byte frame (frame length 107)
	@Test
	public void decodesConfigAndWritesADTSHeader()
	{
		AACFrame frame = AACUtils.decodeAACCodecConfig(new byte[] {0x12, 0x10}, 0);
		assertEquals(2, frame.getProfileObjectType());
		assertEquals(44100, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
		assertEquals(1024, frame.getSampleCount());

		byte[] header = new byte[7];
		// The 100 passed in is the payload length alone; the header's frame-length field adds its
		// own 7 bytes to it.
		AACUtils.writeADTSHeader(frame, 100, header, 0);
		assertArrayEquals(new byte[] {(byte)0xFF, (byte)0xF1, 0x50, (byte)0x80, 0x0D, 0x7F, (byte)0xFC}, header);
	}
}
