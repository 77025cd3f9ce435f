/*
 * Rebuilds a smooth-streaming packetizer on the receiving side from repeater holders that arrive
 * as video data. Video bytes are gathered into a packet of max bytes. Once the packet is full, it
 * is deserialized and its fragment operation is replayed on the local
 * LiveStreamPacketizerSmoothStreaming for the resolved stream name. Audio and data bytes are only
 * counted and dropped. The first video call replaces any existing packetizer with a new one marked
 * as repeater edge, a switchStream message does the same, and close removes it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private IMediaStream	parent					= null;
	private byte[]			packet					= null;
	/**
	 * Stream name used for every packetizer lookup; resolved in init from the parent stream's
	 * name.
	 */
	private String			localStreamName			= null;
	private String 			localPacketizerName		= null;
	private IApplicationInstance appInstance = null;
	private int				tsCount					= 0;
	private boolean			initPacketizer			= true;

	public SmoothStreamerLiveRepeaterReceiver()
	{
	}

	public void init(IMediaStream stream)
	{
		super.init(stream);

		parent = stream;
		appInstance = parent.getStreams().getAppInstance();

		localStreamName = parent.getName();
		// The parsed id name is used as it is unless it contains "://"; such a name is decoded to
		// a stream name, and if decoding returns null the full unparsed parent name is kept.
		String parsedName = MediaCasterItem.parseIdString(localStreamName).getName();
		if(parsedName.indexOf("://")>=0)
		{
			String decodeURLToStreamName = LiveMediaStreamURL.decodeURLToStreamName(parsedName);
			if(decodeURLToStreamName!=null)
			{
				localStreamName=decodeURLToStreamName;
			}
		}
		else
		{
			localStreamName=parsedName;
		}
		
		localPacketizerName = parent.getLiveStreamPacketizer();

	}

	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(SmoothStreamerLiveRepeaterReceiver.class).info("SmoothStreamerLiveRepeaterReceiver.close: " +getContextStr()+":"+localStreamName+":"+localPacketizerName);
		// Removes the packetizer this receiver set up, under the same name and packetizer setting.
		parent.getStreams().removeLiveStreamPacketizer(localStreamName, localPacketizerName);
	}
	
	public String getContextStr()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(appInstance.getApplication().getName());
		sb.append("/");
		sb.append(appInstance.getName());
		sb.append("/");
		sb.append(localStreamName);
		return sb.toString();
	}

	/**
	 * Under the packetizer lock, any packetizer already held for this name is removed, and a new
	 * one is obtained and marked as repeater edge.
	 */
	private void initLiveStreamPacketizer()
	{
		MediaStreamMap streams = parent.getStreams();
		WMSLoggerFactory.getLogger(SmoothStreamerLiveRepeaterReceiver.class).info("SmoothStreamerLiveRepeaterReceiver.initLiveStreamPacketizer: " +getContextStr()+":"+localStreamName+":"+localPacketizerName);
		synchronized (streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(localStreamName, localPacketizerName);
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(localStreamName, localPacketizerName, true);
			liveStreamPacketizer.setRepeaterEdge(true);
		}
	}
	
	/**
	 * Bytes still needed to complete the current packet. Example: maxSize 500 and a level of 200
	 * give 300.
	 */
	public int getAudioMissing(int maxSize)
	{
		return maxSize - audioLevel;
	}

	public int getDataMissing(int maxSize)
	{
		return maxSize - dataLevel;
	}

	public int getVideoMissing(int maxSize)
	{
		return maxSize - videoLevel;
	}

	/**
	 * Audio bytes are not stored; only the level advances, and it wraps to 0 once max is reached.
	 */
	public void addAudioData(byte[] data, int offset, int len, int max, long timecode)
	{
		audioLevel += len;

		if (audioLevel >= max)
		{
			audioLevel = 0;
		}
	}

	public void addDataData(byte[] data, int offset, int len, int max, long timecode)
	{
		dataLevel += len;

		if (dataLevel >= max)
		{
			dataLevel = 0;
		}
	}

	/**
	 * Allocates only at the start of a packet, sized by the max passed with that packet's first
	 * bytes.
	 */
	private void initVideoObj(int minSize)
	{
		if (packet == null)
		{
			packet = new byte[minSize];
			videoLevel = 0;
		}
	}

	public void addVideoData(byte[] data, int offset, int len, int max, long timecode)
	{
		
		// The packetizer is recreated once, on the first video data rather than in init.
		if(initPacketizer)
		{
			initLiveStreamPacketizer();
			initPacketizer=false;
		}
		
		
		initVideoObj(max);

		try
		{
			// A copy that does not fit is logged, but videoLevel still advances by len.
			System.arraycopy(data, offset, packet, videoLevel, len);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SmoothStreamerLiveRepeaterReceiver.class).error("SmoothStreamerLiveRepeaterReceiver.addVideoData[1]: " + ex.toString());
		}

		videoLevel += len;

		try
		{
			// Only a complete packet is decoded. Example: max 1000 and calls of 600 and 400 bytes
			// decode after the second call.
			if (videoLevel >= max)
			{
				if (packet != null)
				{
					MediaStreamMap streams = parent.getStreams();
					ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(localStreamName, localPacketizerName, true);

					if (liveStreamPacketizer != null)
					{
						if (liveStreamPacketizer instanceof LiveStreamPacketizerSmoothStreaming)
						{
							LiveStreamPacketizerSmoothStreaming smoothPacketizer = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer;
							// touch records the current time on the packetizer for each complete
							// packet.
							smoothPacketizer.touch(System.currentTimeMillis());
							SmoothStreamingRepeaterHolder dataHolder = SmoothStreamingRepeaterHolder.deserialize(packet, 0, packet.length);
							
							if(dataHolder!=null)
							{
								// repeater type 100 carries a control message
								if(dataHolder.getRepeaterType()==SmoothStreamingRepeaterHolder.REPEATER_MSG)
								{
									// switchStream drops the current packetizer and creates a new
									// repeater-edge one under the lock; other messages change
									// nothing here.
									if(dataHolder.getRepeaterMessage().equals("switchStream"))
									{
										synchronized (streams.getLiveStreamPacketizerLock())
										{
											streams.removeLiveStreamPacketizer(localStreamName,localPacketizerName);
											liveStreamPacketizer = streams.getLiveStreamPacketizer(localStreamName,localPacketizerName, true);
											liveStreamPacketizer.setRepeaterEdge(true);
											smoothPacketizer= (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer;
										}
									}
								}
								else
								{
									// 9 = video, 8 = audio; repeater types: 1 start, 2 add packet, 3 set header, 4 end, 5 clear
									if(dataHolder.getType()==9)
									{
										// Each repeater type maps to one packetizer call that uses
										// the holder's start time; unknown repeater types and
										// other media types are ignored.
										switch(dataHolder.getRepeaterType())
										{
											case SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT:
											{
												smoothPacketizer.startFragmentVideo(dataHolder.getStartTime());
												break;
											}
											case SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET:
											{
												smoothPacketizer.addFragmentVideoMediaPacket(dataHolder.getStartTime(), dataHolder.getMediaPacket());
												break;
											}
											case SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER:
											{
												smoothPacketizer.setFragmentVideoHeader(dataHolder.getStartTime(), dataHolder.getFragmentHeader(), dataHolder.getMediaInfoVideo());
												break;
											}
											case SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT:
											{
												smoothPacketizer.endFragmentVideo(dataHolder.getStartTime(), dataHolder.getEndTime());
												break;
											}
											case SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT:
											{
												smoothPacketizer.clearFragmentVideo();
												break;
											}
											
										}
									}
									else if(dataHolder.getType()==8)
									{
										switch(dataHolder.getRepeaterType())
										{
											case SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT:
											{
												smoothPacketizer.startFragmentAudio(dataHolder.getStartTime());
												break;
											}
											case SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET:
											{
												smoothPacketizer.addFragmentAudioMediaPacket(dataHolder.getStartTime(), dataHolder.getMediaPacket());
												break;
											}
											case SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER:
											{
												smoothPacketizer.setFragmentAudioHeader(dataHolder.getStartTime(), dataHolder.getFragmentHeader(), dataHolder.getMediaInfoAudio());
												break;
											}
											case SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT:
											{
												smoothPacketizer.endFragmentAudio(dataHolder.getStartTime(), dataHolder.getEndTime());
												break;
											}
											case SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT:
											{
												smoothPacketizer.clearFragmentAudio();
												break;
											}
											
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SmoothStreamerLiveRepeaterReceiver.class).error("SmoothStreamerLiveRepeaterReceiver.addVideoData[2]: " + ex.toString());
		}

		// Runs even after a decoding failure, so the next call starts a new packet.
		if (videoLevel >= max)
		{
			videoLevel = 0;
			packet = null;
		}
	}
}
