/*
 * Builds live fragment output directly from test packets. packet() makes AMF packets, fragment()
 * turns video packets into a pending fragment timed in 100 ns units, and write() calls the
 * SmoothStreamingFragmentWriter steps in moof, traf, mdat order to make the header before
 * appending the samples. The tests read the bytes back through bytes() and find(). They check the
 * codec config the handler takes from packets, the fragment layout, and how
 * SmoothStreamingFragments stores, looks up and trims fragments by start time.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// The live packetizer refuses (no licence), so its handler cannot be bound to one: these tests feed what is reachable
// behind the check, the handler's codec config packets, the fragment writer and the fragment store.
public class SmoothStreamingLiveFragmentTest
{
	static final String AVCC = "014d400affe10017674d400aeca146fc980880000003008000000a078912cb01000568ef825c80";

	static AMFPacket packet(int type, long timecode, byte[] data)
	{
		// The packet's data array is made at data.length and then filled by copy; the absolute
		// timecode is the millisecond time that fragment() passes in.
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		System.arraycopy(data, 0, packet.getData(), 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	public void handlerTakesVideoAndAudioCodecConfigFromPackets()
	{
		SmoothStreamingPacketHandler handler = new SmoothStreamingPacketHandler();

		byte[] avcc = BufferUtils.decodeHexString(AVCC);
		// Five bytes come before the config, with byte 0 set and the rest left 0, the same 5-byte
		// offset that fragment() uses for the body.
		byte[] video = new byte[5 + avcc.length];
		video[0] = 0x17;
		System.arraycopy(avcc, 0, video, 5, avcc.length);
		handler.handlePacket(0, null, packet(9, 0, video));

		handler.handlePacket(0, null, packet(8, 0, new byte[]{(byte)0xae, 0, 0x13, (byte)0x88}));

		assertEquals(160, handler.mediaInfoVideo.getVideoWidth());
		assertEquals(90, handler.mediaInfoVideo.getVideoHeight());
		assertEquals("H264", handler.mediaInfoVideo.getVideoFourCC());
		assertEquals("00000001674D400AECA146FC980880000003008000000A078912CB0000000168EF825C80", BufferUtils.encodeHexString(handler.mediaInfoVideo.getVideoCodecPrivateData()));
		assertEquals(22050, handler.mediaInfoAudio.getAudioSamplingRate());
		assertEquals(1, handler.mediaInfoAudio.getAudioChannels());
		assertEquals("AACL", handler.mediaInfoAudio.getAudioFourCC());
	}

	// the video frames of a fragment as the handler makes them from FLV video packets: H.264 body after 5 bytes,
	// times and composition offsets in 100 ns units
	static SmoothStreamingPendingFragment fragment(long startMillis, int frameCount)
	{
		SmoothStreamingPendingFragment fragment = new SmoothStreamingPendingFragment();
		// Milliseconds times 10000 give 100 ns units, so a start of 300 ms becomes 3000000.
		fragment.startTime = startMillis * 10000;
		for (int i = 0; i < frameCount; i++)
		{
			// Byte 0 marks the first frame apart from the rest, bytes 2..4 hold 0, 0, 40, and
			// bytes 5..10 (0, 0, 0, 2, 0x65, i) are what lands in mdat.
			byte[] data = new byte[]{(byte)(i == 0 ? 0x17 : 0x27), 1, 0, 0, 40, 0, 0, 0, 2, 0x65, (byte)i};
			AMFPacket packet = packet(9, startMillis + i * 100, data);
			SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
			mediaPacket.setType(9);
			mediaPacket.setTimecode(packet.getAbsTimecode() * 10000);
			// The three bytes at 2..4 read as 40, so CTTS is 40 * 10000 = 400000, the trun
			// composition offset checked later.
			mediaPacket.setCTTS(BufferUtils.byteArrayToInt(packet.getData(), 2, 3) * 10000);
			mediaPacket.setFrameType(i == 0 ? 1 : 2);
			// Only the bytes from offset 5 on become the sample, so each sample is 11 - 5 = 6
			// bytes.
			mediaPacket.getFragmentList().addPacketFragment(new RTPPacketFragment(packet.getData(), 5, packet.getSize() - 5));
			fragment.frames.add(mediaPacket);
			fragment.size += mediaPacket.getSize();
		}
		// 100 ms per frame in 100 ns units: 2 frames give 2000000, the look-ahead duration checked
		// in the uuid box.
		fragment.duration = frameCount * 100 * 10000L;
		return fragment;
	}

	// header (moof + mdat header) and samples of a fragment, written as the live handler and packetizer do
	static SmoothStreamingFragment write(SmoothStreamingPendingFragment fragment, SmoothStreamingPendingFragment next)
	{
		SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
		SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
		media.packets = fragment.frames;
		// The next fragment supplies lastTimecode and the read-ahead start and duration that the
		// uuid box carries.
		media.lastTimecode = next.startTime;
		media.timescale = 1;
		media.readAheadStartTimes = new long[]{next.startTime};
		media.readAheadDurations = new long[]{next.duration};

		// The buffer is sized by getFragmentSize for the header alone; the assert after the last
		// write checks that the writes filled it exactly.
		byte[] buffer = new byte[SmoothStreamingFragmentWriter.getFragmentSize(media, false)];
		int offset = SmoothStreamingFragmentWriter.writeStartMOOF(buffer, 0, context);
		offset = SmoothStreamingFragmentWriter.writeAtomMFHD(buffer, offset, context, media);
		offset = SmoothStreamingFragmentWriter.writeStartTRAF(buffer, offset, context);
		offset = SmoothStreamingFragmentWriter.writeAtomTFHD(buffer, offset, context, media);
		offset = SmoothStreamingFragmentWriter.writeAtomTRUN(buffer, offset, context, media);
		offset = SmoothStreamingFragmentWriter.writeAtomSDTP(buffer, offset, context, media);
		offset = SmoothStreamingFragmentWriter.writeAtomUUID(buffer, offset, context, media);
		offset = SmoothStreamingFragmentWriter.writeStopTRAF(buffer, offset, context);
		offset = SmoothStreamingFragmentWriter.writeStopMOOF(buffer, offset, context);
		offset = SmoothStreamingFragmentWriter.writeStartMDAT(buffer, offset, context);
		// writeStopMDAT is given the media size so the mdat size counts the samples that are
		// appended after this buffer.
		offset = SmoothStreamingFragmentWriter.writeStopMDAT(buffer, offset, context, SmoothStreamingFragmentWriter.getMediaSize(media));
		assertEquals(buffer.length, offset);

		SmoothStreamingFragment cf = new SmoothStreamingFragment();
		cf.setStartTimecode(fragment.startTime);
		cf.setStopTimecode(fragment.startTime + fragment.duration);
		// The header buffer goes first and each frame's fragment list after it, so the samples
		// follow the 8-byte mdat header.
		cf.getFragmentList().addPacketFragment(new RTPPacketFragment(buffer, 0, buffer.length));
		for (SmoothStreamingMediaPacket packet : fragment.frames)
			cf.getFragmentList().addPacketFragments(packet.getFragmentList());
		return cf;
	}

	static byte[] bytes(RTPPacketFragmentList list)
	{
		// list.size() serves as the total byte count of all fragments in the list.
		byte[] ret = new byte[list.size()];
		int pos = 0;
		for (RTPPacketFragment f : list.getFragments())
		{
			System.arraycopy(f.getBuffer(), f.getOffset(), ret, pos, f.getLen());
			pos += f.getLen();
		}
		return ret;
	}

	static int find(byte[] buf, int from, String type)
	{
		// Scans for the 4-letter box type and returns the position 4 bytes before it, where that
		// box's size starts, or -1 when the type is not found.
		for (int i = from; i + 4 <= buf.length; i++)
		{
			if (buf[i] == type.charAt(0) && buf[i + 1] == type.charAt(1) && buf[i + 2] == type.charAt(2) && buf[i + 3] == type.charAt(3))
				return i - 4;
		}
		return -1;
	}

	@Test
	public void fragmentIsMoofThenMdatWithTheSamples()
	{
		SmoothStreamingPendingFragment first = fragment(0, 3);
		SmoothStreamingPendingFragment second = fragment(300, 2);
		byte[] buf = bytes(write(first, second).getFragmentList());

		int moofSize = BufferUtils.byteArrayToInt(buf, 0, 4);
		assertEquals("moof", new String(buf, 4, 4));
		assertEquals("mdat", new String(buf, moofSize + 4, 4));
		assertEquals(buf.length - moofSize, BufferUtils.byteArrayToInt(buf, moofSize, 4));
		// The mdat body is the three 6-byte samples in order, with index 0, 1 and 2 in their last
		// byte.
		assertArrayEquals(new byte[]{0, 0, 0, 2, 0x65, 0, 0, 0, 0, 2, 0x65, 1, 0, 0, 0, 2, 0x65, 2}, java.util.Arrays.copyOfRange(buf, moofSize + 8, buf.length));

		// trun: 3 samples of 0.1 s, 6 bytes each, composition offset 40 ms
		int trun = find(buf, 0, "trun");
		// The sample count sits 12 bytes into trun, and each sample then takes 12 bytes: duration,
		// size and composition offset.
		assertEquals(3, BufferUtils.byteArrayToInt(buf, trun + 12, 4));
		for (int i = 0; i < 3; i++)
		{
			assertEquals(1000000, BufferUtils.byteArrayToInt(buf, trun + 16 + i * 12, 4));
			assertEquals(6, BufferUtils.byteArrayToInt(buf, trun + 20 + i * 12, 4));
			assertEquals(400000, BufferUtils.byteArrayToInt(buf, trun + 24 + i * 12, 4));
		}
		// sdtp: key frame, then two delta frames
		int sdtp = find(buf, 0, "sdtp");
		assertArrayEquals(new byte[]{0x24, 0x14, 0x14}, java.util.Arrays.copyOfRange(buf, sdtp + 12, sdtp + 15));
		// look-ahead uuid box: start time and duration of the next fragment
		int uuid = find(buf, 0, "uuid");
		// One byte at 28 comes before two 8-byte values: start 300 ms = 3000000 and duration 2
		// frames = 2000000.
		assertEquals(1, buf[uuid + 28]);
		assertEquals(3000000L, BufferUtils.byteArrayToLong(buf, uuid + 29, 8));
		assertEquals(2000000L, BufferUtils.byteArrayToLong(buf, uuid + 37, 8));
	}

	@Test
	public void fragmentsAreFoundByStartTimeWithRisingTimes()
	{
		SmoothStreamingFragments fragments = new SmoothStreamingFragments(9);
		List<SmoothStreamingPendingFragment> pending = new ArrayList<SmoothStreamingPendingFragment>();
		// Four 2 s fragments of 20 frames each, starting at 0, 2, 4 and 6 s; only three are
		// written because each one needs the next for its look-ahead.
		for (int i = 0; i < 4; i++)
			pending.add(fragment(i * 2000, 20));
		for (int i = 0; i < 3; i++)
		{
			SmoothStreamingFragment cf = write(pending.get(i), pending.get(i + 1));
			fragments.addFragment(cf.getStartTimecode(), cf);
		}

		// Here the -1 bounds list all three fragments; each entry holds a start and a stop
		// 20000000 apart.
		List<long[]> times = fragments.getTimeInfo(-1, -1);
		assertEquals(3, times.size());
		for (int i = 0; i < times.size(); i++)
		{
			assertEquals(i * 20000000L, times.get(i)[0]);
			assertEquals(20000000L, times.get(i)[1] - times.get(i)[0]);
		}
		// The duration spans 0 to the last stop: 3 * 20000000 = 60000000.
		assertEquals(60000000L, fragments.getDuration());

		byte[] second = bytes(fragments.getFragmentBytes(20000000L));
		assertEquals("moof", new String(second, 4, 4));
		// a start time off by 0.5 ms: only a lookup with tolerance (milliseconds) finds the fragment
		assertNull(fragments.getFragmentBytes(20005000L));
		assertArrayEquals(second, bytes(fragments.getFragmentBytes(20005000L, 1)));
		// 25000000 is 500 ms from the nearest start, beyond the 100 ms tolerance, so nothing is
		// found.
		assertNull(fragments.getFragmentBytes(25000000L, 100));
	}

	@Test
	public void trimKeepsTheBufferTargetDuration()
	{
		SmoothStreamingFragments fragments = new SmoothStreamingFragments(9);
		// Target 4000 ms, with six 2 s fragments starting at 0 through 10 s.
		fragments.setSmoothBufferTargetDuration(4000);
		for (int i = 0; i < 6; i++)
		{
			SmoothStreamingFragment cf = new SmoothStreamingFragment();
			cf.setStartTimecode(i * 20000000L);
			cf.setStopTimecode((i + 1) * 20000000L);
			fragments.addFragment(cf.getStartTimecode(), cf);
		}
		// 4 s back from the last start (10 s): the fragments from the one that reaches 6 s
		fragments.trim(-1);
		// The fragments starting at 4, 6, 8 and 10 s remain, so the size is 4 and the first start
		// is 40000000.
		assertEquals(4, fragments.size());
		assertEquals(40000000L, fragments.getStartStopTimecodes()[0]);
	}
}
