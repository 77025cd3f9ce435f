package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Properties;
import java.io.File;
import java.io.FileReader;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// PlayReady keys, data track manifest entries and SMIL live playlists of Smooth streams
public class LiveStreamPacketizerSmoothStreamerUtils
{
	public static final String KEYFILE_EXT = ".playready";

	// the PlayReady key of a stream from the file [stream name].playready in the application instance's content
	// folder: lines "keyId=[32 hex digits]", "contentKey=[32 hex digits]" and optionally "protectionHeader=[base64]"
	// (the header players get in the manifest). null (stream in the clear) if there is no such file or no valid key.
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String name = streamName;
		int pos = name.indexOf(':');
		if (pos >= 0)
			name = name.substring(pos + 1);
		pos = name.lastIndexOf('.');
		if (pos > name.lastIndexOf('/'))
			name = name.substring(0, pos);
		File keyFile = new File(appInstance.getStreamStoragePath(), name + KEYFILE_EXT);
		if (!keyFile.isFile())
			return null;

		Properties keyProperties = new Properties();
		try (FileReader reader = new FileReader(keyFile))
		{
			keyProperties.load(reader);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error("LiveStreamPacketizerSmoothStreamerUtils.getEncInfo["+keyFile.getPath()+"]: "+e.toString());
		}
		String keyId = keyProperties.getProperty("keyId");
		String contentKey = keyProperties.getProperty("contentKey");
		String protectionHeader = keyProperties.getProperty("protectionHeader");

		if (keyId == null || keyId.length() != 32 || contentKey == null || contentKey.length() != 32)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn("LiveStreamPacketizerSmoothStreamerUtils.getEncInfo["+keyFile.getPath()+"]: no valid keyId/contentKey");
			return null;
		}

		byte[] protectionHeaderBytes = null;
		try
		{
			if (protectionHeader != null && protectionHeader.length() > 0)
				protectionHeaderBytes = Base64.getDecoder().decode(protectionHeader);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn("LiveStreamPacketizerSmoothStreamerUtils.getEncInfo["+keyFile.getPath()+"]: bad protectionHeader: "+e.toString());
		}

		return new PlayReadyKeyInfo(BufferUtils.decodeHexString(keyId), BufferUtils.decodeHexString(contentKey), protectionHeaderBytes);
	}

	// a StreamIndex of type text for each data track
	public static void formatDataTracks(StringBuffer sb, SmoothStreamingDataTracks dataTracks)
	{
		for (String trackName : dataTracks.getTrackNames())
			sb.append("<StreamIndex Type=\"text\" Name=\""+trackName+"\" Chunks=\"0\" QualityLevels=\"0\">\n</StreamIndex>\n");
	}

	// the SMIL file [resolved name] in the content folder: each <video src=".." system-bitrate=".."/> is a stream
	// of the playlist (key: its bitrate), an <audio src=".." system-bitrate=".."/> names the audio stream.
	// null if the file is missing, cannot be parsed or names no video stream.
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext appContext, String resolvedName, String streamExt)
	{
		File smilFile = new File(appContext.getAppInstance().getStreamStoragePath(), resolvedName);
		if (!smilFile.isFile() && streamExt != null && !resolvedName.toLowerCase().endsWith("."+streamExt))
			smilFile = new File(appContext.getAppInstance().getStreamStoragePath(), resolvedName+"."+streamExt);
		if (!smilFile.isFile())
			return null;

		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(smilFile);
			SmoothStreamingLivePlaylist playlist = new SmoothStreamingLivePlaylist();

			NodeList videos = doc.getElementsByTagName("video");
			for (int i = 0; i < videos.getLength(); i++)
			{
				Element video = (Element)videos.item(i);
				String src = video.getAttribute("src");
				if (src.length() == 0)
					continue;
				String bitrate = video.getAttribute("system-bitrate");
				if (bitrate.length() == 0)
					bitrate = i+"";
				playlist.add(bitrate, src);
			}

			NodeList audios = doc.getElementsByTagName("audio");
			if (audios.getLength() > 0)
			{
				Element audio = (Element)audios.item(0);
				if (audio.getAttribute("src").length() > 0)
					playlist.setAudioStreamName(audio.getAttribute("src"));
				if (audio.getAttribute("system-bitrate").length() > 0)
					playlist.setAudioBitrate(audio.getAttribute("system-bitrate"));
			}

			if (playlist.getBitrates().size() > 0)
				return playlist;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error("LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist["+smilFile.getPath()+"]: "+e.toString());
		}
		return null;
	}
}
