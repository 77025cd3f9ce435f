/*
 * Turns a live stream's packets into HTTP Live Streaming media segments and M3U8 playlist text,
 * with an optional second, audio-only rendition. Packets enter through internalHandlePacket and go
 * to a CupertinoPacketHandler, which is given this object as its chunk writer and calls back
 * startChunk, addToChunk and endChunk. Blocks are converted to TS, AAC or MP3 bytes, merged in
 * timecode order, optionally AES encrypted with a one-block delay, and appended to the pending
 * chunk. Finished chunks go into bounded sorted maps and the playlist strings are rebuilt. Each
 * step also appends a sequence-numbered repeater item that getRepeaterItems hands out. The field
 * lock guards the chunk maps, repeater list and bitrate data, while playlistLock guards the
 * published strings.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Keeps two parallel pipelines: the main one (chunks, pendingChunk, pendingTS, encryptor) and an
 * audio-only one (chunksAudio, pendingAudioChunk, pendingAudioTS, encryptorAudio), used only when
 * createAudioOnlyRendition is set.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/**
	 * A chunk's stream mode selects the packetizer used for its audio blocks in addToChunk and the
	 * file extension written into playlist entries.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	/**
	 * Upper bound on stored chunks in each map; trim and trimAudio drop the lowest chunk ids until
	 * the size fits.
	 */
	private int maxChunkCount = 10;
    /**
     * Chunks with an id up to this value are logged when they end; 0 logs every chunk.
     */
    private int maxChunkLogCount = 10;
    /**
     * Number of newest chunks listed in each playlist window.
     */
    private int playlistChunkCount = 3;
    /**
     * Repeater items whose chunk id falls more than this many ids below the newest chunk are
     * dropped by trim.
     */
    private int repeaterChunkCount = 3;
    /**
     * Target chunk length in milliseconds; it also gives the playlist target duration and spreads
     * ID3 bytes into the bitrate figures.
     */
    private int chunkDurationTarget = 10000;
    private int chunkDurationTolerance = 500;
    private int audioGroupCount = 3;
    /**
     * Passed on to the packet handler; this class does not read it itself.
     */
    private int waitForCodecTime = 8000; 
    private boolean forceH264BaselineProfile = false;
    private boolean createAudioOnlyRendition = false;
    /**
     * A negative value means no AAC profile is forced; init logs a forced profile only when the
     * value is 0 or more.
     */
    private int forceAACProfile = -1;
    private boolean debugAACTimecodes = false;
    private boolean debugMP3Timecodes = false;
    private int maxSaveHolderSize = 500;    
    /**
     * When set, init builds its own key and key URL instead of asking
     * LiveStreamPacketizerCupertinoUtils.
     */
    private String cupertinoEncryptionBaseURL = null;
    /**
     * Shared secret used to turn the stream key into repeater bytes and back again.
     */
    private String cupertinoEncryptionLiveRepeaterSharedSecret = null;
    /**
     * True writes bare file names into playlists; false writes a full path template.
     */
    private boolean relativePlaylistItems = true;
	private boolean cupertinoDebugPacketizationOverhead = false;

	private String titleStr = "";
	private boolean allowCaching = false;

	/**
	 * Guards chunks, chunksAudio, repeaterItems and both bitrate calculators. updatePlaylistStr
	 * runs while it is held and then takes playlistLock, so the order is always lock first.
	 */
	private Object lock = new Object();
	/**
	 * Keyed by chunk index. The ids come from nextChunkId, which grows by one per chunk, and
	 * trimming only removes the lowest key, so the keys stay consecutive; the playlist builders
	 * rely on that.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> chunksAudio = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	/**
	 * Incremented before use, so the first chunk id is 1. It is not reset by resetStream, so ids
	 * keep growing across resets.
	 */
	private int nextChunkId = 0;
	@SuppressWarnings("unused")
	private int endChunkCount = 0;

	/**
	 * This exact text marks an empty playlist; isEmptyPlaylist compares against it.
	 */
	String playListStr = "#EXTM3U\n#EXT-X-ENDLIST";
	String codecsStr = null;
	String resolutionStr = null;
	String playListAudioStr = "#EXTM3U\n#EXT-X-ENDLIST";
	String codecsAudioStr = null;

	/**
	 * Guards the published playlist, codecs and resolution strings; exposed through
	 * getPlaylistLock.
	 */
	private Object playlistLock = new Object();
	private CupertinoEncInfo encInfo = null;
	/**
	 * Becomes true after the first repeater chunk start, so the key is taken from repeater bytes
	 * at most once.
	 */
	private boolean encInfoRepeaterSet = false;

	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	/**
	 * Increases by one for each repeater item, which keeps the sequences in repeaterItems
	 * consecutive; getRepeaterItems depends on that to index by sequence.
	 */
	private long repeaterSeq = 0;
	private List<CupertinoRepeaterHolder> repeaterItems = new ArrayList<CupertinoRepeaterHolder>();

	/**
	 * Stream mode and codec ids of the current chunk; they stay -1 until the first startChunk, and
	 * while either codec is -1 sortTS passes blocks through without interleaving them.
	 */
	private int streamMode = -1;
	private int videoCodec = -1;
	private int audioCodec = -1;
	/**
	 * The chunk being filled; null between endChunk and the next startChunk.
	 */
	private LiveStreamPacketizerCupertinoChunk pendingChunk = null;
	private LiveStreamPacketizerCupertinoChunk pendingAudioChunk = null;
	private MediaCodecInfoVideo lastCodecInfoVideo = null;
	private MediaCodecInfoAudio lastCodecInfoAudio = null;
	private MediaCodecInfoAudio lastCodecInfoAudioAudio = null;
	/**
	 * Block held back by one step so that the encryptor can be told which block is the last one of
	 * the chunk.
	 */
	private CupertinoTSHolder pendingTS = null;
	private CupertinoTSHolder pendingAudioTS = null;
	private CupertinoEncryptor encryptor = null;
	private CupertinoEncryptor encryptorAudio = null;
	/**
	 * Audio and video blocks waiting in sortTS to be merged by timecode.
	 */
	private List<CupertinoTSHolder> audioTSs = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> videoTSs = new ArrayList<CupertinoTSHolder>();
	/**
	 * Rolling bitrate over the last three main chunks; the audio-only rendition uses its own
	 * calculator.
	 */
	private BitrateCalculator calculatedBitrate = new BitrateCalculator();
	private BitrateCalculator calculatedBitrateAudio = new BitrateCalculator();
	/**
	 * ID3 frames written at the start (header) and end (footer) of every chunk when they are not
	 * empty, for each rendition separately.
	 */
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();
	/**
	 * Receives the packet handler's chunk callbacks. A writer set later reaches the handler only
	 * when initPacketHandler runs again, in init or internalResetStream.
	 */
	private ICupertinoChunkWriter chunkWriter = this;
	
	/**
	 * Throws LicensingException unless the check below passes.
	 */
	public LiveStreamPacketizerCupertino() throws LicensingException
    {
    	try
    	{
    		// Reads two entries from the shared MediaStreamBase.sinfo map, combines them through
    		// RTMPRequestAdapter.fS and checks whether the result contains a second derived
    		// string.
    		String infoStr = (String)MediaStreamBase.sinfo.get("s");
    		byte[] keyBytes = ((BigInteger)MediaStreamBase.sinfo.get("k")).toByteArray();    		
    		String decoded = RTMPRequestAdapter.fS(keyBytes, infoStr);
    		String required = RTMPRequestAdapter.fN(ModuleConnect.getN(116));
    		if (decoded.indexOf(required) < 0)
    		{
				throw new LicensingException(RTMPRequestAdapter. fN(ModuleConnect.getN(0x0)));
    		}
    	}
    	catch (Exception e) {
				throw new LicensingException(RTMPRequestAdapter. fN(ModuleConnect.getN(0x0)));
    	}
    } 
    	
	@Override
	public void init(String streamName, String extension, IApplicationInstance appInstance, LiveStreamPacketizerItem settings)
	{
		// The base class must run first, because getProperties and getContextStr below depend on
		// it.
		super.init(streamName, extension, appInstance, settings);
	
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		WMSProperties serverProps = appInstance.getHTTPStreamerProperties();
		
		// Each getProperty call takes the current value as its default, so for every setting the
		// last source read that defines the key wins.
		titleStr = props.getPropertyStr("cupertinoTitleStr", titleStr);        				
		
		// Precedence for this setting: application properties override packetizer properties, and
		// in each scope the cupertino-prefixed key overrides the plain one.
		relativePlaylistItems = props.getPropertyBoolean("relativePlaylistItems", relativePlaylistItems);
		relativePlaylistItems = props.getPropertyBoolean("cupertinoRelativePlaylistItems", relativePlaylistItems);
		relativePlaylistItems = appProps.getPropertyBoolean("relativePlaylistItems", relativePlaylistItems);
		relativePlaylistItems = appProps.getPropertyBoolean("cupertinoRelativePlaylistItems", relativePlaylistItems);
		
		maxChunkCount = props.getPropertyInt("maxChunkCount", maxChunkCount);        				
        maxChunkCount = props.getPropertyInt("cupertinoMaxChunkCount", maxChunkCount);        				
        
        maxChunkLogCount = props.getPropertyInt("maxChunkLogCount", maxChunkLogCount);        				
        maxChunkLogCount = props.getPropertyInt("cupertinoMaxChunkLogCount", maxChunkLogCount);        				

		playlistChunkCount = props.getPropertyInt("playlistChunkCount", playlistChunkCount);        				
		playlistChunkCount = props.getPropertyInt("cupertinoPlaylistChunkCount", playlistChunkCount);        				

		repeaterChunkCount = props.getPropertyInt("repeaterChunkCount", repeaterChunkCount);        				
		repeaterChunkCount = props.getPropertyInt("cupertinoRepeaterChunkCount", repeaterChunkCount);        			

		chunkDurationTarget = props.getPropertyInt("chunkDurationTarget", chunkDurationTarget);        				
		chunkDurationTarget = props.getPropertyInt("cupertinoChunkDurationTarget", chunkDurationTarget);        				

		chunkDurationTolerance = props.getPropertyInt("chunkDurationTolerance", chunkDurationTolerance);        				
		chunkDurationTolerance = props.getPropertyInt("cupertinoChunkDurationTolerance", chunkDurationTolerance);        				

		waitForCodecTime = props.getPropertyInt("waitForCodecTime", waitForCodecTime);        				
		waitForCodecTime = props.getPropertyInt("cupertinoWaitForCodecTime", waitForCodecTime);        				

		maxSaveHolderSize = props.getPropertyInt("maxSaveHolderSize", maxSaveHolderSize);        				
		maxSaveHolderSize = props.getPropertyInt("cupertinoMaxSaveHolderSize", maxSaveHolderSize);        				
		
		// Server-level HTTP streamer properties override packetizer properties for this setting
		// and the next one.
		forceH264BaselineProfile = props.getPropertyBoolean("forceH264BaselineProfile", forceH264BaselineProfile);        				
		forceH264BaselineProfile = props.getPropertyBoolean("cupertinoForceH264BaselineProfile", forceH264BaselineProfile);        				
		forceH264BaselineProfile = serverProps.getPropertyBoolean("forceH264BaselineProfile", forceH264BaselineProfile);        				
		forceH264BaselineProfile = serverProps.getPropertyBoolean("cupertinoForceH264BaselineProfile", forceH264BaselineProfile);        				

		createAudioOnlyRendition = props.getPropertyBoolean("cupertinoCreateAudioOnlyRendition", createAudioOnlyRendition);        				
		createAudioOnlyRendition = serverProps.getPropertyBoolean("cupertinoCreateAudioOnlyRendition", createAudioOnlyRendition);        				
		
		forceAACProfile = props.getPropertyInt("forceAACProfile", forceAACProfile);        				
		forceAACProfile = props.getPropertyInt("cupertinoForceAACProfile", forceAACProfile);        				

		debugAACTimecodes = props.getPropertyBoolean("debugAACTimecodes", debugAACTimecodes);        				
		debugAACTimecodes = props.getPropertyBoolean("cupertinoDebugAACTimecodes", debugAACTimecodes);        				

		debugMP3Timecodes = props.getPropertyBoolean("debugMP3Timecodes", debugMP3Timecodes);        				
		debugMP3Timecodes = props.getPropertyBoolean("cupertinoDebugMP3Timecodes", debugMP3Timecodes);        				

		cupertinoDebugPacketizationOverhead = props.getPropertyBoolean("cupertinoDebugPacketizationOverhead", cupertinoDebugPacketizationOverhead);
		
		allowCaching = props.getPropertyBoolean("allowCaching", allowCaching);
		allowCaching = props.getPropertyBoolean("cupertinoAllowCaching", allowCaching);
		
		audioGroupCount = props.getPropertyInt("audioGroupCount", audioGroupCount);
		audioGroupCount = props.getPropertyInt("cupertinoAudioGroupCount", audioGroupCount);
		
		cupertinoEncryptionBaseURL = props.getPropertyStr("cupertinoEncryptionBaseURL", cupertinoEncryptionBaseURL);
		cupertinoEncryptionBaseURL = appProps.getPropertyStr("cupertinoEncryptionBaseURL", cupertinoEncryptionBaseURL);
		
		cupertinoEncryptionLiveRepeaterSharedSecret = props.getPropertyStr("cupertinoEncryptionLiveRepeaterSharedSecret", cupertinoEncryptionLiveRepeaterSharedSecret);
		cupertinoEncryptionLiveRepeaterSharedSecret = appProps.getPropertyStr("cupertinoEncryptionLiveRepeaterSharedSecret", cupertinoEncryptionLiveRepeaterSharedSecret);
		
		// Must run after the properties are read, since it copies them into the packet handler.
		initPacketHandler();
		
		// The packetizer receives the forced profile settings only here, so later changes to the
		// fields do not reach it.
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		tsPacketizer.setForceAACProfile(forceAACProfile);

		String ctxStr = getContextStr();
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.init[" + ctxStr + "]: chunkDurationTarget: " + chunkDurationTarget);        				
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.init[" + ctxStr + "]: chunkDurationTolerance: " + chunkDurationTolerance);        				
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.init[" + ctxStr + "]: audioGroupCount: " + audioGroupCount);        				
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.init[" + ctxStr + "]: playlistChunkCount:" + playlistChunkCount);        				
		if (forceH264BaselineProfile)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.init[" + ctxStr + "]: Forcing H.264 profile to Baseline level 3.0");
		if (forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.init[" + ctxStr + "]: Forcing AAC profile to " + AACUtils.profileObjectTypeToString(forceAACProfile));
		
		// Initialize encryption info
		if (cupertinoEncryptionBaseURL != null)
		{
			byte[] encBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			// A null key leaves encInfo null, and the stream is then not encrypted.
			if (encBytes != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encBytes);
				
				String baseUrl = cupertinoEncryptionBaseURL;
				if (!baseUrl.endsWith("/"))
					baseUrl += "/";
				String encUrl = baseUrl + appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + streamName + "/key.m3u8key";
				
				encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encBytes), encBytes, encUrl);
				encInfo.setInternal(true);
			}
		}
		else
		{
			// Without a base URL, encryption details come from the utility class, which may return
			// null.
			encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		}
		
		if (encInfo != null)
		{
			byte[] encRepeaterBytes = null;
			// Repeater bytes are derived only when a shared secret is configured; startChunk
			// copies them into every chunk and repeater item.
			if (cupertinoEncryptionLiveRepeaterSharedSecret != null)
				encRepeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), cupertinoEncryptionLiveRepeaterSharedSecret);
			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
			
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.init[" + ctxStr + "]: Encrypt Cupertino stream: key: *" + encInfo.getEncKey().substring(28));
			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.init[" + ctxStr + "]: Encrypt Cupertino stream: url: " + encInfo.getEncUrl());
		}
	}
	
	/**
	 * Copies the current settings and chunk writer into packetHandler; it must run again whenever
	 * packetHandler is replaced.
	 */
	private void initPacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
	}
	
	/**
	 * Returns null when the stream is not encrypted.
	 */
	public byte[] getEncryptionKeyBytes()
	{
		return (encInfo == null) ? null : encInfo.getEncKeyBytes();
	}

	public String getEncryptionURL()
	{
		return (encInfo == null) ? null : encInfo.getEncUrl();
	}
	
	public CupertinoEncInfo getEncryptionInfo()
	{
		return encInfo;
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	/**
	 * A new handler drops any packets it had buffered; resetStream then clears this object's own
	 * chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info("CupertinoPacketHandler.resetStream[" + stream.getContextStr() + "]");

		packetHandler = new CupertinoPacketHandler();
		this.initPacketHandler();
		
		resetStream();
	}

	/**
	 * Clears pending chunks, queued blocks and codec history, closes the encryptors, empties both
	 * chunk maps and publishes an empty main playlist. The audio playlist string is not rebuilt
	 * here. Chunk ids and repeater sequences keep counting.
	 */
	public void resetStream()
	{
		pendingChunk = null;
		pendingAudioChunk = null;
		pendingTS = null;
		pendingAudioTS = null;
		audioTSs.clear();
		videoTSs.clear();
		
		lastCodecInfoVideo = null;
		lastCodecInfoAudio = null;
		lastCodecInfoAudioAudio = null;
		
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
		if (encryptorAudio != null)
			encryptorAudio.close();
		encryptorAudio = null;
		
		// Both chunk maps are cleared under lock so that readers never see a half-cleared state.
		synchronized(lock)
		{
			chunks.clear();
			chunksAudio.clear();
			updatePlaylistStr();
		}
		
		// Appends a one-argument repeater holder as the end marker, skipping it when the newest
		// item already has type REPEATER_RESET, so repeated resets add only one marker.
		synchronized(lock)
		{
			boolean addEndItem = true;
			
			int rsize = repeaterItems.size();
			if (rsize > 0)
			{
				CupertinoRepeaterHolder holder = repeaterItems.get(rsize-1);
				// last item is already an end item
				if (holder.getRepeaterType() == CupertinoRepeaterHolder.REPEATER_RESET)
					addEndItem = false;
			}
			
			if (addEndItem)
			{
				CupertinoRepeaterHolder endItem = new CupertinoRepeaterHolder(repeaterSeq);
				repeaterSeq++;
				repeaterItems.add(endItem);
			}
		}
	}
	
	/**
	 * Records activity time before handing the packet to the handler, which may call back into
	 * startChunk, addToChunk or endChunk.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, amfPacket);
	}

	
	/**
	 * Opens the next chunk in both renditions, sets up encryptors keyed by the chunk id, then
	 * writes the header blocks. The chunks must be started first, because writing blocks needs a
	 * pending chunk.
	 */
	public void startChunk(int chunkStreamMode, int chunkVideoCodec, int chunkAudioCodec, long chunkTimecode)
	{
		nextChunkId++;
        streamMode = chunkStreamMode;
        videoCodec = chunkVideoCodec;
        audioCodec = chunkAudioCodec;
    	String encUrl = "";
		byte[] encRepeaterBytes = null;
        if (encInfo != null)
        {
    		encUrl = encInfo.getEncUrl();
    		encRepeaterBytes = encInfo.getEncRepeaterBytes();
        }

		startChunkTS(nextChunkId, false, streamMode, videoCodec, audioCodec, chunkTimecode, encUrl, encRepeaterBytes);
		if (createAudioOnlyRendition)
		{
			int audioStreamMode = STREAMMODE_AAC;
	    	// Codec 2 gives an MP3 audio rendition; any other codec gives AAC.
	    	if (audioCodec == 2)
	    		audioStreamMode = STREAMMODE_MP3;
			startChunkAudioTS(nextChunkId, false, audioStreamMode, videoCodec, audioCodec, chunkTimecode, encUrl, encRepeaterBytes);
		}
        
        if (encInfo != null)
        {
            // A fresh encryptor per chunk, initialised with the chunk id, so each segment is
            // encrypted independently.
            encryptor = new CupertinoEncryptor();
        	encryptor.init(encInfo, nextChunkId);
			if (createAudioOnlyRendition)
			{
	            encryptorAudio = new CupertinoEncryptor();
	        	encryptorAudio.init(encInfo, nextChunkId);
			}
        }
        
        if (streamMode == STREAMMODE_TS)
        {
			// The TS header is built with video codec value 7, the same value that
			// codecInfoVideoToCodecsStr maps to an avc1 string. The type 18 block goes straight
			// out through sortTS's default branch, ahead of any queued media.
			byte[] tsHeader = tsPacketizer.getTSHeader(7, audioCodec);
			// Timecodes are in milliseconds and are multiplied by 90 for the 90 kHz clock; for
			// example 2000 ms becomes 180000.
			CupertinoTSHolder tsBlock = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, chunkTimecode, chunkTimecode*90);
			sortTS(tsBlock, false);
        }
        else if (streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3)
        {
			// AAC and MP3 chunks start with an ID3 tag that carries the start time instead of a TS
			// header.
			byte[] tsHeader = tsPacketizer.getAudioID3TagHeader(chunkTimecode*90);
			CupertinoTSHolder tsBlock = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, chunkTimecode, chunkTimecode*90);
			sortTS(tsBlock, false);
        }
        
        // Header ID3 frames follow the stream header in every chunk when any are set.
        if (!id3FramesHeader.isEmpty())
        {
        	byte[] id3Buff = id3FramesHeader.serialize(true, true, 0);
			CupertinoTSHolder tsBlock = new CupertinoTSHolder(18, -1, id3Buff, 0, id3Buff.length, chunkTimecode, chunkTimecode*90);
			sortTS(tsBlock, false);
        }
        
        // The audio-only rendition always gets its own timestamp ID3 header, whatever the main
        // stream mode is.
        if (createAudioOnlyRendition)
        {
			byte[] tsHeader = tsPacketizer.getAudioID3TagHeader(chunkTimecode*90);
			CupertinoTSHolder tsBlock = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, chunkTimecode, chunkTimecode*90);
			sortAudioTS(tsBlock, false);

	        if (!id3FramesHeaderAudio.isEmpty())
	        {
	        	byte[] id3Buff = id3FramesHeaderAudio.serialize(true, true, 0);
				CupertinoTSHolder id3Block = new CupertinoTSHolder(18, -1, id3Buff, 0, id3Buff.length, chunkTimecode, chunkTimecode*90);
				sortAudioTS(id3Block, false);
	        }
        }
	}

	/**
	 * Closes the current chunk. Footer frames are queued first, then the queues are drained and
	 * the pending block is flushed, and only after that is the chunk recorded. Reversing these
	 * steps would leave the last blocks with no pending chunk to land in.
	 */
	public void endChunk(long chunkTimecode)
	{
		if (!id3FramesFooter.isEmpty())
		{
        	byte[] id3Buff = id3FramesFooter.serialize(true, true, 0);
			CupertinoTSHolder tsBlock = new CupertinoTSHolder(18, -1, id3Buff, 0, id3Buff.length, chunkTimecode, chunkTimecode*90);
			sortTS(tsBlock, false);
		}
		
        if (createAudioOnlyRendition && !id3FramesFooterAudio.isEmpty())
        {
        	byte[] id3Buff = id3FramesFooterAudio.serialize(true, true, 0);
			CupertinoTSHolder tsBlock = new CupertinoTSHolder(18, -1, id3Buff, 0, id3Buff.length, chunkTimecode, chunkTimecode*90);
			sortAudioTS(tsBlock, false);
        }
        
		// Closing drains both queues and passes null to encryptTS, which flushes the held-back
		// block as the final one.
		sortTS(null, true);
		// Called even without an audio rendition; pendingAudioTS is then null and the call does
		// nothing.
		sortAudioTS(null, true);
		endChunkTS(chunkTimecode);
		if (createAudioOnlyRendition)
			endChunkAudioTS(chunkTimecode);
		
		if (encryptor != null)
			encryptor.close();
		encryptor = null;

		if (createAudioOnlyRendition)
		{
			if (encryptorAudio != null)
				encryptorAudio.close();
			encryptorAudio = null;
		}
		
	}

	/**
	 * The audio rendition holds only one kind of media block, so no merging is needed; blocks pass
	 * straight into the one-block delay.
	 */
	public void sortAudioTS(CupertinoTSHolder tsBlock, boolean close)
	{
		if (tsBlock != null)
			encryptAudioTS(tsBlock);
		if (close)
			encryptAudioTS(null);
	}
	
	/**
	 * Merges audio (type 8) and video (type 9) blocks by timecode. Other types go out at once.
	 * Unless closing, a block leaves only while both queues are non-empty, and a tie goes to
	 * audio. Example: audio 0, 23, 46 and video 33 emit a0, a23, v33, and a46 waits for the next
	 * video block or the close.
	 */
	public void sortTS(CupertinoTSHolder tsBlock, boolean close)
	{
		if (videoCodec == -1 || audioCodec == -1)
		{
			// unable to sort audio/video, just add block to chunk as-is
			if (tsBlock != null)
				encryptTS(tsBlock);
		}
		else
		{
			if (tsBlock != null)
			{
				switch(tsBlock.getType())
				{
					case 8:
						audioTSs.add(tsBlock);
						break;
					case 9:
						videoTSs.add(tsBlock);
						break;
					default:
						encryptTS(tsBlock);
						break;
				}
			}
			
			boolean loop = false;
			// On close the loop drains whatever is left in either queue; otherwise it stops when
			// one queue runs empty.
			if (close)
				loop = audioTSs.size() > 0 || videoTSs.size() > 0;
			else
				loop = audioTSs.size() > 0 && videoTSs.size() > 0;
			
			while(loop)
			{
				// An empty queue reads as Long.MAX_VALUE, so the other queue always wins the
				// comparison.
				long audioTime = Long.MAX_VALUE;
				long videoTime = Long.MAX_VALUE;
				if (audioTSs.size() > 0)
					audioTime = audioTSs.get(0).getTimecode();
				if (videoTSs.size() > 0)
					videoTime = videoTSs.get(0).getTimecode();
				
				if (videoTime < audioTime)
				{
					tsBlock = videoTSs.remove(0);
					encryptTS(tsBlock);
				}
				else
				{
					tsBlock = audioTSs.remove(0);
					encryptTS(tsBlock);
				}
				
				if (close)
					loop = audioTSs.size() > 0 || videoTSs.size() > 0;
				else
					loop = audioTSs.size() > 0 && videoTSs.size() > 0;
			}
		}

		if (close)
			encryptTS(null);
		
	}

	/**
	 * Appends the block passed in the previous call and holds the new one. The encryptor is told
	 * the block is final only when null arrives, which happens on close. If encryptChunk returns
	 * null, the raw block is kept.
	 */
	public void encryptTS(CupertinoTSHolder tsBlock)
	{
		if (pendingTS != null)
		{
			if (encryptor != null)
			{
				byte[] rawBuff = pendingTS.getBlock();
				int rawBuffOff = pendingTS.getOffset();
				int rawBuffLen = pendingTS.getLen();
				byte[] encBuff = encryptor.encryptChunk(rawBuff, rawBuffOff, rawBuffLen, tsBlock == null);
				if (encBuff != null)
				{
					// The encrypted bytes replace the block in place, so the repeater item and the
					// chunk both receive the encrypted data.
					pendingTS.setBlock(encBuff);
					pendingTS.setOffset(0);
					pendingTS.setLen(encBuff.length);
				}
			}
			
			addToChunkTS(pendingTS);
			pendingTS = null;
		}
		pendingTS = tsBlock;
	}

	/**
	 * Same one-block delay as encryptTS, applied to the audio-only rendition with its own
	 * encryptor.
	 */
	public void encryptAudioTS(CupertinoTSHolder tsBlock)
	{
		if (pendingAudioTS != null)
		{
			if (encryptorAudio != null)
			{
				byte[] rawBuff = pendingAudioTS.getBlock();
				int rawBuffOff = pendingAudioTS.getOffset();
				int rawBuffLen = pendingAudioTS.getLen();
				byte[] encBuff = encryptorAudio.encryptChunk(rawBuff, rawBuffOff, rawBuffLen, tsBlock == null);
				if (encBuff != null)
				{
					pendingAudioTS.setBlock(encBuff);
					pendingAudioTS.setOffset(0);
					pendingAudioTS.setLen(encBuff.length);
				}
			}
			
			addToChunkAudioTS(pendingAudioTS);
			pendingAudioTS = null;
		}
		pendingAudioTS = tsBlock;
	}

	/**
	 * Converts one packet holder into a block for each rendition. Audio (type 8) uses the
	 * packetizer that matches streamMode. Video (type 9) codec config packets only update the
	 * packetizer and produce no block. Data (type 18) adds nothing.
	 */
	public void addToChunk(CupertinoPacketHolder packetHolder)
	{
		CupertinoTSHolder tsBlock = null;
        CupertinoTSHolder tsBlockAudio = null;
		
		if (packetHolder.getType() == 8)
		{
            byte[] tsBuff = null;
            
            if (streamMode == STREAMMODE_MP3)
            	tsBuff = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
            else if (streamMode == STREAMMODE_AAC)
            	tsBuff = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
            else
            	tsBuff = tsPacketizer.audioPacketsToTS(packetHolder.getHolders());
			if (tsBuff != null)
			{
				tsBlock = new CupertinoTSHolder(packetHolder.getType(), packetHolder.getCodec(), tsBuff, 0, tsBuff.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
				tsBlock.setDataLen(packetHolder.getDataLen());
			}
			
			// The audio-only rendition accepts only codec 2 (as MP3) or codec 10 (as AAC); other
			// audio codecs produce no audio block.
			if (createAudioOnlyRendition)
			{
				byte[] tsBuffAudio = null;
				if (packetHolder.getCodec() == 2)
					tsBuffAudio = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				else if (packetHolder.getCodec() == 10)
					tsBuffAudio = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
				if (tsBuffAudio != null)
				{
					tsBlockAudio = new CupertinoTSHolder(packetHolder.getType(), packetHolder.getCodec(), tsBuffAudio, 0, tsBuffAudio.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsBlockAudio.setDataLen(packetHolder.getDataLen());
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			if (packetHolder.isCodecConfig())
			{
				tsPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
			}
			else
			{
				byte[] tsBuff = tsPacketizer.videoPacketToTS(packetHolder);
				if (tsBuff != null)
				{
					tsBlock = new CupertinoTSHolder(packetHolder.getType(), packetHolder.getCodec(), tsBuff, 0, tsBuff.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsBlock.setDataLen(packetHolder.getDataLen());
					// The key flag is carried so that the chunk can count key frames.
					tsBlock.setKey(packetHolder.isKey());
				}
			}
		}
		else if (packetHolder.getType() == 18)
		{
			// data packets are not added to the TS
		}
		
		if (tsBlock != null)
			sortTS(tsBlock, false);
		if (tsBlockAudio != null)
			sortAudioTS(tsBlockAudio, false);
	}

	/**
	 * Attaches the codec info to whichever chunks are pending and records it as a repeater item,
	 * so it sits in order among the chunk data.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		
		if (pendingAudioChunk != null)
			pendingAudioChunk.setCodecInfoAudio(codecInfoAudio);
		if (pendingChunk != null)
			pendingChunk.setCodecInfoAudio(codecInfoAudio);

		CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSeq);
		repeaterItem.setRepeaterType(CupertinoRepeaterHolder.REPEATER_SETCODECINFOAUDIO);
		repeaterItem.setCodecInfoAudio(codecInfoAudio);
		repeaterSeq++;
		synchronized(lock)
		{
			repeaterItems.add(repeaterItem);
		}
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());

		if (pendingAudioChunk != null)
			pendingAudioChunk.setCodecInfoVideo(codecInfoVideo);		
		if (pendingChunk != null)
			pendingChunk.setCodecInfoVideo(codecInfoVideo);		

		CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSeq);
		repeaterItem.setRepeaterType(CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO);
		repeaterItem.setCodecInfoVideo(codecInfoVideo);
		repeaterSeq++;
		synchronized(lock)
		{
			repeaterItems.add(repeaterItem);
		}
	}
	
	/**
	 * When fed from a repeater, the first chunk start with repeater bytes converts them back into
	 * the stream key using the shared secret. The flag is set even if that conversion fails, so
	 * the attempt is made only once. Then it creates the pending audio chunk and logs an
	 * AUDIOSTART item.
	 */
	public void startChunkAudioTS(int chunkId, boolean isRepeater, int chunkStreamMode, int chunkVideoCodec, int chunkAudioCodec, long chunkTimecode, String encUrl, byte[] encRepeaterBytes)
	{
		touch(System.currentTimeMillis());

		if (isRepeater && !encInfoRepeaterSet)
		{
			if (encRepeaterBytes != null && cupertinoEncryptionLiveRepeaterSharedSecret != null && encInfo != null)			
			{
				byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, cupertinoEncryptionLiveRepeaterSharedSecret);
				if (encKeyBytes != null)
				{
					encInfo.setEncKeyBytes(encKeyBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					encInfo.setEncRepeaterBytes(encRepeaterBytes);
				}
			}
			
			encInfoRepeaterSet = true;
		}
		
		pendingAudioChunk = new LiveStreamPacketizerCupertinoChunk(chunkId);
		pendingAudioChunk.setStartTimecode(chunkTimecode);
		pendingAudioChunk.setCacheable(allowCaching);
		pendingAudioChunk.setEncUrl(encUrl);
		pendingAudioChunk.setEncRepeaterBytes(encRepeaterBytes);
		pendingAudioChunk.setStreamMode(chunkStreamMode);

		CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSeq, chunkId, chunkStreamMode, chunkVideoCodec, chunkAudioCodec, encUrl, chunkTimecode, encRepeaterBytes);
		repeaterItem.setRepeaterType(CupertinoRepeaterHolder.REPEATER_AUDIOSTART);
		repeaterSeq++;
		synchronized(lock)
		{
			repeaterItems.add(repeaterItem);
		}
	}

	/**
	 * Same as startChunkAudioTS for the main rendition; its repeater item keeps the holder's
	 * default type.
	 */
	public void startChunkTS(int chunkId, boolean isRepeater, int chunkStreamMode, int chunkVideoCodec, int chunkAudioCodec, long chunkTimecode, String encUrl, byte[] encRepeaterBytes)
	{
		touch(System.currentTimeMillis());

		if (isRepeater && !encInfoRepeaterSet)
		{
			if (encRepeaterBytes != null && cupertinoEncryptionLiveRepeaterSharedSecret != null && encInfo != null)			
			{
				byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, cupertinoEncryptionLiveRepeaterSharedSecret);
				if (encKeyBytes != null)
				{
					encInfo.setEncKeyBytes(encKeyBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					encInfo.setEncRepeaterBytes(encRepeaterBytes);
				}
			}
			
			encInfoRepeaterSet = true;
		}
		
		pendingChunk = new LiveStreamPacketizerCupertinoChunk(chunkId);
		pendingChunk.setStartTimecode(chunkTimecode);
		pendingChunk.setCacheable(allowCaching);
		pendingChunk.setEncUrl(encUrl);
		pendingChunk.setEncRepeaterBytes(encRepeaterBytes);
		pendingChunk.setStreamMode(chunkStreamMode);

		CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSeq, chunkId, chunkStreamMode, chunkVideoCodec, chunkAudioCodec, encUrl, chunkTimecode, encRepeaterBytes);
		repeaterSeq++;
		synchronized(lock)
		{
			repeaterItems.add(repeaterItem);
		}
	}
	
	/**
	 * Logs an AUDIOEND item, then stamps the pending audio chunk with its duration and a
	 * codec-change flag, stores it, trims the map and rebuilds the audio playlist.
	 */
	public void endChunkAudioTS(long chunkTimecode)
	{
		touch(System.currentTimeMillis());

		CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSeq, pendingAudioChunk.getChunkIndex(), chunkTimecode);
		repeaterItem.setRepeaterType(CupertinoRepeaterHolder.REPEATER_AUDIOEND);
		repeaterSeq++;
		synchronized(lock)
		{
			repeaterItems.add(repeaterItem);
		}

		if (pendingAudioChunk != null)
		{
			// Duration is the end timecode minus the start timecode; for example 30000 minus 20000
			// gives 10000 ms.
			long nextDuration = chunkTimecode - pendingAudioChunk.getStartTimecode();

			boolean newCodecInfo = false;
			// A change is flagged only when both the previous and the current codec info are
			// non-null and differ.
			if (lastCodecInfoAudioAudio != null && pendingAudioChunk.getCodecInfoAudio() != null && !lastCodecInfoAudioAudio.equals(pendingAudioChunk.getCodecInfoAudio()))
				newCodecInfo = true;

			lastCodecInfoAudioAudio = pendingAudioChunk.getCodecInfoAudio();
			pendingAudioChunk.setNewCodecInfo(newCodecInfo);
			pendingAudioChunk.setDuration(nextDuration);
			
			if (maxChunkLogCount == 0 || pendingAudioChunk.getChunkIndex() <= maxChunkLogCount)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.endChunkAudioTS[" + getContextStr() + "]: Add chunk: id:"+pendingAudioChunk.getChunkIndex() + " a:"+pendingAudioChunk.getAudioCount() + " duration:"+nextDuration);
			
			synchronized(lock)
			{
				calculatedBitrateAudio.addChunk(pendingAudioChunk.getSize(), nextDuration);
				chunksAudio.put(pendingAudioChunk.getChunkIndex(), pendingAudioChunk);
				trimAudio(pendingAudioChunk.getChunkIndex());
				updateAudioPlaylistStr();
			}
			
			if (cupertinoDebugPacketizationOverhead)
			{
				long chunkSize = 0;
				long dataSize = pendingAudioChunk.getDataSize();
				for(LiveStreamingCupertinoBlock block : pendingAudioChunk.getBlockList())
					chunkSize += block.getLen();
				
				// Integer division keeps two truncated decimals; for example 100123 bytes of chunk
				// over 100000 bytes of data gives 123*10000/100000 = 12, so 0.12%.
				double overheadPercent = dataSize > 0 ? ((chunkSize - dataSize)*10000/dataSize/100.0) : 0;
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.endChunkAudioTS[" + getContextStr() + "]: id:" + pendingAudioChunk.getChunkIndex() + " overhead[" + chunkSize + ":" + dataSize + "]:" + overheadPercent + "%");
			}
		}

		pendingAudioChunk = null;
	}
	
	/**
	 * Main counterpart of endChunkAudioTS, split into three guarded stages so that a failure while
	 * logging or computing still lets the chunk be stored and the playlist rebuilt.
	 */
	public void endChunkTS(long chunkTimecode)
	{
		touch(System.currentTimeMillis());

		try
		{
			if (pendingChunk != null)
			{
				CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSeq, pendingChunk.getChunkIndex(), chunkTimecode);
				repeaterSeq++;
				synchronized(lock)
				{
					repeaterItems.add(repeaterItem);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("LiveStreamPacketizerCupertino.endChunkTS[" + getContextStr() + ",1]: " + e.toString());
		}
		
		long nextDuration = 0;
		
		try
		{
			if (pendingChunk != null)
			{
				nextDuration = chunkTimecode - pendingChunk.getStartTimecode();
				
				boolean newCodecInfo = false;
				// Either an audio or a video codec change sets the flag, which adds a
				// discontinuity tag before this chunk in the main playlist.
				if (lastCodecInfoAudio != null && pendingChunk.getCodecInfoAudio() != null && !lastCodecInfoAudio.equals(pendingChunk.getCodecInfoAudio()))
					newCodecInfo = true;
				if (lastCodecInfoVideo != null && pendingChunk.getCodecInfoVideo() != null && !lastCodecInfoVideo.equals(pendingChunk.getCodecInfoVideo()))
					newCodecInfo = true;
				
				lastCodecInfoAudio = pendingChunk.getCodecInfoAudio();
				lastCodecInfoVideo = pendingChunk.getCodecInfoVideo();
				pendingChunk.setNewCodecInfo(newCodecInfo);
				pendingChunk.setDuration(nextDuration);
				
				if (maxChunkLogCount == 0 || pendingChunk.getChunkIndex() <= maxChunkLogCount)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.endChunkTS[" + getContextStr() + "]: Add chunk: id:"+pendingChunk.getChunkIndex() + " a/v/k:"+pendingChunk.getAudioCount() + "/" + pendingChunk.getVideoCount() + "/" + pendingChunk.getVideoKeyCount() + " duration:"+nextDuration);
				
				if (cupertinoDebugPacketizationOverhead)
				{
					long chunkSize = 0;
					long dataSize = pendingChunk.getDataSize();
					for(LiveStreamingCupertinoBlock block : pendingChunk.getBlockList())
						chunkSize += block.getLen();
					
					double overheadPercent = dataSize > 0 ? ((chunkSize - dataSize)*10000/dataSize/100.0) : 0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.endChunkTS[" + getContextStr() + "]: id:" + pendingChunk.getChunkIndex() + " overhead[" + chunkSize + ":" + dataSize + "]:" + overheadPercent + "%");
				}
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("LiveStreamPacketizerCupertino.endChunkTS[" + getContextStr() + ",2]: " + e.toString());
		}
		
		try
		{
			// With no pending chunk, trimming still runs against nextChunkId.
			int pendingChunkId = nextChunkId;
			
			synchronized(lock)
			{
				if (pendingChunk != null)
				{
					// The bitrate, the map entry, the trim and the playlist rebuild happen under
					// one hold of lock, so readers see them together.
					calculatedBitrate.addChunk(pendingChunk.getSize(), nextDuration);
					chunks.put(pendingChunk.getChunkIndex(), pendingChunk);
					pendingChunkId = pendingChunk.getChunkIndex();
				}

				trim(pendingChunkId);
				updatePlaylistStr();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("LiveStreamPacketizerCupertino.endChunkTS[" + getContextStr() + ",3]: " + e.toString());
		}
		
		endChunkCount++;
		pendingChunk = null;
	}
	
	/**
	 * Each block becomes an AUDIOTS repeater item and is appended to the pending audio chunk,
	 * counting audio, video and key blocks by type; header blocks of type 18 are appended but not
	 * counted.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsBlock)
	{
		touch(System.currentTimeMillis());

		CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSeq, pendingAudioChunk.getChunkIndex(), tsBlock);
		repeaterItem.setRepeaterType(CupertinoRepeaterHolder.REPEATER_AUDIOTS);
		repeaterSeq++;
		synchronized(lock)
		{
			repeaterItems.add(repeaterItem);
		}

		if (pendingAudioChunk != null)
		{
			byte[] tsBuff = tsBlock.getBlock();
			
			switch(tsBlock.getType())
			{
				case 8:
					pendingAudioChunk.incAudioCount();
					break;
				case 9:
					pendingAudioChunk.incVideoCount();
					if (tsBlock.isKey())
						pendingAudioChunk.incVideoKeyCount();
					break;
			}
			
			pendingAudioChunk.addBlock(tsBuff, tsBlock.getOffset(), tsBlock.getLen());
			pendingAudioChunk.incDataSize(tsBlock.getDataLen());
		}
	}

	/**
	 * Main counterpart of addToChunkAudioTS. Data size grows by the holder's data length, not the
	 * packetized length, which gives the overhead figure.
	 */
	public void addToChunkTS(CupertinoTSHolder tsBlock)
	{
		touch(System.currentTimeMillis());

		CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSeq, pendingChunk.getChunkIndex(), tsBlock);
		repeaterSeq++;
		synchronized(lock)
		{
			repeaterItems.add(repeaterItem);
		}

		if (pendingChunk != null)
		{
			byte[] tsBuff = tsBlock.getBlock();
			
			switch(tsBlock.getType())
			{
				case 8:
					pendingChunk.incAudioCount();
					break;
				case 9:
					pendingChunk.incVideoCount();
					if (tsBlock.isKey())
						pendingChunk.incVideoKeyCount();
					break;
			}
			
			pendingChunk.addBlock(tsBuff, tsBlock.getOffset(), tsBlock.getLen());
			pendingChunk.incDataSize(tsBlock.getDataLen());
		}
	}

	/**
	 * Returns -1 when there are no repeater items.
	 */
	public long getRepeaterLastSequence()
	{
		long lastSeq = -1;
		synchronized(lock)
		{
			int rsize = repeaterItems.size();
			if (rsize > 0)
			{
				CupertinoRepeaterHolder repeaterItem = repeaterItems.get(rsize-1);
				lastSeq = repeaterItem.getSequence();
			}
		}
		
		return lastSeq;
	}
	
	/**
	 * Because sequences are consecutive, the offset into the list equals startSeq minus the first
	 * sequence. Example: first 100 and startSeq 105 give index 5. A start before the first item
	 * returns nothing, one past the end returns nothing, and a negative start returns everything.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> items, long startSeq)
	{
		synchronized(lock)
		{
			if (startSeq < 0)
			{
				items.addAll(repeaterItems);
			}
			else
			{
				int rsize = repeaterItems.size();
				if (rsize > 0)
				{
					int delta = (int)(startSeq - repeaterItems.get(0).getSequence()); 
					if (delta >= 0)
					{
						for(int i = delta; i < rsize; i++)
						{
							CupertinoRepeaterHolder repeaterItem = repeaterItems.get(i);
							items.add(repeaterItem);
						}
					}
				}
			}
		}
	}

	private void trimAudio(int chunkId)
	{
		while (chunksAudio.size() > maxChunkCount)
		{
			chunksAudio.remove(chunksAudio.firstKey());
		}
	}

	/**
	 * Drops the oldest chunks beyond maxChunkCount, then repeater items from the front while their
	 * chunk id is below chunkId minus repeaterChunkCount. Example: chunk 12 with a count of 3
	 * removes items for chunks below 9. Removal stops at the first item that is kept.
	 */
	private void trim(int chunkId)
	{
		while (chunks.size() > maxChunkCount)
		{
			chunks.remove(chunks.firstKey());
		}

		int tsize = repeaterItems.size();
		while(tsize > 0 && repeaterItems.get(0).getChunkId() < chunkId - repeaterChunkCount)
		{
			repeaterItems.remove(0);
			tsize--;
		}
	}
	
	/**
	 * Maps a segment file name to a chunk index; a negative index or any exception gives null, and
	 * the exception is logged.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		try
		{
			int chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (chunkId >= 0)
			{
				synchronized(lock)
				{
					chunk = chunks.get(chunkId);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("LiveStreamPacketizerCupertino.getChunkByFilename: " + e.toString());
		}
		return chunk;
	}


	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		try
		{
			int chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (chunkId >= 0)
			{
				synchronized(lock)
				{
					chunk = chunksAudio.get(chunkId);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("LiveStreamPacketizerCupertino.getChunkAudioByFilename: " + e.toString());
		}
		return chunk;
	}
	
	/**
	 * Exposed so that callers can read several playlist strings as one consistent set.
	 */
	public Object getPlaylistLock()
	{
		return playlistLock;
	}

	public String getPlaylistStr()
	{
		synchronized(playlistLock)
		{
			return playListStr;
		}
	}
	
	public String getCodecsStr()
	{
		synchronized(playlistLock)
		{
			return codecsStr;
		}
	}
	
	public String getResolutionStr()
	{
		synchronized(playlistLock)
		{
			return resolutionStr;
		}
	}
		
	public String getPlaylistAudioStr()
	{
		synchronized(playlistLock)
		{
			return playListAudioStr;
		}
	}
	
	public String getCodecsAudioStr()
	{
		synchronized(playlistLock)
		{
			return codecsAudioStr;
		}
	}

	/**
	 * Rounds milliseconds to whole seconds, half up, with a minimum of 1: 10000 gives 10, 2500
	 * gives 3, and 400 gives 1.
	 */
	private int millisToSecondsDuration(long duration)
	{
		int result = (int)Math.round(duration / 1000.0);
		if (result <= 0)
			result = 1;
		return result;
	}
	
	public boolean isEmptyPlaylist()
	{
		synchronized(playlistLock)
		{
			return playListStr.equals("#EXTM3U\n#EXT-X-ENDLIST");
		}
	}
	
	public boolean isEmptyAudioPlaylist()
	{
		synchronized(playlistLock)
		{
			return playListAudioStr.equals("#EXTM3U\n#EXT-X-ENDLIST");
		}		
	}
	
	/**
	 * Rebuilds the audio playlist from the last playlistChunkCount chunks. The text is built
	 * without playlistLock and swapped in under it. On an error the partial text is still
	 * published, and the codecs string comes from the first chunk in the window that yields one.
	 */
	private void updateAudioPlaylistStr()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("#EXTM3U\n#EXT-X-ENDLIST");
		
		String tempStr = null;
		
		try
		{
			int tsize = chunksAudio.size();
			if (tsize > 0)
			{
				// Example: 10 chunks, a window of 3 and first key 41 give start index 7, so chunks
				// 48, 49 and 50 are listed with media sequence 48.
				int startIndex = tsize - playlistChunkCount;
				if (startIndex < 0)
					startIndex = 0;
				
				sb.setLength(0);
				
				int firstChunkIndex = chunksAudio.get(chunksAudio.firstKey()).getChunkIndex();
				// Looking up firstChunkIndex plus an offset is valid only because the map's keys
				// are consecutive.
				LiveStreamPacketizerCupertinoChunk firstChunk = chunksAudio.get(firstChunkIndex + startIndex);

				sb.append("#EXTM3U" + "\n");
				sb.append("#EXT-X-ALLOW-CACHE:"+((allowCaching) ? "YES" : "NO")+"\n");
				sb.append("#EXT-X-TARGETDURATION:" + millisToSecondsDuration(chunkDurationTarget) + "\n");
				sb.append("#EXT-X-MEDIA-SEQUENCE:"+firstChunk.getChunkIndex() + "\n");

				String lastEncUrl = "";
				
				for(int i=startIndex; i<tsize; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = chunksAudio.get(firstChunkIndex + i);
					
					// set codecsAudioStr from first chunk
					if (tempStr == null)
						tempStr = codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());

					String encUrl = chunk.getEncUrl();
					// A key tag is written only when the URL differs, ignoring case, from the
					// previous entry's, so a run of chunks sharing one key needs a single tag.
					if (encUrl != null && encUrl.length() > 0 && !lastEncUrl.equalsIgnoreCase(encUrl))
					{
						String encUrlTxt = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
						encUrlTxt = encUrlTxt.replace("{encmethod}", "AES-128");
						
						String url = encUrl;
						// The {query} placeholder is appended with & or ?, depending on whether
						// the URL already has a query; this code leaves it unfilled.
						if (url.indexOf("?") >= 0)
							url += "&";
						else
							url += "?";
						url += "{query}";

						encUrlTxt = encUrlTxt.replace("{enckeyurl}", url);
						sb.append(encUrlTxt + "\n");
						
						lastEncUrl = encUrl;
					}
					
					// File names follow media_<index><ext>; for example chunk 48 in TS mode
					// becomes media_48 plus the TS extension. The {domain} and other placeholders
					// are not filled here.
					String chunkUrl = "{filename}?{query}";
					if (!relativePlaylistItems)
						chunkUrl = "{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
					
					sb.append("#EXTINF:"+millisToSecondsDuration(chunk.getDuration())+","+titleStr+"\n");
					chunkUrl = chunkUrl.replace("{filename}", "media_{index}{ext}".replace("{index}", chunk.getChunkIndex()+""));
					chunkUrl = chunkUrl.replace("{ext}", LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()));
					sb.append(chunkUrl+"\n");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("LiveStreamPacketizerCupertino.updatePlaylistStr: " + e.toString());
			e.printStackTrace();
		}
		
		synchronized(playlistLock)
		{
			codecsAudioStr = tempStr;
			playListAudioStr = sb.toString();
		}
	}
	
	/**
	 * Codec 10 gives mp4a.40.<object type>, for example object type 2 gives mp4a.40.2, and only
	 * when the object type is positive. Codec 2 gives mp4a.40.34. Any other codec or null info
	 * gives null.
	 */
	private String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio)
	{
		String ret = null;
		if (codecInfoAudio != null)
		{
			switch(codecInfoAudio.getCodecId())
			{
				case 10:
					int objectType = codecInfoAudio.getAudioObjectType();
					if (objectType > 0)
						ret = "mp4a.40." + objectType;
					break;
				case 2:
					ret = "mp4a.40.34";
					break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Only codec 7 gives a string. When baseline is forced it is avc1.66.30. Otherwise profile and
	 * level are written in decimal when both are positive, so profile 77 and level 31 give
	 * avc1.77.31.
	 */
	private String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String ret = null;
		if (codecInfoVideo != null)
		{
			switch(codecInfoVideo.getCodecId())
			{
				case 7:
					if (forceH264BaselineProfile)
					{
						ret = "avc1.66.30";
					}
					else
					{
						int level = codecInfoVideo.getVideoLevel();
						int profile = codecInfoVideo.getVideoProfile(); 
						if (level > 0 && profile > 0)
							ret = "avc1." + profile + "." + level;
					}
					break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Gives width x height, for example 1280x720, or null when either dimension is not positive.
	 */
	private String codecInfoVideoToResolutionStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String ret = null;
		if (codecInfoVideo != null)
		{
			int width = codecInfoVideo.getVideoWidth();
			int height = codecInfoVideo.getVideoHeight();
			if (width > 0 && height > 0)
				ret = width + "x" + height;
		}
		
		return ret;
	}
	
	/**
	 * Same window, key-tag and naming rules as the audio playlist, adding a discontinuity tag
	 * before chunks flagged with new codec info. The audio codec, video codec and resolution are
	 * each taken from the first chunk in the window that yields a value.
	 */
	private void updatePlaylistStr()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("#EXTM3U\n#EXT-X-ENDLIST");
		
		String audioStr = null;
		String videoStr = null;
		String resolutionStr = null;
		String tempStr = null;
		
		try
		{
			int tsize = chunks.size();
			if (tsize > 0)
			{
				int startIndex = tsize - playlistChunkCount;
				if (startIndex < 0)
					startIndex = 0;
				
				sb.setLength(0);
				
				int firstChunkIndex = chunks.get(chunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk firstChunk = chunks.get(firstChunkIndex + startIndex);

				sb.append("#EXTM3U" + "\n");
				sb.append("#EXT-X-ALLOW-CACHE:"+((allowCaching) ? "YES" : "NO")+"\n");
				sb.append("#EXT-X-TARGETDURATION:" + millisToSecondsDuration(chunkDurationTarget) + "\n");
				sb.append("#EXT-X-MEDIA-SEQUENCE:"+firstChunk.getChunkIndex() + "\n");

				String lastEncUrl = "";
				
				for(int i=startIndex; i<tsize; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = chunks.get(firstChunkIndex + i);
					
					// set codecsStr and resolutionStr from first chunk
					if (audioStr == null)
						audioStr = codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					if (videoStr == null)
						videoStr = codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo());
					if (resolutionStr == null)
						resolutionStr = codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());

					String encUrl = chunk.getEncUrl();
					if (encUrl != null && encUrl.length() > 0 && !lastEncUrl.equalsIgnoreCase(encUrl))
					{
						String encUrlTxt = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
						encUrlTxt = encUrlTxt.replace("{encmethod}", "AES-128");
						
						String url = encUrl;
						if (url.indexOf("?") >= 0)
							url += "&";
						else
							url += "?";
						url += "{query}";

						encUrlTxt = encUrlTxt.replace("{enckeyurl}", url);
						sb.append(encUrlTxt + "\n");
						
						lastEncUrl = encUrl;
					}
					
					String chunkUrl = "{filename}?{query}";
					if (!relativePlaylistItems)
						chunkUrl = "{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
					
					if (chunk.isNewCodecInfo())
						sb.append("#EXT-X-DISCONTINUITY\n");
					sb.append("#EXTINF:"+millisToSecondsDuration(chunk.getDuration())+","+titleStr+"\n");
					chunkUrl = chunkUrl.replace("{filename}", "media_{index}{ext}".replace("{index}", chunk.getChunkIndex()+""));
					chunkUrl = chunkUrl.replace("{ext}", LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()));
					sb.append(chunkUrl+"\n");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("LiveStreamPacketizerCupertino.updatePlaylistStr: " + e.toString());
			e.printStackTrace();
		}
		
		synchronized(playlistLock)
		{
			// With both parts present the codecs string is the video part, a comma and a space,
			// then the audio part; with one part it is that part alone; with neither it is null.
			if (videoStr != null && audioStr != null)
				tempStr = videoStr + ", " + audioStr;
			else if (videoStr != null)
				tempStr = videoStr;
			else if (audioStr != null)
				tempStr = audioStr;
			
			codecsStr = tempStr;
			this.resolutionStr = resolutionStr;
			this.playListStr = sb.toString();
		}
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	public boolean isAudioOnlyRendition()
	{
		return createAudioOnlyRendition;
	}
	
	/**
	 * Adds the ID3 header and footer bytes spread over the target chunk length. Example: 200
	 * header bytes at 10000 ms add 200*8*1000/10000 = 160 bits per second. Before any chunk with
	 * positive duration the base value is -1.
	 */
	public long getCalculatedBitrate()
	{
		synchronized(lock)
		{
			long bitrate = calculatedBitrate.getBitrate();
			if (chunkDurationTarget > 0)
				bitrate += (id3FramesHeader.getSize()*8L*1000L/chunkDurationTarget) + (id3FramesFooter.getSize()*8L*1000L/chunkDurationTarget);
			return bitrate;
		}
	}

	public long getCalculatedAudioBitrate()
	{
		synchronized(lock)
		{
			long bitrate = calculatedBitrateAudio.getBitrate();
			if (chunkDurationTarget > 0)
				bitrate += (id3FramesHeaderAudio.getSize()*8L*1000L/chunkDurationTarget) + (id3FramesFooterAudio.getSize()*8L*1000L/chunkDurationTarget);
			return bitrate;
		}
	}

	public ID3Frames getID3FramesHeader()
	{
		return id3FramesHeader;
	}

	public ID3Frames getID3FramesFooter()
	{
		return id3FramesFooter;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3FramesHeaderAudio;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FramesFooterAudio;
	}

	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}
	
	public void setChunkWriter(ICupertinoChunkWriter writer)
	{
		this.chunkWriter = writer;
	}
	
	class FlushResults
	{
		int lastVideoIndex = -1;
		int lastAudioIndex = -1;
	}
		
	/**
	 * Keeps a rolling sum over the last three chunks in ring arrays and turns it into bits per
	 * second, assuming sizes in bytes and durations in milliseconds.
	 */
	class BitrateCalculator
	{
		long bitrate = -1;
		int count = 0;
		long totalSize = 0;
		long totalDuration = 0;
		int[] oldSizes = new int[3];
		long[] oldDurations = new long[3];
		
		public void addChunk(int size, long duration)
		{
			// Once three chunks are stored, the slot about to be overwritten is subtracted first,
			// so the totals always cover the newest three.
			if (count >= oldSizes.length)
			{
				totalSize -= oldSizes[count % oldSizes.length];
				totalDuration -= oldDurations[count % oldSizes.length];
			}
			
			totalSize += size;
			totalDuration += duration;
			
			oldSizes[count % oldSizes.length] = size;
			oldDurations[count % oldSizes.length] = duration;
			
			// Example: three chunks of 100000 bytes and 10000 ms each give 300000*8*1000/30000 =
			// 80000. A zero total duration leaves the previous value.
			if (totalDuration > 0)
				bitrate = totalSize * 8 * 1000 / totalDuration;
			
			count++;
		}
		
		public long getBitrate()
		{
			return bitrate;
		}
	}
	
}
