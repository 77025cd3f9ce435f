/*
 * Turns an H.264 media file reader into a source of HTTP streaming chunks. indexFile runs init
 * first. It then records codec details and bitrates for the audio and video tracks. It also splits
 * the file's timeline into index items: cuts fall at video keyframes spaced about one target chunk
 * length apart, or, with no keyframes, at fixed audio-only spans. fillChunk later takes one such
 * item, positions the shared cursor and walks samples into a list of tagged AMF packets with 90
 * kHz timecodes, then hands that list to a chunker built on first use. Both public methods work on
 * the cursor inside the inherited lock, and the audio timing fields and one-shot logging flags
 * carry over from one fillChunk call to the next.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.h264.H264ReadAheadPacket;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MediaReaderH264Cupertino extends MediaReaderH264 implements IMediaReaderCupertino
{	
	/**
	 * Allowed shortfall in ms: a keyframe may close a chunk once it lies at least
	 * chunkDurationTarget minus this value past the chunk start, so with the defaults a 9500 ms
	 * gap is enough.
	 */
	private int chunkDurationTolerance = 500; // 500ms = 1/2 second
	/**
	 * Desired chunk length in ms. In the keyframe-less index every item except possibly the last
	 * spans exactly this long. In the audio-only fillChunk path, half of it bounds how far the
	 * cursor may sit past the chunk start before audio is re-seeked.
	 */
	private int chunkDurationTarget = 10000; // 10000 = 10 seconds
	/**
	 * Passed unchanged to the chunker when it is first built.
	 */
	private int audioGroupCount = 3;
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * True until the first init call, so configuration is read only once per reader even if
	 * indexFile runs again.
	 */
	private boolean init = true;
	/**
	 * One-shot flags: codec details are logged for the first config seen and then suppressed for
	 * the rest of this reader's life.
	 */
	private boolean reportVideoCodecInfo = true;
	private boolean reportAudioCodecInfo = true;
	/**
	 * Handed to the chunker when it is built; when true, building the chunker also writes an info
	 * log.
	 */
	private boolean forceH264BaselineProfile = false;
	private boolean debugAACTimecodes = false;
	/**
	 * Sample rate and samples per frame decoded from the AAC config in the video-path fillChunk;
	 * -1 means not yet known, and audio timecodes then pass through unsmoothed.
	 */
	private int aacAudioSampleRate = -1;
	private int aacAudioSampleCount = -1;
	private boolean debugMP3Timecodes = false;
    /**
     * MP3 counterparts, filled from the first MP3 frame header that syncs; the 4-byte buffer and
     * the header holder are allocated on first use and then reused.
     */
    private int mp3AudioSampleRate = -1;
    private int mp3AudioSampleCount = -1;
    private byte[] mp3HeaderBuf = null;
    private MP3HeaderData mp3HeaderData = null;
	
	/**
	 * Running state for audio timecode smoothing, kept across fillChunk calls. For each codec it
	 * holds the rate in use and the position, counted in audio samples, of the last frame; -1
	 * means smoothing has not started.
	 */
	private long lastAACSampleRate = -1;
	private long lastAACTimecode = -1;
	private long lastMP3SampleRate = -1;
	private long lastMP3Timecode = -1;
	
	/**
	 * Overlays settings onto the defaults. Each key is read from the application properties and
	 * then from the app instance's HTTP streamer properties, with the generic name before the
	 * cupertino-prefixed one, so the last lookup that finds a value wins. Without an application
	 * context the defaults stay, and the flag still clears, so no retry happens.
	 */
	private void init(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		if(init)
		{
			IHTTPStreamerApplicationContext appCtx = cupertinoIndex.getApplicationContext();
			if (appCtx != null)
			{                
                WMSProperties appProps = appCtx.getProperties();
                WMSProperties vhostProps = appCtx.getAppInstance().getHTTPStreamerProperties();
                
                // Precedence example: if the application sets chunkDurationTarget=6000 and the
                // streamer properties set cupertinoChunkDurationTarget=8000, the value ends as
                // 8000; with only the first key set, it ends as 6000.
                chunkDurationTolerance = appProps.getPropertyInt("chunkDurationTolerance", chunkDurationTolerance);
                chunkDurationTolerance = vhostProps.getPropertyInt("chunkDurationTolerance", chunkDurationTolerance);
                chunkDurationTolerance = appProps.getPropertyInt("cupertinoChunkDurationTolerance", chunkDurationTolerance);
                chunkDurationTolerance = vhostProps.getPropertyInt("cupertinoChunkDurationTolerance", chunkDurationTolerance);
                
                chunkDurationTarget = appProps.getPropertyInt("chunkDurationTarget", chunkDurationTarget);
                chunkDurationTarget = vhostProps.getPropertyInt("chunkDurationTarget", chunkDurationTarget);
                chunkDurationTarget = appProps.getPropertyInt("cupertinoChunkDurationTarget", chunkDurationTarget);
                chunkDurationTarget = vhostProps.getPropertyInt("cupertinoChunkDurationTarget", chunkDurationTarget);
                
                audioGroupCount = appProps.getPropertyInt("audioGroupCount", audioGroupCount);
                audioGroupCount = vhostProps.getPropertyInt("audioGroupCount", audioGroupCount);
                audioGroupCount = appProps.getPropertyInt("cupertinoAudioGroupCount", audioGroupCount);
                audioGroupCount = vhostProps.getPropertyInt("cupertinoAudioGroupCount", audioGroupCount);
                
                // The order differs here: both application keys are read before both streamer
                // keys, so a generic streamer-level value overrides a cupertino-prefixed
                // application value.
                forceH264BaselineProfile = appProps.getPropertyBoolean("forceH264BaselineProfile", forceH264BaselineProfile);
                forceH264BaselineProfile = appProps.getPropertyBoolean("cupertinoForceH264BaselineProfile", forceH264BaselineProfile);
                forceH264BaselineProfile = vhostProps.getPropertyBoolean("forceH264BaselineProfile", forceH264BaselineProfile);
                forceH264BaselineProfile = vhostProps.getPropertyBoolean("cupertinoForceH264BaselineProfile", forceH264BaselineProfile);
                debugAACTimecodes = appProps.getPropertyBoolean("cupertinoDebugAACTimecodes", debugAACTimecodes);
                debugAACTimecodes = vhostProps.getPropertyBoolean("cupertinoDebugAACTimecodes", debugAACTimecodes);
                
                debugMP3Timecodes = appProps.getPropertyBoolean("cupertinoDebugMP3Timecodes", debugMP3Timecodes);
                debugMP3Timecodes = vhostProps.getPropertyBoolean("cupertinoDebugMP3Timecodes", debugMP3Timecodes);
			}
			init=false;
		}
	}
	
	/**
	 * Builds the chunk index for the file. Configuration is read outside the lock, while all
	 * container and cursor work runs under it. Any exception is logged and ends indexing, so items
	 * added before the failure stay in the index and the file info is not registered.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex cupertinoIndex) 
	{
		init(cupertinoIndex);
		
		synchronized(lock)
		{
			try
			{
				// The audio codec is recorded even when the file has no audio track.
				cupertinoIndex.setAudioCodec(audioCodec);
				
				QTAtommoov moov = container.getMoovAtom();
				QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);
				if(audioTrack!=null)
				{
					double timescale = audioTrack.getMdiaAtom().getTimescale();
					// Track duration in seconds is the media header's duration divided by its
					// timescale.
					double durationSeconds = audioTrack.getMdiaAtom().getDuration() / timescale;
					
					long audioTrackSize = cursor.audioGetTotalTrackSize();
					// Average bitrate in bits per second: for example, a 1,000,000-byte track
					// lasting 100 s gives 8,000,000 / 100 = 80,000. A zero or negative duration
					// leaves the bitrate unset instead of dividing by it.
					if (durationSeconds > 0)
						cupertinoIndex.setAudioBitrate((int)Math.round((audioTrackSize * 8.0) / durationSeconds));

					// Codec details need the sample table; without it only the bitrate is
					// recorded.
					QTAtomstbl stblAtom = audioTrack == null?null:audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
                    if (stblAtom != null)
                    {
                    	MediaCodecInfoAudio audioInfo = cupertinoIndex.getCodecInfoAudio();
                    	audioInfo.setCodecId(audioCodec);
                    	audioInfo.setAudioChannels(stblAtom.getAudioChannels());
                    	// Starting values are the track timescale as frequency, 1024 samples per
                    	// frame and object type 2; they stand unless the stored codec config
                    	// decodes below.
                    	audioInfo.setAudioSampleFrequency((int)audioTrack.getMdiaAtom().getTimescale());
                    	audioInfo.setAudioSamplesPerFrame(1024);
                    	audioInfo.setAudioObjectType(2); // AAC LC
                    	AVCCData avccData = stblAtom.getAVCCData();
                    	if (avccData != null)
                    	{
                    		byte[] codecConfig = avccData.getAvccBytes();
                    		if (codecConfig != null)
                    		{
                    			audioInfo.setCodecConfig(codecConfig);
                                // The config is decoded as an AAC config only for audio codec 10,
                                // and a successful decode replaces all four starting values with
                                // the decoded object type, frame size, channel count and rate.
                                if (audioCodec == 10)
                                {
                                    AACFrame frameInfo = AACUtils.decodeAACCodecConfig(codecConfig, 0);
                                    if (frameInfo != null)
                                    {
                                    	audioInfo.setAudioObjectType(frameInfo.getProfileObjectType());
                                    	audioInfo.setAudioSamplesPerFrame(frameInfo.getSampleCount());
                                    	audioInfo.setAudioChannels(frameInfo.getChannels());
                                    	audioInfo.setAudioSampleFrequency(frameInfo.getSampleRate());
                                    }
                                }
                    		}
                    	}
                    }
				}	
				
				QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);				
				if(videoTrack!=null)
				{
					double timescale = videoTrack.getMdiaAtom().getTimescale();
					double durationSeconds = videoTrack.getMdiaAtom().getDuration() / timescale;
					long videoTrackSize = cursor.videoGetTotalTrackSize();
					if (durationSeconds > 0)
						cupertinoIndex.setVideoBitrate((int)Math.round((videoTrackSize * 8.0) / durationSeconds));
					
					QTAtomstbl stblAtom = videoTrack == null?null:videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
                    if (stblAtom != null)
                    {
                    	// Video codec details are recorded only when the sample table carries AVC
                    	// config data; profile and level come from that data and frame size from
                    	// the sample table.
                    	AVCCData avccData = stblAtom.getAVCCData();
                    	if (avccData != null)
                    	{
                        	MediaCodecInfoVideo videoInfo = cupertinoIndex.getCodecInfoVideo();
                        	videoInfo.setCodecId(7); // H.264
                        	videoInfo.setVideoLevel(avccData.getAvcLevel());
                        	videoInfo.setVideoProfile(avccData.getAvcProfile());
                        	videoInfo.setVideoWidth(stblAtom.getFrameWidth());
                        	videoInfo.setVideoHeight(stblAtom.getFrameHeight());
                    		byte[] codecConfig = avccData.getAvccBytes();
                    		if (codecConfig != null)
                    			videoInfo.setCodecConfig(codecConfig);
                    	}
                    }
				}
				
				// The keyframe count picks the indexing mode: zero gives an audio-only index of
				// fixed spans, and any other count cuts chunks at keyframes.
				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				if (videoKeyFrameCount <= 0)
				{
					// no key frames: split the audio into fixed-length chunks
					int streamMode = audioCodec==2?LiveStreamPacketizerCupertino.STREAMMODE_MP3:LiveStreamPacketizerCupertino.STREAMMODE_AAC;
					cupertinoIndex.setStreamMode(streamMode);
					
					long startchunkTimeMS = 0;
					int index = 0;
					while(true)
					{
						// Example with duration 25000 and target 10000: items [0,10000] and
						// [10000,20000], then the tail shrinks to 5000, giving [20000,25000],
						// after which the start equals the duration and the loop ends. A zero
						// duration yields no items.
						long durationMS = chunkDurationTarget;

						if(startchunkTimeMS + durationMS > duration)
							durationMS = duration - startchunkTimeMS;

						if(durationMS <= 0)
							break;
						
						HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
						index++;
						item.setIndex(index);
						item.setStartTimecode(startchunkTimeMS);
						item.setStopTimecode(startchunkTimeMS + durationMS);
						// Sample -1 marks the item as having no video bounds, which sends
						// fillChunk down its audio-only path.
						item.setStartVideoSample(-1);
						item.setLastVideoSample(-1);
						cupertinoIndex.addIndexItem(item);
						startchunkTimeMS += durationMS;
						if (startchunkTimeMS < duration)
							continue;
						break;
					}					
				}
				else
				{				
					long startchunkTimeMS = 0;
					// The first chunk starts at video sample 0 and time 0, wherever the first
					// keyframe lies.
					long startchunkVidSample = 0;
					
					int index = 0;
					
					for (int j = 0; j < videoKeyFrameCount; j++)
					{
						long sample = cursor.getVideoKeyFrameSample(j);
						// Keyframe entries with a negative sample number are skipped.
						if (sample < 0)
							continue;
						
						// The keyframe's sample is converted to a track timecode and then to
						// milliseconds for comparison with the chunk start.
						long nextVideoKeyframeChunkVidTimecode = cursor.videoSampleToTimecode(sample);
						long nextVideoKeyframeChunkStartTimeMS = cursor.videoTimecodeToTimeMillis(nextVideoKeyframeChunkVidTimecode);
						
						// The current chunk closes at this keyframe once the keyframe is far
						// enough past the chunk start. With the defaults (threshold 9500 ms) and
						// keyframes every 4000 ms, the keyframes at 0, 4000 and 8000 are passed
						// over, the one at 12000 closes [0,12000], and the next cut falls at
						// 24000.
						if ((nextVideoKeyframeChunkStartTimeMS - startchunkTimeMS) >= (chunkDurationTarget - chunkDurationTolerance))
						{					
							HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
							index++;
							item.setIndex(index);
							item.setStartTimecode(startchunkTimeMS);
							item.setStopTimecode(nextVideoKeyframeChunkStartTimeMS);
							item.setStartVideoSample(startchunkVidSample);
							// The keyframe that starts the next chunk is stored as this item's
							// last sample. fillChunk stops when the cursor's video sample reaches
							// it, so that keyframe is read only into the next chunk.
							item.setLastVideoSample(sample);
							cupertinoIndex.addIndexItem(item);
							
							startchunkTimeMS = nextVideoKeyframeChunkStartTimeMS;
							startchunkVidSample = sample;
						}
					}
					
					if (videoKeyFrameCount > 0)
					{
						// A closing item runs from the last cut to the file duration even when it
						// is shorter than the threshold; its last sample of -1 lets fillChunk read
						// until the cursor ends.
						HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
						index++;
						item.setIndex(index);
						item.setStartTimecode(startchunkTimeMS);
						item.setStopTimecode(duration);
						item.setStartVideoSample(startchunkVidSample);
						item.setLastVideoSample(-1);
						cupertinoIndex.addIndexItem(item);
					}
				}
			
				// When a session exists, the file length and the duration in seconds (milliseconds
				// over 1000) are registered with it under the stream name.
				IHTTPStreamerSession httpSession = cupertinoIndex.getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(cupertinoIndex.getStreamName(), length, (duration / 1000.0));							
					httpSession.putFileInfo(cupertinoIndex.getStreamName(), fileInfo);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error("MediaReaderH264Cupertino.indexFile:"+e.toString());
			}
		}
	}
	
	/**
	 * Builds the chunker once and then reuses it. It takes audioGroupCount and the baseline flag
	 * as they stand at the first call, so init, run through indexFile, must happen before the
	 * first fillChunk for configured values to reach it.
	 */
	private LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264BaselineProfile);
			if (forceH264BaselineProfile)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("MediaReaderH264Cupertino.getChunker["+appInstance.getContextStr()+"/"+mediaName+"]: Forcing H.264 profile to Baseline level 3.0");
		}
		return chunker;
	}

	/**
	 * Fills one chunk from an index item. With low latency off and a start video sample present,
	 * both tracks are read up to the item's last video sample; otherwise only audio samples are
	 * written, up to the stop time. The casts expect items made by indexFile. An exception is
	 * logged with its stack trace, and the chunker is then not called.
	 */
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk cupertinoChunk, boolean lowLatency) 
	{
		synchronized(lock)	
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker cupertinoChunker = getChunker();
				
				long startChunkTimeMS = indexItem.getStartTimecode();
				long stopChunkTimeMS = indexItem.getStopTimecode();
				long startVideoSample = ((HTTPStreamerCupertinoIndexItemH264) indexItem).getStartVideoSample();
				long lastVideoSample = ((HTTPStreamerCupertinoIndexItemH264) indexItem).getLastVideoSample();
				
				cupertinoChunk.setStartTimecode(startChunkTimeMS);
				// Start and duration come straight from the item, whatever samples are later
				// found.
				cupertinoChunk.setDuration(stopChunkTimeMS - startChunkTimeMS);

				if (!lowLatency && startVideoSample >= 0)
				{
					// Sequential chunks find the cursor already at their start sample and skip
					// repositioning; otherwise the cursor jumps to the start keyframe and the
					// matching audio sample.
					if (startVideoSample != cursor.getVideoSample())
					{
						long videoTimecode = cursor.videoSampleToTimecode(startVideoSample);
						long absTimeMS = cursor.videoTimecodeToTimeMillis(videoTimecode);
						long audioTimecode = cursor.audioTimeMillisToTimecode(absTimeMS);
						
						// Audio is aligned to the video start by mapping video sample to timecode
						// to milliseconds, then to an audio timecode and sample. If that sample's
						// timecode falls before the target and the next sample is valid, the next
						// one is taken so audio does not begin earlier than video.
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						long timecode = cursor.audioSampleToTimecode(audioSample);
						
						if (timecode < audioTimecode && cursor.getAudioSampleValid(audioSample+1))
						{
							audioSample++;
							timecode = cursor.audioSampleToTimecode(audioSample);
						}
	
						setStreamPosition(new H264StreamPosition(audioSample,startVideoSample));
						// Clearing the end flags after the jump lets reading resume even if an
						// earlier chunk ran the cursor to the end.
						cursor.resetVideoAtEnd();
						cursor.resetAudioAtEnd();
					}
					
					List<CupertinoPacketHolder> packetList = new ArrayList<CupertinoPacketHolder>();

                    // Last sample descriptions seen in this chunk. The -1 start forces a config
                    // packet before the first audio and the first video sample of every chunk, and
                    // again whenever a description changes.
                    long lastAudioDesc = -1;
                    long lastVideoDesc = -1;
                    // The track timescale is compared with the decoded audio rate to decide
                    // whether timecodes are smoothed.
                    long audioTimescale = cursor.getAudioTimescale();
                        
					while(true)
					{
						// The cursor interleaves both tracks; type 8 marks an audio sample and
						// type 9 a video sample in the packets built below.
						int typeID = cursor.isCurrentAudio() ? 8 : 9;
                    	
						// Milliseconds go into each packet's absolute timecode; the scaled value
						// below is what the chunker receives, and smoothing may replace it.
						long timecodeMS = cursor.getTimeMillis();
						// 90kHz MPEG-TS clock
						long timecode = cursor.getTimeScaled(90000);
						long sampleNumber = cursor.getSample();
                        
						long sampleDesc = getSampleDesc(cursor, sampleNumber, typeID);
						
						// Header length grows by type: 1 byte as a base, 2 for codec-10 audio, and
						// 5 for video (a flag byte plus a 24-bit composition offset).
						int headerLen = 1;
						int cts = 0;
						
						switch(typeID)
						{
							case 8:
							{
								if (lastAudioDesc != sampleDesc)
								{
		                            byte[] audioConfigBytes = this.getAudioCodecConfig(sampleDesc);
		                            if (audioConfigBytes != null)
		                            {
		                                // Config packet layout: a fixed leading byte, then the
		                                // config bytes from offset 2, with byte 1 left unwritten.
		                                // It is listed ahead of the sample it precedes and carries
		                                // the same timecodes.
		                                AMFPacket audioConfig = new AMFPacket(8, 0, audioConfigBytes.length + 2);
		                                audioConfig.setAbsTimecode(timecodeMS);
		                                packetList.add(new CupertinoPacketHolder(audioConfig, timecode));
		                                byte[] dataBytes = audioConfig.getData();
		                                dataBytes[0] = (byte)0xAF;
		                                System.arraycopy(audioConfigBytes, 0, dataBytes, 2, audioConfigBytes.length);
		                                if (reportAudioCodecInfo)
		                                {
		            						// The decoded rate and frame size also drive timecode
		            						// smoothing, so smoothing starts only if the first
		            						// config this reader sees decodes. That first config
		            						// ends the one-shot report even when decoding fails.
		            						AACFrame frameInfo = AACUtils.decodeAACCodecConfig(audioConfigBytes, 0);
		                					if (frameInfo != null)
		                					{
		                						String formatString = "mp4a.40." + frameInfo.getProfileObjectType();
		                						aacAudioSampleRate = frameInfo.getSampleRate();
                    							aacAudioSampleCount = frameInfo.getSampleCount();

		                						// Logs at info level when the config has at most 2
		                						// channels and at most 48000 Hz, and as a warning
		                						// otherwise.
		                						if(frameInfo.getChannels() <= 2 && frameInfo.getSampleRate() <= 48000)
		                							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("MediaReaderH264Cupertino.handlePacket["+stream.getContextStr()+"]["+formatString+"]: AAC Audio info: "+frameInfo.toString());
		                						else
		                    						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn("MediaReaderH264Cupertino.handlePacket["+stream.getContextStr()+"]["+formatString+"]: AAC Audio encoding settings are beyond iPhone/iPod touch recommendations (48KHz/stereo): "+frameInfo.toString());
		                					}		                						
		                					reportAudioCodecInfo=false;
		                                }
		                            }
		                            
		                            lastAudioDesc = sampleDesc;		            						                            
								}

                                if (aacAudioSampleRate > 0)
                                {
    	                            if (audioTimescale != aacAudioSampleRate)
    	                            {                    			
                                        // A first frame, or a change of rate, seeds the running
                                        // sample position from the packet time (1000 ms at 44100
                                        // Hz gives 44100) and leaves this packet's timecode
                                        // unchanged.
                                        if (lastAACSampleRate == -1 || lastAACSampleRate != aacAudioSampleRate)
                                        {
	                            			lastAACSampleRate = aacAudioSampleRate;
	                            			lastAACTimecode = Math.round((timecodeMS * lastAACSampleRate) / 1000.0);
                                        }
                                        else
                                        {
                    						// The next position is predicted as the last one plus
                    						// samples per frame. Example at 44100 Hz with
                    						// 1024-sample frames: 44100 + 1024 = 45124, and
                    						// round(45124000 / 44100) = 1023 ms.
                    						long timecodeHLS = lastAACTimecode + aacAudioSampleCount;
	                                        
	                            			long workingTimecodeMS = Math.round((timecodeHLS * 1000.0) / lastAACSampleRate);
	
	                            			int delta = (int) (Math.abs(workingTimecodeMS - timecodeMS));
                                        	if (debugAACTimecodes)
	                                        {
                                        		System.out.println("AAC[iOS].["+delta+"]: "+workingTimecodeMS+":"+timecodeMS+":"+lastAACSampleRate);
	                                        }
	                            			// Within 1 ms of the container time the predicted
	                            			// position wins: 45124 gives round(45124 × 90000 /
	                            			// 44100) = 92090 ticks. A larger gap, such as after a
	                            			// seek, re-seeds from the packet time and keeps the
	                            			// cursor's timecode.
	                            			if (delta <= 1)
	                            			{
	        	                            	timecode = Math.round((timecodeHLS * 90000L) / (double)lastAACSampleRate);
		                            			lastAACTimecode = timecodeHLS;
	                            			}
	                            			else
	                            			{
		                            			lastAACTimecode = Math.round((timecodeMS * lastAACSampleRate) / 1000.0);
			                                	if (debugAACTimecodes)
	                                            {
	                                        		System.out.println("AAC[iOS].reset: "+lastAACTimecode);
	                                            }
	                            			}                			                                	
                                        }                                		
    	                            }		            	                            	
                                }
                                
			            		// Codec-10 audio gets a second header byte, set to 1 below.
			            		if (audioCodec == 10)
	                            	headerLen++;
							}
							break;
							case 9:
							{			
								if (lastVideoDesc != sampleDesc)
								{
									lastVideoDesc = sampleDesc;
    	
	                            	byte[] videoConfigBytes = this.getVideoCodecConfig(sampleDesc);
	                            	if(videoConfigBytes!=null)
	                            	{	                            		
	                                	// Video config layout: a fixed leading byte, then the AVC
	                                	// config bytes from offset 5; bytes 1 to 4 are not written
	                                	// here.
	                                	AMFPacket videoConfig = new AMFPacket(9, 0, videoConfigBytes.length + 5);
	                                	videoConfig.setAbsTimecode(timecodeMS);
                                        packetList.add(new CupertinoPacketHolder(videoConfig, timecode));
	                                    byte[] dataBytes = videoConfig.getData();
	                                    dataBytes[0] = 0x17;
	                                    System.arraycopy(videoConfigBytes, 0, dataBytes, 5, videoConfigBytes.length);
	                                            	
                                        if (reportVideoCodecInfo)
                                        {
                                        	try
                                        	{
	                                            // The config is decoded from the packet copy at
	                                            // offset 5. Any decode failure is swallowed, and the
	                                            // report flag still clears, so no later attempt is
	                                            // made.
	                                            H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(videoConfig.getData(), 5);
	                                            if (codecConfigInfo != null)
	                                            {	                                            	
	                                            	String formatString = "avc1." + codecConfigInfo.profileIDC + '.' + codecConfigInfo.levelIDC;
	                                            	// Logs at info level only for profile 66 at level 30
	                                            	// or below, and as a warning otherwise; the format
	                                            	// string joins profile and level in decimal.
	                                            	if(codecConfigInfo.profileIDC==66 && codecConfigInfo.levelIDC<=30)
	                                            		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("MediaReaderH264Cupertino.handlePacket["+stream.getContextStr()+"]["+formatString+"]: H.264 Video info: "+codecConfigInfo.toString());
	                                            	else
	                                            		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn("MediaReaderH264Cupertino.handlePacket["+stream.getContextStr()+"]["+formatString+"]: H.264 Video encoding settings are beyond iPhone/iPod touch recommendations (Baseline/3.0): "+codecConfigInfo.toString());
	                                            }
                                        	}
                                        	catch (Exception exObj) 
                                        	{
											}
   
                                            reportVideoCodecInfo = false;
                                        }
	                                }
								}
								
								headerLen += 4;
                                // Composition time offset in milliseconds from the sample table,
                                // written below as a 24-bit big-endian value.
                                cts = cursor.getCTTSMillis();	
							}
							break;
						}
						
						byte[] buf = null;
						int offset = 0;
						int len = 0;
						
						// Sample bytes come from the read-ahead buffer. A missing packet or a zero
						// size leaves len at 0, so nothing is emitted for this sample, though the
						// cursor still advances.
						H264ReadAheadPacket packet = getReadAheadPacket(typeID, sampleNumber);
						if (packet != null)
						{
							buf = packet.getBuffer();
							offset = packet.boffset;
							len = (int) packet.getSize();
						}

						if (len > 0)
						{
							AMFPacket amfPacket = new AMFPacket(typeID, 0, headerLen + len);
							amfPacket.setAbsTimecode(timecodeMS);

							byte[] data = amfPacket.getData();
							// Byte 0 is derived from the cursor's current sample; byte 1 is set to
							// 1 whenever a second header byte exists.
							data[0] = getFirstByte(cursor);
							
							if (headerLen > 1)
								data[1] = 1;
							
							if (headerLen > 2)
							{
		                        // Example: cts 0x012345 is stored as 0x01, 0x23, 0x45. Only the
		                        // low 24 bits are kept, so -1 becomes 0xFF, 0xFF, 0xFF.
		                        data[2] = (byte) ((cts >> 16) & 0xff);
		                        data[3] = (byte) ((cts >> 8) & 0xff);
		                        data[4] = (byte) ((cts >> 0) & 0xff);
							}
							
							System.arraycopy(buf, offset, data, headerLen, len);
							
							// MP3 header parsing needs at least 5 payload bytes, and only codec-2
							// audio enters this block.
							if (len >= 5)
							{
								if (typeID == 8 && audioCodec==2)
								{									
									if (reportAudioCodecInfo)
									{		
										String formatString = "mp4a.40.34";							
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("MediaReaderH264Cupertino.handlePacket["+stream.getContextStr()+"]["+formatString+"]: MP3 Audio info");
										reportAudioCodecInfo = false;
									}
	                            	
                                    // Frame rate and frame size are parsed once, from the 4 bytes
                                    // after the single header byte. A zero result from syncHeader
                                    // leaves the rate at -1, so the next frame is tried.
                                    if (mp3AudioSampleRate < 0)
                                    {
                                    	if (mp3HeaderBuf == null)
                                    	{
    	                                    mp3HeaderBuf = new byte[4];
    	                                    mp3HeaderData = new MP3HeaderData();
                                    	}

                                        System.arraycopy(amfPacket.getData(), 1, mp3HeaderBuf, 0, 4);

                                        int iMPEG = MP3BufferedDecoder.syncHeader((byte) 0x00, mp3HeaderBuf, mp3HeaderData);
                                        if (iMPEG != 0)
                                        {
                                            MP3BufferedDecoder.decodeHeader(iMPEG, 0, mp3HeaderData);
                                            mp3AudioSampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
                                            mp3AudioSampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
                                        }
                                    }
                                    
                                    // Same smoothing scheme as for AAC, keyed by the MP3 rate and
                                    // samples per frame and kept in its own running state.
                                    if (mp3AudioSampleRate > 0)
                                    {
        	                            if (audioTimescale != mp3AudioSampleRate)
        	                            {        	                            		        	                            
	                                        if (lastMP3SampleRate == -1 || lastMP3SampleRate != mp3AudioSampleRate)
	                                        {
                                            	lastMP3SampleRate = mp3AudioSampleRate;
                                            	lastMP3Timecode = Math.round((timecodeMS * lastMP3SampleRate) / 1000.0);
	                                        }
	                                        else
	                                        {
	                                			long timecodeHLS = lastMP3Timecode + mp3AudioSampleCount;
	                                			
                                    			long workingTimecodeMS = Math.round((timecodeHLS * 1000.0) / lastMP3SampleRate);

                                    			int delta = (int) (Math.abs(workingTimecodeMS - timecodeMS));        	                                        	
                                            	if (debugMP3Timecodes)
	                                            {
                                            		System.out.println("MP3[iOS].tc["+delta+"]: "+workingTimecodeMS+":"+timecodeMS+":"+lastMP3SampleRate+":"+audioTimescale);
	                                            }        	                                        	
                                    			
                                    			if (delta <= 1)
                                    			{
            	                                	timecode = Math.round((timecodeHLS * 90000L) / (double)lastMP3SampleRate);
                                    				lastMP3Timecode = timecodeHLS;
                                    			}
                                    			else
                                    			{
        	                                        lastMP3Timecode = Math.round((timecodeMS * lastMP3SampleRate) / 1000.0);
        	                                    	if (debugMP3Timecodes)
    	                                            {
                                                		System.out.println("MP3[iOS].reset: "+lastMP3Timecode);
                                                	}                                    				
                                    			}
	                                        }	
        	                            }		            	                            	
                                    }                                    
								}
							}
							
							// The media packet follows any config packet listed above for the same
							// sample, so ordering within the list matches stream order.
							packetList.add(new CupertinoPacketHolder(amfPacket, timecode));
						}
						
						// The cursor advances even past skipped samples. Reading stops at the end
						// of the file, or once the video side reaches the item's last sample,
						// which belongs to the next chunk; the -1 of a closing item disables that
						// second test.
						cursor.moveNextSample();
                        if (cursor.isAtEnd())
                            break;
                        
                        if (lastVideoSample >= 0 && cursor.getVideoSample() >= lastVideoSample)
                            break;
					}

					// Hands the ordered packets and both codecs to the chunker, which builds the
					// chunk content.
					cupertinoChunker.fillChunk(cupertinoChunk, packetList, videoCodec, audioCodec);
				}
				else
				{
					// Audio-only path, used for items with no video bounds or when low latency is
					// asked for; stream mode follows the audio codec as in indexFile.
					cupertinoChunk.setStreamMode(audioCodec==2?LiveStreamPacketizerCupertino.STREAMMODE_MP3:LiveStreamPacketizerCupertino.STREAMMODE_AAC);
					// At the end of the cursor the position counts as 0, which forces a seek
					// unless the chunk starts at 0.
					long absTimeMS = cursor.isAtEnd() ? 0 : cursor.getTimeMillis();
					long absvidTimeMS = cursor.isAtEnd() ? 0 : cursor.getTimeScaled(90000);

					// Audio is re-seeked when the cursor is before the chunk start or at least
					// half a target past it. With a 10000 ms target and a start of 20000, a cursor
					// at 20300 is kept, while one at 26000 or 19000 moves to the audio sample for
					// 20000 ms.
					if (absTimeMS < startChunkTimeMS || absTimeMS >= (startChunkTimeMS + (chunkDurationTarget/2)))
					{
						long audioTimecode = cursor.audioTimeMillisToTimecode(startChunkTimeMS);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						cursor.setAudioSample(audioSample);
					}
					
					List<CupertinoPacketHolder> packetList = new ArrayList<CupertinoPacketHolder>();
				
					// The -1 start forces an audio config packet ahead of the first audio sample
					// of this chunk.
					long lastAudioDesc = -1;
					
					while(true)
					{
						int typeID = cursor.isCurrentAudio() ? 8 : 9;
                    	
						long timecodeMS = cursor.getTimeMillis();
						long timecode = cursor.getTimeScaled(90000);
						long sampleNumber = cursor.getSample();
                        
						long sampleDesc = getSampleDesc(cursor, sampleNumber, typeID);
						
						int headerLen = 1;
						int cts = 0;
						
						// only audio samples are written in this mode
						if (typeID == 8)
						{
							// No timecode smoothing runs in this path; cursor timecodes pass
							// through unchanged.
							if (lastAudioDesc != sampleDesc)
							{
	                            byte[] audioConfigBytes = this.getAudioCodecConfig(sampleDesc);
	                            if (audioConfigBytes != null)
	                            {
	                                AMFPacket audioConfig = new AMFPacket(8, 0, audioConfigBytes.length + 2);
	                                audioConfig.setAbsTimecode(timecodeMS);
                                    packetList.add(new CupertinoPacketHolder(audioConfig, timecode));
	                                byte[] dataBytes = audioConfig.getData();
	                                dataBytes[0] = (byte)0xAF;
	                                System.arraycopy(audioConfigBytes, 0, dataBytes, 2, audioConfigBytes.length);
	                                if (reportAudioCodecInfo)
	                                {
	            						AACFrame frameInfo = AACUtils.decodeAACCodecConfig(audioConfigBytes, 0);
	                					if (frameInfo != null)
	                					{
	                						if(frameInfo.getChannels() <= 2 && frameInfo.getSampleRate() <= 48000)
	                							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("MediaReaderH264Cupertino.handlePacket: Audio info["+stream.getContextStr()+"]: "+frameInfo.toString());
	                						else
	                    						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn("MediaReaderH264Cupertino.handlePacket: Audio encoding settings are beyond iPhone/iPod touch recommendations (48KHz/stereo) ["+stream.getContextStr()+"]: "+frameInfo.toString());
	                					}		                						
	                					reportAudioCodecInfo=false;
	                                }
	                            }
	                            
	                            lastAudioDesc = sampleDesc;		            						                            
							}

		            		// Codec-10 audio gets headerLen 2, while cts stays 0 and headerLen
		            		// never exceeds 2, so the offset bytes below are never written here.
		            		if (audioCodec == 10)
                            	headerLen++;
						
							byte[] buf = null;
							int offset = 0;
							int len = 0;
							
							H264ReadAheadPacket packet = getReadAheadPacket(typeID, sampleNumber);
							if (packet != null)
							{
								buf = packet.getBuffer();
								offset = packet.boffset;
								len = (int) packet.getSize();
							}
	
							if (len > 0)
							{
								AMFPacket amfPacket = new AMFPacket(typeID, 0, headerLen + len);
								amfPacket.setAbsTimecode(timecodeMS);
								
	                            // The packet is listed before its bytes are filled in; the list
	                            // holds the same object, so the later writes still reach the
	                            // chunker.
	                            packetList.add(new CupertinoPacketHolder(amfPacket, timecode));
								byte[] data = amfPacket.getData();
								data[0] = getFirstByte(cursor);
								
								if (headerLen > 1)
									data[1] = 1;
								
								if (headerLen > 2)
								{
			                        data[2] = (byte) ((cts >> 16) & 0xff);
			                        data[3] = (byte) ((cts >> 8) & 0xff);
			                        data[4] = (byte) ((cts >> 0) & 0xff);
								}
								
								System.arraycopy(buf, offset, data, headerLen, len);
							}
						}
						
						cursor.moveNextSample();
                        if (cursor.isAtEnd())
                            break;
                        
                        // Stops once the next sample's time reaches the item's stop time, leaving
                        // that sample for the next chunk; video samples before it are stepped over
                        // without being written.
                        long absTime = cursor.getTimeMillis();
                    	if (absTime >= stopChunkTimeMS)
                    	{					
                    		break;
                    	}
					}

					// Passes -1 in place of a video codec, since the list holds only audio
					// packets.
					cupertinoChunker.fillChunk(cupertinoChunk, packetList, -1, audioCodec);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error("MediaReaderH264Cupertino.fillChunk: "+e.toString());
				e.printStackTrace();
			}
		}
	}
}
