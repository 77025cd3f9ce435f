package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	/**
	 * Initializes the index.
	 */
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String url, String streamName);

	/**
	 * Used to index the file (or files if multiple bitrates are used).
	 */
	public void indexFile();

	/**
	 * Closes all open files and resources held by this index.
	 */
	public void close();

	/**
	 * Opens all the files and resources necessary for streaming.
	 */
	public void open();
	
	public String getTitleStr();
	
	public void setTitleStr(String titleStr);

	/**
	 * Returns the streams (or tracks) of this index.
	 * 
	 * @return list of stream names.
	 */
	public List<String> getStreamNames();

	/**
	 * Returns the playlist as a string. The playlist tells the client what content is available.
	 * 
	 * @return Playlist string.
	 */
	public String getPlaylistStr();
		
	/**
	 * Returns the requested fragment
	 * 
	 * @return RTP Packet Fragment List.
	 */
	public RTPPacketFragmentList getFragment(int track, int bitrate, long chunkId);

	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo();
	public PlayReadyEncryptor getPlayReadyEncryptorAudio();
	public PlayReadyEncryptor getPlayReadyEncryptorVideo();
}
