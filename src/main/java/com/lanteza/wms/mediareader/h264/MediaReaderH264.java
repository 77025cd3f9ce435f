/*
 * Opens an MP4/QuickTime file, keeps one video and one audio track whose sample entry or object
 * type it recognises, and walks them through an H264SampleCursor to build FLV-style AMFPacket
 * objects. open closes any earlier file first and, if anything fails, closes again, leaving cursor
 * null so seek and writePackets return without doing anything. Sample bytes are served from a
 * read-ahead block that getReadAheadPacket reloads only when a sample lies outside it. open,
 * close, seek and writePackets hold the same lock object while they run.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTContainer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

// reads an MP4/QuickTime file with an H.264 video track and an AAC or MP3 audio track
public class MediaReaderH264 implements IMediaReader
{
	/**
	 * Bytes per read-ahead block; a block is never smaller than the sample being read, so one
	 * large sample can make it bigger.
	 */
	public static final int READAHEADSIZE = 65536;

	protected Object lock = new Object();
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String mediaExtension = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected String path = null;
	protected long length = 0;
	// milliseconds
	protected long duration = 0;

	protected RandomAccessFile metaFileStream = null;
	protected QTContainer container = null;
	protected H264SampleCursor cursor = null;

	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected boolean openVideoTrack = true;
	protected boolean openAudioTrack = true;
	// FLV codec ids: 7 = H.264; 10 = AAC, 2 = MP3; -1 = none
	protected int videoCodec = -1;
	protected int audioCodec = -1;

	protected byte[] readAheadBuffer = null;
	/**
	 * File offset of readAheadBuffer[0]; -1 together with a null buffer means no block is loaded.
	 */
	protected long readAheadPos = -1;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.mediaExtension = mediaExtension;
		this.basePath = basePath;
		this.mediaName = mediaName;
	}

	public void open(String basePath, String mediaName)
	{
		synchronized (lock)
		{
			// Dropping the earlier file, codecs and read-ahead block first keeps anything from the
			// previous media from leaking into this one.
			close();
			this.basePath = basePath;
			this.mediaName = mediaName;
			File file = basePath == null ? new File(mediaName) : new File(basePath, mediaName);
			path = file.getPath();
			try
			{
				metaFileStream = new RandomAccessFile(file, "r");
				length = metaFileStream.length();
				container = new QTContainer(metaFileStream);

				long movieTimescale = container.getMoovAtom().getTimescale();
				if (movieTimescale > 0)
					duration = (container.getMoovAtom().getDuration() * 1000L) / movieTimescale;

				QTAtomstbl videoStbl = null;
				long videoTimescale = 1;
				QTAtomtrak videoTrack = getTrackVideoAtom(trackIndexVideo);
				if (videoTrack != null && openVideoTrack)
				{
					String type = videoTrack.getStblAtom().getSampleEntryType();
					// Only these sample entry types set the video codec; any other leaves
					// videoStbl null, so the cursor sees no video track.
					if ("avc1".equals(type) || "avc3".equals(type) || "encv".equals(type))
					{
						videoCodec = 7;
						videoStbl = videoTrack.getStblAtom();
						videoTimescale = videoTrack.getMdiaAtom().getTimescale();
					}
				}

				QTAtomstbl audioStbl = null;
				long audioTimescale = 1;
				QTAtomtrak audioTrack = getTrackAudioAtom(trackIndexAudio);
				if (audioTrack != null && openAudioTrack)
				{
					int objectType = audioTrack.getStblAtom().getObjectTypeIndication();
					// MPEG-4 object type indications: 0x40 and 0x66 to 0x68 are AAC, 0x69 and 0x6B
					// are MP3. Any other value leaves audioCodec at -1 and the track unused.
					if (objectType == 0x40 || objectType == 0x66 || objectType == 0x67 || objectType == 0x68)
						audioCodec = 10;
					else if (objectType == 0x69 || objectType == 0x6B)
						audioCodec = 2;
					if (audioCodec >= 0)
					{
						audioStbl = audioTrack.getStblAtom();
						audioTimescale = audioTrack.getMdiaAtom().getTimescale();
					}
				}

				cursor = new H264SampleCursor(videoStbl, videoTimescale, audioStbl, audioTimescale);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error("MediaReaderH264.open[" + path + "]: " + e.toString());
				// Closing here leaves cursor null, which the other methods check for.
				close();
			}
		}
	}

	public void close()
	{
		synchronized (lock)
		{
			if (metaFileStream != null)
			{
				try
				{
					metaFileStream.close();
				}
				catch (Exception e)
				{
				}
			}
			metaFileStream = null;
			container = null;
			cursor = null;
			readAheadBuffer = null;
			// Reset so a reopened file never serves bytes from the old file's block.
			readAheadPos = -1;
			videoCodec = -1;
			audioCodec = -1;
		}
	}

	public QTAtomtrak getTrackVideoAtom(int index)
	{
		return container == null ? null : container.getMoovAtom().getVideoTrack(index);
	}

	public QTAtomtrak getTrackAudioAtom(int index)
	{
		return container == null ? null : container.getMoovAtom().getAudioTrack(index);
	}

	public H264StreamPosition getStreamPosition()
	{
		return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample());
	}

	public void setStreamPosition(H264StreamPosition position)
	{
		cursor.setAudioSample(position.getAudioSample());
		cursor.setVideoSample(position.getVideoSample());
	}

	public void rewind()
	{
		setStreamPosition(new H264StreamPosition(0, 0));
	}

	// tracks: 1 = audio, 2 = video, 3 = both; video goes to the key frame at or before the time, audio to the frame at or after it
	public void seek(long timeMillis, int tracks)
	{
		synchronized (lock)
		{
			if (cursor == null)
				return;
			// Video is left where it was when the track has no key frames.
			if ((tracks & 2) != 0 && cursor.getVideoKeyFrameCount() > 0)
			{
				long sample = cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(timeMillis));
				long keyFrameSample = cursor.getVideoKeyFrameSample(0);
				// Keeps the last key frame not after the target sample, falling back to the first
				// key frame: with key frames 0, 48 and 96 and target 70 it lands on 48.
				for (int i = 0; i < cursor.getVideoKeyFrameCount(); i++)
				{
					long keySample = cursor.getVideoKeyFrameSample(i);
					if (keySample > sample)
						break;
					keyFrameSample = keySample;
				}
				cursor.setVideoSample(keyFrameSample);
			}
			if ((tracks & 1) != 0)
			{
				long sample = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(timeMillis));
				// A sample that starts before the requested time is skipped so audio never starts
				// early: at 44100 with a frame starting at 44032 (998 ms) for a 1000 ms target,
				// the next frame at 45056 (1021 ms) is taken.
				if (cursor.audioTimecodeToTimeMillis(cursor.audioSampleToTimecode(sample)) < timeMillis)
					sample++;
				cursor.setAudioSample(sample);
			}
		}
	}

	// description index (0-based) of a sample; typeID 8 = audio, 9 = video
	public long getSampleDesc(H264SampleCursor sampleCursor, long sample, int typeID)
	{
		QTAtomstbl stbl = getStbl(typeID);
		// -1 for a sample outside the table or a track that was not opened.
		if (stbl == null || sample < 0 || sample >= stbl.getSampleCount())
			return -1;
		return stbl.getSampleDesc(sample);
	}

	// AAC AudioSpecificConfig of an audio sample description; null for MP3 or none
	public byte[] getAudioCodecConfig(long descIndex)
	{
		QTAtomstbl stbl = getStbl(8);
		if (stbl == null || audioCodec != 10)
			return null;
		AVCCData data = stbl.getAVCCData((int)descIndex);
		return data == null ? null : data.getAvccBytes();
	}

	// avcC record of a video sample description
	public byte[] getVideoCodecConfig(long descIndex)
	{
		QTAtomstbl stbl = getStbl(9);
		if (stbl == null)
			return null;
		AVCCData data = stbl.getAVCCData((int)descIndex);
		return data == null ? null : data.getAvccBytes();
	}

	private QTAtomstbl getStbl(int typeID)
	{
		QTAtomtrak track = typeID == 8 ? getTrackAudioAtom(trackIndexAudio) : getTrackVideoAtom(trackIndexVideo);
		// A track whose codec was not recognised yields null, so every lookup for it fails.
		if (track == null || (typeID == 8 ? audioCodec < 0 : videoCodec < 0))
			return null;
		return track.getStblAtom();
	}

	// the bytes of one sample; read from the file in blocks of READAHEADSIZE (a new array each block, so
	// packets handed out earlier stay valid)
	public H264ReadAheadPacket getReadAheadPacket(int typeID, long sample)
	{
		QTAtomstbl stbl = getStbl(typeID);
		if (stbl == null || sample < 0 || sample >= stbl.getSampleCount())
			return null;
		long offset = stbl.getSampleOffset(sample);
		int size = stbl.getSampleSize(sample);
		try
		{
			// The current block is reused only when the whole sample lies inside it; otherwise a
			// new block is read starting at the sample's own offset.
			if (readAheadBuffer == null || offset < readAheadPos || offset + size > readAheadPos + readAheadBuffer.length)
			{
				// At most READAHEADSIZE and at most the bytes left in the file, but never below
				// the sample size: a 200 byte sample 1000 bytes before the end reads 1000 bytes. A
				// short read throws, is logged and gives null.
				int blockSize = (int)Math.max(size, Math.min(READAHEADSIZE, length - offset));
				byte[] block = new byte[blockSize];
				metaFileStream.seek(offset);
				metaFileStream.readFully(block);
				readAheadBuffer = block;
				readAheadPos = offset;
			}
			return new H264ReadAheadPacket(readAheadBuffer, (int)(offset - readAheadPos), size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error("MediaReaderH264.getReadAheadPacket[" + path + "]: " + e.toString());
		}
		return null;
	}

	// first byte of the FLV tag body of the current sample
	public byte getFirstByte(H264SampleCursor sampleCursor)
	{
		if (sampleCursor.isCurrentAudio())
		{
			// AAC always uses 0xAF, the header byte for AAC, 44 kHz, 16-bit, stereo.
			if (audioCodec == 10)
				return (byte)0xAF;
			int rate = (int)sampleCursor.getAudioTimescale();
			// MP3 sound header: rate bits from the audio timescale, 0x02 for 16-bit samples, the
			// low bit for stereo; 44100 stereo gives (2<<4)|(3<<2)|2|1 = 0x2F.
			int rateBits = rate >= 44100 ? 3 : rate >= 22050 ? 2 : rate >= 11025 ? 1 : 0;
			QTAtomtrak track = getTrackAudioAtom(trackIndexAudio);
			int channelBit = track != null && track.getStblAtom().getAudioChannels() > 1 ? 1 : 0;
			return (byte)((audioCodec << 4) | (rateBits << 2) | 0x02 | channelBit);
		}
		// Frame type in the high nibble (1 key, 2 inter) and codec id in the low, so an H.264 key
		// frame gives 0x17.
		return (byte)((sampleCursor.isKeyFrame() ? 0x10 : 0x20) | videoCodec);
	}

	// FLV style packets from the current position until the end or writeControl's maximum timecode: codec configs
	// first, then the samples (timecodeLast[8] / [9]: the last audio / video timecode written)
	public void writePackets(List<AMFPacket> packets, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] timecodeLast, Object context)
	{
		synchronized (lock)
		{
			if (cursor == null)
				return;
			// The codec config packets carry the current decode time, or 0 when both tracks are
			// already at their end.
			long startMS = cursor.isAtEnd() ? 0 : cursor.getTimeMillis();
			// Only the config of description 0 is sent. Byte 1 is not written, and the config
			// starts at offset 2.
			byte[] audioConfig = getAudioCodecConfig(0);
			if (audioConfig != null)
			{
				AMFPacket packet = new AMFPacket(8, 0, audioConfig.length + 2);
				packet.setAbsTimecode(startMS);
				packet.getData()[0] = (byte)0xAF;
				System.arraycopy(audioConfig, 0, packet.getData(), 2, audioConfig.length);
				packets.add(packet);
			}
			byte[] videoConfig = getVideoCodecConfig(0);
			if (videoConfig != null)
			{
				AMFPacket packet = new AMFPacket(9, 0, videoConfig.length + 5);
				packet.setAbsTimecode(startMS);
				packet.getData()[0] = 0x17;
				System.arraycopy(videoConfig, 0, packet.getData(), 5, videoConfig.length);
				packets.add(packet);
			}
			while (!cursor.isAtEnd())
			{
				long timecodeMS = cursor.getTimeMillis();
				// Stops before the first sample past the maximum without advancing, so the next
				// call starts again at that sample.
				if (timecodeMS > writeControl.getMaxTC())
					break;
				int typeID = cursor.isCurrentAudio() ? 8 : 9;
				H264ReadAheadPacket sample = getReadAheadPacket(typeID, cursor.getSample());
				// A sample that cannot be read is skipped, but the cursor still advances past it.
				if (sample != null)
				{
					// Video headers have 5 bytes (frame byte, packet type, 3-byte composition
					// offset), AAC 2 (sound byte, packet type), MP3 1.
					int headerLen = typeID == 9 ? 5 : (audioCodec == 10 ? 2 : 1);
					AMFPacket packet = new AMFPacket(typeID, 0, headerLen + (int)sample.getSize());
					packet.setAbsTimecode(timecodeMS);
					byte[] data = packet.getData();
					data[0] = getFirstByte(cursor);
					if (headerLen > 1)
						data[1] = 1;
					if (typeID == 9)
					{
						int cts = cursor.getCTTSMillis();
						// Composition offset as 24 bits big-endian.
						data[2] = (byte)((cts >> 16) & 0xff);
						data[3] = (byte)((cts >> 8) & 0xff);
						data[4] = (byte)(cts & 0xff);
					}
					System.arraycopy(sample.getBuffer(), sample.boffset, data, headerLen, (int)sample.getSize());
					packets.add(packet);
					// Indexed by type id, so the array needs at least 10 entries to record video
					// times.
					if (timecodeLast != null && typeID < timecodeLast.length)
						timecodeLast[typeID] = timecodeMS;
				}
				cursor.moveNextSample();
			}
		}
	}

	public String getPath()
	{
		return path;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public long getLength()
	{
		return length;
	}

	public long getDuration()
	{
		return duration;
	}
}
