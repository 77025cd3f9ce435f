/*
 * Describes one stream file in a smooth-streaming index: its name, extension, bitrate, video/audio
 * flags, fragment lists and media info, plus the reader that serves its fragments. open() builds a
 * disconnected stream named after the file and asks the reader factory for a reader keyed by the
 * extension plus "smooth". It configures that reader and hands it this entry. isOpen() reports
 * whether that reader exists, and the two fragment getters delegate to it. close() releases the
 * reader and clears the reader fields, so the entry reads as closed and can be opened again. Set
 * the video/audio flags before open(), because open() copies them into the reader.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	protected boolean isVideo = false;
	protected boolean isAudio = false;
	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
	/**
	 * The media info holders start non-null, so callers can fill them in without a null check; the
	 * fragment lists stay null until a setter supplies them.
	 */
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	protected List<SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected List<SmoothStreamerIndexBaseFrag> audioFrags = null;
	protected IMediaReader baseReader = null;
	protected IMediaStream stream = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	protected int index = 0;
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	
	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		super();
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}

	/**
	 * Matches on stream name and extension only, ignoring bitrate, so two entries for the same
	 * file at different bitrates count as the same. It returns false when this entry's name or
	 * extension is null, and the argument must not be null.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		if (streamName == null)
			return false;
		if (streamExt == null)
			return false;
		
		return streamName.equals(entry.streamName) && streamExt.equals(entry.streamExt);
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}
	
	public void setBitrate(String bitrate)
	{
		this.bitrate= bitrate;
	}

	public boolean isVideo()
	{
		return isVideo;
	}

	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	public IMediaReaderSmoothStreamer getMediaReader()
	{
		return mediaReader;
	}

	public void setMediaReader(IMediaReaderSmoothStreamer mediaReader)
	{
		this.mediaReader = mediaReader;
	}

	public List<SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}

	public void setVideoFrags(List<SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public List<SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}

	public void setAudioFrags(List<SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}
	
	public void close()
	{
		// The close failure of the base reader is swallowed, so both reader fields are still
		// cleared and isOpen() turns false in every case.
		try
		{
			if (baseReader != null)
			{
				try {baseReader.close();}catch(Exception e) {}
			}
			baseReader = null;
			mediaReader = null;
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error("HTTPStreamerSmoothStreamerIndexEntry.close: "+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Tests the smooth reader rather than the base reader: if the factory returned a reader of
	 * another type, the base reader is set while this still reports false.
	 */
	public boolean isOpen()
	{
		return mediaReader != null;
	}
	
	public void open(IHTTPStreamerSession session, IApplicationInstance appInstance, int majorVersion, int minorVersion)
	{
		try
		{
			String streamName = getStreamName();
			String streamExt = getStreamExt();

			MediaStreamMap streams = appInstance.getStreams();
			// The stream is not connected to a live source. It is only used to carry the name and
			// extension into the factory lookup and into the reader's init.
			stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setName(streamName, null, streamExt, null, 0, -1, 1);
			
			// For example, extension "mp4" looks up the reader registered as "mp4smooth".
			String smoothReaderExt = this.streamExt+"smooth";
			baseReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), smoothReaderExt);
			// instanceof is already false for null; a reader that is not a smooth-streaming reader
			// leaves mediaReader null.
			if (baseReader != null && baseReader instanceof IMediaReaderSmoothStreamer)
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				mediaReader = (IMediaReaderSmoothStreamer)baseReader;
				// Flags, protocol version and session are pushed into the reader before init and
				// open so they are in place when the file is read.
				mediaReader.setSmoothVideo(isVideo);
				mediaReader.setSmoothAudio(isAudio);
				mediaReader.setSmoothStreamingMediaMajorVersion(majorVersion);
				mediaReader.setSmoothStreamingMediaMinorVersion(minorVersion);
				mediaReader.setHttpStreamerSession(session);
				mediaReader.init(appInstance, stream, smoothReaderExt, streamStoragePath, streamName);
				mediaReader.open(streamStoragePath, streamName);
				// The reader receives this entry only after a successful open.
				mediaReader.indexEntry(this);
			}
			// Without a usable reader the entry advertises neither track, so callers skip it.
			if (mediaReader == null)
			{
				setVideo(false);
				setAudio(false);
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error("HTTPStreamerSmoothStreamerIndexEntry.open: "+e.toString());
			e.printStackTrace();
			// Any failure leaves the entry reporting not open. The base reader may still be set,
			// so close() is still needed to release it.
			mediaReader = null;
		}
		
	}
	
	public RTPPacketFragmentList getAudioFragment(long fragNumber)
	{
		// Returns null while the entry is not open; the reader receives this entry to locate the
		// fragment.
		if (mediaReader != null)
			return mediaReader.getAudioFragment(this, fragNumber);
		return null;
	}

	public RTPPacketFragmentList getVideoFragment(long fragNumber)
	{
		if (mediaReader != null)
			return mediaReader.getVideoFragment(this, fragNumber);
		return null;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		// An empty string is stored as null, so callers only need a null check to detect "no
		// playlist bitrate".
		if (playlistBitrate != null && playlistBitrate.length() == 0)
			playlistBitrate = null;
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}
	

}
