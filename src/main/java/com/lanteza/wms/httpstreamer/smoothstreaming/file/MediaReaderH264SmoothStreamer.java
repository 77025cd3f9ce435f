/*
 * Serves Smooth Streaming fragments from an MP4 (QuickTime atom) file by extending the H.264 media
 * reader. indexEntry runs after open and fills an index entry with per-track media info (bitrate,
 * duration, codec data) and lists of fragment start points: one per video key frame, and one for
 * every stretch of audio at least two seconds long. getAudioFragment and getVideoFragment then use
 * those lists to seek the shared cursor and collect one fragment's samples, which may be
 * PlayReady-encrypted or carry per-sample PlayReady data. They hand the samples to
 * createAudioFragment or createVideoFragment, which write a moof/mdat pair into one buffer. All
 * cursor and stream-position work happens under the inherited lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.h264.H264ReadAheadPacket;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Reader state such as the cursor, container, lock, track indexes and codec is inherited. The
 * fields here choose which tracks open, how video samples are packaged and where file info is
 * reported.
 */
public class MediaReaderH264SmoothStreamer extends MediaReaderH264 implements IMediaReaderSmoothStreamer
{	
	public static final int MINCHUNKDURATION = 10000;
	public static final int SORTBUFFERDURATION = 500;
	public static final int MAXCHUNKCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int TARGETDURATION = 10000;
	public static final int ENCODINGSLOP = 100;
	public static final int PLAYREADY_BUFFERSIZE = 2048;
	private int minChunkDuration = MINCHUNKDURATION;
	private int sortBufferDuration = SORTBUFFERDURATION;
	private int encodingSlop = ENCODINGSLOP;
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int targetDuration = TARGETDURATION;
	private int audioGroupCount = 3;
	/**
	 * A major version of 2 or higher makes getVideoFragment send each video sample as one payload.
	 * Lower versions split each sample into delimited NAL units using the current codec config.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 0;
    /**
     * Copied into the parent's track-open flags by open, so these must be set before open is
     * called.
     */
    protected boolean isSmoothVideo = false;
    protected boolean isSmoothAudio = false;

    /**
     * When non-null, indexEntry registers the file's name, length and duration with this session.
     */
    protected IHTTPStreamerSession httpStreamerSession = null;

	
	
	public MediaReaderH264SmoothStreamer()
	{
		super();
	}

	
	/**
	 * Selects tracks, then opens through the parent. The flags are assigned first so they are in
	 * place when the parent opens the file.
	 */
	public void open(String fileName, String mode) 
	{
		openVideoTrack = isSmoothVideo;
		openAudioTrack = isSmoothAudio;
		super.open(fileName, mode);
	}
	
		
	/**
	 * Must run after open, since it reads the parsed container and moves the shared cursor. Fills
	 * the entry's audio info, then its video info; a track that is absent or not requested gets
	 * setAudio(false) or setVideo(false). Any exception turns both tracks off, so a failed index
	 * leaves an entry that serves nothing.
	 */
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		synchronized(lock)
		{
			try
			{
				QTAtommoov moovAtom = container.getMoovAtom();
				entry.setPlayReadyMediaInfo(moovAtom.getPlayReadyInfo());

				// Audio info is filled only when the file has an audio track at trackIndexAudio
				// and the entry asks for audio.
				QTAtomtrak trakAtomAudio = moovAtom.getAudioTrack(trackIndexAudio);
				if (trakAtomAudio != null && entry.isAudio())
				{
					SmoothStreamingMediaInfoAudio mediaInfoAudio = entry.getMediaInfoAudio();

					double durationSeconds = 0;
					double bitsPerSecond = 0;
		
					long timeScale = trakAtomAudio.getMdiaAtom().getTimescale();
					long duration = trakAtomAudio.getMdiaAtom().getDuration();
	
 					// Track duration in seconds from the mdia atom; e.g. a duration of 441000 at
 					// timescale 44100 gives 10.0 s.
 					durationSeconds = (double)duration / (double)timeScale;
	
					long totalTrackSize = cursor.audioGetTotalTrackSize();
	
					// Guards the division, so a zero duration leaves the bitrate unset. Average
					// bitrate is total bytes times 8 divided by seconds; e.g. 1,000,000 bytes over
					// 10 s gives 800000.
					if (durationSeconds > 0)
					{
	 					bitsPerSecond = (double)(totalTrackSize * 8) / durationSeconds;
						mediaInfoAudio.setAudioBitrate((int)Math.round(bitsPerSecond));
					}
	
					// Stored through the same conversion as the fragment start times, so the last
					// fragment's end is in the same units as its start.
					mediaInfoAudio.setAudioTrackDuration(cursor.audioTimecodeToTimeSL(duration));
					
					List<SmoothStreamerIndexBaseFrag> audioFrags = new ArrayList<SmoothStreamerIndexBaseFrag>();
					entry.setAudioFrags(audioFrags);
					
					long audioSampleCount = cursor.getAudioSampleCount();
	
					// Fragment 0 always starts at time 0 and sample 0. Each later start is the
					// first sample at least audioDurationTarget ms after the previous start; with
					// 20 ms samples and the 2000 ms target, fragments begin at samples 100, 200
					// and so on.
					if (audioSampleCount >= 0)
					{
						long lastTimeMillis = 0;
						audioFrags.add(new SmoothStreamerIndexAudioFrag(0l, 0));
						
						// The final sample never starts a fragment, so the last fragment always
						// holds at least that sample.
						for(long audioSample=0; audioSample < audioSampleCount-1; audioSample += 1)
						{
							long timecode = cursor.audioSampleToTimecode(audioSample);
							long timeMillis = cursor.audioTimecodeToTimeMillis(timecode);
							if (timeMillis-lastTimeMillis >= audioDurationTarget)
							{
								long timeSL = cursor.audioTimecodeToTimeSL(timecode);
								audioFrags.add(new SmoothStreamerIndexAudioFrag(timeSL, audioSample));
								lastTimeMillis = timeMillis;
							}
						}
					}
					
					// Stays null when the codec is neither AAC nor MP3, or when no config or frame
					// is found, and that null is still stored at the end.
					byte[] mediaInfoWaveFormatEx = null;
					
					// 10 = AAC
					if (audioCodec == 10)
					{
						byte[] audioCodecConfig = this.getAudioCodecConfig(0);
						if (audioCodecConfig != null)
						{
							mediaInfoWaveFormatEx = AACUtils.codecConfigToWaveFormatEX(audioCodecConfig, 0, audioCodecConfig.length);
		
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
							if (aacFrame != null)
							{
			 					mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
			 					mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
			 					// Decoded output is described as 16-bit PCM, so a packet is
			 					// channels times two bytes; e.g. stereo gives 4.
			 					mediaInfoAudio.setAudioBitsPerSample(16);
			 					mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() * 2);
							}
							mediaInfoAudio.setAudioFourCC("AACL");
	 						mediaInfoAudio.setAudioTag("255");
						}
					}
					// 2 = MP3
					else if (audioCodec == 2)
					{
						// MP3 has no codec config, so the format is read from the first audio
						// frame header. The interleaved cursor is walked from its current
						// position, skipping video samples and audio samples shorter than 4 bytes,
						// until a header is found or the stream ends.
						boolean havePacket = false;
						
						while (true)
						{
							// 8 = audio sample, 9 = video sample
							int sampleType = cursor.isCurrentAudio()?8:9;
							long sample = cursor.getSample();
							
							if (sampleType == 8)
							{
								int packetLen = 0;
								H264ReadAheadPacket packet = getReadAheadPacket(sampleType, sample);
								if (packet != null) 
									packetLen = (int)packet.getSize();
								if (packetLen >= 4)
								{
									byte[] buf = packet.getBuffer();
									int offset = packet.boffset;
		
									// Only the 4-byte MPEG audio frame header is needed, both for
									// the wave format and for the decoder's header parse.
									byte[] frame = new byte[4];
									System.arraycopy(buf, offset, frame, 0, frame.length);
		
									mediaInfoWaveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(frame);
		
									MP3HeaderData headerData = new MP3HeaderData();
									int header = MP3BufferedDecoder.syncHeader((byte)0, frame, headerData);
									// syncHeader returns 0 when no header syncs. The rate and
									// channel fields are then left unset, while the FourCC and tag
									// below are still set.
									if (header != 0)
									{
										MP3BufferedDecoder.decodeHeader(header, 0, headerData);
										int rate = MP3BufferedDecoder.frequency(headerData);
										int channels = 2;
										
										// Mode 3 is the single-channel mode of the MPEG audio
										// header; modes 0 to 2 all carry two channels.
										switch(headerData.h_mode)
										{
										case 0:
											channels = 2;
											break;
										case 1:
											channels = 2;
											break;
										case 2:
											channels = 2;
											break;
										case 3:
											channels = 1;
											break;
										}
										
										mediaInfoAudio.setAudioSamplingRate(rate);
										mediaInfoAudio.setAudioChannels(channels);
										mediaInfoAudio.setAudioBitsPerSample(16);
										mediaInfoAudio.setAudioPacketSize(channels * 2);
									}
									mediaInfoAudio.setAudioFourCC("WMAP");
		 							mediaInfoAudio.setAudioTag("85");
									havePacket = true;
								}
							}
							cursor.moveNextSample();
							if (havePacket == true || cursor.isAtEnd() == true)
								break;
						}
						// Undoes the cursor movement of the scan before the video section and
						// later fragment reads use the cursor.
						rewind();
					}					
					
					mediaInfoAudio.setAudioWaveFormatEx(mediaInfoWaveFormatEx);
				}
				else
					entry.setAudio(false);
				
				QTAtomtrak trakAtomVideo = moovAtom.getVideoTrack(trackIndexVideo);
				// Video info is filled only when a video track exists at trackIndexVideo and the
				// entry asks for video.
				if (trakAtomVideo != null && entry.isVideo())
				{
					SmoothStreamingMediaInfoVideo mediaInfoVideo = entry.getMediaInfoVideo();
					QTAtomstbl stblAtom = null;
					if (trakAtomVideo != null)
						stblAtom = trakAtomVideo.getMdiaAtom().getMinfAtom().getStblAtom();
					
					List<SmoothStreamerIndexBaseFrag> videoFrags = new ArrayList<SmoothStreamerIndexBaseFrag>();
					entry.setVideoFrags(videoFrags);
	
					// Adds one video fragment per key frame, keyed by its time and sample, and
					// skips key frame entries with a negative sample. A file without key frames
					// gets an empty list, so getVideoFragment serves nothing.
					int keyFrameCount = cursor.getVideoKeyFrameCount();
					if (keyFrameCount > 0)
					{
						for(int index=0; index<keyFrameCount; index++)
						{
							long keyFrameSample = cursor.getVideoKeyFrameSample(index);
							if (keyFrameSample < 0)
								continue;
	
							long timecode = cursor.videoSampleToTimecode(keyFrameSample);
							long time = cursor.videoTimecodeToTimeSL(timecode);
	
							videoFrags.add(new SmoothStreamerIndexVideoFrag(time, keyFrameSample));
	
						}
					}
	
					double durationSeconds = 0;
					double bitsPerSecond = 0;
		
					long timeScale = trakAtomVideo.getMdiaAtom().getTimescale();
					long duration = trakAtomVideo.getMdiaAtom().getDuration();
	
 					durationSeconds = (double)duration / (double)timeScale;
	
					long totalTrackSize = cursor.videoGetTotalTrackSize();
	
					if (durationSeconds > 0)
					{
	 					bitsPerSecond = (double)(totalTrackSize * 8) / durationSeconds;
						mediaInfoVideo.setVideoBitrate((int)Math.round(bitsPerSecond));
					}
	
					mediaInfoVideo.setVideoTrackDuration(cursor.videoTimecodeToTimeSL(duration));
	
					mediaInfoVideo.setVideoFourCC("H264");
					if (stblAtom != null)
					{
						mediaInfoVideo.setVideoWidth(stblAtom.getFrameWidth());
						mediaInfoVideo.setVideoHeight(stblAtom.getFrameHeight());
					}
					
					// Codec private data comes from the first sample description's avcC. If the
					// avcC cannot be split into parts, the field is left unset.
					byte[] videoCodecConfig = this.getVideoCodecConfig(0);
					if (videoCodecConfig != null)
					{
						H264CodecConfigParts parts = H264Utils.breakApartAVCC(videoCodecConfig, 0, videoCodecConfig.length);
						if (parts != null)
							mediaInfoVideo.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(parts));
					}
				}
				else
					entry.setVideo(false);
				
				if (httpStreamerSession != null)
				{
					// duration and length here are the inherited reader fields, not the
					// track-local durations above. duration is divided by 1000, so e.g. 65000
					// becomes 65.0.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(entry.getStreamName(), length, (double)duration/(double)1000);
					httpStreamerSession.putFileInfo(entry.getStreamName(), fileInfo);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.indexFile:"+e.toString());
				entry.setVideo(false);
				entry.setAudio(false);
			}
		}
		return;
	}

	
	/**
	 * Minimum spacing in milliseconds between audio fragment starts, used by indexEntry.
	 */
	public static final int AUDIODURATIONTARGET = 2000;
	private int audioDurationTarget = AUDIODURATIONTARGET; 
	
	/**
	 * Builds audio fragment fragNumber of the entry, or returns null when the number is out of
	 * range, no audio sample is read, or an error occurs. The fragment covers samples from its own
	 * start sample up to, but not including, the next fragment's start sample. The last fragment
	 * runs to the end of the audio and ends at the track duration.
	 */
	public RTPPacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long fragNumber)
	{
		long startAudioSample = -1;
		long startTimecode = -1;
		long finishTimecode = -1;
		long finishAudioSample = -1;
		
		long nowMS = System.currentTimeMillis();

		SmoothStreamingPendingFragment pendingFragment = null;
		RTPPacketFragmentList ret = null;
		PlayReadySampleData playReadySampleData = null;
		
		synchronized(lock)
		{
			try
			{
				List<SmoothStreamerIndexBaseFrag> audioFrags = entry.getAudioFrags();
				// A missing list or an out-of-range fragment number skips all reading, so the
				// method returns null.
				if (audioFrags != null && fragNumber < audioFrags.size())
				{
					SmoothStreamerIndexBaseFrag fragStart = audioFrags.get((int)fragNumber);
					startAudioSample = fragStart.sample;
					startTimecode = fragStart.timecode;
					
					if (fragNumber < audioFrags.size()-1)
					{
						SmoothStreamerIndexBaseFrag fragFinish = audioFrags.get((int)(fragNumber + 1));
						finishAudioSample = fragFinish.sample;
						finishTimecode = fragFinish.timecode;
					}
					else
						finishTimecode = entry.getMediaInfoAudio().getAudioTrackDuration();


					// The position is fetched, both track samples are set on it, and it is applied
					// once with setStreamPosition.
					H264StreamPosition streamPos = this.getStreamPosition();
					streamPos.setAudioSample(startAudioSample);
					QTAtomtrak trakAudioAtom = getTrackAudioAtom(trackIndexAudio);
					// A track that carries its own PlayReady sample info is passed through
					// unencrypted, with per-sample DRM data read from the file. Otherwise the
					// index's key and audio encryptor decide whether samples are encrypted here,
					// and the encryptor begins a new segment for each fragment.
					boolean customPlayReady = trakAudioAtom.isPlayReadySampleInfo();
					PlayReadyKeyInfo keyInfo = null;
					PlayReadyEncryptor fragDrmContext = null;
					if (customPlayReady == false)
					{
						keyInfo = entry.getStreamerIndex().getPlayReadyKeyInfo();
						fragDrmContext = entry.getStreamerIndex().getPlayReadyEncryptorAudio();
						if (fragDrmContext !=null)
							fragDrmContext.startSegment();
					}
					
					// Sample data is collected whenever either kind of PlayReady applies.
					if (customPlayReady == true || keyInfo != null)
						playReadySampleData = new PlayReadySampleData();

					
					// The cursor interleaves both tracks, so the video side is positioned at the
					// same millisecond time as the audio start before the position is applied.
					long timeCode = cursor.audioSampleToTimecode(startAudioSample);
					long timeMillis = cursor.audioTimecodeToTimeMillis(timeCode);
					long videoTimeCode = cursor.videoTimeMillisToTimecode(timeMillis);
					long videoSample = cursor.videoTimecodeToSample(videoTimeCode);
					streamPos.setVideoSample(videoSample);
					setStreamPosition(streamPos);

					// Walks the interleaved samples. Video samples are skipped but still advance
					// the cursor; the loop stops at audio end, at the next fragment's first
					// sample, or at the end of the stream.
					while(true)
					{
						// 8 = audio sample, 9 = video sample
						int sampleType = cursor.isCurrentAudio()?8:9;
						long sample = -1;
						if (!cursor.isAtAudioEnd())
							sample = cursor.getSample();

						if (sample < 0)
							break;
						
						// finishAudioSample stays -1 for the last fragment, so only the end of the
						// stream stops that fragment.
						if (sampleType == 8 && finishAudioSample != -1 && sample >= finishAudioSample)
							break;

						if (sampleType == 8)
						{
							long sampleTimeCode = cursor.audioSampleToTimecode(sample);
							long timeSL = cursor.audioTimecodeToTimeSL(sampleTimeCode);

							int packetLen = 0;
							H264ReadAheadPacket packet = getReadAheadPacket(sampleType, sample);
							if (packet != null) 
								packetLen = (int)packet.getSize();

							// Empty or unreadable samples are skipped without adding a frame.
							if (packetLen > 0)
							{
								byte[] buf = packet.getBuffer();
								int offset = packet.boffset;

								SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
								mediaPacket.setType(8);
								mediaPacket.setTimecode(timeSL);
								mediaPacket.setFrameType(0);

								PlayReadyEncryptionResult encryptionResult = null;
								
								if (keyInfo != null)
								{
									encryptionResult = PlayReadyUtils.encryptAudio(fragDrmContext, buf, offset, packetLen);
									mediaPacket.setFragmentList(encryptionResult.getFragments());
								}
								else
								{
									mediaPacket.getFragmentList().addPacketFragment(new RTPPacketFragment(buf, offset, packetLen));
								}
								
								// The pending fragment is created lazily, so a range with no
								// readable samples yields null.
								if (pendingFragment == null)
							 		pendingFragment = new SmoothStreamingPendingFragment();

								pendingFragment.frames.add(mediaPacket);
								pendingFragment.size += mediaPacket.getSize();
								if (pendingFragment.startTime == -1)
									pendingFragment.startTime = timeSL;
								
								// With encryption, the result supplies the sample's DRM data. With
								// track-supplied PlayReady, the data for this sample is read from
								// the file.
								if (playReadySampleData != null)
								{
									if (encryptionResult != null)
									{
										playReadySampleData.add(encryptionResult);
									}
									else
									{
										playReadySampleData.add(metaFileStream, trakAudioAtom, sample);
									}
								}
							}
						}
						cursor.moveNextSample();
						if (cursor.isAtEnd())
							break;
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.getAudioFragment[1]: chunkId:" + fragNumber + ": " + e.toString());
				// A failure discards the partial fragment, so nothing is returned.
				pendingFragment = null;
			}
		}
		
		// Flushing and serialization run after the lock is released, since they use only the
		// collected packets and not the cursor.
		try
		{
			if (playReadySampleData != null)
				playReadySampleData.flush();
			
			if (pendingFragment != null)
				ret = createAudioFragment(entry,pendingFragment,playReadySampleData,finishTimecode,fragNumber);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.getAudioFragment[2]:"+e.toString());
		}
		
		// Start and duration come from the index, not from sample times; e.g. a start of 20000000
		// and a next start of 40000000 give a duration of 20000000.
		if (ret != null)
		{
			ret.setStartTime(startTimecode);
			ret.setDuration(finishTimecode-startTimecode);
		}
		
		return ret;			
	}

	/**
	 * Video counterpart of getAudioFragment. A fragment spans from its key frame up to, but not
	 * including, the next key frame's sample, and the last fragment ends at the video track
	 * duration. Audio is positioned at the matching millisecond time, and its samples are skipped.
	 */
	public RTPPacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long fragNumber)
	{
		long startAudioSample = -1;
		long videoStartSample = -1;
		long videoStartTime = -1;
		long videoFinishTime = -1;
		long videoFinishSample = -1;
		
		long nowMS = System.currentTimeMillis();
			
		SmoothStreamingPendingFragment pendingFragment = null;
		RTPPacketFragmentList ret = null;
		PlayReadySampleData playReadySampleData = null;
			
		synchronized(lock)
		{
			try
			{
				List<SmoothStreamerIndexBaseFrag> videoFrags = entry.getVideoFrags();
				if (videoFrags != null && fragNumber < videoFrags.size())
				{
					SmoothStreamerIndexBaseFrag fragStart = videoFrags.get((int)fragNumber);
					videoStartSample = fragStart.sample;
					videoStartTime = fragStart.timecode;
					
					if (fragNumber < videoFrags.size()-1)
					{
						SmoothStreamerIndexBaseFrag fragFinish = videoFrags.get((int)(fragNumber + 1));
						videoFinishSample = fragFinish.sample;
						videoFinishTime = fragFinish.timecode;
					}
					else
						videoFinishTime = entry.getMediaInfoVideo().getVideoTrackDuration();
						
					H264StreamPosition streamPos = this.getStreamPosition();
					streamPos.setVideoSample(videoStartSample);
					
					QTAtomtrak trakVideoAtom = getTrackVideoAtom(trackIndexVideo);
					boolean customPlayReady = trakVideoAtom.isPlayReadySampleInfo();
					PlayReadyKeyInfo keyInfo = null;
					PlayReadyEncryptor fragDrmContext = null;
					if (customPlayReady == false)
					{
						keyInfo = entry.getStreamerIndex().getPlayReadyKeyInfo();
						fragDrmContext = entry.getStreamerIndex().getPlayReadyEncryptorVideo();
						if (fragDrmContext != null)
							fragDrmContext.startSegment();
					}
					
					if (customPlayReady == true || keyInfo != null)
						playReadySampleData = new PlayReadySampleData();

					long videoTimeCode = cursor.videoSampleToTimecode(videoStartSample);
					long timeMillisVideo = cursor.videoTimecodeToTimeMillis(videoTimeCode);
					long audioTimeCode = cursor.audioTimeMillisToTimecode(timeMillisVideo);
					long audioSample = cursor.audioTimecodeToSample(audioTimeCode);
					streamPos.setAudioSample(audioSample);
					setStreamPosition(streamPos);

					// Sample description index of the previous video sample. The codec config is
					// split again only when this index changes, e.g. just once for a file with a
					// single description.
					long oldDescIdx = -1;
					H264CodecConfigParts codecConfigParts = null;
					while(true)
					{
						// 8 = audio sample, 9 = video sample
						int sampleType = cursor.isCurrentAudio()?8:9;
						long sample = -1;
						if (!cursor.isAtVideoEnd())
							sample = cursor.getSample();

						if (sample < 0)
							break;
						long descIdx = this.getSampleDesc(cursor, sample, sampleType);
						
						if (sampleType == 9 && videoFinishSample != -1 && sample >= videoFinishSample)
							break;

						if (sampleType == 9)
						{
							if (oldDescIdx != descIdx)
							{
								byte[] videoCodecConfig = this.getVideoCodecConfig(descIdx);
								if (videoCodecConfig != null)
									codecConfigParts = H264Utils.breakApartAVCC(videoCodecConfig, 0, videoCodecConfig.length);
								else
									codecConfigParts = null;
								
								oldDescIdx = descIdx;
							}

							long timeCode = cursor.videoSampleToTimecode(sample);
							long timeMillis = cursor.videoTimecodeToTimeMillis(timeCode);
							long timeSL = cursor.videoTimecodeToTimeSL(timeCode);
							boolean keyframe = cursor.isKeyFrame();
							// Composition offset of the current sample; e.g. 40 ms becomes 400000
							// below.
							int cttsMillis = cursor.getCTTSMillis();
							int ctts = cttsMillis * 10000;	// convert millis to 100 nanoseconds

							// 1 = key frame, 2 = delta frame
							int type = keyframe?1:2; 

							int packetLen = 0;
							H264ReadAheadPacket packet = getReadAheadPacket(sampleType, sample);
							if (packet != null) 
								packetLen = (int)packet.getSize();
							
							if (packetLen > 0)
							{
								byte[] buf = packet.getBuffer();
								int offset = packet.boffset;
							
								RTPPacketFragmentList videoFrameList = null;
								PlayReadyEncryptionResult encryptionResult = null;
								// Version 2 and above keep the sample as one payload, encrypted
								// when a key is present. Older versions split it into delimited
								// NAL units using the codec config parts, which are null when no
								// config was found, and are never encrypted here.
								if (smoothStreamingMediaMajorVersion >= 2)
								{
									if (keyInfo != null)
									{
										encryptionResult = PlayReadyUtils.encryptVideo(fragDrmContext, buf, offset, packetLen, 0x05);
										videoFrameList = encryptionResult.getFragments();
									}
									else
									{
										videoFrameList = new RTPPacketFragmentList();
										videoFrameList.addPacketFragment(new RTPPacketFragment(buf, offset, packetLen));
									}
								}
								else
								{
									videoFrameList = H264Utils.breakH264PacketIntoDelimitedNALUnits(buf, offset, packetLen, type, codecConfigParts);
								}

								if (playReadySampleData != null)
								{
									if (encryptionResult != null)
									{
										playReadySampleData.add(encryptionResult);
									}
									else
									{
										playReadySampleData.add(metaFileStream, trakVideoAtom, sample);
									}
								}
								
								SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
								mediaPacket.setType(9);
								mediaPacket.getFragmentList().addPacketFragments(videoFrameList);
								mediaPacket.setTimecode(timeSL);
								mediaPacket.setCTTS(ctts);
								mediaPacket.setFrameType(type);

								if (pendingFragment == null)
							 		pendingFragment = new SmoothStreamingPendingFragment();

								pendingFragment.frames.add(mediaPacket);
								pendingFragment.size += videoFrameList.size();
								if (pendingFragment.startTime == -1)
									pendingFragment.startTime = timeSL;
							}
						}
						cursor.moveNextSample();
						if (cursor.isAtEnd())
							break;
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.getVideoFragment[1] chunkId:" + fragNumber + ": " + e.toString());
				pendingFragment = null;
			}
		}
		
		try
		{
			if (playReadySampleData != null)
				playReadySampleData.flush();
			
			if (pendingFragment != null)
				ret = createVideoFragment(entry,pendingFragment,playReadySampleData,videoFinishTime,fragNumber);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.getVideoFragment[2]:"+e.toString());
		}
		
		// As for audio, timing comes from the key frame index.
		if (ret != null)
		{
			ret.setStartTime(videoStartTime);
			ret.setDuration(videoFinishTime-videoStartTime);
		}
		
		return ret;			
	}

	/**
	 * Writes one fragment into a single buffer sized in advance from the same media description.
	 * It writes moof (mfhd, then traf with tfhd, trun, sdtp and, when DRM sample data exists, the
	 * PlayReady track box), then mdat, in that order. Returns a one-element list wrapping the
	 * buffer, or null after logging any exception.
	 */
	public RTPPacketFragmentList createVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData playReadySampleData, long finishTime, long fragNum)
	{
		RTPPacketFragmentList ret = null;
		try
		{
			SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
			SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
			media.packets = pendingFragment.frames;
			media.lastTimecode = finishTime;
			media.writeUUID = false;
			media.timescale = 1;
			// The sequence number is the entry's index plus one; e.g. index 0 gives 1.
			media.sequenceNumber = entry.getIndex()+1;
			media.playReadySampleData = playReadySampleData;
			
			// The size must be computed from the same media fields the writes below use, since a
			// Java array cannot grow once allocated.
			byte[] buf = new byte[SmoothStreamingFragmentWriter.getFragmentSize(media)];
			int offset = 0;
			offset = SmoothStreamingFragmentWriter.writeStartMOOF(buf, offset, context);
			offset = SmoothStreamingFragmentWriter.writeAtomMFHD(buf, offset, context, media);
			offset = SmoothStreamingFragmentWriter.writeStartTRAF(buf, offset, context);
			offset = SmoothStreamingFragmentWriter.writeAtomTFHD(buf, offset, context, media);
			offset = SmoothStreamingFragmentWriter.writeAtomTRUN(buf, offset, context, media);
			offset = SmoothStreamingFragmentWriter.writeAtomSDTP(buf, offset, context, media);
			if (media.writeUUID)
				offset = SmoothStreamingFragmentWriter.writeAtomUUID(buf, offset, context, media);
			if (media.playReadySampleData != null)
				offset = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(buf, offset, context, media);
			offset = SmoothStreamingFragmentWriter.writeStopTRAF(buf, offset, context);
			offset = SmoothStreamingFragmentWriter.writeStopMOOF(buf, offset, context);
			offset = SmoothStreamingFragmentWriter.writeStartMDAT(buf, offset, context);
			// Sample bytes are appended to mdat in frame order, with each frame's fragments in
			// list order.
			int len = media.packets.size();
			for(int i=0; i<len; i++)
			{
				List<RTPPacketFragment> fragments  = media.packets.get(i).getFragmentList().getFragments();

				for(RTPPacketFragment fr:fragments)
				{
					System.arraycopy(fr.getBuffer(), fr.getOffset(), buf, offset, fr.getLen());
					offset += fr.getLen();
				}
			}

			offset = SmoothStreamingFragmentWriter.writeStopMDAT(buf, offset, context);

			ret = new RTPPacketFragmentList();
			ret.addPacketFragment(new RTPPacketFragment(buf, 0, buf.length));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.createAudioFragment:"+e.toString());
		}

		return ret;
	}
	
	/**
	 * Same layout as createVideoFragment, applied to audio packets.
	 */
	public RTPPacketFragmentList createAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData playReadySampleData, long finishTime, long fragNum)
	{
		RTPPacketFragmentList ret = null;
		try
		{
			SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
			SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
			media.packets = pendingFragment.frames;
			media.lastTimecode = finishTime;
			media.writeUUID = false;
			media.timescale = 1;
			media.sequenceNumber = entry.getIndex()+1;
			media.playReadySampleData = playReadySampleData;
			
			byte[] buf = new byte[SmoothStreamingFragmentWriter.getFragmentSize(media)];
			int offset = 0;
			offset = SmoothStreamingFragmentWriter.writeStartMOOF(buf, offset, context);
			offset = SmoothStreamingFragmentWriter.writeAtomMFHD(buf, offset, context, media);
			offset = SmoothStreamingFragmentWriter.writeStartTRAF(buf, offset, context);
			offset = SmoothStreamingFragmentWriter.writeAtomTFHD(buf, offset, context, media);
			offset = SmoothStreamingFragmentWriter.writeAtomTRUN(buf, offset, context, media);
			offset = SmoothStreamingFragmentWriter.writeAtomSDTP(buf, offset, context, media);
			if (media.writeUUID)
				offset = SmoothStreamingFragmentWriter.writeAtomUUID(buf, offset, context, media);
			if (media.playReadySampleData != null)
				offset = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(buf, offset, context, media);
			offset = SmoothStreamingFragmentWriter.writeStopTRAF(buf, offset, context);
			offset = SmoothStreamingFragmentWriter.writeStopMOOF(buf, offset, context);
			offset = SmoothStreamingFragmentWriter.writeStartMDAT(buf, offset, context);
			int len = media.packets.size();
			for(int i=0; i<len; i++)
			{
				List<RTPPacketFragment> fragments  = media.packets.get(i).getFragmentList().getFragments();

				for(RTPPacketFragment fr:fragments)
				{
					System.arraycopy(fr.getBuffer(), fr.getOffset(), buf, offset, fr.getLen());
					offset += fr.getLen();
				}
			}

			offset = SmoothStreamingFragmentWriter.writeStopMDAT(buf, offset, context);

			ret = new RTPPacketFragmentList();
			ret.addPacketFragment(new RTPPacketFragment(buf, 0, buf.length));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.createAudioFragment:"+e.toString());
		}

		return ret;

	}
	
	public int getSmoothStreamingMediaMajorVersion()
	{
		return smoothStreamingMediaMajorVersion;
	}


	/**
	 * Read for every video sample, so a change applies from the next getVideoFragment call.
	 */
	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion)
	{
		this.smoothStreamingMediaMajorVersion = smoothStreamingMediaMajorVersion;
	}


	public int getSmoothStreamingMediaMinorVersion()
	{
		return smoothStreamingMediaMinorVersion;
	}


	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion)
	{
		this.smoothStreamingMediaMinorVersion = smoothStreamingMediaMinorVersion;
	}


	public boolean isSmoothVideo()
	{
		return isSmoothVideo;
	}


	/**
	 * Only affects the next open, which copies this flag to the parent.
	 */
	public void setSmoothVideo(boolean isSmoothVideo)
	{
		this.isSmoothVideo = isSmoothVideo;
	}


	public boolean isSmoothAudio()
	{
		return isSmoothAudio;
	}


	public void setSmoothAudio(boolean isSmoothAudio)
	{
		this.isSmoothAudio = isSmoothAudio;
	}


	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}


	/**
	 * Must be set before indexEntry runs for file info to be recorded.
	 */
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
}
