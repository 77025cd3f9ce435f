/*
 * Builds and serves the HLS form of one file from the application instance's content folder. init
 * records the context, session and paths, looks up the encryption settings once, and notifies the
 * VOD listeners. indexFile then opens the media reader and has it fill indexItems. getPlaylistStr
 * and getChunk both work from that list, so neither has anything to give before indexing. getChunk
 * has the shared reader write the matching item's samples into a new chunk, and encrypts that
 * chunk's blocks when encryption settings were found. The listeners are told about create, init,
 * open, index, each chunk fill and destroy.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// the HLS index of one MP4 file in the application instance's content folder: MediaReaderH264Cupertino cuts it into
// chunks at key frames (indexFile), the playlist lists them, getChunk writes one as MPEG-TS (or packed audio)
public class HTTPStreamerCupertinoIndexFile implements IHTTPStreamerCupertinoIndex
{
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected String basePath = null;
	protected String filePath = null;
	/**
	 * Made in indexFile and kept for later chunk requests; while it is null, getChunk returns
	 * null.
	 */
	protected MediaReaderH264Cupertino mediaReader = null;
	protected List<IHTTPStreamerCupertinoIndexItem> indexItems = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
	protected int audioCodec = -1;
	protected int audioBitrate = 0;
	protected int videoBitrate = 0;
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	/**
	 * Null when no encryption is set for the stream; otherwise the playlist gets an EXT-X-KEY line
	 * and every chunk is encrypted.
	 */
	protected CupertinoEncInfo encInfo = null;

	// streamName: the file name relative to the content folder (without an "mp4:" prefix)
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamExt, String streamName)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.httpStreamerSession = httpSession;
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.basePath = appInstance.getStreamStoragePath();
		this.filePath = new File(basePath, streamName).getPath();
		this.encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		getContext().notifyVODListenerOnCreate(this, appContext, httpSession, basePath, filePath, null);
	}

	/**
	 * appContext must be the Cupertino streamer context; any other type makes each listener
	 * notification throw ClassCastException.
	 */
	private HTTPStreamerApplicationContextCupertinoStreamer getContext()
	{
		return (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
	}

	// opens and indexes the file; false if it is missing or has no chunks
	public boolean indexFile()
	{
		// Without a session the reader is given a null stream.
		IMediaStream stream = httpStreamerSession == null ? null : httpStreamerSession.getStream();
		mediaReader = new MediaReaderH264Cupertino();
		mediaReader.init(appInstance, stream, streamExt, basePath, streamName);
		getContext().notifyVODListenerOnInit(this, appContext, httpStreamerSession, basePath, filePath, null);
		mediaReader.open(basePath, streamName);
		// A length of zero or less is the only sign of a missing or unreadable file here, since
		// open is not checked otherwise.
		if (mediaReader.getLength() <= 0)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).warn("HTTPStreamerCupertinoIndexFile.indexFile: file not found: " + filePath);
			return false;
		}
		getContext().notifyVODListenerOnOpen(this, appContext, httpStreamerSession, basePath, filePath, null);
		// The reader is handed this index, and the items it adds go into indexItems; the result is
		// true only if at least one was added.
		mediaReader.indexFile(this);
		getContext().notifyVODListenerOnIndex(this, appContext, httpStreamerSession, basePath, filePath, null);
		return indexItems.size() > 0;
	}

	public void close()
	{
		if (mediaReader != null)
			mediaReader.close();
		// The destroy notice is sent even when the file was never indexed.
		getContext().notifyVODListenerOnDestroy(this);
	}

	public void addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		indexItems.add(indexItem);
	}

	private int millisToSeconds(long millis)
	{
		// Rounds to the nearest second, with at least 1: 4499 ms gives 4 and 400 ms gives 0,
		// raised to 1.
		int seconds = (int)Math.round(millis / 1000.0);
		return seconds <= 0 ? 1 : seconds;
	}

	// the chunk list; {query} and {audioOnly} are filled in by the adapter
	public String getPlaylistStr(boolean audioOnly)
	{
		if (indexItems.size() == 0)
			return null;
		// Audio-only output is MP3 when audioCodec is 2 and AAC for any other value, including the
		// unset -1.
		int mode = audioOnly ? (audioCodec == 2 ? LiveStreamPacketizerCupertino.STREAMMODE_MP3 : LiveStreamPacketizerCupertino.STREAMMODE_AAC) : streamMode;
		String ext = LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(mode);
		// Target duration is the longest chunk rounded up, with at least 1; a 10001 ms chunk gives
		// 11, while its EXTINF rounds to 10 and so stays within the target.
		int targetDuration = 1;
		for (IHTTPStreamerCupertinoIndexItem item : indexItems)
			targetDuration = Math.max(targetDuration, (int)Math.ceil((item.getStopTimecode() - item.getStartTimecode()) / 1000.0));

		StringBuffer sb = new StringBuffer();
		sb.append("#EXTM3U\n");
		sb.append("#EXT-X-TARGETDURATION:" + targetDuration + "\n");
		// The sequence number is taken from the first item's index.
		sb.append("#EXT-X-MEDIA-SEQUENCE:" + indexItems.get(0).getIndex() + "\n");
		if (encInfo != null)
			sb.append("#EXT-X-KEY:METHOD=AES-128,URI=\"" + encInfo.getEncUrl() + (encInfo.getEncUrl().indexOf("?") >= 0 ? "&" : "?") + "{query}\"\n");
		for (IHTTPStreamerCupertinoIndexItem item : indexItems)
		{
			sb.append("#EXTINF:" + millisToSeconds(item.getStopTimecode() - item.getStartTimecode()) + ",\n");
			// The number in media_N is what getChunk reads back through chunkFilenameToIndex.
			sb.append("media_" + item.getIndex() + ext + "?{query}" + (audioOnly ? "{audioOnly}" : "") + "\n");
		}
		sb.append("#EXT-X-ENDLIST\n");
		return sb.toString();
	}

	// the chunk of a media_N file name; null if there is no such chunk
	public LiveStreamPacketizerCupertinoChunk getChunk(String filename, boolean audioOnly)
	{
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
		IHTTPStreamerCupertinoIndexItem item = null;
		for (IHTTPStreamerCupertinoIndexItem indexItem : indexItems)
		{
			// The loop does not stop at a match, so when two items share an index the last one is
			// used.
			if (indexItem.getIndex() == chunkIndex)
				item = indexItem;
		}
		// No chunk is made before indexFile or for an index not in the list.
		if (item == null || mediaReader == null)
			return null;

		IHTTPStreamerCupertinoIndexItem fillItem = item;
		if (audioOnly)
		{
			// no video samples: the reader writes the audio of the item's time span
			HTTPStreamerCupertinoIndexItemH264 audioItem = new HTTPStreamerCupertinoIndexItemH264();
			audioItem.setIndex(item.getIndex());
			audioItem.setStartTimecode(item.getStartTimecode());
			audioItem.setStopTimecode(item.getStopTimecode());
			fillItem = audioItem;
			// audio from the first frame at or after the chunk's start, where the chunk before it stopped, and no video
			// (the reader goes on from there without seeking again)
			mediaReader.seek(item.getStartTimecode(), 1);
			// This moves the shared reader, so later chunk requests start from the position set
			// here.
			mediaReader.setStreamPosition(new H264StreamPosition(mediaReader.getStreamPosition().getAudioSample(), Long.MAX_VALUE));
		}

		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		// The listeners get the original item even when the audio-only copy is the one filled.
		getContext().notifyVODListenerOnFillChunkStart(this, item, chunk, false);
		mediaReader.fillChunk(fillItem, chunk, false);
		getContext().notifyVODListenerOnFillChunkEnd(this, item, chunk, false);
		// Set before encryption, because encryptChunk copies the flag into the new chunk.
		chunk.setCacheable(true);
		if (encInfo != null)
			chunk = encryptChunk(chunk);
		return chunk;
	}

	private LiveStreamPacketizerCupertinoChunk encryptChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		LiveStreamPacketizerCupertinoChunk encChunk = new LiveStreamPacketizerCupertinoChunk(chunk.getChunkIndex());
		encChunk.setStartTimecode(chunk.getStartTimecode());
		encChunk.setDuration(chunk.getDuration());
		encChunk.setStreamMode(chunk.getStreamMode());
		encChunk.setCacheable(chunk.isCacheable());
		encChunk.setEncUrl(encInfo.getEncUrl());
		CupertinoEncryptor encryptor = new CupertinoEncryptor();
		encryptor.init(encInfo, chunk.getChunkIndex());
		List<LiveStreamingCupertinoBlock> blocks = chunk.getBlockList();
		for (int i = 0; i < blocks.size(); i++)
		{
			LiveStreamingCupertinoBlock block = blocks.get(i);
			// Only the last block is flagged as last; a chunk with no blocks gives an empty
			// encrypted chunk.
			byte[] enc = encryptor.encryptChunk(block.getBuffer(), block.getOffset(), block.getLen(), i == blocks.size() - 1);
			if (enc == null)
				return null;
			encChunk.addBlock(enc, 0, enc.length);
		}
		encryptor.close();
		return encChunk;
	}

	public String getCodecsStr()
	{
		String video = getCodecsVideoStr();
		String audio = getCodecsAudioStr();
		// Video comes first with ", " between the two; if one part is missing the other is
		// returned alone, and null if both are missing.
		if (video != null && audio != null)
			return video + ", " + audio;
		return video != null ? video : audio;
	}

	private String getCodecsVideoStr()
	{
		// Needs codec id 7 with a positive profile and level, written in decimal: profile 66 and
		// level 30 give "avc1.66.30".
		if (codecInfoVideo.getCodecId() != 7 || codecInfoVideo.getVideoProfile() <= 0 || codecInfoVideo.getVideoLevel() <= 0)
			return null;
		return "avc1." + codecInfoVideo.getVideoProfile() + "." + codecInfoVideo.getVideoLevel();
	}

	public String getCodecsAudioStr()
	{
		// Codec id 2 always gives "mp4a.40.34"; codec id 10 with object type 2 gives "mp4a.40.2";
		// any other case gives null.
		if (codecInfoAudio.getCodecId() == 2)
			return "mp4a.40.34";
		if (codecInfoAudio.getCodecId() == 10 && codecInfoAudio.getAudioObjectType() > 0)
			return "mp4a.40." + codecInfoAudio.getAudioObjectType();
		return null;
	}

	public String getResolutionStr()
	{
		// Width 1280 and height 720 give "1280x720"; an unknown size gives null.
		if (codecInfoVideo.getVideoWidth() <= 0 || codecInfoVideo.getVideoHeight() <= 0)
			return null;
		return codecInfoVideo.getVideoWidth() + "x" + codecInfoVideo.getVideoHeight();
	}

	// ID3 tags are not written into VOD chunks
	public int getID3Bitrate(boolean audioOnly)
	{
		return 0;
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public List<String> getStreamNames()
	{
		// A new one-element list is made on each call, and getStreamNamesRaw returns the same
		// contents.
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}

	public List<String> getStreamNamesRaw()
	{
		return getStreamNames();
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}
}
