/*
 * Round-trips repeater holders through serialize and deserialize the way an edge receives them.
 * message() joins the serialized header and data into one array, and deserialize reads that array
 * back from offset 0. The cases are a TS chunk held inside a padded buffer; start, video codec
 * info and message holders; a start holder with encryption bytes; and a length cut 3 bytes short,
 * which gives a holder with repeater type 0 and sequence 0.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.Arrays;

import org.junit.Test;

public class CupertinoRepeaterHolderTest
{
	/** The message an edge gets: the serialized header followed by the data. */
	private static byte[] message(CupertinoRepeaterHolderSerialized chs)
	{
		// The array is header length plus data length, so a holder with no data part still gives a
		// whole message made of its header.
		byte[] msg = new byte[chs.getHlen() + chs.getDlen()];
		System.arraycopy(chs.getHeader(), chs.getHoffset(), msg, 0, chs.getHlen());
		// With a zero data length this copy is skipped, so getData() is not read for holders that
		// carry no data.
		if (chs.getDlen() > 0)
			System.arraycopy(chs.getData(), chs.getDoffset(), msg, chs.getHlen(), chs.getDlen());
		return msg;
	}

	/** Two MPEG-TS packets of a chunk: PAT then a PES start on PID 0x100 (payload 0xAB...). */
	private static byte[] tsBlock()
	{
		// Two 188-byte transport packets, 376 bytes, pre-filled so that every byte past the two
		// headers has a known value.
		byte[] block = new byte[2 * 188];
		Arrays.fill(block, (byte)0xff);
		byte[] pat = {0x47, 0x40, 0x00, 0x10, 0x00, 0x00, (byte)0xb0, 0x0d, 0x00, 0x01, (byte)0xc1, 0x00, 0x00, 0x00, 0x01, (byte)0xf0, 0x00};
		System.arraycopy(pat, 0, block, 0, pat.length);
		byte[] pes = {0x47, 0x41, 0x00, 0x11, 0x00, 0x00, 0x01, (byte)0xe0, 0x00, 0x00, (byte)0x80, (byte)0x80, 0x05, 0x21, 0x00, 0x07, (byte)0xd8, 0x61};
		System.arraycopy(pes, 0, block, 188, pes.length);
		// The rest of the second packet, from 188 + 18 = 206 up to 376, becomes payload 0xab; the
		// 17-byte PAT packet keeps its 0xff tail.
		Arrays.fill(block, 188 + pes.length, 376, (byte)0xab);
		return block;
	}

	@Test
	public void tsChunkSurvivesSerializeDeserialize()
	{
		byte[] block = tsBlock();
		// Placing the block at offset 7 inside a buffer 10 bytes longer checks that serialize
		// takes only the offset..offset+len slice and not the whole array.
		byte[] padded = new byte[block.length + 10];
		System.arraycopy(block, 0, padded, 7, block.length);
		// Type 9, codec 7, offset 7, the block length, timecode 4000 and the 90 kHz timecode 4000
		// * 90 = 360000, all asserted again on the copy below.
		CupertinoTSHolder ts = new CupertinoTSHolder(9, 7, padded, 7, block.length, 4000L, 360000L);
		ts.setKey(true);
		ts.setDuration(2000);
		// Sequence 42 and chunk id 3 wrap the TS holder and must come back unchanged from
		// deserialize.
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(42L, 3, ts);

		CupertinoRepeaterHolderSerialized chs = holder.serialize();
		// Type and timecode can be read from the serialized form itself, before any bytes are
		// turned back into a holder.
		assertEquals(9, chs.getType());
		assertEquals(4000L, chs.getTimecode());
		byte[] msg = message(chs);

		CupertinoRepeaterHolder copy = CupertinoRepeaterHolder.deserialize(msg, 0, msg.length);
		assertNotNull(copy);
		assertEquals(CupertinoRepeaterHolder.REPEATER_TS, copy.getRepeaterType());
		assertEquals(42L, copy.getSequence());
		assertEquals(3, copy.getChunkId());
		assertEquals(4000L, copy.getTimecode());
		CupertinoTSHolder tsCopy = copy.getHolder();
		assertEquals(9, tsCopy.getType());
		assertEquals(7, tsCopy.getCodec());
		assertEquals(360000L, tsCopy.getTimecode90());
		assertEquals(4000L, tsCopy.getTimecode());
		assertEquals(2000, tsCopy.getDuration());
		assertTrue(tsCopy.isKey());
		// The copy's bytes are compared through its own offset and length, so the check holds
		// wherever the block sits in the returned array.
		assertArrayEquals(block, Arrays.copyOfRange(tsCopy.getBlock(), tsCopy.getOffset(), tsCopy.getOffset() + tsCopy.getLen()));
	}

	@Test
	public void startCodecInfoAndMessageSurviveSerializeDeserialize()
	{
		// Start holder: sequence 7, chunk 5, stream mode 2, video codec 7, audio codec 10, an
		// encryption URL, timecode 12000 and no encryption bytes.
		CupertinoRepeaterHolder start = new CupertinoRepeaterHolder(7L, 5, 2, 7, 10, "key.m3u8key", 12000L, null);
		CupertinoRepeaterHolder startCopy = roundTrip(start);
		assertEquals(CupertinoRepeaterHolder.REPEATER_START, startCopy.getRepeaterType());
		assertEquals(7L, startCopy.getSequence());
		assertEquals(5, startCopy.getChunkId());
		assertEquals(2, startCopy.getStreamMode());
		assertEquals(7, startCopy.getVideoCodec());
		assertEquals(10, startCopy.getAudioCodec());
		assertEquals("key.m3u8key", startCopy.getEncUrl());
		assertEquals(12000L, startCopy.getTimecode());

		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setCodecId(7);
		video.setCodecConfig(new byte[] {0x01, 0x42, (byte)0xc0, 0x0d, (byte)0xff, (byte)0xe1, 0x00, 0x04, 0x67, 0x42, (byte)0xc0, 0x0d, 0x01, 0x00, 0x02, 0x68, (byte)0xce});
		video.setVideoWidth(160);
		video.setVideoHeight(90);
		video.setVideoProfile(66);
		video.setVideoLevel(13);
		CupertinoRepeaterHolder codec = new CupertinoRepeaterHolder();
		codec.setRepeaterType(CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO);
		codec.setCodecInfoVideo(video);
		// The comparison uses equals, so the codec id, config bytes, size, profile and level set
		// above must all survive the trip.
		assertTrue(video.equals(roundTrip(codec).getCodecInfoVideo()));

		assertEquals("switchStream", roundTrip(CupertinoRepeaterHolder.createRepeaterMessage("switchStream")).getRepeaterMessage());
	}

	@Test
	public void startEncRepeaterBytesSurviveSerializeDeserialize()
	{
		byte[] encRepeaterBytes = {0x11, 0x22, 0x33, (byte)0x99};
		// The same kind of start holder, now with a four-byte array that must come back byte for
		// byte next to the URL.
		CupertinoRepeaterHolder copy = roundTrip(new CupertinoRepeaterHolder(8L, 6, 1, 7, 10, "key.m3u8key", 13000L, encRepeaterBytes));
		assertArrayEquals(encRepeaterBytes, copy.getEncRepeaterBytes());
		assertEquals("key.m3u8key", copy.getEncUrl());
	}

	@Test
	public void badHeaderSizeGivesEmptyHolder()
	{
		byte[] msg = message(new CupertinoRepeaterHolder(9L, 1, 500L).serialize());
		// Cutting 3 bytes off the length makes the bytes disagree with the header size;
		// deserialize still returns a holder, but with repeater type 0 and sequence 0.
		CupertinoRepeaterHolder copy = CupertinoRepeaterHolder.deserialize(msg, 0, msg.length - 3);
		assertEquals(0, copy.getRepeaterType());
		assertEquals(0L, copy.getSequence());
	}

	/**
	 * Serializes, joins header and data with message(), and deserializes the whole array from
	 * offset 0.
	 */
	private static CupertinoRepeaterHolder roundTrip(CupertinoRepeaterHolder holder)
	{
		byte[] msg = message(holder.serialize());
		return CupertinoRepeaterHolder.deserialize(msg, 0, msg.length);
	}
}
