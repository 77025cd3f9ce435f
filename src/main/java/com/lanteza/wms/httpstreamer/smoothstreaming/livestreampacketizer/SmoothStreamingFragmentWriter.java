/*
 * Sizes and writes the boxes of one fragment (moof, mfhd, traf, tfhd, trun, sdtp, two kinds of
 * uuid, and mdat) into a caller-supplied byte array. getFragmentSize predicts the total byte count
 * from a SmoothStreamingFragmentWriterMedia, so the array can be allocated before writing. Every
 * writer takes the current write position and returns the position after what it wrote. Each box
 * reserves its 8-byte header first, then back-fills the size and four-character type once the
 * payload length is known. Container boxes keep their payload start on the context's stack, so
 * their start and stop calls must nest.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

public class SmoothStreamingFragmentWriter
{
	/**
	 * Box header: a 4-byte size that counts the header itself, then a 4-byte type, as stopAtom
	 * writes them.
	 */
	public final static int ATOMHEADERSIZE = 8;
	/**
	 * One version byte followed by three flag bytes.
	 */
	public final static int VERSIONFLAGSSIZE = 4;
	public final static int GUIDESIZE = 16;
	
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia media)
	{
		return getFragmentSize(media, true);
	}

	/**
	 * Sum of packet sizes only, which is the mdat payload without its 8-byte header.
	 */
	public static int getMediaSize(SmoothStreamingFragmentWriterMedia media)
	{
		int packetsTotalSize = 0;
		for (SmoothStreamingMediaPacket smoothPacket:media.packets)
			packetsTotalSize += smoothPacket.getSize();
		return packetsTotalSize;		
	}

	/**
	 * Mirrors the writers below byte for byte, so a change to any write method must be matched
	 * here. When doCalculateSize is false, packet bytes are left out but the mdat header is still
	 * counted. Example with writeUUID off, no PlayReady data, 2 packets and 1000 packet bytes: 64
	 * fixed bytes, 24 for trun samples, 14 for sdtp and 1008 for mdat, 1110 in total.
	 */
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia media, boolean doCalculateSize)
	{
		int fragmentSize = 0;
		int packetCount = media.packets.size();
		int packetsTotalSize = 0;
		if (doCalculateSize)
		{
			for (SmoothStreamingMediaPacket smoothPacket:media.packets)
				packetsTotalSize += smoothPacket.getSize();
		}
		
		fragmentSize += ATOMHEADERSIZE;				// moof
		fragmentSize += ATOMHEADERSIZE;				// mfhd
		fragmentSize += VERSIONFLAGSSIZE;			// flags
		fragmentSize += 4;							// sequence no.
		fragmentSize += ATOMHEADERSIZE;				// traf
		fragmentSize += ATOMHEADERSIZE;				// tfhd
		fragmentSize += VERSIONFLAGSSIZE;			// flags
		fragmentSize += 4;							// track id
		fragmentSize += ATOMHEADERSIZE;				// trun
		fragmentSize += VERSIONFLAGSSIZE;			// flags
		fragmentSize += 4;							// number of packets
		int sampleBlockSize = packetCount * (4+4+4);// duration, size, composition time offset
		fragmentSize += sampleBlockSize;
		
		// sdtp: header, version and flags, then one byte per packet.
		fragmentSize += (ATOMHEADERSIZE + VERSIONFLAGSSIZE)+packetCount;	// SDTP
		
		// Read-ahead uuid: header, 16-byte identifier, version and flags, a 1-byte count, then 16
		// bytes per entry; two entries give 8+16+4+1+32 = 61 bytes.
		if (media.writeUUID)
			fragmentSize += (ATOMHEADERSIZE+GUIDESIZE)+VERSIONFLAGSSIZE+1+media.readAheadDurations.length*16;
		if (media.playReadySampleData != null)
		{
			// The key ID is counted as 16 bytes, plus 3 for the algorithm ID and 1 for the IV
			// length, matching writeAtomPlayReadyTrackUUID; the 4 added below is the sample count.
			int totalGuidSize = 0;
			if (media.playReadySampleData.getKeyId() != null)
				totalGuidSize = GUIDESIZE+4;
			fragmentSize += (ATOMHEADERSIZE+GUIDESIZE)+VERSIONFLAGSSIZE+totalGuidSize+4+media.playReadySampleData.getSize();
		}
		
		fragmentSize += ATOMHEADERSIZE+packetsTotalSize;		// mdat size = 8 bytes + packetsTotalSize
		return fragmentSize;
	}
	
	/**
	 * Only skips the header bytes; nothing is written there until a stopAtom call back-fills them.
	 */
	public static int startAtom(byte[] buffer, int ptr, SmoothStreamingFragmentWriterContext context)
	{
		ptr += ATOMHEADERSIZE;
		return ptr;
	}
	
	/**
	 * startLoc is the payload's first byte as returned by startAtom, and ptr is the payload end.
	 * Stepping back over the payload and then 8 more bytes lands on the header; the stored size
	 * adds the 8 back, so a 4-byte payload yields size 12.
	 */
	public static void stopAtom(byte[] buffer, int ptr, SmoothStreamingFragmentWriterContext context, String atomName, int startLoc)
	{
		int atomSize = ptr - startLoc;
		ptr -= (atomSize);
		ptr -= ATOMHEADERSIZE;
		BufferUtils.intToByteArray(atomSize+ATOMHEADERSIZE, buffer, ptr, 4);
		System.arraycopy(atomName.getBytes(), 0, buffer, ptr+4, 4);
	}
	
	/**
	 * Places the header at ptr minus 8 using the given payload size, so here ptr must be the
	 * payload start rather than its end; startLoc is not read.
	 */
	public static void stopAtom(byte[] buffer, int ptr, SmoothStreamingFragmentWriterContext context, String atomName, int startLoc, int atomSize)
	{
		ptr -= ATOMHEADERSIZE;
		BufferUtils.intToByteArray(atomSize+ATOMHEADERSIZE, buffer, ptr, 4);
		System.arraycopy(atomName.getBytes(), 0, buffer, ptr+4, 4);
	}

	/**
	 * Everything written between this call and the matching writeStopMOOF becomes the moof
	 * payload.
	 */
	public static int writeStartMOOF(byte[] buffer, int ptr, SmoothStreamingFragmentWriterContext context)
	{
		ptr = startAtom(buffer, ptr, context);
		context.pushStartLoc(ptr);
		return ptr;
	}
	
	/**
	 * Pops the most recent start location, so every box started after the moof must be stopped
	 * first. ptr comes back unchanged because the header lies before it.
	 */
	public static int writeStopMOOF(byte[] buffer, int ptr, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(buffer, ptr, context, "moof", context.popStartLoc());
		return ptr;
	}
	
	public static int writeStartMDAT(byte[] buffer, int ptr, SmoothStreamingFragmentWriterContext context)
	{
		ptr = startAtom(buffer, ptr, context);
		context.pushStartLoc(ptr);
		return ptr;
	}
	
	public static int writeStopMDAT(byte[] buffer, int ptr, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(buffer, ptr, context, "mdat", context.popStartLoc());
		return ptr;
	}
	
	/**
	 * The pop only keeps the stack balanced; the header position comes from ptr and atomSize
	 * instead.
	 */
	public static int writeStopMDAT(byte[] buffer, int ptr, SmoothStreamingFragmentWriterContext context, int atomSize)
	{
		stopAtom(buffer, ptr, context, "mdat", context.popStartLoc(), atomSize);
		return ptr;
	}

	public static int writeStartTRAF(byte[] buffer, int ptr, SmoothStreamingFragmentWriterContext context)
	{
		ptr = startAtom(buffer, ptr, context);
		context.pushStartLoc(ptr);
		return ptr;
	}

	public static int writeStopTRAF(byte[] buffer, int ptr, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(buffer, ptr, context, "traf", context.popStartLoc());
		return ptr;
	}
	
	/**
	 * Payload is version 0, zero flags and a 4-byte sequence number, giving a 16-byte box. On an
	 * exception the message is printed and the position reached so far is returned, possibly with
	 * the header left unwritten.
	 */
	public static int writeAtomMFHD(byte[] buffer, int ptr, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia mediaData)
	{
		try
		{
			// start location is the first byte after the atom header
			ptr = startAtom(buffer, ptr, context);
			int startLoc = ptr;
			buffer[ptr++] = 0;
			BufferUtils.intToByteArray(0, buffer, ptr, 3);
			ptr += 3;
			BufferUtils.intToByteArray(mediaData.sequenceNumber, buffer, ptr, 4);
			ptr += 4;
			
			stopAtom(buffer, ptr, context, "mfhd", startLoc);
		}
		catch (Exception ex)
		{
			System.out.println("QTWriterUtils.writeAtomMVHD: "+ex.toString());
		}
		
		return ptr;
	}
	
	public static int writeAtomTFHD(byte[] buffer, int ptr, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia mediaData)
	{
		try
		{
			ptr = startAtom(buffer, ptr, context);
			int startLoc = ptr;
			buffer[ptr++] = 0;
			BufferUtils.intToByteArray(0, buffer, ptr, 3);
			ptr += 3;
			BufferUtils.intToByteArray(mediaData.trackId, buffer, ptr, 4);
			ptr += 4;
			stopAtom(buffer, ptr, context, "tfhd", startLoc);
		}
		catch (Exception ex)
		{
			System.out.println("QTWriterUtils.writeAtomMVHD: "+ex.toString());
		}
		
		return ptr;
	}

	public static int writeAtomTRUN(byte[] buffer, int ptr, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia mediaData)
	{
		try
		{
			ptr = startAtom(buffer, ptr, context);
			int startLoc = ptr;
			buffer[ptr++] = 0;
			// Under the standard trun flag bits, 0xb00 declares per-sample duration, size and
			// composition time offset, the three 4-byte fields written per sample below.
			int flags = 0xb00;
			BufferUtils.intToByteArray(flags, buffer, ptr, 3);
			ptr += 3;
			int packetCount = mediaData.packets.size();
			BufferUtils.intToByteArray(packetCount, buffer, ptr, 4);
			ptr += 4;
			
			int trackDuration = 0;
			for (int i = 0; i < packetCount; i++)
			{
				long sample_duration = 0;
				// Each duration is the gap to the next packet's timecode, and the last packet runs
				// to lastTimecode. Both this and the offset are scaled by timescale, so timecodes
				// 100 and 140 with timescale 10000 give 400000.
				if (i == packetCount-1)
					sample_duration = mediaData.lastTimecode-mediaData.packets.get(i).getTimecode();
				else
					sample_duration = mediaData.packets.get(i+1).getTimecode()-mediaData.packets.get(i).getTimecode();
				
				sample_duration *= mediaData.timescale;
				
				int sample_size = mediaData.packets.get(i).getSize();
				long sample_ctts = mediaData.packets.get(i).getCTTS()*mediaData.timescale;
				trackDuration += sample_duration;
				BufferUtils.longToByteArray(sample_duration, buffer, ptr, 4);
				ptr += 4;
				BufferUtils.intToByteArray(sample_size, buffer, ptr, 4);
				ptr += 4;
				BufferUtils.longToByteArray(sample_ctts, buffer, ptr, 4);
				ptr += 4;
			}

			stopAtom(buffer, ptr, context, "trun", startLoc);
		}
		catch (Exception ex)
		{
			System.out.println("QTWriterUtils.writeAtomMVHD: "+ex.toString());
		}
		
		return ptr;
	}
	
	public static int writeAtomSDTP(byte[] buffer, int ptr, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia mediaData)
	{
		try
		{
			ptr = startAtom(buffer, ptr, context);
			int startLoc = ptr;
			buffer[ptr++] = 0;
			BufferUtils.intToByteArray(0, buffer, ptr, 3);
			ptr += 3;
			
			int packetCount = mediaData.packets.size();
			for (int i = 0; i < packetCount; i++)
			{
				// Frame type 1 gets 0x24 and every other type 0x14, one byte per packet in packet
				// order.
				int frameType = mediaData.packets.get(i).getFrameType();
				long sampleDependency = 0x14;
				if (frameType == 1)		// key frame
					sampleDependency = 0x24;
				BufferUtils.longToByteArray(sampleDependency, buffer, ptr, 1);
				ptr++;
			}

			stopAtom(buffer, ptr, context, "sdtp", startLoc);
		}
		catch (Exception ex)
		{
			System.out.println("QTWriterUtils.writeAtomMVHD: "+ex.toString());
		}
		
		return ptr;
	}
	
	/**
	 * mediaData.playReadySampleData must be non-null. Flag 0x01 marks that an algorithm ID, IV
	 * length and key ID follow; 0x02 is added when the data reports subsamples, so both together
	 * give 0x03.
	 */
	public static int writeAtomPlayReadyTrackUUID(byte[] buffer, int ptr, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia mediaData)
	{
		try
		{
			ptr = startAtom(buffer, ptr, context);
			int startLoc = ptr;
			byte[] guidB = BufferUtils.decodeHexString("A2394F525A9B4f14A2446C427C648DF4");
			System.arraycopy(guidB, 0, buffer, ptr, guidB.length);
			ptr += guidB.length;
			buffer[ptr++] = 0;
			
			byte[] keyId = mediaData.playReadySampleData.getKeyId();
			
			int flags = (keyId == null ? 0x00:0x01);
			if (mediaData.playReadySampleData.isSubSamples())
				flags += 0x02;
			
			BufferUtils.intToByteArray(flags, buffer, ptr, 3);
			ptr += 3;
			
			if (keyId != null)
			{
				int algorithmId = mediaData.playReadySampleData.getAlgorithmId();
				int ivLen = mediaData.playReadySampleData.getIvLen();
				BufferUtils.intToByteArray(algorithmId, buffer, ptr, 3);
				ptr += 3;
				BufferUtils.intToByteArray(ivLen, buffer, ptr, 1);
				ptr++;
				System.arraycopy(keyId, 0, buffer, ptr, keyId.length);
				ptr += keyId.length;
			}

			BufferUtils.intToByteArray(mediaData.playReadySampleData.getCount(), buffer, ptr, 4);
			ptr += 4;

			// The entries are copied as they are; for getFragmentSize to match, their total must
			// equal getSize().
			for (RTPPacketFragment packet:mediaData.playReadySampleData.getFragments())
			{
				System.arraycopy(packet.getBuffer(), packet.getOffset(), buffer, ptr, packet.getLen());
				ptr += packet.getLen();
			}

			stopAtom(buffer, ptr, context, "uuid", startLoc);
		}
		catch (Exception ex)
		{
			System.out.println("QTWriterUtils.writeAtomPlayReadyTrackUUID: "+ex.toString());
		}
		
		return ptr;
	}

	/**
	 * Version 1 makes each start time and duration 8 bytes. readAheadStartTimes must hold at least
	 * as many entries as readAheadDurations, and the count goes into a single byte.
	 */
	public static int writeAtomUUID(byte[] buffer, int ptr, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia mediaData)
	{
		try
		{
			ptr = startAtom(buffer, ptr, context);
			int startLoc = ptr;
			byte[] guidB = BufferUtils.decodeHexString("d4807ef2ca3946958e5426cb9e46a79f");
			System.arraycopy(guidB, 0, buffer, ptr, guidB.length);
			ptr += guidB.length;
			buffer[ptr++] = 1;
			BufferUtils.intToByteArray(0, buffer, ptr, 3);
			ptr += 3;
			int len = mediaData.readAheadDurations.length;
			BufferUtils.intToByteArray(len, buffer, ptr, 1);
			ptr++;

			for (int i = 0; i < len; i++)
			{
				BufferUtils.longToByteArray(mediaData.readAheadStartTimes[i], buffer, ptr, 8);
				ptr += 8;
				BufferUtils.longToByteArray(mediaData.readAheadDurations[i], buffer, ptr, 8);
				ptr += 8;
			}

			stopAtom(buffer, ptr, context, "uuid", startLoc);
		}
		catch (Exception ex)
		{
			System.out.println("QTWriterUtils.writeAtomUUID: "+ex.toString());
		}
		
		return ptr;
	}

}
