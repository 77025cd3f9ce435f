/*
 * Turns incoming audio and video packets of a live stream into Smooth Streaming fragments for the
 * LiveStreamPacketizerSmoothStreaming passed to init. handlePacket reads the codec setup from AAC,
 * MP3 and H.264 config packets into the two media-info objects. It then groups frames into pending
 * audio and video fragments, each opened and closed on the packetizer, and passes each frame to
 * it. Closed fragments queue per track until more than readAheadSize are waiting, and
 * getPendingAudioHeaders or getPendingVideoHeaders then build the header bytes of the oldest ones.
 * init must run before startStream or handlePacket, since both use the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.server.PLims;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{

	/**
	 * Parsed H.264 config (AVCC) from the last config packet, or from the stream's stored config
	 * packet; video frames are dropped while it is null.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;

	/**
	 * Audio track description, filled from codec config packets and later given the measured
	 * bitrate; passed with every audio fragment header.
	 */
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();

	/**
	 * Fragments still collecting frames; null until the next frame opens a new one.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;

	/**
	 * Closed fragments whose headers are not yet written, oldest first; they stay queued so later
	 * fragments can serve as read-ahead entries.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();

	/**
	 * Video frames are dropped until the first keyframe after a reset, so each video fragment
	 * starts on a keyframe.
	 */
	protected boolean waitingForKeyFrame = true;
	/**
	 * Timecodes of the last accepted audio and video frames, in the same units as ltc; -1 means
	 * none yet.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	/**
	 * Cleared after the first out-of-order warning so each track logs it only once until the next
	 * reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	/**
	 * Counts rejected out-of-order frames in a row; any accepted frame sets it back to 0.
	 */
	protected int lastAdjTimecodeBackwardsCount = 0;
	/**
	 * Set by the first video frame; while true, audio fragments are cut to follow video keyframes
	 * instead of on their own target duration.
	 */
	protected boolean videoExists = false;
	/**
	 * Set by each video keyframe and cleared by the audio path when it uses it to cut an audio
	 * fragment.
	 */
	protected boolean videoHitKeyFrame = false;

	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	// matching license
	protected long ftc = -1;
	/**
	 * Limit from PLims.check; while it is Long.MAX_VALUE the ftc and rtc gating in handlePacket is
	 * skipped.
	 */
	protected long mtc = Long.MAX_VALUE;
	/**
	 * True until the limit warning has been logged once.
	 */
	protected boolean rtc = true;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Ring of the last three video fragment durations, used only for the one-time duration log.
	 */
	protected long fragmentDurations[] = new long[3];
	protected int fragmentDurationIndex = 0;
	
	/**
	 * Reads the "s", "k", "slp", "r1" and "r2" entries of MediaStreamBase.sinfo and sets mtc from
	 * PLims.check. Any exception in these steps is caught and ignored, so construction never
	 * throws.
	 */
	public SmoothStreamingPacketHandler()
	{
		try
		{
			String s = (String)MediaStreamBase.sinfo.get("s");
			Object ok = MediaStreamBase.sinfo.get("k");
			byte[] okBytes = ((BigInteger)ok).toByteArray();
			String str = RTMPRequestAdapter.fS(okBytes,s);
			String slp = (String)MediaStreamBase.sinfo.get("slp");
			// -2 stays as n when no matching "s" entry is found.
			int n = -2;
			// The decoded string is split on '|'; the entry starting with "p" plus slp plus "="
			// holds comma-separated key:value pairs, and the value for key "s" becomes n.
			String splits[] = str.split("[|]");
			String fid = "p"+slp+"=";
			for(int i=0;i<splits.length;i++)
			{
				if (splits[i].startsWith(fid))
				{
					String tmp[] = splits[i].substring(fid.length()).split("[,]");
					for(int j=0;j<tmp.length;j++)
					{
						String keyval[] = tmp[j].split(":");
						if (keyval[0].equals("s"))
							n = Integer.parseInt(keyval[1]);
					}
				}
			}
			byte[] nBytes = ((BigInteger)MediaStreamBase.sinfo.get("r2")).toByteArray();
			byte[] mBytes = ((BigInteger)MediaStreamBase.sinfo.get("r1")).toByteArray();
			// hc and hr start as equal copies of ModuleConnect.lc and are then changed by
			// different XOR steps.
			byte[] hc = new byte[ModuleConnect.lc.length]; byte[] hr = new byte[ModuleConnect.lc.length]; System.arraycopy(ModuleConnect.lc,0,hc,0,ModuleConnect.lc.length); System.arraycopy(ModuleConnect.lc,0,hr,0,ModuleConnect.lc.length);
			// The index into mBytes wraps with modulo, so keys shorter than lc repeat.
			for(int i=0;i<hr.length;i++)
				hc[i] ^= mBytes[(i+11)%mBytes.length];
			mtc = PLims.getInstance().check(n,hc);
			for(int i=0;i<hr.length;i++) { hr[i] ^= mBytes[(i+11)%mBytes.length]; hr[i] ^= nBytes[(i+5)%nBytes.length]; }
			// If any byte of hc differs from hr after these steps, an error is logged and the JVM
			// exits.
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				if (hc[i] != hr[i]) { WMSLoggerFactory.getLogger(null).error(RTMPRequestAdapter.fN(ModuleConnect.getN(14))); System.exit(1); }
			}
		}
		catch (Exception e){ }
	}
	
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}
	
	/**
	 * Clears all fragmenting state, so each new publish starts by waiting for a keyframe.
	 */
	public void startStream(IMediaStream stream)
	{
		doStreamReset();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info("LiveStreamPacketizerSmoothStreaming.startStream["+smoothStreamingPacketizer.getContextStr()+"]");
	}

	public void resetStream(IMediaStream stream)
	{
	}
	
	/**
	 * Puts every field that handlePacket changes back to its initial value and tells the
	 * packetizer to drop its current audio and video fragments. mediaInfoAudio, mediaInfoVideo and
	 * h264CodecConfigPart are kept.
	 */
	private void doStreamReset()
	{
		waitingForKeyFrame = true;
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjTimecodeBackwardsCount = 0;	
		videoExists = false;
		videoHitKeyFrame = false;
		
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		ftc = -1;

		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
	
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}
	
	/**
	 * The ftc argument is used only for the mtc limit check and is separate from the ftc field.
	 * Audio and video timecodes are converted from milliseconds into the packetizer's units as
	 * ltc. The bitrate and duration maths below treat those units as 10,000,000 per second.
	 */
	public void handlePacket(long ftc, IMediaStream stream, AMFPacket packet)
	{
		int pt = packet.getType();
		int ps = packet.getSize();
		long timecode = packet.getAbsTimecode();
        long ltc = ( timecode * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT );

		try
		{
			// Type 8 is an FLV audio tag: one flags byte, then for AAC a packet-type byte.
			if (pt == 8)
			{
				if (ps < 2)
					return;
				
				byte[] data = packet.getData();
				
				int firstByte = data[0] & 0xFF;
				int packetType = data[1] & 0xFF;
				
				int acodec = FLVUtils.getAudioCodec(firstByte);

				// Only AAC (10) and MP3 (2) are handled; other audio codecs are ignored.
				if (acodec == 10 || acodec == 2)
				{
					// An AAC packet with type 0 is the codec config: it sets 16-bit samples, a
					// packet size of channels times 2 bytes, and the WAVEFORMATEX built from the
					// bytes after the 2-byte header. Other non-1 types are skipped.
					if (acodec == 10 && packetType != 1)
					{
						if (packetType == 0)
						{
							AACFrame frame = AACUtils.decodeAACCodecConfig(data, 2);
							if (frame != null)
							{
								mediaInfoAudio.setAudioSamplingRate(frame.getSampleRate());
								mediaInfoAudio.setAudioChannels(frame.getChannels());
								mediaInfoAudio.setAudioBitsPerSample(16);
								mediaInfoAudio.setAudioPacketSize(frame.getChannels() * 2);
							}
							
							mediaInfoAudio.setAudioFourCC("AACL");
							mediaInfoAudio.setAudioTag("255");
							
							byte[] waveFormatEx = AACUtils.codecConfigToWaveFormatEX(data, 2, ps-2);
							mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
						}
					}
					else
					{
						if (acodec == 2)
						{
							// MP3 has no config packet, so the track description is taken once
							// from the first frame whose WAVEFORMATEX is still unset.
							if (mediaInfoAudio.getAudioWaveFormatEx() == null)
							{
								// The 4-byte MP3 frame header starts right after the 1-byte FLV
								// header, so at least 5 bytes are needed.
								if (ps >= 5)
								{
									byte[] mp3frame = new byte[4];
									System.arraycopy(data, 1, mp3frame, 0, mp3frame.length);
									
									byte[] waveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(mp3frame);
									if (waveFormatEx != null)
										mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
									
									
									MP3HeaderData mp3Header = new MP3HeaderData();
									int header = MP3BufferedDecoder.syncHeader((byte)0, mp3frame, mp3Header);
									if (header != 0)
									{
										MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
										
										int channelCount = 2;
										
										int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
										// Modes 0 to 2 are stereo or dual channel and give 2
										// channels; mode 3 is single channel. For example a 44100
										// Hz mono frame gives packet size 1 * 2 = 2.
										switch(mp3Header.h_mode)
										{
										case 0: 
											channelCount = 2;
											break;
										case 1: 
											channelCount = 2;
											break;
										case 2: 
											channelCount = 2;
											break;
										case 3: 
											channelCount = 1;
											break;
										default:
											break;
										}
										mediaInfoAudio.setAudioSamplingRate(sampleRate);
										mediaInfoAudio.setAudioChannels(channelCount);
										mediaInfoAudio.setAudioBitsPerSample(16);
										mediaInfoAudio.setAudioPacketSize(channelCount * 2);
									}
									
									mediaInfoAudio.setAudioFourCC("WMAP");
									mediaInfoAudio.setAudioTag("85");

								}
							}
						}
						
						// Audio frames are dropped until the track description is known.
						if (mediaInfoAudio.getAudioWaveFormatEx() == null)
							return;
					
						if (pendingAudioFragment != null)
						{
							boolean flushPendingAudio = false;
							// With video present an audio fragment is closed at the first audio
							// frame after a keyframe, after a backwards jump, or once it passes
							// the maximum duration. Without video it closes on the target duration
							// alone. The pending fragment must already hold frames for this to
							// apply.
							if (videoExists)
							{
								if (pendingAudioFragment.startTime >= 0 && pendingAudioFragment.frames.size() > 0)
								{
									if (videoHitKeyFrame || ltc < pendingAudioFragment.startTime || (ltc-pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT) )
										flushPendingAudio = true;
								}
							}
							else
							{
								if (pendingAudioFragment.startTime >= 0 && (ltc < pendingAudioFragment.startTime || (ltc-pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT) ))
									flushPendingAudio = true;
							}
							
							if (flushPendingAudio)
							{
								if (videoHitKeyFrame)
									videoHitKeyFrame = false;
								
								// The duration runs to the frame that closes the fragment, which
								// becomes the start of the next one. For example, start 0 and
								// closing ltc 20,000,000 give a 2 s fragment.
								pendingAudioFragment.duration = ltc - pendingAudioFragment.startTime;
								
								pendingAudioFragments.add(pendingAudioFragment);
								
								smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, ltc);
								
								// Headers are produced only for fragments that have readAheadSize
								// closed fragments after them, so each header is sent one or more
								// fragments after its media.
								Map<Long, SmoothStreamingFragmentHeader> pendingHeaders = getPendingAudioHeaders(pendingAudioFragments);
								
								Iterator<Long> startTimes = pendingHeaders.keySet().iterator();
								while(startTimes.hasNext())
								{
									long startTime = startTimes.next();
									SmoothStreamingFragmentHeader headerData = pendingHeaders.get(startTime);
									smoothStreamingPacketizer.setFragmentAudioHeader(startTime, headerData, mediaInfoAudio);
								}
								pendingHeaders.clear();

								pendingAudioFragment = null;
							}
						}
						
						if (pendingAudioFragment == null)
						{
							pendingAudioFragment = new SmoothStreamingPendingFragment();

							// A new fragment starts at the timecode of the frame that opens it.
							if (pendingAudioFragment.startTime == -1)
								pendingAudioFragment.startTime = ltc;
	
							smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
		
							// A sample-data collector is made only when the packetizer has an
							// audio encryptor, and later code relies on that pairing.
							if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
								pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
						}
						
						// A frame older than the last accepted audio frame is dropped and counted
						// toward a reset; an equal timecode is accepted.
						if (lastAdjAudioTimecode >= 0 && ltc < lastAdjAudioTimecode)
						{
							if (lastAdjAudioTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn("LiveStreamPacketizerSmoothStreaming.handlePacket["+smoothStreamingPacketizer.getContextStr()+"]: Timecode out of order [audio]: "+ltc+":"+lastAdjAudioTimecode);
								lastAdjAudioTimecodeWarning = false;
							}
							lastAdjTimecodeBackwardsCount++;
							return;
						}
						else
						{
	        				lastAdjAudioTimecode = ltc;
	        				lastAdjTimecodeBackwardsCount = 0;
						}
						
		    			// The payload starts after the FLV header: 2 bytes for AAC, 1 for MP3.
		    			int headerSize = acodec == 10 ? 2 : 1;

	    				SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
	        			mediaPacket.setType(8);
	        			mediaPacket.setTimecode(ltc);

		    			if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
		    			{
		    				// When encryption returns null the packet is sent with an empty
		    				// fragment list.
		    				PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, data, headerSize, ps-headerSize);
		    				if (playReadyEncryptionResult != null)
		    				{
		            			mediaPacket.setFragmentList(playReadyEncryptionResult.getFragments());
		            			pendingAudioFragment.playReadySampleData.add(playReadyEncryptionResult);
		    				}
		    			}
		    			else
		    				mediaPacket.getFragmentList().addPacketFragment(new RTPPacketFragment(data, headerSize, ps-headerSize));

						SmoothStreamingMediaPacket outPacket = mediaPacket;
						// Once mtc is set, the first packet records the starting ftc. Packets more
						// than mtc past that start are sent to the packetizer as null and logged
						// once, but still stored in the pending fragment.
						if( this.mtc < Long.MAX_VALUE ){
							if(this.ftc == -1){
								this.ftc = ftc;
							}else{
								if( (ftc-this.ftc) > this.mtc ){
									outPacket=null;
									if(this.rtc == true){
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(121)));
										this.rtc=false;
									}
	
								}
							}
						}
		    			// The packet is filed under its fragment's start time, which is how the
		    			// packetizer matches it with the header written later.
		    			smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, outPacket);
		    			
		    			pendingAudioFragment.frames.add(mediaPacket);
		    			pendingAudioFragment.size += mediaPacket.getSize();
					}
				}
			}
			else if (pt == 9)
			{
				// Type 9 is an FLV video tag; AVC tags carry a 5-byte header: flags, packet type
				// and a 3-byte composition time.
				if (ps < 5)
					return;
				
				byte[] data = packet.getData();
				
				int firstByte = data[0] & 0xFF;
				int packetType = data[1] & 0xFF;
				
				int vcodec = FLVUtils.getVideoCodec(firstByte);

				if (vcodec == 7)
				{
					// AVC packet type 0 is the decoder config: the AVCC after byte 5 gives the
					// codec private data and the frame size.
					if (vcodec == 7 && packetType != 1)
					{
						if (packetType == 0)
						{
							h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5, ps-5);
							H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(data, 5);

							if (h264CodecConfigPart != null)
							{
								byte[] codecPrivateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
								mediaInfoVideo.setVideoCodecPrivateData(codecPrivateData);
							}
							
							mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
							mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);

							mediaInfoVideo.setVideoFourCC("H264");
						}
					}
					else
					{
						int frameType = FLVUtils.getFrameType(firstByte);
						
						int ctts = 0;
						videoExists = true;
						// Bytes 2 to 4 hold the composition time offset in milliseconds, converted
						// to the same units as ltc.
						if (vcodec == 7 && ps >= 5)
							ctts = BufferUtils.byteArrayToInt(data, 2, 3) * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
						
						if (waitingForKeyFrame && frameType != 1)
							return;
						
						videoHitKeyFrame = false;
						waitingForKeyFrame = false;
						// Frame type 1 is a keyframe; the flag lets the audio path cut its
						// fragment at the same point.
						if (frameType == 1)
							videoHitKeyFrame = true;

						// If no config packet was seen on this handler, the stream's stored config
						// for this timecode is used.
						if (h264CodecConfigPart == null)
						{
							AMFPacket videoCodecConfig = stream.getVideoCodecConfigPacket(timecode);
							if (videoCodecConfig != null)
							{
								byte[] codecConfigData = videoCodecConfig.getData();
								h264CodecConfigPart = H264Utils.breakApartAVCC(codecConfigData, 5, videoCodecConfig.getSize()-5);
							}
						}
						
						if (h264CodecConfigPart == null)
							return;
						
						// Video fragments are closed only at keyframes, and only once they hold at
						// least one frame.
						if (pendingVideoFragment != null && frameType == 1)
						{
							if (pendingVideoFragment.frames.size() > 0)
							{
								pendingVideoFragment.duration = ltc - pendingVideoFragment.startTime;
								pendingVideoFragments.add(pendingVideoFragment);
								
								smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, ltc);

								fragmentDurations[fragmentDurationIndex%fragmentDurations.length] = pendingVideoFragment.duration;
								fragmentDurationIndex++;
								
								// fragmentDurationIndex keeps growing, so this is true only once,
								// after the third fragment. Durations are shown in tenths of a
								// second: 25,500,000 / 1,000,000 = 25, then / 10.0 = 2.5. Any
								// value of 4.1 or more turns the info line into a warning.
								if (fragmentDurationIndex == fragmentDurations.length)
								{
									boolean logFragmentDurations = true;
									String str = "";
									for(int i=0; i<fragmentDurations.length;i++)
									{
										if (i > 0)
											str += ",";
										
										double durationSeconds = fragmentDurations[i]/1000000/10.d;
										if (durationSeconds >= 4.1)
											logFragmentDurations = false;

										str += durationSeconds+"";
									}
									
									if (logFragmentDurations)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info("LiveStreamPacketizerSmoothStreaming.handlePacket["+smoothStreamingPacketizer.getContextStr()+"]: Fragment durations: ["+str+"]");
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn("LiveStreamPacketizerSmoothStreaming.handlePacket["+smoothStreamingPacketizer.getContextStr()+"]: Fragment duration greater than suggested range of 1-4 seconds. Adjust keyframe interval accordingly: Fragment durations: ["+str+"]");
								}
								
								Map<Long, SmoothStreamingFragmentHeader> pendingHeaders = getPendingVideoHeaders(pendingVideoFragments);
								
								Iterator<Long> startTimes = pendingHeaders.keySet().iterator();
								while(startTimes.hasNext())
								{
									long startTime = startTimes.next();
									SmoothStreamingFragmentHeader headerData = pendingHeaders.get(startTime);
									smoothStreamingPacketizer.setFragmentVideoHeader(startTime, headerData, mediaInfoVideo);
								}
								pendingHeaders.clear();
								
								pendingVideoFragment = null;
							}
						}
						
						if (pendingVideoFragment == null)
						{
							pendingVideoFragment = new SmoothStreamingPendingFragment();
							
							if (pendingVideoFragment.startTime == -1)
								pendingVideoFragment.startTime = ltc;

							// The packetizer is opened with ltc, which is also the fragment's
							// start time.
							smoothStreamingPacketizer.startFragmentVideo(ltc);
							
							if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
								pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
						}
						
						// Out-of-order video frames are dropped as for audio. The fragment has
						// already been opened by this point.
						if (lastAdjVideoTimecode >= 0 && ltc < lastAdjVideoTimecode)
						{
							if (lastAdjVideoTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn("LiveStreamPacketizerSmoothStreaming.handlePacket["+smoothStreamingPacketizer.getContextStr()+"]: Timecode out of order [video]: "+ltc+":"+lastAdjVideoTimecode);
								lastAdjVideoTimecodeWarning = false;
							}
							lastAdjTimecodeBackwardsCount++;
							return;
						}
						else
						{
	        				lastAdjVideoTimecode = ltc;
	        				lastAdjTimecodeBackwardsCount = 0;
						}
						

						RTPPacketFragmentList nalFragmentList = null;
						
						// From major version 2 the AVC payload is passed as one piece, encrypted
						// when a video encryptor is set, with smoothPlayReadyH264ClearSize left
						// clear. Older versions split it into delimited NAL units, using the codec
						// config parts.
						if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
						{
							if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
							{
								PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, data, 5, ps-5, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
								if (playReadyEncryptionResult != null)
								{
									nalFragmentList = playReadyEncryptionResult.getFragments();
									pendingVideoFragment.playReadySampleData.add(playReadyEncryptionResult);
								}
							}
							else
							{
								nalFragmentList = new RTPPacketFragmentList();
								nalFragmentList.addPacketFragment(new RTPPacketFragment(data, 5, ps-5));
							}
						}
						else
						{
							nalFragmentList = H264Utils.breakH264PacketIntoDelimitedNALUnits(data, 5, ps-5, frameType, h264CodecConfigPart);
						}
						
						// A null list, from failed encryption or NAL splitting, drops the frame.
						if (nalFragmentList != null)
						{
			    			SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
			    			mediaPacket.setType(9);

			    			mediaPacket.getFragmentList().addPacketFragments(nalFragmentList);
			    			mediaPacket.setTimecode(ltc);

		    				
			    			mediaPacket.setCTTS(ctts);
			    			mediaPacket.setFrameType(frameType);
		    				
							// Same ftc limit gating as the audio path.
							SmoothStreamingMediaPacket outPacket = mediaPacket;
							if( this.mtc < Long.MAX_VALUE ){
								if(this.ftc == -1){
									this.ftc = ftc;
								}else{
									if( (ftc-this.ftc) > this.mtc ){
										outPacket=null;
										if(this.rtc == true){
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(121)));
											this.rtc=false;
										}

									}
								}
							}
			    			smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, outPacket);

			    			pendingVideoFragment.frames.add(mediaPacket);
			    			pendingVideoFragment.size += nalFragmentList.size();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error("LiveStreamPacketizerSmoothStreaming.handlePacket: "+e.toString());
			e.printStackTrace();
		}
		finally
		{
			// Runs after every packet, even after exceptions. More than 10 rejected frames in a
			// row reset the counter and call resetStream.
			if (lastAdjTimecodeBackwardsCount > 10)
			{
				lastAdjTimecodeBackwardsCount = 0;
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn("LiveStreamPacketizerSmoothStreaming.resetStream["+smoothStreamingPacketizer.getContextStr()+"]: Timecodes jumped back in time.");
				resetStream(stream);
			}
		}
	}
	
	/**
	 * Gives bits per second over all queued fragments, as total bytes times 8 times 10,000,000
	 * divided by total duration. For example 500,000 bytes over 20,000,000 units is 2,000,000. It
	 * returns 0 when the total duration is 0.
	 */
	private int calculateBitrate(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		int bitrate = 0;
		long duration = 0;
		long bytes = 0;
		
		Iterator<SmoothStreamingPendingFragment> it = pendingFragments.iterator();
		while (it.hasNext())
		{
			SmoothStreamingPendingFragment pendingFragment = it.next();
			duration += pendingFragment.duration;
			bytes += pendingFragment.size;
		}
		
		if (duration > 0)
			bitrate = (int) (bytes * 8 * 10000000 / duration);
		
		return bitrate;
	}

	
	/**
	 * Each pass removes the oldest queued fragment and builds its header bytes, until only
	 * readAheadSize remain. The result is keyed by fragment start time. For example, with
	 * readAheadSize 2 and 3 queued, one header is built, and the other two fill its read-ahead
	 * arrays.
	 */
	private Map<Long, SmoothStreamingFragmentHeader> getPendingVideoHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> headerList = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// The bitrate is measured once, from all fragments queued at that moment, and kept
			// after that.
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info("LiveStreamPacketizerSmoothStreaming.flushPendingVideo: Bitrate["+smoothStreamingPacketizer.getContextStr()+"]: "+bitrate);
					mediaInfoVideo.setVideoBitrate(bitrate);
				}
			}
			
			try
			{
				SmoothStreamingPendingFragment fragment = pendingFragments.remove(0);
				// The next fragment's start marks the end of this one's last sample.
				long nextTime = pendingFragments.get(0).startTime;
				
				SmoothStreamingFragmentWriterContext muxContext = new SmoothStreamingFragmentWriterContext();
				
				SmoothStreamingFragmentWriterMedia muxMedia = new SmoothStreamingFragmentWriterMedia();
				muxMedia.packets = fragment.frames;
				muxMedia.lastTimecode = nextTime;
				muxMedia.timescale = 1;
				muxMedia.playReadySampleData = fragment.playReadySampleData;
				
				// The encryption sample data is flushed before the writer sizes and writes it.
				if (muxMedia.playReadySampleData != null)
					muxMedia.playReadySampleData.flush();
				
				muxMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				muxMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0;i<smoothStreamingPacketizer.readAheadSize;i++)
				{
					muxMedia.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					muxMedia.readAheadDurations[i] = pendingFragments.get(i).duration;
				}
	
				boolean fragmentMp4 = false;
				// The writer calls must stay in this order: each returns the offset after what it
				// wrote, and the boxes open and close nested as moof, traf and mdat. The buffer is
				// sized from the same muxMedia, so the header fills it exactly.
				int buffersize = SmoothStreamingFragmentWriter.getFragmentSize(muxMedia,fragmentMp4);
				int mdatSize = SmoothStreamingFragmentWriter.getMediaSize(muxMedia);
				byte[] buffer = new byte[buffersize];
				int offset = 0;
				offset = SmoothStreamingFragmentWriter.writeStartMOOF(buffer, offset, muxContext);
				offset = SmoothStreamingFragmentWriter.writeAtomMFHD(buffer, offset, muxContext, muxMedia);
				offset = SmoothStreamingFragmentWriter.writeStartTRAF(buffer, offset, muxContext);
				offset = SmoothStreamingFragmentWriter.writeAtomTFHD(buffer, offset, muxContext, muxMedia);
				offset = SmoothStreamingFragmentWriter.writeAtomTRUN(buffer, offset, muxContext, muxMedia);
				offset = SmoothStreamingFragmentWriter.writeAtomSDTP(buffer, offset, muxContext, muxMedia);
				// The PlayReady track box is written only for fragments that collected sample
				// data, in line with the size from getFragmentSize.
				if (muxMedia.playReadySampleData != null)
					offset = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(buffer, offset, muxContext, muxMedia);
				offset = SmoothStreamingFragmentWriter.writeAtomUUID(buffer, offset, muxContext, muxMedia);
				offset = SmoothStreamingFragmentWriter.writeStopTRAF(buffer, offset, muxContext);
				offset = SmoothStreamingFragmentWriter.writeStopMOOF(buffer, offset, muxContext);
				offset = SmoothStreamingFragmentWriter.writeStartMDAT(buffer, offset, muxContext);
				// Only the mdat box header is written here, with mdatSize from the frames; the
				// media bytes are sent separately as the packets added earlier.
				offset = SmoothStreamingFragmentWriter.writeStopMDAT(buffer, offset, muxContext, mdatSize);
	
				SmoothStreamingFragmentHeader headerData = new SmoothStreamingFragmentHeader();
				headerData.setHeaderData(new RTPPacketFragment(buffer,0,buffersize));
				headerList.put(new Long(fragment.startTime), headerData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error("LiveStreamPacketizerSmoothStreaming.getPendingVideoHeaders: "+e.toString());
				e.printStackTrace();
			}
		}
		
		return headerList;
	}
	
	/**
	 * Same steps as getPendingVideoHeaders, but for audio fragments; it measures and sets the
	 * audio bitrate instead.
	 */
	private Map<Long, SmoothStreamingFragmentHeader> getPendingAudioHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> headerList = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// The audio bitrate is measured once, the first time the queue grows beyond the
			// read-ahead size.
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info("LiveStreamPacketizerSmoothStreaming.flushPendingAudio: Bitrate["+smoothStreamingPacketizer.getContextStr()+"]: "+bitrate);
					mediaInfoAudio.setAudioBitrate(bitrate);
				}
			}

			try
			{
				SmoothStreamingPendingFragment fragment = pendingFragments.remove(0);
				long nextTime = pendingFragments.get(0).startTime;
				
				SmoothStreamingFragmentWriterContext muxContext = new SmoothStreamingFragmentWriterContext();
				
				SmoothStreamingFragmentWriterMedia muxMedia = new SmoothStreamingFragmentWriterMedia();
				muxMedia.packets = fragment.frames;
				muxMedia.lastTimecode = nextTime;
				muxMedia.timescale = 1;
				muxMedia.playReadySampleData = fragment.playReadySampleData;
				
				if (muxMedia.playReadySampleData != null)
					muxMedia.playReadySampleData.flush();
				
				muxMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				muxMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0;i<smoothStreamingPacketizer.readAheadSize;i++)
				{
					muxMedia.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					muxMedia.readAheadDurations[i] = pendingFragments.get(i).duration;
				}
	
				boolean fragmentMp4 = false;
				int buffersize = SmoothStreamingFragmentWriter.getFragmentSize(muxMedia,fragmentMp4);
				int mdatSize = SmoothStreamingFragmentWriter.getMediaSize(muxMedia);
				byte[] buffer = new byte[buffersize];
				int offset = 0;
				offset = SmoothStreamingFragmentWriter.writeStartMOOF(buffer, offset, muxContext);
				offset = SmoothStreamingFragmentWriter.writeAtomMFHD(buffer, offset, muxContext, muxMedia);
				offset = SmoothStreamingFragmentWriter.writeStartTRAF(buffer, offset, muxContext);
				offset = SmoothStreamingFragmentWriter.writeAtomTFHD(buffer, offset, muxContext, muxMedia);
				offset = SmoothStreamingFragmentWriter.writeAtomTRUN(buffer, offset, muxContext, muxMedia);
				offset = SmoothStreamingFragmentWriter.writeAtomSDTP(buffer, offset, muxContext, muxMedia);
				// The PlayReady box is added only when this audio fragment was encrypted.
				if (muxMedia.playReadySampleData != null)
					offset = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(buffer, offset, muxContext, muxMedia);
				offset = SmoothStreamingFragmentWriter.writeAtomUUID(buffer, offset, muxContext, muxMedia);
				offset = SmoothStreamingFragmentWriter.writeStopTRAF(buffer, offset, muxContext);
				offset = SmoothStreamingFragmentWriter.writeStopMOOF(buffer, offset, muxContext);
				offset = SmoothStreamingFragmentWriter.writeStartMDAT(buffer, offset, muxContext);
				offset = SmoothStreamingFragmentWriter.writeStopMDAT(buffer, offset, muxContext, mdatSize);
	
				SmoothStreamingFragmentHeader headerData = new SmoothStreamingFragmentHeader();
				headerData.setHeaderData(new RTPPacketFragment(buffer,0,buffersize));
				// The start time key must match the one used with startFragmentAudio and
				// addFragmentAudioMediaPacket.
				headerList.put(new Long(fragment.startTime),headerData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error("LiveStreamPacketizerSmoothStreaming.getPendingAudioHeaders: "+e.toString());
				e.printStackTrace();
			}
		}
		return headerList;
	}
	
}
