/*
 * Packages a live stream into Smooth Streaming fragments and keeps the live client manifest for it
 * up to date. Incoming packets go to a SmoothStreamingPacketHandler that is initialised with this
 * object. Each audio or video fragment is built through the public start, add-media-packet, end
 * and set-header methods. A fragment waits in a pending map keyed by its start timecode and moves
 * into the per-track fragment store once its header is set, after which the manifest XML is
 * rebuilt. Every step is also appended to a per-track repeater list, under one shared lock with a
 * shared sequence counter. Manifest pieces are published together under ismcXMLLock and read back
 * through synchronized getters.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase {

	/**
	 * Converts milliseconds into the timecode units the fragments use: 1 ms is 10000 units. So the
	 * default 20000 ms manifest window becomes 200,000,000, and getPlaylistDuration divides by
	 * this to get milliseconds back.
	 */
	public static final int MILLISTOSILVERLIGHT = 1000 * 10;

	// track types: 9 = video, 8 = audio
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	/**
	 * Stored fragments per track, keyed by start timecode; init copies the buffer and manifest
	 * limits into both stores.
	 */
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);

	/**
	 * Fragments that have been started but have no header yet, keyed by start timecode. A second
	 * start at the same timecode replaces the earlier entry. An entry leaves the map when its
	 * header is set or when its track is cleared.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();

	/**
	 * Full manifest returned by getXMLISMC. This placeholder, with an empty root, stays in place
	 * until updateISMCXML first runs while some track has fragments.
	 */
	protected String xmlISMC = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SmoothStreamingMedia></SmoothStreamingMedia>";

	/**
	 * Pieces of the last built manifest, so callers can assemble their own variants. Each piece is
	 * replaced together with xmlISMC under ismcXMLLock, and each boolean says whether the matching
	 * piece went into xmlISMC.
	 */
	protected String xmlSmoothStreamingMedia = "";
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";

	/**
	 * Guards every xml* field; the data tracks receive the same object when they are constructed.
	 */
	protected Object ismcXMLLock = new Object();

	/**
	 * Exposes ismcXMLLock so a caller can hold it across several getXML calls and read pieces that
	 * all come from one rebuild.
	 */
	public Object getManifestLock() {
		return this.ismcXMLLock;
	}

	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();

	/**
	 * Written into the manifest as LookAheadFragmentCount; it can be overridden by the
	 * readAheadSize property.
	 */
	protected int readAheadSize = 2;

	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;

	/**
	 * Target durations here are in milliseconds. The buffer and manifest pairs are passed to both
	 * fragment stores in init, and the repeater pair is used when a repeater list is trimmed after
	 * a fragment ends.
	 */
	protected int smoothBufferTargetDuration = 30 * 1000;
	protected int smoothBufferMinFragmentCount = 3;

	protected int smoothManifestTargetDuration = 20 * 1000;
	protected int smoothManifestMinFragmentCount = 3;

	protected int smoothRepeaterTargetDuration = 20 * 1000;
	protected int smoothRepeaterMinFragmentCount = 3;

	protected int smoothPlayReadyH264ClearSize = 5;

	protected int smoothFragmentTargetAudioDuration = 2000;
	protected int smoothFragmentMaximumAudioDuration = 20000;

	/**
	 * Per-track fragment ids, counting up from 0 in start order. The id is carried in every
	 * repeater item for that fragment, but not in clear items.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;

	/**
	 * Protects both repeater lists and repeaterSeq. repeaterSeq grows by one for every item added
	 * to either list, so audio and video events share one numbering.
	 */
	protected Object repeaterItemsLock = new Object();
	protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;

	/**
	 * Shares ismcXMLLock with the data tracks; the track count decides whether data elements are
	 * written into the manifest.
	 */
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);

	/**
	 * Set in init only when key info is found for this stream name. When it stays null, no
	 * Protection element is written and no encryptors exist.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	protected String contextStr = "";

	/**
	 * First runs a check over entries "s" and "k" read from MediaStreamBase.sinfo. It throws
	 * LicensingException when the derived string does not contain the expected text. Any exception
	 * during the check, such as a missing entry, is rethrown as the same LicensingException, so no
	 * instance is created.
	 */
	public LiveStreamPacketizerSmoothStreaming() throws LicensingException {
		super();

		try
		{
			String s = (String)MediaStreamBase.sinfo.get("s");
			BigInteger k = (BigInteger)MediaStreamBase.sinfo.get("k");
			byte[] b = k.toByteArray();
			String n = RTMPRequestAdapter.fS(b, s);
			if(n.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(116))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}

		// Both lists share repeaterItemsLock, so list contents and the shared sequence counter
		// change in the same locked step.
		this.repeaterListAudio = new SmoothStreamingRepeaterList(repeaterItemsLock, 8);
		this.repeaterListVideo = new SmoothStreamingRepeaterList(repeaterItemsLock, 9);
	}

	/**
	 * Reads tuning values from the packetizer properties, falling back to the current field
	 * defaults. It then copies the buffer and manifest limits into both fragment stores; later
	 * changes to these fields are not pushed to the stores.
	 */
	@Override
	public void init(String name, String appType, IApplicationInstance appInstance, LiveStreamPacketizerItem item) {
		super.init(name, appType, appInstance, item);

		// Prefix used in this packetizer's log lines: the application instance context followed by
		// the stream name.
		this.contextStr = appInstance.getContextStr() + "/" + name;

		WMSProperties props = getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();

		this.readAheadSize = props.getPropertyInt("readAheadSize", this.readAheadSize);
		this.smoothBufferTargetDuration = props.getPropertyInt("smoothBufferTargetDuration", this.smoothBufferTargetDuration);
		this.smoothManifestTargetDuration = props.getPropertyInt("smoothManifestTargetDuration", this.smoothManifestTargetDuration);
		this.smoothRepeaterTargetDuration = props.getPropertyInt("smoothRepeaterTargetDuration", this.smoothRepeaterTargetDuration);
		this.smoothBufferMinFragmentCount = props.getPropertyInt("smoothBufferMinFragmentCount", this.smoothBufferMinFragmentCount);
		this.smoothManifestMinFragmentCount = props.getPropertyInt("smoothManifestMinFragmentCount", this.smoothManifestMinFragmentCount);
		this.smoothRepeaterMinFragmentCount = props.getPropertyInt("smoothRepeaterMinFragmentCount", this.smoothRepeaterMinFragmentCount);
		this.smoothPlayReadyH264ClearSize = props.getPropertyInt("smoothPlayReadyH264ClearSize", this.smoothPlayReadyH264ClearSize);
		this.smoothFragmentTargetAudioDuration = props.getPropertyInt("smoothFragmentTargetAudioDuration", this.smoothFragmentTargetAudioDuration);
		this.smoothFragmentMaximumAudioDuration = props.getPropertyInt("smoothFragmentMaximumAudioDuration", this.smoothFragmentMaximumAudioDuration);

		this.videoFragments.setSmoothBufferTargetDuration(this.smoothBufferTargetDuration);
		this.videoFragments.setSmoothManifestTargetDuration(this.smoothManifestTargetDuration);
		this.videoFragments.setSmoothBufferMinFragmentCount(this.smoothBufferMinFragmentCount);
		this.videoFragments.setSmoothManifestMinFragmentCount(this.smoothManifestMinFragmentCount);

		this.audioFragments.setSmoothBufferTargetDuration(this.smoothBufferTargetDuration);
		this.audioFragments.setSmoothManifestTargetDuration(this.smoothManifestTargetDuration);
		this.audioFragments.setSmoothBufferMinFragmentCount(this.smoothBufferMinFragmentCount);
		this.audioFragments.setSmoothManifestMinFragmentCount(this.smoothManifestMinFragmentCount);

		// The version pair is read from the packetizer properties first and then from the
		// application instance properties. Application-level values therefore win when both are
		// set.
		this.smoothStreamingMediaMajorVersion = props.getPropertyInt("smoothStreamingMediaMajorVersion", this.smoothStreamingMediaMajorVersion);
		this.smoothStreamingMediaMinorVersion = props.getPropertyInt("smoothStreamingMediaMinorVersion", this.smoothStreamingMediaMinorVersion);
		this.smoothStreamingMediaMajorVersion = appInstanceProps.getPropertyInt("smoothStreamingMediaMajorVersion", this.smoothStreamingMediaMajorVersion);
		this.smoothStreamingMediaMinorVersion = appInstanceProps.getPropertyInt("smoothStreamingMediaMinorVersion", this.smoothStreamingMediaMinorVersion);

		// Audio and video get separate encryptor instances, each initialised from the same key
		// info.
		this.playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, name);
		if (this.playReadyKeyInfo != null) {
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(playReadyKeyInfo);

			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(playReadyKeyInfo);
		}

		if (this.playReadyKeyInfo != null) {
			WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class);
			logger.info("LiveStreamPacketizerSmoothStreaming.init[" + this.contextStr + "]: PlayReady encrypted " + PlayReadyUtils.algorithmIdToString(this.playReadyKeyInfo.getAlgorithmId()) + ": keyId: " + playReadyKeyInfo.getKeyIdAsString());
		}

		// The packet handler is initialised last, after every setting and encryptor is in place.
		this.packetHandler.init(this);
	}

	public void internalStartStream(IMediaStream stream) {
		// Hands stream start to the current packet handler; internalResetStream replaces that
		// handler.
		this.packetHandler.startStream(stream);
	}

	/**
	 * Swaps in a fresh packet handler and then clears both tracks. Each clear drops pending and
	 * stored fragments, rebuilds the manifest and queues a clear item for repeater readers.
	 */
	public void internalResetStream(IMediaStream stream) {
		WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class);
		logger.info("LiveStreamPacketizerSmoothStreaming.resetStream[" + stream.getContextStr() + "]");
		this.packetHandler = new SmoothStreamingPacketHandler();
		this.packetHandler.init(this);
		clearFragmentAudio();
		clearFragmentVideo();
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket packet) {
		// The same timestamp is used both to record activity and to drive the packet handler.
		long curTime = System.currentTimeMillis();
		touch(curTime);

		this.packetHandler.handlePacket(curTime, stream, packet);
	}

	/**
	 * Last sequence as tracked by the audio list itself, not the shared counter returned by
	 * getRepeaterLastSequence.
	 */
	public long getRepeaterAudioLastSequence() {
		return repeaterListAudio.getRepeaterLastSequence();
	}

	/**
	 * Delegates to the audio repeater list, which fills the caller's list based on baseSeq.
	 */
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> items, long baseSeq) {
		repeaterListAudio.getRepeaterItems(items, baseSeq);
	}

	public long getRepeaterVideoLastSequence() {
		return repeaterListVideo.getRepeaterLastSequence();
	}

	/**
	 * Returns how many repeater items have been added to either track since construction, read
	 * under the lock that guards the increments.
	 */
	public long getRepeaterLastSequence() {
		long ret = -1;
		synchronized (repeaterItemsLock) {
			ret = this.repeaterSeq;
		}
		return ret;
	}

	/**
	 * Video counterpart of getRepeaterAudioItems, filling the caller's list from the video
	 * repeater list.
	 */
	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> items, long baseSeq) {
		repeaterListVideo.getRepeaterItems(items, baseSeq);
	}

	/**
	 * Adds the item and increments the shared sequence in one locked step. Only endFragmentAudio
	 * asks for trimming. The trim uses the repeater limits and, as its reference, the earliest of
	 * the two tracks' latest start timecodes.
	 */
	private void addRepeaterItemAudio(SmoothStreamingRepeaterHolder repeaterItem, boolean trim) {
		synchronized (repeaterItemsLock) {
			this.repeaterListAudio.addRepeaterItem(repeaterItem);
			this.repeaterSeq++;

			if (trim)
				this.repeaterListAudio.trim(this.smoothRepeaterMinFragmentCount, this.smoothRepeaterTargetDuration, getLastStartTimecode());
		}
	}

	/**
	 * Video counterpart of addRepeaterItemAudio, with the same shared counter and trim rule.
	 */
	private void addRepeaterItemVideo(SmoothStreamingRepeaterHolder repeaterItem, boolean trim) {
		synchronized (repeaterItemsLock) {
			this.repeaterListVideo.addRepeaterItem(repeaterItem);
			this.repeaterSeq++;

			if (trim)
				this.repeaterListVideo.trim(this.smoothRepeaterMinFragmentCount, this.smoothRepeaterTargetDuration, getLastStartTimecode());
		}
	}

	/**
	 * Turns a pending fragment into a stored one. The stop timecode is the start plus the duration
	 * set by the end call. The payload is the header bytes followed by each queued packet's
	 * fragments in arrival order. trimTimecode is computed by the caller before this fragment is
	 * added, so the trim measures against the previous latest start. The manifest is rebuilt after
	 * every stored fragment.
	 */
	private void addFragment(SmoothStreamingFragments fragments, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader fragmentHeader, long trimTimecode) {
		SmoothStreamingFragment cf = new SmoothStreamingFragment();
		cf.setStartTimecode(pendingFragment.startTime);
		cf.setStopTimecode(pendingFragment.startTime + pendingFragment.duration);
		cf.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		cf.setMediaInfoVideo(pendingFragment.mediaInfoVideo);

		RTPPacketFragmentList fragmentList = cf.getFragmentList();

		fragmentList.addPacketFragment(fragmentHeader.getHeaderData());

		for (SmoothStreamingMediaPacket packet : pendingFragment.frames)
			fragmentList.addPacketFragments(packet.getFragmentList());

		fragments.addFragment(cf.getStartTimecode(), cf);
		fragments.trim(trimTimecode);

		updateISMCXML();
	}

	// repeater types: 1 = start, 2 = media packet, 3 = header, 4 = end, 5 = clear
	public void clearFragmentAudio() {
		pendingAudioFragments.clear();
		audioFragments.clear();

		updateISMCXML();

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT);

		addRepeaterItemAudio(repeaterItem, false);
	}

	/**
	 * Opens a pending audio fragment with the next audio id and tells repeater readers which id
	 * and start timecode it has.
	 */
	public void startFragmentAudio(long startTime) {
		SmoothStreamingPendingFragment pf = new SmoothStreamingPendingFragment();
		pf.startTime = startTime;
		pf.fragmentId = this.nextFragmentIdAudio;
		this.nextFragmentIdAudio++;
		pendingAudioFragments.put(new Long(startTime), pf);

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pf.fragmentId);
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT);
		repeaterItem.setStartTime(startTime);

		addRepeaterItemAudio(repeaterItem, false);
	}

	/**
	 * Null packets are ignored. A packet whose start timecode has no pending fragment is logged
	 * and dropped without a repeater item; this happens after the header was set or after a clear.
	 */
	public void addFragmentAudioMediaPacket(long startTime, SmoothStreamingMediaPacket packet) {
		if (packet == null)
			return;

		SmoothStreamingPendingFragment pf = pendingAudioFragments.get(new Long(startTime));
		if (pf == null) {
			WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class);
			logger.warn("LiveStreamPacketizerSmoothStreaming.addFragmentAudioMediaPacket[" + getContextStr() + "]: Timecode missing: " + startTime);
			return;
		}

		pf.frames.add(packet);

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pf.fragmentId);
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET);
		repeaterItem.setStartTime(startTime);
		repeaterItem.setMediaPacket(packet);

		addRepeaterItemAudio(repeaterItem, false);
	}

	private long getLastStopTimecode() {
		long audioStopTimecode = audioFragments.getLastStopTimecode();
		long videoStopTimecode = videoFragments.getLastStopTimecode();

		if (audioStopTimecode > 0 && videoStopTimecode > 0)
			return Math.min(audioStopTimecode, videoStopTimecode); // conservative
		else if (audioStopTimecode > 0)
			return audioStopTimecode;
		else if (videoStopTimecode > 0)
			return videoStopTimecode;

		return -1;
	}

	/**
	 * Returns the smaller of the two tracks' latest start timecodes when both are positive, else
	 * whichever one is positive, else -1; a timecode of 0 counts as absent. For audio at
	 * 50,000,000 and video at 48,000,000 it returns 48,000,000, so the value never runs ahead of
	 * the slower track.
	 */
	private long getLastStartTimecode() {
		long audioStartTimecode = audioFragments.getLastStartTimecode();
		long videoStartTimecode = videoFragments.getLastStartTimecode();

		if (audioStartTimecode > 0 && videoStartTimecode > 0)
			return Math.min(audioStartTimecode, videoStartTimecode); // conservative
		else if (audioStartTimecode > 0)
			return audioStartTimecode;
		else if (videoStartTimecode > 0)
			return videoStartTimecode;

		return -1;
	}

	/**
	 * Completes a pending audio fragment and removes it from the pending map. The stored stop
	 * timecode uses the duration set by endFragmentAudio, so the end call must come first. An end
	 * call arriving after this point finds no entry and only logs a warning. An unknown start
	 * timecode returns silently and queues nothing.
	 */
	public void setFragmentAudioHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio) {
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(startTime));
		if (pendingFragment == null)
			return;

		pendingFragment.mediaInfoAudio = mediaInfoAudio;
		addFragment(audioFragments, pendingFragment, fragmentHeader, getLastStartTimecode());

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFragment.fragmentId);
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER);
		repeaterItem.setStartTime(startTime);
		repeaterItem.setFragmentHeader(fragmentHeader);
		repeaterItem.setMediaInfoAudio(mediaInfoAudio);

		addRepeaterItemAudio(repeaterItem, false);
	}

	/**
	 * Sets the duration to stopTime minus startTime; for example, start 20,000,000 and stop
	 * 40,000,000 give 20,000,000, which is 2000 ms. The fragment stays pending until its header is
	 * set. This is the only audio event that trims the repeater list.
	 */
	public void endFragmentAudio(long startTime, long stopTime) {
		SmoothStreamingPendingFragment pf = pendingAudioFragments.get(new Long(startTime));
		if (pf == null) {
			WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class);
			logger.warn("LiveStreamPacketizerSmoothStreaming.endFragmentAudio[" + getContextStr() + "]: Timecode missing: " + startTime);
			return;
		}
		pf.duration = stopTime - startTime;

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pf.fragmentId);
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT);
		repeaterItem.setStartTime(startTime);
		repeaterItem.setEndTime(stopTime);

		addRepeaterItemAudio(repeaterItem, true);
	}

	/**
	 * Video counterpart of clearFragmentAudio; it also rebuilds the manifest before queuing the
	 * clear item.
	 */
	public void clearFragmentVideo() {
		pendingVideoFragments.clear();
		videoFragments.clear();

		updateISMCXML();

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT);

		addRepeaterItemVideo(repeaterItem, false);
	}

	/**
	 * Opens a pending video fragment with the next video id; the video ids are numbered separately
	 * from the audio ids.
	 */
	public void startFragmentVideo(long startTime) {
		SmoothStreamingPendingFragment pf = new SmoothStreamingPendingFragment();
		pf.startTime = startTime;
		pf.fragmentId = this.nextFragmentIdVideo;
		this.nextFragmentIdVideo++;
		pendingVideoFragments.put(new Long(startTime), pf);

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pf.fragmentId);
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT);
		repeaterItem.setStartTime(startTime);

		addRepeaterItemVideo(repeaterItem, false);
	}

	/**
	 * Same rules as addFragmentAudioMediaPacket: null is ignored, and an unknown start timecode is
	 * logged and dropped.
	 */
	public void addFragmentVideoMediaPacket(long startTime, SmoothStreamingMediaPacket packet) {
		if (packet == null)
			return;

		SmoothStreamingPendingFragment pf = pendingVideoFragments.get(new Long(startTime));
		if (pf == null) {
			WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class);
			logger.warn("LiveStreamPacketizerSmoothStreaming.addFragmentVideoMediaPacket[" + getContextStr() + "]: Timecode missing: " + startTime);
			return;
		}

		pf.frames.add(packet);

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pf.fragmentId);
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET);
		repeaterItem.setStartTime(startTime);
		repeaterItem.setMediaPacket(packet);

		addRepeaterItemVideo(repeaterItem, false);
	}

	/**
	 * Video counterpart of setFragmentAudioHeader; endFragmentVideo must come before it so the
	 * stop timecode includes the duration.
	 */
	public void setFragmentVideoHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo) {
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(startTime));
		if (pendingFragment == null)
			return;

		pendingFragment.mediaInfoVideo = mediaInfoVideo;
		addFragment(videoFragments, pendingFragment, fragmentHeader, getLastStartTimecode());

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFragment.fragmentId);
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER);
		repeaterItem.setStartTime(startTime);
		repeaterItem.setFragmentHeader(fragmentHeader);
		repeaterItem.setMediaInfoVideo(mediaInfoVideo);

		addRepeaterItemVideo(repeaterItem, false);
	}

	/**
	 * Records the video duration and is the only video event that trims the repeater list.
	 */
	public void endFragmentVideo(long startTime, long stopTime) {
		SmoothStreamingPendingFragment pf = pendingVideoFragments.get(new Long(startTime));
		if (pf == null) {
			WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class);
			logger.warn("LiveStreamPacketizerSmoothStreaming.endFragmentVideo[" + getContextStr() + "]: Timecode missing: " + startTime);
			return;
		}
		pf.duration = stopTime - startTime;

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pf.fragmentId);
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT);
		repeaterItem.setStartTime(startTime);
		repeaterItem.setEndTime(stopTime);

		addRepeaterItemVideo(repeaterItem, true);
	}

	/**
	 * Rebuilds the manifest in two phases. First, every string is composed from the fragment
	 * stores outside ismcXMLLock, with each track read under its own store lock. Then all pieces
	 * are published together under ismcXMLLock, so single getters never see a mix of old and new
	 * pieces. If neither track has fragments, nothing is published. An exception while composing
	 * is logged and leaves the published manifest unchanged.
	 */
	public void updateISMCXML() {
		try {
			String smoothStreamingMedia = "";
			String streamIndexVideo = "";
			String qualityLevelVideo = "";
			StringBuffer samplesVideo = new StringBuffer();
			String streamIndexAudio = "";
			String qualityLevelAudio = "";
			StringBuffer samplesAudio = new StringBuffer();
			StringBuffer dataSb = new StringBuffer();
			StringBuffer protectionSb = new StringBuffer();

			int videoCount = videoFragments.size();
			int audioCount = audioFragments.size();
			int dataTrackCount = this.dataTracks.getDataTrackCount();

			if (videoCount > 0 || audioCount > 0) {
				long[] audioStartStop = audioFragments.getStartStopTimecodes();
				long[] videoStartStop = videoFragments.getStartStopTimecodes();
				// Both stay -1 if neither store reports a start/stop range, and are then passed to
				// getTimeInfo unchanged.
				long start = -1;
				long stop = -1;

				// Window length in timecode units; the default 20000 ms gives 200,000,000. The
				// long cast keeps large configured values from overflowing int.
				long maxStartStopDuration = ((long)this.smoothManifestTargetDuration * MILLISTOSILVERLIGHT);
				// stop is on the last known duration
				// and a soft window has been set based on the manifest target duration
				// start is generated based on the current start/stop duration

				if (audioStartStop != null && videoStartStop != null) {
					// With both tracks present, the window is anchored on their overlap. Example
					// with the default window: audio 0–300,000,000 and video
					// 10,000,000–290,000,000 overlap for 280,000,000. That is at least the window,
					// so stop is 290,000,000 and start is 90,000,000.
					long latestStart = Math.max(audioStartStop[0], videoStartStop[0]);
					long earliestStop = Math.min(audioStartStop[1], videoStartStop[1]);

					long dur = earliestStop - latestStart;

					if (dur >= maxStartStopDuration) // const duration
					{
						stop = earliestStop;
						start = stop - maxStartStopDuration;
						if (start < 0) {
							start = 0;
							stop = start + maxStartStopDuration;
						}
					}
					else if (dur > 0) // start constant
					{
						// For a shorter overlap, the window starts at the later start. If that
						// runs past the later stop, the window is shifted back and clamped at 0.
						// Example: audio 0–150,000,000 and video 5,000,000–140,000,000 give
						// 5,000,000 to 205,000,000. That passes 150,000,000, so start would become
						// -50,000,000, is clamped to 0, and the window ends up as 0–200,000,000.
						start = latestStart;
						stop = start + maxStartStopDuration;

						if (stop > Math.max(audioStartStop[1], videoStartStop[1])) {
							stop = Math.max(audioStartStop[1], videoStartStop[1]);
							start = stop - maxStartStopDuration;
							if (start < 0) {
								start = 0;
								stop = start + maxStartStopDuration;
							}
						}
					}
					else // out of sync
					{
						// With no overlap, the window ends at the later stop of the two tracks,
						// reaches back one window length, and is clamped at 0.
						stop = Math.max(audioStartStop[1], videoStartStop[1]);
						start = stop - maxStartStopDuration;
						if (start < 0) {
							start = 0;
							stop = start + maxStartStopDuration;
						}
					}
				}
				else if (audioStartStop != null) {
					// Single-track case: the window ends at that track's stop, and the same clamp
					// keeps start at 0 or above while the window keeps its full length.
					stop = audioStartStop[1];
					start = stop - maxStartStopDuration;
					if (start < 0) {
						start = 0;
						stop = start + maxStartStopDuration;
					}
				}
				else if (videoStartStop != null) {
					stop = videoStartStop[1];
					start = stop - maxStartStopDuration;
					if (start < 0) {
						start = 0;
						stop = start + maxStartStopDuration;
					}
				}

				// Major version 2 or higher writes Max and Display sizes, an audio QualityLevel
				// with codec details and, when key info exists, a Protection element. Lower
				// versions write Subtype-based stream indexes, Width and Height, and a
				// WaveFormatEx audio level, and never write protection.
				if (this.smoothStreamingMediaMajorVersion >= 2) {
					smoothStreamingMedia = "<SmoothStreamingMedia MajorVersion=\"" + this.smoothStreamingMediaMajorVersion + "\" MinorVersion=\"" + this.smoothStreamingMediaMinorVersion + "\" " + "Duration=\"" + 0 + "\" LookAheadFragmentCount=\"" + (this.readAheadSize) + "\" IsLive=\"True\">\n";

					if (videoCount > 0) {
						synchronized (videoFragments.getLock()) {
							SmoothStreamingMediaInfoVideo vmi = videoFragments.getMediaInfoVideo();
							// Media info and the time list are read under the video store's lock,
							// the same lock getVideoBitrate uses. The brace placeholders in Url
							// and Bitrate are written into the manifest literally.
							streamIndexVideo = "<StreamIndex Type=\"video\" Chunks=\"0\" QualityLevels=\"1\" " + "MaxWidth=\"" + vmi.getVideoWidth() + "\" " + "MaxHeight=\"" + vmi.getVideoHeight() + "\" " + "DisplayWidth=\"" + vmi.getVideoWidth() + "\" " + "DisplayHeight=\"" + vmi.getVideoHeight() + "\" " + "Url=\"v_w{sessionid}_b{bitrate}_s{start time}.ismv\">\n";

							String videoCodecPrivateData = "";
							if (vmi.getVideoCodecPrivateData() != null)
								videoCodecPrivateData = " CodecPrivateData=\"" + BufferUtils.encodeHexString(vmi.getVideoCodecPrivateData()) + "\"";
							qualityLevelVideo = "<QualityLevel Index=\"0\" Bitrate=\"{videobitrate}\" FourCC=\"" + vmi.getVideoFourCC() + "\" " + "MaxWidth=\"" + vmi.getVideoWidth() + "\" " + "MaxHeight=\"" + vmi.getVideoHeight() + "\"" + videoCodecPrivateData + " />\n";

							// Writes one c element per fragment in the window: t is the start
							// timecode and d is the stop minus the start. For example, 20,000,000
							// to 40,000,000 gives d of 20000000.
							for (long[] fi : videoFragments.getTimeInfo(start, stop))
								samplesVideo.append("<c t=\"" + fi[0] + "\" d=\"" + (fi[1] - fi[0]) + "\"/>\n");
						}
					}

					if (audioCount > 0) {
						synchronized (audioFragments.getLock()) {
							SmoothStreamingMediaInfoAudio ami = this.audioFragments.getMediaInfoAudio();
							streamIndexAudio = "<StreamIndex Type=\"audio\" Index=\"0\" Chunks=\"0\" QualityLevels=\"1\" Url=\"a_w{sessionid}_b{bitrate}_s{start time}.ismv\">\n";

							String audioCodecPrivateData = "";
							if (ami.getAudioWaveFormatEx() != null)
								audioCodecPrivateData = " CodecPrivateData=\"" + BufferUtils.encodeHexString(ami.getAudioWaveFormatEx()) + "\"";

							String audioFourCC = ami.getAudioFourCC();
							qualityLevelAudio = "<QualityLevel Bitrate=\"{audiobitrate}\" FourCC=\"" + audioFourCC + "\" SamplingRate=\"" + ami.getAudioSamplingRate() + "\" Channels=\"" + ami.getAudioChannels() + "\" BitsPerSample=\"" + ami.getAudioBitsPerSample() + "\" PacketSize=\"" + ami.getAudioPacketSize() + "\" AudioTag=\"" + ami.getAudioTag() + "\"" + audioCodecPrivateData + " />\n";

							for (long[] fi : audioFragments.getTimeInfo(start, stop))
								samplesAudio.append("<c t=\"" + fi[0] + "\" d=\"" + (fi[1] - fi[0]) + "\"/>\n");
						}
					}

					if (dataTrackCount > 0)
						LiveStreamPacketizerSmoothStreamerUtils.formatDataTracks(dataSb, this.dataTracks);

					if (this.playReadyKeyInfo != null) {
						String protectionHeader = "";
						byte protectionHeaderData[] = this.playReadyKeyInfo.getProtectionHeaderBytes();
						// The protection header bytes are Base64-encoded on a single line. If the
						// key info has no header bytes, the element is still written, with empty
						// content.
						if (protectionHeaderData != null)
							protectionHeader = Base64.encodeBytes(protectionHeaderData, Base64.DONT_BREAK_LINES);

						protectionSb.append("<Protection>\n");
						protectionSb.append("<ProtectionHeader SystemID=\"9A04F079-9840-4286-AB92-E65BE0885F95\">" + protectionHeader + "</ProtectionHeader>" + "\n");
						protectionSb.append("</Protection>\n");
					}
				}
				else {
					smoothStreamingMedia = "<SmoothStreamingMedia MajorVersion=\"" + this.smoothStreamingMediaMajorVersion + "\" MinorVersion=\"" + this.smoothStreamingMediaMinorVersion + "\" " + "Duration=\"" + (0) + "\" LookAheadFragmentCount=\"" + (this.readAheadSize) + "\" IsLive=\"TRUE\">\n";

					if (videoCount > 0) {
						synchronized (videoFragments.getLock()) {
							SmoothStreamingMediaInfoVideo vmi = videoFragments.getMediaInfoVideo();
							streamIndexVideo = "<StreamIndex Type=\"video\" Subtype=\"" + vmi.getVideoFourCC() + "\" Chunks=\"0\" Url=\"v_w{sessionid}_b{bitrate}_s{start time}.ismv\">\n";

							String videoCodecPrivateData = "";
							if (vmi.getVideoCodecPrivateData() != null)
								videoCodecPrivateData = " CodecPrivateData=\"" + BufferUtils.encodeHexString(vmi.getVideoCodecPrivateData()) + "\"";

							qualityLevelVideo = "<QualityLevel Bitrate=\"{videobitrate}\" FourCC=\"" + vmi.getVideoFourCC() + "\" " + "Width=\"" + vmi.getVideoWidth() + "\" " + "Height=\"" + vmi.getVideoHeight() + "\"" + videoCodecPrivateData + " />\n";

							for (long[] fi : videoFragments.getTimeInfo(start, stop))
								samplesVideo.append("<c t=\"" + fi[0] + "\" d=\"" + (fi[1] - fi[0]) + "\"/>\n");
						}
					}

					if (audioCount > 0) {
						synchronized (audioFragments.getLock()) {
							SmoothStreamingMediaInfoAudio ami = this.audioFragments.getMediaInfoAudio();
							streamIndexAudio = "<StreamIndex Type=\"audio\" Subtype=\"WmaPro\" Chunks=\"0\" Url=\"a_w{sessionid}_b{bitrate}_s{start time}.ismv\">\n";

							qualityLevelAudio = "<QualityLevel Bitrate=\"{audiobitrate}\" WaveFormatEx=\"" + BufferUtils.encodeHexString(ami.getAudioWaveFormatEx()) + "\"/>\n";

							for (long[] fi : audioFragments.getTimeInfo(start, stop))
								samplesAudio.append("<c t=\"" + fi[0] + "\" d=\"" + (fi[1] - fi[0]) + "\"/>\n");
						}
					}

					if (dataTrackCount > 0)
						LiveStreamPacketizerSmoothStreamerUtils.formatDataTracks(dataSb, this.dataTracks);
				}

				// Only this block changes published state, so all getters observe the pieces of
				// one rebuild together.
				StringBuffer xmlISMCB = new StringBuffer();
				synchronized (this.ismcXMLLock) {
					xmlISMCB.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");

					xmlISMCB.append(smoothStreamingMedia);
					xmlSmoothStreamingMedia = smoothStreamingMedia;

					// Each piece is stored even when its track is absent. A missing track's pieces
					// are empty strings, and its flag reads false.
					xmlIsVideo = videoCount > 0;
					if (xmlIsVideo) {
						xmlISMCB.append(streamIndexVideo);
						xmlISMCB.append(qualityLevelVideo);
						xmlISMCB.append(samplesVideo);
						xmlISMCB.append("</StreamIndex>\n");
					}
					this.xmlStreamIndexVideo = streamIndexVideo;
					this.xmlQualityLevelVideo = qualityLevelVideo;
					this.xmlSamplesVideo = samplesVideo.toString();

					xmlIsAudio = audioCount > 0;
					if (xmlIsAudio) {
						xmlISMCB.append(streamIndexAudio);
						xmlISMCB.append(qualityLevelAudio);
						xmlISMCB.append(samplesAudio);
						xmlISMCB.append("</StreamIndex>\n");
					}
					this.xmlStreamIndexAudio = streamIndexAudio;
					this.xmlQualityLevelAudio = qualityLevelAudio;
					this.xmlSamplesAudio = samplesAudio.toString();

					xmlIsData = dataTrackCount > 0;
					if (xmlIsData)
						xmlISMCB.append(dataSb);
					xmlData = dataSb.toString();

					// Protection presence follows whether any protection text was built, which
					// only happens in the version 2 branch when key info exists.
					xmlIsProtection = protectionSb.length() > 0;
					if (xmlIsProtection)
						xmlISMCB.append(protectionSb);
					xmlProtection = protectionSb.toString();

					xmlISMCB.append("</SmoothStreamingMedia>\n");

					xmlISMC = xmlISMCB.toString();
				}
			}
		}
		catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class);
			logger.error("LiveStreamPacketizerSmoothStreaming.updateISMCXML: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 while the video store has no media info, read under the same lock used while
	 * building the manifest.
	 */
	public int getVideoBitrate() {
		int videoBitrate = 0;
		synchronized (videoFragments.getLock()) {
			SmoothStreamingMediaInfoVideo vmi = videoFragments.getMediaInfoVideo();
			if (vmi != null)
				videoBitrate = vmi.getVideoBitrate();
		}
		return videoBitrate;
	}

	/**
	 * Returns 0 while the audio store has no media info.
	 */
	public int getAudioBitrate() {
		int audioBitrate = 0;
		synchronized (audioFragments.getLock()) {
			SmoothStreamingMediaInfoAudio ami = audioFragments.getMediaInfoAudio();
			if (ami != null)
				audioBitrate = ami.getAudioBitrate();
		}
		return audioBitrate;
	}

	/**
	 * Looks up a stored audio fragment's assembled bytes, header then packets, by its start
	 * timecode.
	 */
	public RTPPacketFragmentList getAudioPacket(long timecode) {
		return audioFragments.getFragmentBytes(timecode);
	}

	public RTPPacketFragmentList getVideoPacket(long timecode) {
		return getVideoPacket(timecode, 0);
	}

	/**
	 * Video lookups may pass a key frame alignment tolerance; the one-argument form passes 0.
	 */
	public RTPPacketFragmentList getVideoPacket(long timecode, int keyFrameAlignmentTolerance) {
		return videoFragments.getFragmentBytes(timecode, keyFrameAlignmentTolerance);
	}

	/**
	 * Each getter reads under ismcXMLLock and so returns a value from one updateISMCXML pass.
	 * Several getters called in a row can still span two passes unless the caller holds
	 * getManifestLock().
	 */
	public String getXMLSmoothStreamingMedia() {
		synchronized (this.ismcXMLLock) {
			return this.xmlSmoothStreamingMedia;
		}
	}

	public boolean isXMLIsVideo() {
		synchronized (this.ismcXMLLock) {
			return this.xmlIsVideo;
		}
	}

	public String getXMLStreamIndexVideo() {
		synchronized (this.ismcXMLLock) {
			return this.xmlStreamIndexVideo;
		}
	}

	public String getXMLQualityLevelVideo() {
		synchronized (this.ismcXMLLock) {
			return this.xmlQualityLevelVideo;
		}
	}

	public String getXMLSamplesVideo() {
		synchronized (this.ismcXMLLock) {
			return this.xmlSamplesVideo;
		}
	}

	public boolean isXMLIsAudio() {
		synchronized (this.ismcXMLLock) {
			return this.xmlIsAudio;
		}
	}

	public boolean isXMLIsData() {
		synchronized (this.ismcXMLLock) {
			return this.xmlIsData;
		}
	}

	public boolean isXMLIsProtection() {
		synchronized (this.ismcXMLLock) {
			return this.xmlIsProtection;
		}
	}

	public String getXMLStreamIndexAudio() {
		synchronized (this.ismcXMLLock) {
			return this.xmlStreamIndexAudio;
		}
	}

	public String getXMLQualityLevelAudio() {
		synchronized (this.ismcXMLLock) {
			return this.xmlQualityLevelAudio;
		}
	}

	public String getXMLSamplesAudio() {
		synchronized (this.ismcXMLLock) {
			return this.xmlSamplesAudio;
		}
	}

	public String getXMLData() {
		synchronized (this.ismcXMLLock) {
			return this.xmlData;
		}
	}

	public String getXMLProtection() {
		synchronized (this.ismcXMLLock) {
			return this.xmlProtection;
		}
	}

	/**
	 * Whole manifest text; before the first rebuild with fragments, it is the empty-root
	 * placeholder.
	 */
	public String getXMLISMC() {
		synchronized (this.ismcXMLLock) {
			return this.xmlISMC;
		}
	}

	/**
	 * The longer of the two tracks' stored durations, converted to milliseconds; for example,
	 * 300,000,000 units gives 30000 ms.
	 */
	public long getPlaylistDuration() {
		return Math.max(this.videoFragments.getDuration(), this.audioFragments.getDuration()) / MILLISTOSILVERLIGHT;
	}

	/**
	 * Returns the shared data-track collection; its count decides whether data elements appear in
	 * the next manifest rebuild.
	 */
	public SmoothStreamingDataTracks getDataTracks() {
		return this.dataTracks;
	}

}
