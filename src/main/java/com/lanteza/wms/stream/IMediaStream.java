/*
 * Declares the contract of an application instance's stream as MediaStreamLive fulfils it. A
 * published packet of each media type is written in steps: set its timecode and size, start the
 * packet, then add data in chunks until the size is reached. Codec config packets are kept by
 * timecode, and live packetizers are looked up by name from a comma-separated list.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * A stream of an application instance: published (audio, video and data packets come in) or played.
 */
public interface IMediaStream
{
	/**
	 * MediaStreamMap.getStreamClientless calls this before setting the stream type and packetizer
	 * list on a new stream.
	 */
	public void init(MediaStreamMap streams, int id, WMSProperties streamProperties);

	public String getName();

	public void setName(String name, String alternateName, String ext, String queryString, double start, double length, int transition);

	public MediaStreamMap getStreams();

	public IClient getClient();

	public WMSProperties getProperties();

	public IMediaStreamPlay getPlayer();

	public void setPlay(boolean isPlay);

	public void setOpen(boolean flag);

	public void setIsPlaying(boolean playing);

	public IOPerformanceCounter getMediaIOPerformance();

	/**
	 * MediaStreamMap.broadcastPlayMessage passes true with a timecode computed from the stream's
	 * current audio and video times.
	 */
	public void setAudioTC(long tc, boolean isAbsolute);

	public void setVideoTC(long tc, boolean isAbsolute);

	public void setDataTC(long tc, boolean isAbsolute);

	/**
	 * In MediaStreamLive this size sets the buffer length of the next startAudioPacket, so it must
	 * be set before that call.
	 */
	public void setAudioSize(int bytes);

	public void setVideoSize(int bytes);

	public void setDataSize(int bytes);

	/**
	 * In MediaStreamLive, startDataPacket reads this as the packet type; broadcastPlayMessage sets
	 * 15 or 18.
	 */
	public void setDataType(int type);

	public void startAudioPacket();

	public void startVideoPacket();

	public void startDataPacket();

	/**
	 * May be called several times for one packet; MediaStreamLive finishes the packet once the
	 * chunk lengths add up to the size, and drops data when no packet was started.
	 */
	public void addAudioData(byte[] bytes, int start, int len);

	public void addVideoData(byte[] bytes, int start, int len);

	public void addDataData(byte[] bytes, int start, int len);

	public void processSendDirectMessages();

	public boolean isSendPlayStopLogEvent();

	public void setSendPlayStopLogEvent(boolean flag);

	public boolean isSendRecordStopLogEvent();

	public void setSendRecordStopLogEvent(boolean flag);

	public boolean isSendPublishStopLogEvent();

	public void setSendPublishStopLogEvent(boolean flag);

	public IMediaStreamMetaDataProvider getMetaDataProvider();

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider);

	public int getHeaderSize();

	public void setHeaderSize(int headerSize);

	/**
	 * MediaStreamLive returns the config with the greatest timecode at or below this one, else the
	 * earliest config, else null.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode);

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet);

	public AMFPacket getVideoCodecConfigPacket(long timecode);

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet);

	public RTPStream getRTPStream();

	public void setRTPStream(RTPStream rtpStream);

	public IHTTPStreamerSession getHTTPStreamerSession();

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession);

	public void flush();

	public String getLiveStreamPacketizerList();

	/**
	 * A comma-separated list of packetizer names; MediaStreamLive.startPublishing trims each entry
	 * and skips blank ones.
	 */
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList);

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name);

	public String getUniqueStreamIdStr();

	public ElapsedTimer getElapsedTime();

	public String getLiveStreamPacketizer();

	public void setLiveStreamPacketizer(String liveStreamPacketizer);

	public String getLiveStreamRepeater();

	public void setLiveStreamRepeater(String liveStreamRepeater);

	public void initLiveStreamRepeating(String sourceId, String sourceType);

	/**
	 * In MediaStreamLive this stays -1 until a non-empty video packet has been added.
	 */
	public int getPublishVideoCodecId();

	public void setPublishVideoCodecId(int videoCodecId);

	public int getPublishAudioCodecId();

	public void setPublishAudioCodecId(int audioCodecId);

	public boolean isPublishStreamReady(boolean hasAudio, boolean hasVideo);

	public String getContextStr();

	public boolean isMediaCasterPlay();

	public void setMediaCasterPlay(boolean flag);
}
