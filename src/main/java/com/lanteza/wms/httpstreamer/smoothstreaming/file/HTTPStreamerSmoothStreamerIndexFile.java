package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;

// the video on demand index of a media file in the content folder (one video and one audio entry on the file),
// or of the files a SMIL file lists (a video entry per bitrate, the audio from its audio stream or the first file)
public class HTTPStreamerSmoothStreamerIndexFile extends HTTPStreamerSmoothStreamerIndexBase
{
	public static final String SMILFILE_EXT = "smil";
	public static final String DEFAULTFILE_EXT = "mp4";

	@Override
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName)
	{
		super.init(httpSession, appContext, streamExt, streamName);

		if (SMILFILE_EXT.equals(streamExt))
		{
			SmoothStreamingLivePlaylist playlist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamName, streamExt);
			if (playlist == null)
				return;

			String audioStreamName = playlist.getAudioStreamName();
			for (String bitrate : playlist.getBitrates())
			{
				SmoothStreamingLivePlaylistEntry item = playlist.get(bitrate);
				HTTPStreamerSmoothStreamerIndexEntry entry = createEntry(item.getStreamName(), bitrate);
				entry.setPlaylistBitrate(bitrate);
				addVideoEntry(bitrate, entry);
				if (audioStreamName == null)
					audioStreamName = item.getStreamName();
			}
			HTTPStreamerSmoothStreamerIndexEntry audioEntry = createEntry(audioStreamName, AUDIOBITRATE);
			audioEntry.setPlaylistBitrate(playlist.getAudioBitrate());
			addAudioEntry(AUDIOBITRATE, audioEntry);
		}
		else
		{
			addVideoEntry(VIDEOBITRATE, new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, VIDEOBITRATE));
			addAudioEntry(AUDIOBITRATE, new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, AUDIOBITRATE));
		}
	}

	// an entry on a SMIL stream name ("mp4:name.mp4" or "name.mp4")
	protected HTTPStreamerSmoothStreamerIndexEntry createEntry(String smilStreamName, String bitrate)
	{
		String ext = DEFAULTFILE_EXT;
		String name = smilStreamName;
		int pos = name.indexOf(':');
		if (pos > 0)
		{
			ext = name.substring(0, pos);
			name = name.substring(pos + 1);
		}
		return new HTTPStreamerSmoothStreamerIndexEntry(name, ext, bitrate);
	}
}
