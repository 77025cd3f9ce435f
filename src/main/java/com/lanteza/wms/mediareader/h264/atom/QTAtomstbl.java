/*
 * Parses one track's sample table into parallel arrays indexed by 0-based sample number, plus the
 * list of sample descriptions. The constructor reads stsz before the other tables, because its
 * sampleCount sizes every other array and its sizes are added up inside each chunk. stts fills
 * decode times, ctts composition offsets, stss sync samples, and stco/co64 with stsc place each
 * sample in the file. The three description lists get one element per stsd entry, so they stay
 * aligned by index. Getters index the arrays directly.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// sample table of a track: the sample descriptions (stsd) and, per sample, its file offset, size, decode time,
// composition offset and description index, worked out from stts, ctts, stss, stsc, stsz and stco/co64
public class QTAtomstbl
{
	protected List<String> descTypes = new ArrayList<String>();
	protected List<AVCCData> descConfigs = new ArrayList<AVCCData>();
	protected List<Integer> descObjectTypes = new ArrayList<Integer>();
	/**
	 * Width, height and channel count come only from the first description entry.
	 */
	protected int frameWidth = 0;
	protected int frameHeight = 0;
	protected int audioChannels = 0;

	protected int sampleCount = 0;
	protected long[] sampleOffsets = new long[0];
	protected int[] sampleSizes = new int[0];
	protected long[] sampleTimes = new long[0];
	protected int[] sampleCTTS = null;
	/**
	 * 0-based index into the description lists, from stsc's 1-based description index.
	 */
	protected int[] sampleDescs = new int[0];
	// 0-based numbers of the sync samples; null when there is no stss (every sample is a sync sample)
	protected int[] keyFrames = null;
	protected long totalSize = 0;
	// decode time just after the last sample
	protected long endTime = 0;

	public QTAtomstbl(byte[] data, int offset, int end)
	{
		List<QTAtom> atoms = QTAtom.readAtoms(data, offset, end);

		QTAtom stsd = QTAtom.findAtom(atoms, "stsd");
		if (stsd != null)
			readSampleDescriptions(data, stsd);

		QTAtom stsz = QTAtom.findAtom(atoms, "stsz");
		if (stsz != null)
		{
			// Skips version/flags. A non-zero fixed size means no per-sample table follows, and
			// every sample gets that size.
			int pos = stsz.bodyOffset + 4;
			int fixedSize = BufferUtils.byteArrayToInt(data, pos, 4);
			sampleCount = BufferUtils.byteArrayToInt(data, pos + 4, 4);
			sampleSizes = new int[sampleCount];
			for (int i = 0; i < sampleCount; i++)
				sampleSizes[i] = fixedSize != 0 ? fixedSize : BufferUtils.byteArrayToInt(data, pos + 8 + i * 4, 4);
			for (int i = 0; i < sampleCount; i++)
				totalSize += sampleSizes[i];
		}

		// Allocated even without stts so that getSampleTime and timecodeToSample still work; the
		// times then stay 0.
		sampleTimes = new long[sampleCount];
		QTAtom stts = QTAtom.findAtom(atoms, "stts");
		if (stts != null)
		{
			int entries = BufferUtils.byteArrayToInt(data, stts.bodyOffset + 4, 4);
			int sample = 0;
			long time = 0;
			for (int e = 0; e < entries; e++)
			{
				int count = BufferUtils.byteArrayToInt(data, stts.bodyOffset + 8 + e * 8, 4);
				int delta = BufferUtils.byteArrayToInt(data, stts.bodyOffset + 12 + e * 8, 4);
				// Counts beyond sampleCount are cut off. Example: entries (3, 1000) and (2, 500)
				// give times 0, 1000, 2000, 3000, 3500 and endTime 4000.
				for (int i = 0; i < count && sample < sampleCount; i++)
				{
					sampleTimes[sample++] = time;
					time += delta;
				}
			}
			endTime = time;
		}

		QTAtom ctts = QTAtom.findAtom(atoms, "ctts");
		if (ctts != null)
		{
			sampleCTTS = new int[sampleCount];
			int entries = BufferUtils.byteArrayToInt(data, ctts.bodyOffset + 4, 4);
			int sample = 0;
			for (int e = 0; e < entries; e++)
			{
				int count = BufferUtils.byteArrayToInt(data, ctts.bodyOffset + 8 + e * 8, 4);
				int ctsOffset = BufferUtils.byteArrayToInt(data, ctts.bodyOffset + 12 + e * 8, 4);
				for (int i = 0; i < count && sample < sampleCount; i++)
					sampleCTTS[sample++] = ctsOffset;
			}
		}

		QTAtom stss = QTAtom.findAtom(atoms, "stss");
		if (stss != null)
		{
			int entries = BufferUtils.byteArrayToInt(data, stss.bodyOffset + 4, 4);
			keyFrames = new int[entries];
			for (int e = 0; e < entries; e++)
				keyFrames[e] = BufferUtils.byteArrayToInt(data, stss.bodyOffset + 8 + e * 4, 4) - 1;
			Arrays.sort(keyFrames);
		}

		long[] chunkOffsets = new long[0];
		QTAtom stco = QTAtom.findAtom(atoms, "stco");
		QTAtom co64 = QTAtom.findAtom(atoms, "co64");
		if (stco != null || co64 != null)
		{
			QTAtom chunkAtom = stco != null ? stco : co64;
			// stco holds 32-bit chunk offsets and co64 holds 64-bit ones; stco is used when both
			// are present.
			int fieldSize = stco != null ? 4 : 8;
			int entries = BufferUtils.byteArrayToInt(data, chunkAtom.bodyOffset + 4, 4);
			chunkOffsets = new long[entries];
			for (int e = 0; e < entries; e++)
				chunkOffsets[e] = BufferUtils.byteArrayToLong(data, chunkAtom.bodyOffset + 8 + e * fieldSize, fieldSize);
		}

		sampleOffsets = new long[sampleCount];
		sampleDescs = new int[sampleCount];
		QTAtom stsc = QTAtom.findAtom(atoms, "stsc");
		if (stsc != null)
		{
			int entries = BufferUtils.byteArrayToInt(data, stsc.bodyOffset + 4, 4);
			int sample = 0;
			for (int e = 0; e < entries && sample < sampleCount; e++)
			{
				int pos = stsc.bodyOffset + 8 + e * 12;
				int firstChunk = BufferUtils.byteArrayToInt(data, pos, 4);
				int samplesPerChunk = BufferUtils.byteArrayToInt(data, pos + 4, 4);
				int descIndex = BufferUtils.byteArrayToInt(data, pos + 8, 4) - 1;
				// An entry covers chunks up to the one before the next entry's first chunk, and
				// the last entry runs to the final chunk.
				int lastChunk = e + 1 < entries ? BufferUtils.byteArrayToInt(data, pos + 12, 4) - 1 : chunkOffsets.length;
				// Chunk numbers are 1-based. Example: entries (1, 2, 1) and (3, 1, 1) over four
				// chunks put samples 0-1 in chunk 1, 2-3 in chunk 2, 4 in chunk 3 and 5 in chunk
				// 4.
				for (int chunk = firstChunk; chunk <= lastChunk && chunk <= chunkOffsets.length && sample < sampleCount; chunk++)
				{
					long sampleOffset = chunkOffsets[chunk - 1];
					for (int i = 0; i < samplesPerChunk && sample < sampleCount; i++)
					{
						sampleOffsets[sample] = sampleOffset;
						sampleDescs[sample] = descIndex;
						// Samples in a chunk lie back to back, so each offset is the previous one
						// plus that sample's size.
						sampleOffset += sampleSizes[sample];
						sample++;
					}
				}
			}
		}
	}

	private void readSampleDescriptions(byte[] data, QTAtom stsd)
	{
		// The 8-byte skip passes over the stsd version/flags and its entry count.
		List<QTAtom> entries = QTAtom.readAtoms(data, stsd.bodyOffset + 8, stsd.end);
		for (QTAtom entry : entries)
		{
			String type = entry.type;
			AVCCData config = null;
			int objectType = -1;
			if (type.equals("avc1") || type.equals("avc3") || type.equals("encv"))
			{
				int pos = entry.bodyOffset;
				if (descTypes.size() == 0)
				{
					// Width and height sit at bytes 24 and 26 of the visual sample entry body.
					frameWidth = BufferUtils.byteArrayToInt(data, pos + 24, 2);
					frameHeight = BufferUtils.byteArrayToInt(data, pos + 26, 2);
				}
				// Child boxes start 78 bytes in, after the fixed visual sample entry fields.
				QTAtom avcC = QTAtom.findAtom(QTAtom.readAtoms(data, pos + 78, entry.end), "avcC");
				if (avcC != null)
					config = new AVCCData(Arrays.copyOfRange(data, avcC.bodyOffset, avcC.end), true);
			}
			else if (type.equals("mp4a") || type.equals("enca") || type.equals(".mp3"))
			{
				int pos = entry.bodyOffset;
				// The sound description version decides how many extra bytes come before the child
				// boxes: 16 for version 1, 36 for version 2.
				int version = BufferUtils.byteArrayToInt(data, pos + 8, 2);
				if (descTypes.size() == 0)
					audioChannels = BufferUtils.byteArrayToInt(data, pos + 16, 2);
				int childOffset = pos + 28 + (version == 1 ? 16 : version == 2 ? 36 : 0);
				QTAtom esds = QTAtom.findAtom(QTAtom.readAtoms(data, childOffset, entry.end), "esds");
				if (esds != null)
				{
					objectType = readESDSObjectType(data, esds.bodyOffset + 4, esds.end);
					byte[] asc = readESDSDecoderSpecificInfo(data, esds.bodyOffset + 4, esds.end);
					if (asc != null)
						config = new AVCCData(asc, false);
				}
				if (type.equals(".mp3"))
					objectType = 0x6B;
			}
			// Entries of other types still add an element (null config, -1), which keeps the lists
			// in step with sampleDescs.
			descTypes.add(type);
			descConfigs.add(config);
			descObjectTypes.add(Integer.valueOf(objectType));
		}
	}

	// walks the ES_Descriptor (tag 3) down to the DecoderConfigDescriptor (tag 4); returns the position of its body
	private static int findDecoderConfig(byte[] data, int pos, int end)
	{
		while (pos + 2 <= end)
		{
			int tag = data[pos++] & 0xff;
			int len = 0;
			// Descriptor lengths use up to four bytes of 7 bits each, where a set high bit means
			// another byte follows; for example 0x80 0x80 0x80 0x22 gives 34.
			for (int i = 0; i < 4 && pos < end; i++)
			{
				int b = data[pos++] & 0xff;
				len = (len << 7) | (b & 0x7f);
				if ((b & 0x80) == 0)
					break;
			}
			// The ES_Descriptor is entered rather than skipped. After its 2-byte ES_ID and flags
			// byte, the optional dependsOn id, URL and OCR id are stepped over, and the loop then
			// reads its child descriptors.
			if (tag == 3)
			{
				int flags = data[pos + 2] & 0xff;
				pos += 3;
				if ((flags & 0x80) != 0)
					pos += 2;
				if ((flags & 0x40) != 0)
					pos += 1 + (data[pos] & 0xff);
				if ((flags & 0x20) != 0)
					pos += 2;
				continue;
			}
			if (tag == 4)
				return pos;
			pos += len;
		}
		return -1;
	}

	private static int readESDSObjectType(byte[] data, int pos, int end)
	{
		int configPos = findDecoderConfig(data, pos, end);
		// The first byte of the DecoderConfigDescriptor body is the objectTypeIndication.
		return configPos < 0 ? -1 : data[configPos] & 0xff;
	}

	// the DecoderSpecificInfo (tag 5) inside the DecoderConfigDescriptor: for AAC the AudioSpecificConfig
	private static byte[] readESDSDecoderSpecificInfo(byte[] data, int pos, int end)
	{
		int configPos = findDecoderConfig(data, pos, end);
		if (configPos < 0)
			return null;
		// Steps over the 13 fixed bytes of the DecoderConfigDescriptor: object type, stream type,
		// buffer size, and max and average bitrate.
		pos = configPos + 13;
		while (pos + 2 <= end)
		{
			int tag = data[pos++] & 0xff;
			int len = 0;
			for (int i = 0; i < 4 && pos < end; i++)
			{
				int b = data[pos++] & 0xff;
				len = (len << 7) | (b & 0x7f);
				if ((b & 0x80) == 0)
					break;
			}
			if (tag == 5)
				return pos + len <= end ? Arrays.copyOfRange(data, pos, pos + len) : null;
			pos += len;
		}
		return null;
	}

	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}

	public AVCCData getAVCCData(int descIndex)
	{
		if (descIndex < 0 || descIndex >= descConfigs.size())
			return null;
		return descConfigs.get(descIndex);
	}

	// fourcc of the first sample description (avc1, mp4a, ...)
	public String getSampleEntryType()
	{
		return descTypes.size() > 0 ? descTypes.get(0) : null;
	}

	// MPEG-4 objectTypeIndication of the first audio description's esds (0x40 AAC, 0x69/0x6B MP3); -1 if none
	public int getObjectTypeIndication()
	{
		return descObjectTypes.size() > 0 ? descObjectTypes.get(0).intValue() : -1;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public long getSampleOffset(long sample)
	{
		// A sample outside 0..sampleCount-1 throws ArrayIndexOutOfBoundsException; the same holds
		// for the other per-sample getters.
		return sampleOffsets[(int)sample];
	}

	public int getSampleSize(long sample)
	{
		return sampleSizes[(int)sample];
	}

	// decode time in the track's timescale; past the last sample: the end time of the track
	public long getSampleTime(long sample)
	{
		if (sample >= sampleCount)
			return endTime;
		// Negative sample numbers are clamped to the first sample.
		return sampleTimes[(int)Math.max(0, sample)];
	}

	// composition offset in the track's timescale (0 without ctts)
	public int getSampleCTTS(long sample)
	{
		return sampleCTTS == null ? 0 : sampleCTTS[(int)sample];
	}

	public int getSampleDesc(long sample)
	{
		return sampleDescs[(int)sample];
	}

	// the last sample whose decode time is at or before timecode (0 when timecode is before the first)
	public long timecodeToSample(long timecode)
	{
		int index = Arrays.binarySearch(sampleTimes, timecode);
		// A miss returns -(insertion point)-1, so -index-2 is the sample before the insertion
		// point. For example, times 0, 1000, 2000 and timecode 1500 give insertion point 2 and
		// index 1.
		if (index < 0)
			index = -index - 2;
		// An empty table still yields 0 here.
		return Math.max(0, Math.min(index, sampleCount - 1));
	}

	public int getKeyFrameCount()
	{
		// Without stss the sync samples are all samples, so sample numbers serve as their own key
		// frame indexes.
		return keyFrames == null ? sampleCount : keyFrames.length;
	}

	public long getKeyFrameSample(int index)
	{
		if (index < 0 || index >= getKeyFrameCount())
			return -1;
		return keyFrames == null ? index : keyFrames[index];
	}

	public boolean isKeyFrame(long sample)
	{
		return keyFrames == null || Arrays.binarySearch(keyFrames, (int)sample) >= 0;
	}

	public long getTotalSize()
	{
		return totalSize;
	}
}
