package com.lanteza.wms.rtp.model;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

/**
 * One stream of an RTSP session: its tracks (from the SDP) and the live stream they are written into.
 */
public class RTPStream
{
	protected String streamId = null;
	protected String streamName = null;
	protected String sdp = null;
	protected RTPSession session = null;
	protected IMediaStream stream = null;
	protected IMediaReader mediaReader = null;
	protected List<RTPTrack> tracks = new ArrayList<RTPTrack>();
	protected long lastTouch = System.currentTimeMillis();
	protected long vodLastTimeTC = 0;
	protected boolean sentMetadata = false;
	protected long startWallClock = -1;

	public RTPStream(String streamId, String streamName)
	{
		this.streamId = streamId;
		this.streamName = streamName;
	}

	public String getStreamId()
	{
		return streamId;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getStreamNameLogging()
	{
		return streamName;
	}

	public String getSDP()
	{
		return sdp;
	}

	public void setSDP(String sdp)
	{
		this.sdp = sdp;
	}

	public RTPSession getSession()
	{
		return session;
	}

	public void setSession(RTPSession session)
	{
		this.session = session;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}

	public long getVODLastTimeTC()
	{
		return vodLastTimeTC;
	}

	public void addTrack(RTPTrack track)
	{
		tracks.add(track);
	}

	public List<RTPTrack> getTracks()
	{
		return tracks;
	}

	/**
	 * The track whose control URL the request URL ends with (or equals).
	 */
	public RTPTrack getTrackByURL(String url)
	{
		for (RTPTrack track : tracks)
		{
			String control = track.getControl();
			if (control != null && (url.equals(control) || url.endsWith("/" + control)))
				return track;
		}
		return null;
	}

	public RTPTrack getTrackByChannel(int channel)
	{
		for (RTPTrack track : tracks)
		{
			if (track.getChannel() == channel)
				return track;
		}
		return null;
	}

	public void touch()
	{
		lastTouch = System.currentTimeMillis();
	}

	public long getLastTouch()
	{
		return lastTouch;
	}

	/**
	 * A wall clock time of the publisher (ms, from a track's RTCP sender report) to the stream's clock: ms since the
	 * first one the tracks asked for.
	 */
	public synchronized long toTimecode(long wallClock)
	{
		if (startWallClock < 0)
			startWallClock = wallClock;
		return wallClock - startWallClock;
	}

	/**
	 * Makes the live stream of the application instance named streamName and starts publishing it.
	 *
	 * @return false (logged) when a stream of that name is already published there
	 */
	public boolean startPublishing(IApplicationInstance appInstance)
	{
		MediaStreamMap streams = appInstance.getStreams();
		MediaStream liveStream = null;
		synchronized(streams)
		{
			if (streams.getStream(streamName) != null)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).warn("RTPStream.startPublishing[" + appInstance.getContextStr() + "/" + streamName + "]: refused: already published");
				return false;
			}
			liveStream = (MediaStream)streams.getStreamClientless(streams.getNextStreamIndex(), "live");
			liveStream.setName(streamName);
		}
		liveStream.setRTPStream(this);
		this.stream = liveStream;
		WMSLoggerFactory.getLogger(RTPStream.class).info("RTPStream.startPublishing[" + liveStream.getContextStr() + "]: tracks: " + tracks);
		liveStream.publish();
		return true;
	}

	/**
	 * Before the first media packet: an onMetaData data packet naming the codecs of the tracks.
	 */
	public synchronized void checkSendMetadata(long tc)
	{
		if (sentMetadata || stream == null)
			return;
		sentMetadata = true;

		AMFDataObj metaData = new AMFDataObj();
		for (RTPTrack track : tracks)
		{
			if (track.isVideo())
				metaData.put("videocodecid", new AMFDataItem(track.getFLVCodecId()));
			else
				metaData.put("audiocodecid", new AMFDataItem(track.getFLVCodecId()));
		}
		AMFDataList message = new AMFDataList();
		message.add(new AMFDataItem("onMetaData"));
		message.add(metaData);
		byte[] data = message.serialize(AMFData.createContextSerialize(0), null);

		stream.setDataType(18);
		stream.setDataTC(tc, true);
		stream.setDataSize(data.length);
		stream.startDataPacket();
		stream.addDataData(data, 0, data.length);
	}

	/**
	 * Stops publishing and closes the live stream.
	 */
	public void shutdown(RTPRequestStatus requestStatus)
	{
		IMediaStream liveStream = stream;
		stream = null;
		if (liveStream instanceof MediaStream)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).info("RTPStream.shutdown[" + liveStream.getContextStr() + "]: " + requestStatus.getStatusCode() + " " + requestStatus.getReason());
			((MediaStream)liveStream).stopPublishing();
			((MediaStream)liveStream).shutdown();
		}
	}
}
