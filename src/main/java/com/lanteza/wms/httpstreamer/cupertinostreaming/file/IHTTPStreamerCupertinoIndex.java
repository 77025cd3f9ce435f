/*
 * Declares what a VOD HLS index offers. IMediaReaderCupertino.indexFile takes an index as the
 * target to index a file into, and IMediaReaderCupertino.fillChunk fills one of its items into a
 * chunk. The remaining getters answer playlist and chunk requests, several of them split by
 * audioOnly.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.List;

// the HLS index of a VOD file: its chunks, codecs and bitrates, its playlist and the chunks' bytes
public interface IHTTPStreamerCupertinoIndex
{
	public IHTTPStreamerApplicationContext getApplicationContext();

	public IHTTPStreamerSession getHttpStreamerSession();

	public String getStreamName();

	public List<String> getStreamNames();

	public List<String> getStreamNamesRaw();

	/**
	 * each item carries its own chunk number and start and stop timecodes in milliseconds.
	 */
	public void addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem);

	public void setStreamMode(int streamMode);

	public void setAudioCodec(int audioCodec);

	public int getAudioBitrate();

	public void setAudioBitrate(int audioBitrate);

	public int getVideoBitrate();

	public void setVideoBitrate(int videoBitrate);

	/**
	 * audioOnly is passed here as to getPlaylistStr and getChunk, so the value may differ between
	 * the audio-only and the full variant.
	 */
	public int getID3Bitrate(boolean audioOnly);

	public MediaCodecInfoAudio getCodecInfoAudio();

	public MediaCodecInfoVideo getCodecInfoVideo();

	public String getCodecsStr();

	public String getCodecsAudioStr();

	public String getResolutionStr();

	public CupertinoEncInfo getEncInfo();

	public String getPlaylistStr(boolean audioOnly);

	/**
	 * filename is the requested chunk name taken from the request path.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String filename, boolean audioOnly);
}
