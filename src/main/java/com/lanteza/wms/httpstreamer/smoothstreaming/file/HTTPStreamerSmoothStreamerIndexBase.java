/*
 * Builds a Smooth Streaming index for one stream. Subclasses register per-bitrate video and audio
 * entries. indexFile opens those entries and re-keys them by measured or playlist bitrate,
 * getPlaylistStr renders the client manifest XML from them, and getFragment serves chunks by media
 * type and bitrate. init must run first, because it sets the session, application instance,
 * manifest version and optional PlayReady key and encryptors that opening entries and writing the
 * manifest both read. Entries are added before indexFile, which replaces the entry maps and
 * primary keys that the manifest and fragment lookups use.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	public static final String SINGLEBITRATE = "video";

	public static final String AUDIOBITRATE = "audio";
	public static final String VIDEOBITRATE = "video";

	protected String titleStr = "";
	
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	
	/**
	 * Keyed by bitrate string. Before indexFile the keys are whatever the subclass passed in;
	 * afterwards they are the measured bitrate or, when SMIL bitrates are enabled, the entry's
	 * playlist bitrate.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * Records video keys in the order they were added, because HashMap iteration order is not
	 * insertion order; indexFile uses it to pick primaryVideo as the first surviving key.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	
	/**
	 * Keys of the entries whose track duration and fragment list drive the manifest's Duration and
	 * chunk lists.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;
	protected String contextStr = "";

	/**
	 * Defaults give manifest version 2.1. A major version of 2 or more selects the richer
	 * StreamIndex and QualityLevel attribute sets in getPlaylistStr.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	public HTTPStreamerSmoothStreamerIndexBase()
	{
	}
	
	/**
	 * Returns a fresh single-element list, so callers may modify it without touching this index.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		
		return streamNames;
	}
	
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpSession;
		
		WMSProperties httpStreamerProps = appContext.getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();
		// Properties are read in two passes: HTTP streamer properties first, then application
		// instance properties, so the instance value wins. For example, if the streamer sets major
		// 3 and the instance sets major 1, the result is 1.
		smoothStreamingMediaMajorVersion = httpStreamerProps.getPropertyInt("smoothStreamingMediaMajorVersion", smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = httpStreamerProps.getPropertyInt("smoothStreamingMediaMinorVersion", smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = appInstanceProps.getPropertyInt("smoothStreamingMediaMajorVersion", smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appInstanceProps.getPropertyInt("smoothStreamingMediaMinorVersion", smoothStreamingMediaMinorVersion);
		
		// Used as a log prefix in the form application/instance/stream.
		this.contextStr = appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+streamName;
		
		// A non-null key info turns on encryption: separate audio and video encryptors are created
		// from the same key, and getPlaylistStr falls back to this key's protection header when no
		// entry supplies PlayReady media info.
		playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (playReadyKeyInfo != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(playReadyKeyInfo);
			
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(playReadyKeyInfo);

			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerSmoothStreaming.init["+contextStr+"]: PlayReady encrypted "+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+": keyId: "+playReadyKeyInfo.getKeyIdAsString());
		}
	}
	
	/**
	 * Marks the entry as video and links it back to this index. The first key added becomes
	 * primaryVideo, and a repeated key replaces the map value but is appended to videoOrder again.
	 */
	protected void addVideoEntry(String bitRateStr, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		this.videoEntries.put(bitRateStr, entry);
		entry.setStreamerIndex(this);
		entry.setVideo(true);
		this.videoOrder.add(bitRateStr);
		
		if (primaryVideo == null)
			primaryVideo = bitRateStr;
	}
	
	/**
	 * Like addVideoEntry, but audio keys are not ordered; the first key added stays primaryAudio
	 * until indexFile.
	 */
	protected void addAudioEntry(String bitRateStr, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		this.audioEntries.put(bitRateStr, entry);
		entry.setStreamerIndex(this);
		entry.setAudio(true);
		
		if (primaryAudio == null)
			primaryAudio = bitRateStr;
	}
	
	/**
	 * Opens every video entry but only the primary audio entry. It drops video entries that stop
	 * reporting video once opened, then rebuilds both maps keyed by bitrate, discarding entries
	 * with no positive bitrate. It does nothing when no entries were registered.
	 */
	public void indexFile()
	{
		int audioFileCount = audioEntries.size();
		int videoFileCount = videoEntries.size();
		
		if(audioFileCount == 0 && videoFileCount==0)
			return;

		// Captured before the maps are rebuilt, since primaryAudio is reset below.
		HTTPStreamerSmoothStreamerIndexEntry primaryAudioIndexEntry = null;
		if (primaryAudio != null)
			primaryAudioIndexEntry = audioEntries.get(primaryAudio);
		
		List<String> removeEntries = new ArrayList<String>();
		for (String key : videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);
			indexEntry(entry);
			// The open can clear the video flag, for example when the source has no video track,
			// so such entries are collected here and removed after the loop rather than during it.
			if(!entry.isVideo())
				removeEntries.add(key);
		}
 
		if(removeEntries.size()>0)
		{
			for (String key : removeEntries)
			{
				// The removed entries are closed here. This primaryVideo choice is provisional,
				// because the rebuild further down recomputes it.
				videoEntries.remove(key).close();
			}
			
			primaryVideo = null;
			for (String key : this.videoOrder)
			{
				if(videoEntries.containsKey(key))
				{
					primaryVideo = key;
					break;
				}
			}
		}

		// Assumes the application context is the Smooth Streaming implementation; any other type
		// throws ClassCastException here.
		boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
		
		// After this block audioEntries holds at most the primary audio entry. If that entry lacks
		// audio or a positive bitrate, it is closed, the map ends empty and primaryAudio stays
		// null.
		if (primaryAudioIndexEntry != null)
		{
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> newAudioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			primaryAudio = null;

			indexEntry(primaryAudioIndexEntry);
			if (primaryAudioIndexEntry.isAudio())
			{
				int audioBitrate = primaryAudioIndexEntry.getMediaInfoAudio().getAudioBitrate();
				if (audioBitrate > 0)
				{
					// The key is the decimal bitrate, e.g. 128000 gives "128000", unless SMIL
					// bitrates are on and the playlist supplied one.
					String bitrateKey = audioBitrate+"";
					if (useSMILBitrates && primaryAudioIndexEntry.getPlaylistBitrate() != null)
						bitrateKey = primaryAudioIndexEntry.getPlaylistBitrate();
					
					newAudioEntries.put(bitrateKey, primaryAudioIndexEntry);

					if (primaryAudio == null)
						primaryAudio = bitrateKey;
				}
			}
			
			if (primaryAudio == null)
				primaryAudioIndexEntry.close();
			audioEntries = newAudioEntries;
		}
		
		
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> newVideoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		primaryVideo = null;
		// Iterates videoOrder so that primaryVideo becomes the earliest-added entry that survives;
		// keys already removed yield null and are skipped.
		for (String key : videoOrder)
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);
			if (entry == null)
				continue;
			
			
			int videoBitrate = entry.getMediaInfoVideo().getVideoBitrate();
	
			// Entries whose open yielded no usable bitrate are closed and left out of the
			// manifest.
			if (videoBitrate <= 0)
			{
				entry.close();
				continue;
			}
			
			String bitrateKey = videoBitrate+"";
			if (useSMILBitrates && entry.getPlaylistBitrate() != null)
				bitrateKey = entry.getPlaylistBitrate();
			
			
			// If two entries resolve to the same bitrate key, the later one in videoOrder replaces
			// the earlier one in the map.
			newVideoEntries.put(bitrateKey, entry);
			if (primaryVideo == null)
				primaryVideo = bitrateKey;
		}
		
		videoEntries = newVideoEntries;
		
		setIndexes();
	}
	
	/**
	 * Numbers entries from 0 in each map's keySet iteration order. getPlaylistStr walks the same
	 * keySets for its QualityLevel Index values, so the two stay aligned only while the maps are
	 * not modified in between.
	 */
	private void setIndexes()
	{
		int entryIdx = 0;
		for (String key : videoEntries.keySet())
		{
			videoEntries.get(key).setIndex(entryIdx++);
		}
		
		entryIdx = 0;
		for (String key : audioEntries.keySet())
		{
			audioEntries.get(key).setIndex(entryIdx++);
		}
	}
	
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		// Passes the session and manifest version so each entry can build its fragments
		// accordingly; the boolean result is not used by indexFile.
		entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return entry.isOpen();
	}

	/**
	 * Uses a set, so an entry present in both maps appears only once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		entries.addAll(videoEntries.values());
		entries.addAll(audioEntries.values());
		return entries;
	}
	
	/**
	 * Each close is isolated in its own try, so one failing entry does not stop the rest from
	 * closing.
	 */
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = getAllEntries();
		for (HTTPStreamerSmoothStreamerIndexEntry entry : entries)
		{
			try
			{
				entry.close();
			}
			catch (Exception e)
			{
			}
		}
		entries.clear();
	}
	
	public void open()
	{
	}
		
	/**
	 * Builds the manifest from the primary video and primary audio entries. Duration is the longer
	 * of the two track durations, chunk counts come from their fragment lists, and one
	 * QualityLevel is written per map entry.
	 */
	public String getPlaylistStr()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		
		HTTPStreamerSmoothStreamerIndexEntry videoIndexEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry audioIndexEntry = null;
		
		long videoDur = 0;
		long audioDur = 0;
		int videoCnt = 0;
		int audioCnt = 0;
		
		SmoothStreamingMediaInfoVideo videoTrack = null;
		SmoothStreamingMediaInfoAudio audioTrack = null;
		
		PlayReadyMediaInfo playReadyMediaInfo = null;
		
		long duration = 0;
		if (videoEntries.size() > 0)
		{
			// If both tracks carry PlayReady media info, the audio one, read below, overrides this
			// one.
			videoIndexEntry = videoEntries.get(primaryVideo);
			if (videoIndexEntry.getPlayReadyMediaInfo() != null)
				playReadyMediaInfo = videoIndexEntry.getPlayReadyMediaInfo();
			videoTrack = videoIndexEntry.getMediaInfoVideo();
			videoDur = videoTrack.getVideoTrackDuration();
			videoCnt = videoIndexEntry.getVideoFrags().size();
			if (videoDur > duration)
				duration = videoDur;
		}

		if (audioEntries.size() > 0)
		{
			audioIndexEntry = audioEntries.get(primaryAudio);
			if (audioIndexEntry.getPlayReadyMediaInfo() != null)
				playReadyMediaInfo = audioIndexEntry.getPlayReadyMediaInfo();
			audioTrack = audioIndexEntry.getMediaInfoAudio();
			audioDur = audioTrack.getAudioTrackDuration();
			audioCnt = audioIndexEntry.getAudioFrags().size();
			if (audioDur > duration)
				duration = audioDur;
		}

		sb.append("<SmoothStreamingMedia MajorVersion=\"" + smoothStreamingMediaMajorVersion + "\" MinorVersion=\"" + smoothStreamingMediaMinorVersion + "\" Duration=\"" + duration + "\">" + "\n");

		if (videoIndexEntry != null)
		{
			// Picks the entry with the largest pixel area for MaxWidth and MaxHeight. For example,
			// 1280x720 (921600) beats 1920x400 (768000); all-zero sizes leave both at 0.
			int maxPixels = 0;
			int maxW = 0;
			int maxH = 0;

			for (String key : videoEntries.keySet())
			{
				SmoothStreamingMediaInfoVideo vi = videoEntries.get(key).getMediaInfoVideo();
				int pixels = vi.getVideoWidth()*vi.getVideoHeight();
				if (pixels > maxPixels)
				{
					maxPixels = pixels;
					maxW = vi.getVideoWidth();
					maxH = vi.getVideoHeight();
				}
			}

			if (smoothStreamingMediaMajorVersion >= 2)
				sb.append("<StreamIndex Type=\"video\" Chunks=\""+videoCnt+"\" QualityLevels=\""+videoEntries.size()+"\" "+"MaxWidth=\""+maxW+"\" MaxHeight=\""+maxH+"\" "+"DisplayWidth=\""+maxW+"\" DisplayHeight=\""+maxH+"\" Url=\"v_w" + "{sessionid}_b{bitrate}_c{chunk id}.ismv\">" + "\n");
			else
				sb.append("<StreamIndex Type=\"video\" Subtype=\"" + videoTrack.getVideoFourCC() + "\" Chunks=\"" + videoCnt + "\" Url=\"v_w" + "{sessionid}_b{bitrate}_c{chunk id}.ismv\">" + "\n");
			
			int idx = 0;
			for (String key : videoEntries.keySet())
			{
				SmoothStreamingMediaInfoVideo vi = videoEntries.get(key).getMediaInfoVideo();
				String bitRateStr = key;
				String codecPrivData = ""; 
				if (vi.getVideoCodecPrivateData() != null)
				{
					codecPrivData = " CodecPrivateData=\"" + BufferUtils.encodeHexString(vi.getVideoCodecPrivateData()) + "\"";
				}

				if (smoothStreamingMediaMajorVersion >= 2)
					sb.append("<QualityLevel Index=\"" + idx + "\" Bitrate=\"" + bitRateStr + "\" FourCC=\"" + vi.getVideoFourCC() + "\" MaxWidth=\"" + vi.getVideoWidth() + "\" MaxHeight=\"" + vi.getVideoHeight() +"\""+ codecPrivData + " />" + "\n");
				else
					sb.append("<QualityLevel Bitrate=\""+ bitRateStr + "\" FourCC=\""+videoTrack.getVideoFourCC() + "\" Width=\"" + vi.getVideoWidth() + "\" Height=\""+ vi.getVideoHeight() + "\"" + codecPrivData + " />" + "\n");

				idx++;
			}

			// Each chunk duration is the gap to the next fragment's timecode. For timecodes 0,
			// 2000, 4000 and a track duration of 5000, the output is 2000, 2000, then 1000 for the
			// last chunk.
			List<SmoothStreamerIndexBaseFrag> videoFrags = videoIndexEntry.getVideoFrags();
			int vfl = videoFrags.size();
			if (vfl > 0)
			{
				SmoothStreamerIndexBaseFrag vfrag;
				
				long lastDuration = 0;
				long startTimecode = videoFrags.get(0).timecode;
				long newTimecode = 0;
				for (int i = 0; i < vfl; i++)
				{
					// last chunk runs until the end of the track
					if (i >= vfl - 1)
					{
						lastDuration = (videoDur - startTimecode);
						// Clamped so that a final timecode past the reported duration never yields
						// a negative d.
						if (lastDuration < 0)
							lastDuration = 0;
					}
					else
					{
						vfrag = videoFrags.get(i + 1);
						newTimecode = vfrag.timecode;
						lastDuration = newTimecode - startTimecode;
						startTimecode = newTimecode;
					}
					
					sb.append("<c d=\"" + lastDuration + "\" />" + "\n");
				}
				
			}
			
			sb.append("</StreamIndex>\n");
		}

		if (audioIndexEntry != null)
		{
			// Audio has only one quality level after indexFile, so QualityLevels is 0 or 1.
			if (smoothStreamingMediaMajorVersion >= 2)
				sb.append("<StreamIndex Type=\"audio\" Index=\"0\" Chunks=\"" + audioCnt + "\" QualityLevels=\"" + audioEntries.size() + "\" Url=\"a_w" + "{sessionid}_b{bitrate}_c{chunk id}.ismv\">" + "\n");
			else
				sb.append("<StreamIndex Type=\"audio\" Subtype=\"WmaPro\" Chunks=\"" + audioCnt + "\" Url=\"a_w" + "{sessionid}_b{bitrate}_c{chunk id}.ismv\">" + "\n");
			
			
			for (String key : audioEntries.keySet())
			{
				SmoothStreamingMediaInfoAudio ai = audioEntries.get(key).getMediaInfoAudio();
				
				String bitRateStr = key;
				String waveFormatEx = ""; 
				if (ai.getAudioWaveFormatEx() != null)
				{
					String waveFormatExKey = "WaveFormatEx";
					// The same codec bytes are written under a different attribute name depending
					// on the manifest major version.
					if (smoothStreamingMediaMajorVersion >= 2)
						waveFormatExKey = "CodecPrivateData";
					
					waveFormatEx = " " + waveFormatExKey + "=\"" + BufferUtils.encodeHexString(ai.getAudioWaveFormatEx()) + "\"";
				}
				
				if (smoothStreamingMediaMajorVersion >= 2)
				{
					sb.append("<QualityLevel Bitrate=\"" + bitRateStr + "\"" + " FourCC=\"" + ai.getAudioFourCC() + "\" SamplingRate=\"" + ai.getAudioSamplingRate() + "\" Channels=\"" + ai.getAudioChannels() + "\" BitsPerSample=\"" + ai.getAudioBitsPerSample() + "\" PacketSize=\"" + ai.getAudioPacketSize() + "\" AudioTag=\"" + ai.getAudioTag() + "\"" + waveFormatEx+" />" + "\n");
				}
				else
					sb.append("<QualityLevel Bitrate=\"" + bitRateStr + "\"" + waveFormatEx +" />" + "\n");
			}

			// Same chunk duration derivation as for video, using the audio track duration for the
			// final chunk.
			List<SmoothStreamerIndexBaseFrag> audioFrags = audioIndexEntry.getAudioFrags();
			int afl = audioFrags.size();
			if (afl > 0)
			{
				SmoothStreamerIndexBaseFrag afrag;
				
				long lastDuration = 0;
				long startTimecode = audioFrags.get(0).timecode;
				long newTimecode = 0;
				for (int x = 0; x < afl; x++)
				{
					// last chunk runs until the end of the track
					if (x >= afl - 1)
					{
						lastDuration = (audioDur - startTimecode);
						if (lastDuration < 0)
							lastDuration = 0;
					}
					else
					{
						afrag = audioFrags.get(x + 1);
						newTimecode = afrag.timecode;
						lastDuration = newTimecode - startTimecode;
						startTimecode = newTimecode;
					}
					
					sb.append("<c d=\"" + lastDuration + "\" />" + "\n");
				}
			}
			
			sb.append("</StreamIndex>\n");
		}


		
		// Protection info from the entries takes precedence. Otherwise the stream's key info
		// supplies the header under a fixed SystemID; with neither, no Protection element is
		// written.
		if (playReadyMediaInfo != null)
		{
			String systemIdAttr = "";
			String systemIdHex = playReadyMediaInfo.getSystemIdAsString();
			if (systemIdHex != null)
				systemIdAttr = " SystemID=\""+systemIdHex+"\"";
			
			String protectionData = "";
			byte[] extraData  = playReadyMediaInfo.getExtraData();
			if (extraData != null)
				protectionData = Base64.encodeBytes(extraData, Base64.DONT_BREAK_LINES);
				
			sb.append("<Protection>\n");
			sb.append("<ProtectionHeader"+systemIdAttr+">"+protectionData+"</ProtectionHeader>" + "\n");
			sb.append("</Protection>\n");
		}
		else if (playReadyKeyInfo != null)
		{
			String protectionData = "";
			byte[] protectionHeader  = playReadyKeyInfo.getProtectionHeaderBytes();
			if (protectionHeader != null)
				protectionData = Base64.encodeBytes(protectionHeader, Base64.DONT_BREAK_LINES);
			
			sb.append("<Protection>\n");
			sb.append("<ProtectionHeader SystemID=\"9A04F079-9840-4286-AB92-E65BE0885F95\">"+protectionData+"</ProtectionHeader>" + "\n");
			sb.append("</Protection>\n");
		}


		sb.append("</SmoothStreamingMedia>\n");
		
		return sb.toString();
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * Looks entries up by the decimal string of bitRate, so it only finds entries whose key after
	 * indexFile is that exact number; a SMIL playlist bitrate key must match it as well. Unknown
	 * types or bitrates return null.
	 */
	public RTPPacketFragmentList getFragment(int type, int bitRate, long chunkId)
	{
		RTPPacketFragmentList fragment = null;
		
		HTTPStreamerSmoothStreamerIndexEntry entry = null;
		
		// 8 = audio, 9 = video
		if (type == 8)
		{
			entry = audioEntries.get(bitRate+"");
			if (entry != null)
				fragment = entry.getAudioFragment(chunkId);
		}
		else if (type == 9)
		{
			entry = videoEntries.get(bitRate+"");
			if (entry != null)
				fragment = entry.getVideoFragment(chunkId);
		}

		return fragment;
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}
}
