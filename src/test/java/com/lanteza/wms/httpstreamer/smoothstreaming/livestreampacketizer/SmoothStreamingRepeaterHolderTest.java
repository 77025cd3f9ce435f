/*
 * Checks that SmoothStreamingRepeaterHolder messages come back unchanged after serialize and
 * deserialize. roundTrip joins the serialized header and data into one array, as message() does,
 * and parses that array back. The tests build three holders: a media-packet holder, a
 * fragment-header holder carrying video and audio info, and an end-of-fragment holder. They then
 * compare fields and payload bytes.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.Arrays;

import org.junit.Test;

public class SmoothStreamingRepeaterHolderTest
{
	/** The message an edge gets: the serialized header followed by the data. */
	static byte[] message(SmoothStreamingRepeaterHolderSerialized s)
	{
		// Holders without a payload have null data. dlen is forced to 0 in that case, so the
		// message is the header alone and the second copy is skipped.
		int dlen = s.getData() == null ? 0 : s.getDlen();
		byte[] msg = new byte[s.getHlen() + dlen];
		System.arraycopy(s.getHeader(), s.getHoffset(), msg, 0, s.getHlen());
		if (dlen > 0)
			System.arraycopy(s.getData(), s.getDoffset(), msg, s.getHlen(), dlen);
		return msg;
	}

	static SmoothStreamingRepeaterHolder roundTrip(SmoothStreamingRepeaterHolder holder)
	{
		byte[] msg = message(holder.serialize());
		// deserialize is given the whole array from offset 0, so the header must come first and
		// nothing may follow the data.
		return SmoothStreamingRepeaterHolder.deserialize(msg, 0, msg.length);
	}

	/** A video sample of a fragment as the packet handler keeps it: NAL length prefix + NAL, in two fragments. */
	static SmoothStreamingRepeaterHolder mediaPacketHolder(byte[] nal)
	{
		SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
		packet.setTimecode(20000000L);
		packet.setFrameType(1);
		packet.setType(9);
		// The length prefix sets only its last byte, so it is correct only for NAL units of up to
		// 255 bytes. nal(200) gives 0, 0, 0, (byte)200.
		packet.getFragmentList().addPacketFragment(new RTPPacketFragment(new byte[] {0, 0, 0, (byte)nal.length}, 0, 4));
		packet.getFragmentList().addPacketFragment(new RTPPacketFragment(nal, 0, nal.length));

		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setType(9);
		holder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET);
		holder.setSequence(11);
		holder.setFragmentId(3);
		holder.setStartTime(20000000L);
		holder.setMediaPacket(packet);
		return holder;
	}

	static byte[] nal(int size)
	{
		byte[] nal = new byte[size];
		// 0x65 is an H.264 NAL header of type 5 (0x65 & 0x1f). The remaining bytes follow i * 7,
		// wrapping past 255, so a shifted or dropped byte shows in the comparison.
		nal[0] = 0x65;
		for (int i = 1; i < size; i++)
			nal[i] = (byte)(i * 7);
		return nal;
	}

	static byte[] concat(SmoothStreamingMediaPacket packet)
	{
		// The fragment list's size() is used as the total byte count of all fragments, and the
		// loop fills exactly that many bytes.
		byte[] bytes = new byte[packet.getFragmentList().size()];
		int pos = 0;
		for (RTPPacketFragment fragment : packet.getFragmentList().getFragments())
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), bytes, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return bytes;
	}

	@Test
	public void mediaPacketSurvivesSerializeDeserialize()
	{
		SmoothStreamingRepeaterHolder holder = mediaPacketHolder(nal(200));
		SmoothStreamingRepeaterHolder copy = roundTrip(holder);

		assertEquals(9, copy.getType());
		assertEquals(SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET, copy.getRepeaterType());
		assertEquals(11L, copy.getSequence());
		assertEquals(3L, copy.getFragmentId());
		assertEquals(20000000L, copy.getStartTime());
		// For this start time of 20,000,000 the holder's timecode must be 2000, a factor of 10000,
		// while the media packet keeps the full 20,000,000.
		assertEquals(2000L, copy.getTimecode());
		SmoothStreamingMediaPacket packet = copy.getMediaPacket();
		assertEquals(20000000L, packet.getTimecode());
		assertEquals(1, packet.getFrameType());
		assertEquals(9, packet.getType());
		// Comparing the joined bytes keeps the check independent of how the copy divides the
		// payload into fragments.
		assertArrayEquals(concat(holder.getMediaPacket()), concat(packet));
	}

	@Test
	public void fragmentHeaderAndEndSurviveSerializeDeserialize()
	{
		SmoothStreamingMediaInfoVideo video = new SmoothStreamingMediaInfoVideo();
		video.setVideoBitrate(350000);
		video.setVideoWidth(160);
		video.setVideoHeight(90);
		video.setVideoFourCC("H264");
		video.setVideoCodecPrivateData(new byte[] {0, 0, 0, 1, 0x67, 0x42, (byte)0xc0, 0x0d, 0, 0, 0, 1, 0x68, (byte)0xce});
		SmoothStreamingMediaInfoAudio audio = new SmoothStreamingMediaInfoAudio();
		audio.setAudioBitrate(64000);
		audio.setAudioSamplingRate(44100);
		audio.setAudioChannels(2);
		audio.setAudioFourCC("AACL");
		byte[] moof = {0, 0, 0, 16, 'm', 'o', 'o', 'f', 0, 0, 0, 8, 'm', 'f', 'h', 'd'};
		SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
		fragmentHeader.setHeaderData(new RTPPacketFragment(moof, 0, moof.length));

		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setType(9);
		holder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER);
		holder.setSequence(12);
		holder.setFragmentId(3);
		holder.setStartTime(20000000L);
		holder.setMediaInfoVideo(video);
		holder.setMediaInfoAudio(audio);
		holder.setFragmentHeader(fragmentHeader);
		SmoothStreamingRepeaterHolder copy = roundTrip(holder);

		assertEquals(SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER, copy.getRepeaterType());
		assertEquals(12L, copy.getSequence());
		// The media info objects are compared through their own serialize() output, which covers
		// every field they write without listing each one here.
		assertArrayEquals(video.serialize(), copy.getMediaInfoVideo().serialize());
		assertArrayEquals(audio.serialize(), copy.getMediaInfoAudio().serialize());
		RTPPacketFragment header = copy.getFragmentHeader().getHeaderData();
		assertArrayEquals(moof, Arrays.copyOfRange(header.getBuffer(), header.getOffset(), header.getOffset() + header.getLen()));

		// An end-of-fragment holder sets no media packet, fragment header or info. Only its start
		// and end times are checked after the round trip.
		SmoothStreamingRepeaterHolder end = new SmoothStreamingRepeaterHolder();
		end.setType(9);
		end.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT);
		end.setStartTime(20000000L);
		end.setEndTime(40000000L);
		SmoothStreamingRepeaterHolder endCopy = roundTrip(end);
		assertEquals(20000000L, endCopy.getStartTime());
		assertEquals(40000000L, endCopy.getEndTime());
	}
}
