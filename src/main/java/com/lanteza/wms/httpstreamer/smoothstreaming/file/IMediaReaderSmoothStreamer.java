/*
 * Declares the reader that works on one media file for Smooth Streaming on demand. It is given the
 * application instance, the stream and where the file lies, and told whether to serve video and
 * audio and which manifest version to use. It fills an index entry from the file and returns that
 * entry's audio or video fragment for a given fragment number as a list of byte pieces.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;

// a media file reader that indexes a file into Smooth Streaming fragments and builds them (moof + mdat)
public interface IMediaReaderSmoothStreamer
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String mediaName);

	public void open(String basePath, String mediaName);

	public void setSmoothVideo(boolean isSmoothVideo);

	public void setSmoothAudio(boolean isSmoothAudio);

	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion);

	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion);

	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry);

	public RTPPacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long fragNumber);

	public RTPPacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long fragNumber);
}
