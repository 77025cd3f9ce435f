/*
 * Turns a live stream's audio, video and data packets into chunks handed to an
 * ICupertinoChunkWriter. handlePacket reads codec details from config packets, drops video until
 * the first keyframe and drops packets whose timecodes go backwards, then wraps each kept packet
 * in a CupertinoPacketHolder, grouping audio packets several to a holder and smoothing AAC and MP3
 * timecodes onto a 90 kHz clock. handleHolder passes each holder to handleHolderInternal, which
 * holds holders back in savedHolders until the stream's codecs are known, and again while a chunk
 * boundary is pending, then replays them. A chunk ends at a keyframe past the target duration, and
 * the chunk writer must be set before holders get past codec detection.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * All state lives in instance fields that handlePacket, handleHolder and handleHolderInternal all
 * read and change, so the order in which packets arrive decides where chunks begin and end.
 */
public class CupertinoPacketHandler {
	
	/**
	 * True until a video keyframe is accepted; while set, non-key video packets are dropped.
	 * doStreamReset and doPreroll set it again.
	 */
	private boolean needKF = true;
	/**
	 * Last accepted timecode per packet type, -1 until the first one; a later packet with a
	 * smaller timecode is dropped, not reordered.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
    private long lastDataTimecode = -1;
    /**
     * Each flag lets the codec details be logged once, on the first config packet that reaches the
     * logging step.
     */
    private boolean reportVideoCodecInfo = true;
    private boolean reportAudioCodecInfo = true;
    /**
     * Last decoded AAC config; its sample rate and samples per frame drive AAC timecode smoothing,
     * and it stays null until an AAC config packet decodes.
     */
    private AACFrame aacFrame = null;
    private int lastAACSampleRate = -1;
    /**
     * Counted in samples at lastAACSampleRate, not in milliseconds.
     */
    private long lastAACTimecode = -1;
    private int lastMP3SampleRate = -1;
    /**
     * Counted in samples at lastMP3SampleRate, not in milliseconds.
     */
    private long lastMP3Timecode = -1;
    /**
     * Holder that collects audio packets until audioGroupCount of them are present; it takes the
     * timecode and codec info current when its first packet arrived.
     */
    private CupertinoPacketHolder audioGroupPacket = null;
    /**
     * Stream-level codec ids from the publisher, -1 until known; once set, neither is replaced.
     */
    private int videoCodec = -1;
    private int audioCodec = -1;
    /**
     * Set once the codecs are known or the wait has run out, and never cleared; until then every
     * holder is saved. codecLockStartTimecode is the timecode of the first holder seen while
     * unlocked.
     */
    private boolean codecIsLocked = false;
    private long codecLockStartTimecode = -1;
    /**
     * Passed to the writer on each startChunk; switched to MP3 or AAC mode at lock time when only
     * audio is to be written.
     */
    private int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
    /**
     * Holders held back until codecs lock or a pending chunk end resolves; handleHolder replays
     * them in arrival order.
     */
    private List<CupertinoPacketHolder> savedHolders = new ArrayList<CupertinoPacketHolder>();
    private int audioGroupCount = 3;
    /**
     * waitForCodecTime and the chunk durations are in timecode milliseconds; maxSaveHolderSize
     * caps how many holders can wait before a decision is forced.
     */
    private int waitForCodecTime = 9000;
    private int chunkDurationTarget = 10000;
    private int chunkDurationTolerance = 500;
    private int maxSaveHolderSize = 500;
    private boolean debugAACTimecodes = false;
    private boolean debugMP3Timecodes = false;
    private byte[] mp3HeaderBuf = null;
    private MP3HeaderData mp3HeaderData = null;

    /**
     * Per-chunk state, cleared when the deferred end of a chunk is sent: the codec info first seen
     * in the chunk and whether it has been passed to the writer yet.
     */
    private MediaCodecInfoAudio chunkCodecInfoAudio = null;
    private boolean chunkCodecInfoAudioSent = false;
    private MediaCodecInfoVideo chunkCodecInfoVideo = null;
    private boolean chunkCodecInfoVideoSent = false;
    /**
     * Audio end time reached so far, and the timecode of the keyframe that will start the next
     * chunk; with audio and video, the chunk may close once audio reaches that keyframe.
     */
    private long chunkLastAudioTimecode = -1;
    private long chunkHitEndKeyTimecode = -1;
    private boolean chunkHitEndKey = false;
    /**
     * Timecode of the first holder processed after the last chunk end; the next chunk opens at
     * this time.
     */
    private long chunkStartTimecode = -1;
    /**
     * isChunkOpen tracks whether the writer has an open chunk; sendEndChunk defers the writer's
     * endChunk until the next holder, so a chunk ends at that holder's timecode.
     */
    private boolean isChunkOpen = false;
    private boolean sendEndChunk = false;
    
    private ICupertinoChunkWriter chunkWriter = null;
    
    /**
     * Video config packet seen before the first keyframe, sent just ahead of the next accepted
     * video packet.
     */
    private AMFPacket saveVideoCodecConfig = null;
    private boolean isFirstFrame = true;
    
    private String contextStr = null;
    /**
     * Counts packets in a row dropped for going back in time; any in-order audio or video packet
     * sets it back to 0.
     */
    private int lastAdjTimecodeBackwardsCount = 0;
    private boolean lastAdjAudioTimecodeWarning = true;
    private boolean lastAdjVideoTimecodeWarning = true;
    
    /**
     * Codec info from the latest decoded config, attached to every later holder of that type.
     */
    private MediaCodecInfoAudio codecInfoAudio = null;
    private MediaCodecInfoVideo codecInfoVideo = null;
    
    private long audioSampleCount = -1;
    private long audioSampleTimecode = -1;
    private long audioSampleLast = -1;
		
	/**
	 * Looks up a reader for the lower-cased format among the virtual host's readers and opens the
	 * file from the application's storage path; when no reader is found it returns null and
	 * nothing is opened.
	 */
	private IMediaReader getMediaReader(IApplicationInstance appInstance, IMediaStream stream, String sourceFormat, String sourceFileName) {
		IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), sourceFormat.toLowerCase());
		if (mediaReader != null)
		{
	        String streamFileDir = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance, stream, sourceFormat, streamFileDir, sourceFileName);
	        mediaReader.open(streamFileDir, sourceFileName);
		}
		return mediaReader;
	}
	
	/**
	 * Feeds the video packets of a preroll file through handlePacket several times back to back,
	 * then re-arms the keyframe wait and the one-time codec logging so the live stream that
	 * follows starts fresh. Any exception is printed and ends the preroll.
	 */
	private void doPreroll(IMediaStream stream)
	{
		try
		{
			IMediaReader mediaReader = getMediaReader(stream.getStreams().getAppInstance(), stream, "mp4", "preroll.mov");
			PlaylistCursor playlistCursor = new PlaylistCursor();
	    	long[] timeCodeLast = new long[8];
	    	long stopOffset = 0;
			
			PlaylistWriteControl writeControl = playlistCursor.getWriteControl();
	    	PlaylistReaderWriteResults writeResults = playlistCursor.getWriteResults();
	    	
	    	// Limits the read to a maximum timecode of 10000.
	    	writeControl.setMaxTC(10000);

	    	mediaReader.seek(0, 3);
	    	
	    	List<AMFPacket> packets = new ArrayList<AMFPacket>();
	    	// All packets up to that limit are read once into the list and reused on every pass.
	    	mediaReader.writePackets(packets, playlistCursor, writeControl, writeResults, timeCodeLast, null);
	    	long stopTimecode = 0;
	    	int numStops = 5;
	    	// Each pass shifts timecodes by the end of the passes before it, so passes play back
	    	// to back: if the last packet sits at 9960, pass two starts at 9960 and pass three at
	    	// 19920.
	    	for(int i=0;i<numStops;i++)
	    	{
	    		stopTimecode = 0;
	    		System.out.println("****START: "+i);

	    		int size = packets.size();
				for(int x=0;x<size;x++)
				{
					AMFPacket packet = packets.get(x);
					stopTimecode = packet.getAbsTimecode();
					packet.setAbsTimecode(stopTimecode+stopOffset);
					
		    		switch(packet.getType())
		    		{
					// Audio packets are skipped; only video is sent through.
					case 8:
		    			break;
					case 9:
		    			handlePacket(stream, packet, false);
			    		break;
		    		}
					
					// The shift is undone after each packet so the next pass starts again from the
					// file's own timecodes.
					packet.setAbsTimecode(stopTimecode);
				}
	    		stopOffset += stopTimecode;
	    	}
	    	mediaReader.close();

	    	// The preroll consumed the keyframe wait and the logging flags, so they are set again
	    	// for the live packets.
	    	needKF = true;
		    reportVideoCodecInfo = true;
		    reportAudioCodecInfo = true;

    		System.out.println("****DONE: ");
		}
		catch(Exception e)
		{
			System.out.println("doPreroll: "+e.toString());
		}		
	}
	
	public void startStream(IMediaStream stream)
	{
		doStreamReset();

		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info("CupertinoPacketHandler.startStream["+getContextStr(stream)+"]");
	}

	public void resetStream(IMediaStream stream)
	{
	}
	
	/**
	 * Clears the keyframe wait and the out-of-order tracking only; codec lock, saved holders,
	 * audio grouping and chunk state carry over.
	 */
	private void doStreamReset()
	{
		needKF = true;
		lastAdjTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
	}
	
	private String getContextStr(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+"/"+stream.getStreams().getAppInstance().getName()+"/"+stream.getName();
	}
	
	/**
	 * Public entry for live packets; records the stream's name path before handling the packet.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet) {
		contextStr = getContextStr(stream);
		handlePacket(stream, packet, false);
	}
	
	/**
	 * Classifies one packet, updates codec info from config packets, and turns accepted packets
	 * into holders passed to handleHolder. Exceptions are logged, not thrown, and the
	 * backwards-timecode check below runs either way.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isFromPreroll) {
		try
		{
	        long timecode = packet.getAbsTimecode();
            int type = packet.getType();
            
            int packetSize = packet.getSize();
            
            // Empty packets are dropped before any state changes, so they neither feed codec
            // detection nor count as out of order.
            if (packetSize <= 0)
            	return;
            
	    	boolean isConfig = false;
	    	boolean isKey = false;
	    	boolean isValid = true;
            
    		//
    		// Detect the video and audio codec types
    		//
    		if (!codecIsLocked)
    		{
	            // Stream codec ids are taken from the publisher only until codecs lock; each is
	            // read until it stops being -1.
	            if (this.videoCodec == -1)
	            {
	            	int videoCodec = stream.getPublishVideoCodecId();
	            	if (videoCodec != -1)
	            	{
	            		this.videoCodec = videoCodec;
	            		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.handlePacket["+getContextStr(stream)+"]: Video codec:"+FLVUtils.videoCodecToString(videoCodec)+" isCompatible:"+isValidVideoCodec(videoCodec));
	            	}
	            }
	            if (this.audioCodec == -1)
	            {
	            	int audioCodec = stream.getPublishAudioCodecId();
	            	if (audioCodec != -1)
	            	{
	            		this.audioCodec = audioCodec;
	            		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.handlePacket["+getContextStr(stream)+"]: Audio codec:"+FLVUtils.audioCodecToString(audioCodec)+" isCompatible:"+isValidAudioCodec(audioCodec));
	            	}
	            }
    		}
    		
	            
    		int videoCodecId = -1;
    		int audioCodecId = -1;
    		if (type == 9) // video
    		{
                // This codec id comes from the packet's first byte and is separate from the
                // stream-level videoCodec.
                videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
                isConfig = FLVUtils.isVideoCodecConfig(packet);
	    		isKey = FLVUtils.isVideoKeyFrame(packet);
	    		if (isConfig)
	    		{
					// The decoder config starts at byte 5; a packet of five bytes or fewer gives
					// no config info and leaves codecInfoVideo unchanged.
					H264CodecConfigInfo codecConfigInfo = (packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null);
	                if (codecConfigInfo != null)
					{
	                	// The stored codec config is the packet without its first five bytes.
	                	byte[] data = new byte[packet.getSize() - 5];
	                	System.arraycopy(packet.getData(), 5, data, 0, data.length);

		                codecInfoVideo = new MediaCodecInfoVideo();
		                codecInfoVideo.setCodecId(7);
		                codecInfoVideo.setVideoLevel(codecConfigInfo.levelIDC);
		                codecInfoVideo.setVideoProfile(codecConfigInfo.profileIDC);
		                codecInfoVideo.setVideoWidth(codecConfigInfo.width);
		                codecInfoVideo.setVideoHeight(codecConfigInfo.height);
		                codecInfoVideo.setCodecConfig(data);

		                if (reportVideoCodecInfo)
	                	{
	                		String profile = "avc1."+codecConfigInfo.profileIDC+"."+codecConfigInfo.levelIDC+"";
	                		
	                		// Profile 66 up to level 30 logs as info; anything else logs a
	                		// warning, but the stream is handled the same way.
	                		if (codecConfigInfo.profileIDC == 66 && codecConfigInfo.levelIDC <= 30)
	                		{
	                    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.handlePacket["+getContextStr(stream)+"]["+profile+"]: H.264 Video info: "+codecConfigInfo.toString());
	                		}
	                		else
	                		{
	                    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn("LiveStreamPacketizerCupertino.handlePacket["+getContextStr(stream)+"]["+profile+"]: H.264 Video encoding settings are beyond iPhone/iPod touch recommendations (Baseline/3.0): "+codecConfigInfo.toString());
	                		}
	                		
	                		reportVideoCodecInfo = false;
	                	}
					}
	    			
	    		}

	            // Until the first keyframe, video is dropped; a config packet in that time is kept
	            // aside, the latest one replacing any earlier one.
	            if (needKF)
	            {
	            	if (isKey)
	            	{
	            		needKF = false;
	            	}
	            	else
	            	{
	            		isValid = false;
	            		if (isConfig)
	            			this.saveVideoCodecConfig = packet;
	            	}
	            }

    		}
	        else if (type == 8) // audio
	        {
                audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
                isConfig = FLVUtils.isAudioCodecConfig(packet);
                if (isConfig)
                {
                	// Only AAC configs of at least 4 bytes are decoded; the payload from byte 2
                	// becomes the codec config.
                	if (audioCodecId == 10)
                	{
	                	aacFrame = (packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null);
	                	if (aacFrame != null)
	                	{
		                	byte[] data = new byte[packet.getSize() - 2];
		                	System.arraycopy(packet.getData(), 2, data, 0, data.length);
		                	 
	                		codecInfoAudio = new MediaCodecInfoAudio();
		                	codecInfoAudio.setCodecId(10);
		                	codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
		                	codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
		                	codecInfoAudio.setAudioChannels(aacFrame.getChannels());
		                	codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
		                	codecInfoAudio.setCodecConfig(data);

		                	if (reportAudioCodecInfo)
	                    	{
	                    		String profile = "mp4a.40."+aacFrame.getProfileObjectType()+"";

	                    		if (aacFrame.getChannels() <= 2 && aacFrame.getSampleRate() <= 48000)
	                    		{
	                        		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.handlePacket["+getContextStr(stream)+"]["+profile+"]: AAC Audio info: "+aacFrame.toString());
	                    		}
	                    		else
	                    		{
	                        		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn("LiveStreamPacketizerCupertino.handlePacket["+getContextStr(stream)+"]["+profile+"]: AAC Audio encoding settings are beyond iPhone/iPod touch recommendations (48KHz/stereo): "+aacFrame.toString());
	                    		}
	                    		
	                    		reportAudioCodecInfo = false;
	                    	}

		                }
                	}
                	else if (audioCodecId == 2)
                	{
                		// For MP3, codec info is built once, from the frame header in bytes 1 to 4
                		// of the first packet here whose header syncs.
                		if (this.codecInfoAudio == null)
                		{
	                		if (packet.getSize() >= 5)
	                		{
	            		    	byte[] header = new byte[4];
	            	            MP3HeaderData headerData  = new MP3HeaderData();
	            	            System.arraycopy(packet.getData(), 1, header, 0, 4);
				                int headerCode = MP3BufferedDecoder.syncHeader((byte)0, header, headerData);
				                if (headerCode != 0)
				                {
			                        MP3BufferedDecoder.decodeHeader(headerCode, 0, headerData);
			                        int channelCount = 2;
			                        // Only header mode 3 gives one channel; every other mode gives
			                        // two.
			                        switch(headerData.h_mode)
			                        {
			                        case 0: channelCount	= 2; break;
			                        case 1:	channelCount	= 2; break;
			                        case 2: channelCount	= 2; break;
			                        case 3: channelCount	= 1; break;		
			                        }

			                        this.codecInfoAudio = new MediaCodecInfoAudio();
		                			this.codecInfoAudio.setCodecId(2);
		                			this.codecInfoAudio.setAudioObjectType(34);
		                			this.codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
		                			this.codecInfoAudio.setAudioChannels(channelCount);
		                			this.codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
				                }
	                		}
                		}
                		
                		// The MP3 log line is written once, even if no header decoded.
                		if (reportAudioCodecInfo)
                    	{
                    		String profile = "mp4a.40.34";
                    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.handlePacket["+getContextStr(stream)+"]["+profile+"]: MP3 Audio info");
                    		
                    		reportAudioCodecInfo = false;
                    	}
                	}
                }
	        }
            else if (type == 18) // data
            {
            }
            else
            {
            	// Types other than audio, video and data are dropped.
            	isValid = false;
            }

            if (isValid)
            {
		        if (type == 9)
		        {
		        	// A video packet older than the last accepted one is dropped and counted; an
		        	// equal timecode passes.
		        	if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
            		{
		        		if (lastAdjVideoTimecodeWarning)
		        		{
		        			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn("CupertinoPacketHandler.handlePacket["+getContextStr(stream)+"]: Timecode out of order [video]: "+timecode+":"+lastVideoTimecode);
						    
		        			lastAdjVideoTimecodeWarning = false;
		        		}
            			lastAdjTimecodeBackwardsCount++;
            		}
		        	else
		        	{
		        		lastAdjTimecodeBackwardsCount = 0;
		        		
		        		lastVideoTimecode = timecode;
		            	if (isValid)
		            	{
		        			// The kept config goes out first, stamped with this packet's timecode,
		        			// so the writer sees the config before the keyframe.
		        			if (this.saveVideoCodecConfig != null)
		        			{
		            			CupertinoPacketHolder videoCodecPacketHolder = new CupertinoPacketHolder(this.saveVideoCodecConfig, 9, videoCodecId, true, timecode, timecode * 90L);
		                		this.saveVideoCodecConfig = null;
		                		handleHolder(videoCodecPacketHolder);
		        			}
		        			
		            		// Video moves to the 90 kHz clock by multiplying milliseconds by 90:
		            		// 1000 ms becomes 90000.
		            		CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(packet, 9, videoCodecId, isConfig, timecode, timecode * 90L);
		                	packetHolder.setKey(isKey);
		                	packetHolder.setCodecInfo(codecInfoVideo);
		            		handleHolder(packetHolder);
		            	}
		        	} 
		        }
		        else if (type == 8)
		        {
		        	if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
            		{
		        		if (lastAdjAudioTimecodeWarning)
		        		{
			        		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn("CupertinoPacketHandler.handlePacket["+getContextStr(stream)+"]: Timecode out of order [audio]: "+timecode+":"+lastAudioTimecode);
			        		
		        			lastAdjAudioTimecodeWarning = false;
		        		}
            			lastAdjTimecodeBackwardsCount++;
            		}
		        	else
		        	{
		        		lastAdjTimecodeBackwardsCount = 0;
		        		
		        		lastAudioTimecode = timecode;
		            	
		            	// Starts from the plain millisecond conversion; the MP3 and AAC paths
		            	// below may replace it with a value counted in samples.
		            	long timecode90k = timecode * 90L;
	            		if (packetSize >= 5 && audioCodecId == 2) // if MP3
	            		{
	            			if (mp3HeaderBuf == null)
	            			{
				            	mp3HeaderBuf = new byte[4];
				            	mp3HeaderData  = new MP3HeaderData();
	            			}
	            			
	            			// Bytes 1 to 4 of each MP3 packet are read as a frame header; a packet
	            			// whose header does not sync keeps the plain conversion and leaves the
	            			// sample counter alone.
	            			System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, 4);
			                int headerCode = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBuf, mp3HeaderData);
			                if (headerCode != 0)
			                {
		                        MP3BufferedDecoder.decodeHeader(headerCode, 0, mp3HeaderData);
		                        int mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
		                        int mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
		    		            // MP3 smoothing works like the AAC case below: while the sample
		    		            // rate holds, a packet within 1 ms of the predicted time gets a
		    		            // timecode counted in samples; otherwise the counter restarts from
		    		            // the packet's own timecode.
		    		            if (lastMP3SampleRate != -1 && lastMP3SampleRate == mp3SampleRate)
		    		            {
		    		            	long mp3LastPlusCount = lastMP3Timecode + mp3SamplesPerFrame;
		        		            long mp3LastTime = Math.round((mp3LastPlusCount * 1000.0) / lastMP3SampleRate);
		        		            int timecodeDiff = (int)Math.abs(mp3LastTime - timecode);
		        		            if (debugMP3Timecodes)
		        		            	System.out.println("tc["+timecodeDiff+"]: "+mp3LastTime+":"+timecode+":"+lastMP3SampleRate);
		    		            	if (timecodeDiff <= 1)
		    		            	{
			    		            	timecode90k = Math.round((mp3LastPlusCount * 90000L) / (lastMP3SampleRate*1.0));
			    		            	lastMP3Timecode = mp3LastPlusCount;
		    		            	}
		    		            	else
		    		            	{
		            					lastMP3Timecode = Math.round((timecode * lastMP3SampleRate) / 1000.0);
		            		            if (debugMP3Timecodes)
		            		            	System.out.println("reset: "+lastMP3Timecode);
		    		            	}
		    		            }
		    		            else
		    		            {
		    		            	// On the first frame or a rate change, the packet keeps the
		    		            	// plain conversion and only seeds the counter.
		    		            	lastMP3SampleRate = mp3SampleRate;
	            					lastMP3Timecode = Math.round((timecode * lastMP3SampleRate) / 1000.0);
		    		            }
			                }
	            		}
	            		else if (!isConfig && audioCodecId == 10) // if AAC
	            		{
	            			// With 44100 Hz and 1024 samples per frame, a packet at 1000 ms seeds
	            			// the counter at 44100 samples. A next packet at 1023 ms predicts
	            			// 45124 samples, or round(1023.2) = 1023 ms, a difference of 0, so its
	            			// 90 kHz time becomes round(45124 * 90000 / 44100) = 92090 instead of
	            			// 92070.
	            			if (aacFrame != null)
	            			{
	    		            	if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
	    		            	{
	    		            		long aacLastPlusCount = lastAACTimecode + aacFrame.getSampleCount();
	        		            	long aacLastTime = Math.round((aacLastPlusCount * 1000.0) / lastAACSampleRate);
	        		            	int timecodeDiff = (int)Math.abs(aacLastTime - timecode);
	        		            	if (debugAACTimecodes)
	        		            		System.out.println("tc["+timecodeDiff+"]: "+aacLastTime+":"+timecode+":"+lastAACSampleRate);
	        		            	if (timecodeDiff <= 1)
	        		            	{
	                                	// if the increase from the last audio timecode was small
	                                	timecode90k = Math.round((aacLastPlusCount * 90000L) / (lastAACSampleRate*1.0));
	        		            		lastAACTimecode = aacLastPlusCount;
	        		            	}
	        		            	else
	        		            	{
	            		            	// A jump of more than 1 ms resyncs the counter to the
	            		            	// packet's own time; this packet keeps the plain
	            		            	// conversion.
	            		            	lastAACTimecode = Math.round((timecode * lastAACSampleRate) / 1000.0);
	            		            	if (debugAACTimecodes)
	            		            		System.out.println("reset: "+lastAACTimecode);
	        		            	}
	    		            	}
	    		            	else
	    		            	{
	    		            		lastAACSampleRate = aacFrame.getSampleRate();
	    		            		lastAACTimecode = Math.round((timecode * lastAACSampleRate) / 1000.0);
	    		            	}
	            			}
	            		}
		            	
		            	if (isValid)
		            	{
		            		// Each audio packet becomes a holder added to the current group; only
		            		// the group is passed on to handleHolder.
		            		CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(packet, 8, audioCodecId, isConfig, timecode, timecode90k);
		                	packetHolder.setCodecInfo(codecInfoAudio);
		                	
		                	if (audioGroupPacket == null)
		                	{
		                		audioGroupPacket = new CupertinoPacketHolder(null, 8, audioCodecId, false, timecode, timecode90k);
		                		audioGroupPacket.setCodecInfo(codecInfoAudio);
		                	}
		                	audioGroupPacket.addHolder(packetHolder);
		                	// With audioGroupCount at 3, every third accepted audio packet sends
		                	// the group on; a partly filled group waits for more audio.
		                	if (audioGroupPacket.getPacketCount() >= this.audioGroupCount)
		                	{
		                		handleHolder(audioGroupPacket);
		                		audioGroupPacket = null;
		                	}
		            	}
		        	}
		        }
		        else if (type == 18)
		        {
		        	// Data packets are kept only if not older than the last kept one, with no
		        	// warning and no counting.
		        	if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
		        	{
			        	lastDataTimecode = timecode;
						if (isValid)
						{
			               	CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(packet, 18, -1, isConfig, timecode, timecode * 90L);
			            	packetHolder.setKey(isKey);
			            	handleHolder(packetHolder);
						}
		        	}
		        }
            }            
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("LiveStreamPacketizerCupertino.handlePacket: "+e.toString());
        	e.printStackTrace();
        }

        // More than ten backwards packets in a row, with no in-order audio or video between them,
        // clears the count, logs a warning and calls resetStream.
        if (lastAdjTimecodeBackwardsCount > 10)
        {
        	this.lastAdjTimecodeBackwardsCount = 0;
        	WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn("CupertinoPacketHandler.resetStream["+getContextStr(stream)+"]: Timecodes jumped back in time.");
        	resetStream(stream);
        }
	}
		
	/**
	 * Runs the holder through handleHolderInternal with the current saved count. If it asks to be
	 * saved it joins savedHolders after earlier ones; if a flush is asked, every saved holder,
	 * this one included, is replayed with a count of 0, and those that ask to be saved again form
	 * the new savedHolders.
	 */
	public void handleHolder(CupertinoPacketHolder packetHolder)
    {
		try
		{
			HandlerHolderResult result = handleHolderInternal(packetHolder, false, savedHolders.size());
			if (result.saveHolder)
			{
				savedHolders.add(packetHolder);
			}
			if (result.flushSavedHolders)
			{
				// Replayed holders can be saved again, for example video after a new end keyframe,
				// so a fresh list is built instead of changing the one being iterated. A flush
				// asked for during the replay does not start another one; those holders wait for
				// the next flush.
				List<CupertinoPacketHolder> pendingList = new ArrayList<CupertinoPacketHolder>(); 
				for (CupertinoPacketHolder holder : savedHolders)
				{
					result = handleHolderInternal(holder, true, 0);
					if (result.saveHolder)
					{
						pendingList.add(holder);
					}
				}
				savedHolders.clear();
				savedHolders = pendingList;
			}
		}
		catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("LiveStreamPacketizerCupertino.handleHolder: "+e.toString());
        	e.printStackTrace();
        }
    }
	
	/**
	 * Only codec id 7, which handlePacket assigns to H.264 codec info, counts as valid video.
	 */
	public boolean isValidVideoCodec(int videoCodec)
	{
		return videoCodec == 7;
	}
	
	/**
	 * AAC (10) and MP3 (2) are the valid audio codec ids.
	 */
	public boolean isValidAudioCodec(int audioCodec)
	{
		return audioCodec == 10 || audioCodec == 2;
	}
	
	/**
	 * Tells handleHolder whether to hold the holder back and whether to replay the saved holders.
	 */
	class HandlerHolderResult
	{
		public HandlerHolderResult()
		{
		}
		boolean saveHolder = false;
		boolean flushSavedHolders = false;
	}
	
	/**
	 * Decides, for one holder, whether to write it into the open chunk, hold it back, or end the
	 * chunk. Writing happens here through chunkWriter; saving and replaying are left to the caller
	 * through the returned flags, and savedHolderCount lets a long backlog force a decision.
	 */
	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder packetHolder, boolean flushing, int savedHolderCount)
    {
		HandlerHolderResult result = new HandlerHolderResult();
		
		long startTimecode = packetHolder.getTimecode();
    	// The end time uses the holder's own duration; for grouped audio this is what later lets
    	// audio catch up to an end keyframe.
    	long endTimecode = startTimecode + packetHolder.getDuration();
    	int type = packetHolder.getType();
    	int codec = packetHolder.getCodec();
    	
    	
    	//
    	// First, we need to figure out if we're ready to start packetizing data. There are a few different possible scenarios:
    	//  1) there is a audio and a video stream to packetize
    	//  2) there is just an audio stream to packetize (radio)
    	//  3) there is just a video stream to packetize (silent streaming TV camera)
    	//  
    	int endKeyFrameWait = 1;
    	// While codecs are unlocked, every holder is saved and the method returns before any chunk
    	// logic. Codecs lock when both ids are known, when the stream is MP3 with no video, or
    	// once more than maxSaveHolderSize holders wait or more than waitForCodecTime has passed
    	// since the first holder; the locking call also asks for a flush. With the default 9000, a
    	// lone AAC stream locks on the first holder more than 9000 past the first one.
    	if (!codecIsLocked)
    	{
    		if (codecLockStartTimecode == -1)
    		{
    			codecLockStartTimecode = startTimecode;
    		}
    		
    		if (videoCodec != -1 && audioCodec != -1)  // stream is publishing video and audio, we're ready
    		{
    			codecIsLocked = true;
 	        	result.saveHolder = true;
    			result.flushSavedHolders = true;
    		}
    		else if (videoCodec == -1 && audioCodec == 2) // stream is publishing MP3 audio only
    		{
    			codecIsLocked = true;
 	        	result.saveHolder = true;
    			result.flushSavedHolders = true;
    		}
    		else if (savedHolderCount <= this.maxSaveHolderSize && startTimecode - codecLockStartTimecode <= this.waitForCodecTime) // make sure we are not losing too much data
    		{
	        	result.saveHolder = true;
    		}
    		else
    		{
    			codecIsLocked = true;
	        	result.saveHolder = true;
    			result.flushSavedHolders = true;
    		}
    		
        	// if we are now ready to packetize then figure out what the stream mode is to package up, 
    		// check to make sure that the codecs are supported by the iPhone and report any errors
        	if (endKeyFrameWait == 1 && codecIsLocked)
        	{
	    		// These checks only log; codecs that fail them are filtered per holder further
	    		// down.
	    		if (videoCodec != -1 && videoCodec != 7)
	    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn("LiveStreamPacketizerCupertino.handleHolder: Invalid video codec for iPhone/iPod: "+FLVUtils.videoCodecToString(videoCodec));
	    		if (videoCodec == 7 && audioCodec != -1 && audioCodec != 10 && audioCodec != 2)
	    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn("LiveStreamPacketizerCupertino.handleHolder: Invalid video/audio codec combination for iPhone/iPod: video:"+FLVUtils.videoCodecToString(videoCodec)+" audio:"+FLVUtils.audioCodecToString(audioCodec));
	    		if (audioCodec != -1 && audioCodec != 10 && audioCodec != 2)
	    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn("LiveStreamPacketizerCupertino.handleHolder: Invalid audio codec for iPhone/iPod: "+FLVUtils.audioCodecToString(audioCodec));

	    		// If only audio will be written, streamMode switches to MP3 or AAC;
	    		// isPacketizeVideo needs chunkWriter set by this point.
	    		if (audioCodec == 2 && (videoCodec == -1 || !chunkWriter.isPacketizeVideo()))  // If stream is audio-only, just packetize audio
				{
    				this.streamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
    				return result;
				}
    			else if (audioCodec == 10 && (videoCodec == -1 || !chunkWriter.isPacketizeVideo()))  // If stream is audio-only, just packetize audio
				{
    				this.streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
    				return result;
				}
        	}
        	
        	
        	if (endKeyFrameWait == 1)
        	{
        		return result;
        	}
    	}
    	
    	// After lock, holders whose own codec is not valid for their type are dropped, as is all
    	// video in MP3 mode; data holders pass.
    	if (type == 8 && !isValidAudioCodec(codec))
    		return result;
    	if (type == 9 && (!isValidVideoCodec(codec) || this.streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3))
    		return result;
    	
        
        //
        // Need to detect when the chunk duration has been met and we have an audio timecode greater than
        // the start video keyframe timecode
        //
        if (sendEndChunk)	// set when the previous chunk hit its end condition
        {
        	// The previous chunk's end was deferred to here, so it ends at this holder's start
        	// time; all per-chunk state is then cleared and this holder begins the next chunk.
        	endChunk(startTimecode);
        	
        	chunkLastAudioTimecode = -1;
            chunkHitEndKeyTimecode = -1;
            chunkStartTimecode = -1;
            chunkHitEndKey = false;
            chunkCodecInfoAudio = null;
        	chunkCodecInfoAudioSent = false;
        	chunkCodecInfoVideo = null;
        	chunkCodecInfoVideoSent = false;
        	sendEndChunk = false;
        }
        
        
        // The first holder after a chunk end fixes the next chunk's start time.
        if (this.chunkStartTimecode == -1)
        {
        	this.chunkStartTimecode = startTimecode;
        }
        boolean endChunk = false;
        
        // With valid audio and video, a chunk ends at a keyframe more than chunkDurationTarget -
        // chunkDurationTolerance past its start, or at a change in video config. The keyframe and
        // later video are saved, while audio keeps going into the old chunk until an audio end
        // time reaches the keyframe's time; that audio holder is saved too, and the flush replays
        // the saved holders into the next chunk.
        if (isValidVideoCodec(this.videoCodec) && isValidAudioCodec(this.audioCodec))
	    {
	        boolean isKeyFrame = false;

			if (type == 9) // Check for end keyframe
	    	{
	    		if (this.chunkHitEndKey)
	    		{
	                result.saveHolder = true;
	                isKeyFrame = packetHolder.isKey();
	    		}
	    		else
	    		{
	    			if (packetHolder.isKey())
	    			{
	    				boolean videoConfigChanged = false;
		    			MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
		    			if (codecInfoVideo != null)
		    			{
		    				if (this.chunkCodecInfoVideo != null && !this.chunkCodecInfoVideo.equals(codecInfoVideo))
		    				{
		    					videoConfigChanged = true;
		    				}
		    				
		    				if (this.chunkCodecInfoVideo == null)
		    				{
		    					this.chunkCodecInfoVideo = codecInfoVideo;
		    				}
		    			}
		                // With the defaults 10000 and 500, a chunk starting at 0 marks its end at
		                // the first keyframe after 9500, say 9600.
		                if (videoConfigChanged || (startTimecode - this.chunkStartTimecode) > (this.chunkDurationTarget - this.chunkDurationTolerance)) 
		                {
	                		this.chunkHitEndKeyTimecode = startTimecode;
	                		this.chunkHitEndKey = true;
	                		result.saveHolder = true;
		                }
	    			}
	    		}
	    	}
	    	else if (type == 8) // keep track of the latest audio timecode
	    	{
	    		if (chunkCodecInfoAudio == null)
	    		{
		    		chunkCodecInfoAudio = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
	    		}
	    		this.chunkLastAudioTimecode = endTimecode;
	    	}
	        	
	    	
	    	// The end also comes from a second keyframe after the end keyframe, or from a backlog
	    	// larger than maxSaveHolderSize.
	    	if (this.chunkHitEndKey && (savedHolderCount > this.maxSaveHolderSize|| isKeyFrame || chunkLastAudioTimecode >= this.chunkHitEndKeyTimecode))
	    	{
	    		endChunk = true;
	    		if (type == 8)
	    		{
		    		result.saveHolder = true;
	    		}
	    	}
	    }
        else if (isValidVideoCodec(this.videoCodec))
        {
        	// Video without valid audio: the end keyframe both ends the chunk and is saved, so the
        	// replay opens the next chunk with it.
        	if (packetHolder.isKey())
        	{
				boolean videoConfigChanged = false;
		    	MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
		    	if (codecInfoVideo != null)
		    	{
		    		if (this.chunkCodecInfoVideo != null && !this.chunkCodecInfoVideo.equals(codecInfoVideo))
		    		{
		    			videoConfigChanged = true;
		    		}
		    				
		    		if (this.chunkCodecInfoVideo == null)
		    		{
		    			this.chunkCodecInfoVideo = codecInfoVideo;
		    		}
		    	}
		        if (videoConfigChanged || savedHolderCount > this.maxSaveHolderSize || (startTimecode - this.chunkStartTimecode) > (this.chunkDurationTarget - this.chunkDurationTolerance)) 
		        {
	        		this.chunkHitEndKeyTimecode = startTimecode;
	        		this.chunkHitEndKey = true;
	        		endChunk = true;
	                result.saveHolder = true;
		        }
        	}
        }
        else
        {
        	// Without valid video, the chunk ends when a holder's end reaches chunkDurationTarget
        	// past the chunk start, and that holder is still written to the old chunk. Example: a
        	// chunk from 0 and a holder at 9900 lasting 100 end together at 10000.
        	if (savedHolderCount > this.maxSaveHolderSize || endTimecode - this.chunkStartTimecode >= this.chunkDurationTarget)
        	{
        		endChunk = true;
        	}
        }
        
        // Holders not held back go into the chunk, opening one at chunkStartTimecode if none is
        // open.
        if (!result.saveHolder)
        {
	        // Start a new chunk
	        if (!this.isChunkOpen)
	        {
	        	this.startChunk(this.chunkStartTimecode);
	        	this.isChunkOpen = true;
	        }
	
	    	if (packetHolder.getType() == 8 && this.chunkCodecInfoAudio == null)
	    	{
		    	this.chunkCodecInfoAudio = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
	    	}
        	
        	// Codec info reaches the writer once per chunk, before the chunk's first written
        	// holder.
        	if (this.chunkCodecInfoAudio != null && !this.chunkCodecInfoAudioSent)
        	{
	    		this.chunkWriter.setCodecInfoAudio(this.chunkCodecInfoAudio);
        		this.chunkCodecInfoAudioSent = true;
        	}
        	if (this.chunkCodecInfoVideo != null && !this.chunkCodecInfoVideoSent)
        	{
	    		this.chunkWriter.setCodecInfoVideo(this.chunkCodecInfoVideo);
        		this.chunkCodecInfoVideoSent = true;
        	}
        	
        	// The writer can refuse whole packet types; refused holders are dropped but have
        	// already counted for chunk timing.
        	boolean allowPacketType = true;
        	switch (packetHolder.getType())
        	{
        		case 8:
        			if (!this.chunkWriter.isPacketizeAudio())
	        			allowPacketType = false;
        			break;
        		case 9:
        			if (!this.chunkWriter.isPacketizeVideo())
	        			allowPacketType = false;
        			break;
        		case 18:
        			if (!this.chunkWriter.isPacketizeData())
	        			allowPacketType = false;
        			break;
        	}
        	
        	if (allowPacketType)
        	{
        		addToChunk(packetHolder);
        	}
        }

        // See if we need to end a chunk
        if (endChunk)
        {
        	if (!this.isChunkOpen)
        	{
        		System.out.println("*********** Why is chunk not open");
        	}
        	
        	// Ending only marks the chunk closed here; the writer's endChunk is sent when the next
        	// holder arrives.
        	if (this.isChunkOpen)
	        {
	        	this.sendEndChunk = true;
	        	this.isChunkOpen = false;
	        }
        	
        	// A flush is asked for even when no chunk was open, so the saved holders are still
        	// replayed.
        	result.flushSavedHolders = true;
        }
        
        return result;
    }
	private void startChunk(long startTimecode)
    {
    	// The chunk is opened with the stream-level codec ids, not the holder's own.
    	chunkWriter.startChunk(this.streamMode, videoCodec, audioCodec, startTimecode);
    }
    
    private void endChunk(long endTimecode)
    {
    	chunkWriter.endChunk(endTimecode);
    }
    
    private void addToChunk(CupertinoPacketHolder packetHolder)
    {
    	chunkWriter.addToChunk(packetHolder);
    }
    
    public int getAudioGroupCount() {
		return audioGroupCount;
	}

	/**
	 * A value of 1 or less sends each audio packet on as its own group.
	 */
	public void setAudioGroupCount(int audioGroupCount) {
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime() {
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime) {
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget() {
		return chunkDurationTarget;
	}

	/**
	 * Together with the tolerance, sets when a keyframe may end a chunk: above target minus
	 * tolerance after the chunk start.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget) {
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance() {
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance) {
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before holders get past codec lock, since chunk starts, writes and the packetize
	 * checks all call it.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter) {
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes() {
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes) {
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize() {
		return maxSaveHolderSize;
	}

	/**
	 * When the backlog passed to handleHolderInternal exceeds this, codecs lock or the current
	 * chunk ends.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize) {
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes() {
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes) {
		this.debugMP3Timecodes = debugMP3Timecodes;
	}
	
	
}
