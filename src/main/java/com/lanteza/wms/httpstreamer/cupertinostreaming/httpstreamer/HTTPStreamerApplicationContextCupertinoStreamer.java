/*
 * Holds one application's streaming settings and a registry of VOD action listeners. `init` runs
 * the base setup, then overwrites each setting field from the application properties, falling back
 * to the field's current value. It then derives `calculatePlaylistBitrates` from the two
 * calculated-bitrate flags. Listeners are added and removed under a lock on the listener set. Each
 * `notifyVODListener*` method copies that set and calls one callback on every copied listener,
 * logging failures and carrying on.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase {
	private boolean autoCreateMultibitratePlaylist = false;
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	/**
	 * The initializer gives true because both `useCalculated*` defaults are true. `init`
	 * recomputes the value after reading the properties, since initializers run before any
	 * property is read.
	 */
	private boolean calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
	private boolean calculateCodecs = false;
	private boolean calculateResolution = false;
	private int defaultVideoBitrate = 250000;
	private int defaultAudioBitrate = 64000;
	private int maxCalculatedAudioBitrate = 0;
	private int maxCalculatedVideoBitrate = 0;
	/**
	 * Kept as a plain int whose default is 110, and overridable through the
	 * `cupertinoBitrateAdjustmentFactor` property in `init`.
	 */
	private int bitrateAdjustmentFactor = 110;
	private String playlistHostOverride = null;
	
	/**
	 * A `HashSet`, so registering the same listener twice keeps one entry, and iteration order is
	 * not defined. Every access synchronizes on this set itself.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem streamerItem)
	{
		// The base `init` runs first, and only then are this instance's properties read through
		// `getProperties()`.
		super.init(appInstance, streamerItem);
	
		WMSProperties props = this.getProperties();
		defaultVideoBitrate = props.getPropertyInt("cupertinoDefaultVideoBitrate", defaultVideoBitrate);
		// Property keys are matched exactly as spelled here, including this key and the audio one
		// two lines below. A configuration using a differently spelled key leaves the initializer
		// value in place.
		maxCalculatedVideoBitrate = props.getPropertyInt("cupertinoMaxCalulatedVideoBitrate", maxCalculatedVideoBitrate);
		defaultAudioBitrate = props.getPropertyInt("cupertinoDefaultAudioBitrate", defaultAudioBitrate);
		maxCalculatedAudioBitrate = props.getPropertyInt("cupertinoMaxCalulatedAudioBitrate", maxCalculatedAudioBitrate);
		bitrateAdjustmentFactor = props.getPropertyInt("cupertinoBitrateAdjustmentFactor", bitrateAdjustmentFactor);
		autoCreateMultibitratePlaylist = props.getPropertyBoolean("cupertinoAutoCreateMultibitratePlaylist", autoCreateMultibitratePlaylist);
		useCalculatedVideoBitrate = props.getPropertyBoolean("cupertinoUseCalculatedVideoBitrate", useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean("cupertinoUseCalculatedAudioBitrate", useCalculatedAudioBitrate);
		calculateCodecs = props.getPropertyBoolean("cupertinoCalculateCodecs", calculateCodecs);
		calculateResolution = props.getPropertyBoolean("cupertinoCalculateResolution", calculateResolution);
		playlistHostOverride = props.getPropertyStr("cupertinoPlaylistHostOverride", playlistHostOverride);

		// Recomputed here because the reads above may have changed either flag. For example, if
		// both properties are set to false the result is false; if either is true, or absent
		// (keeping its default true), it is true.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
	}
	
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized(vodActionListeners)
		{
			// Adding a listener that is already present leaves the set unchanged.
			vodActionListeners.add(listener);
		}
	}

	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized(vodActionListeners)
		{
			// Returns true only when the listener was registered; false otherwise, including for a
			// second removal of the same listener.
			return vodActionListeners.remove(listener);
		}
	}

	/**
	 * Takes a snapshot so callbacks run without holding the lock. Listeners can then be added or
	 * removed, even from inside a callback, without disturbing an iteration in progress. An empty
	 * set yields null rather than an empty list, so every caller checks for null.
	 */
	private List<IHTTPStreamerCupertinoVODActionNotify> getVODListeners()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> list = null;
		synchronized(vodActionListeners)
		{
			if (vodActionListeners.size() > 0)
				list = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
		}
		return list;
	}

	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String baseFilePath, String indexFilePath, String chunkFilePath) 
	{
		List<IHTTPStreamerCupertinoVODActionNotify> list = getVODListeners();
		if (list != null)
		{
			// Listeners are called in the snapshot's `HashSet` order, so no listener can rely on
			// running before another.
			for(IHTTPStreamerCupertinoVODActionNotify listener : list)
			{
				try
				{
					// Each call sits in its own try block, so an `Exception` from one listener is
					// logged and the remaining listeners still run. Throwables that are not
					// Exceptions are not caught and end the loop.
					listener.onCreate(index, appContext, httpSession, baseFilePath, indexFilePath, chunkFilePath);
				}
				catch(Exception e)
				{
					// Only the exception's `toString()` is logged, with the method name as a
					// prefix; the stack trace is not recorded.
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error("HTTPStreamerApplicationContextCupertinoStreamer.notifyVODListenerOnCreate: "+e.toString());
				}
			}
		}
	}

	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String baseFilePath, String indexFilePath, String chunkFilePath) 
	{
		List<IHTTPStreamerCupertinoVODActionNotify> list = getVODListeners();
		if (list != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : list)
			{
				try
				{
					// Same fan-out as the create notification, with the same six arguments passed
					// through unchanged to `onInit`.
					listener.onInit(index, appContext, httpSession, baseFilePath, indexFilePath, chunkFilePath);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error("HTTPStreamerApplicationContextCupertinoStreamer.notifyVODListenerOnInit: "+e.toString());
				}
			}
		}
	}

	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String baseFilePath, String indexFilePath, String chunkFilePath) 
	{
		List<IHTTPStreamerCupertinoVODActionNotify> list = getVODListeners();
		if (list != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : list)
			{
				try
				{
					// Arguments go to `onOpen` exactly as received; nothing here checks them for
					// null.
					listener.onOpen(index, appContext, httpSession, baseFilePath, indexFilePath, chunkFilePath);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error("HTTPStreamerApplicationContextCupertinoStreamer.notifyVODListenerOnOpen: "+e.toString());
				}
			}
		}
	}

	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String baseFilePath, String indexFilePath, String chunkFilePath) 
	{
		List<IHTTPStreamerCupertinoVODActionNotify> list = getVODListeners();
		if (list != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : list)
			{
				try
				{
					// Same arguments and the same per-listener error handling, delivered to
					// `onIndex`.
					listener.onIndex(index, appContext, httpSession, baseFilePath, indexFilePath, chunkFilePath);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error("HTTPStreamerApplicationContextCupertinoStreamer.notifyVODListenerOnIndex: "+e.toString());
				}
			}
		}
	}

	/**
	 * Chunk-level notification: it passes the index item, the chunk and the metadata flag instead
	 * of the session and file paths.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean includeID3v2Metadata) 
	{
		List<IHTTPStreamerCupertinoVODActionNotify> list = getVODListeners();
		if (list != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : list)
			{
				try
				{
					listener.onFillChunkStart(index, indexItem, chunk, includeID3v2Metadata);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error("HTTPStreamerApplicationContextCupertinoStreamer.notifyVODListenerOnFillChunkStart: "+e.toString());
				}
			}
		}
	}

	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean includeID3v2Metadata) 
	{
		List<IHTTPStreamerCupertinoVODActionNotify> list = getVODListeners();
		if (list != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : list)
			{
				try
				{
					// Pairs with the start notification above, and takes the same four arguments
					// as it does.
					listener.onFillChunkEnd(index, indexItem, chunk, includeID3v2Metadata);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error("HTTPStreamerApplicationContextCupertinoStreamer.notifyVODListenerOnFillChunkEnd: "+e.toString());
				}
			}
		}
	}

	/**
	 * Only the index is passed, and listeners are called through the same snapshot and logging
	 * pattern.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex index) 
	{
		List<IHTTPStreamerCupertinoVODActionNotify> list = getVODListeners();
		if (list != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : list)
			{
				try
				{
					listener.onDestroy(index);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error("HTTPStreamerApplicationContextCupertinoStreamer.notifyVODListenerOnDestroy: "+e.toString());
				}
			}
		}
	}

	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	/**
	 * Does not update `calculatePlaylistBitrates`; after changing either use flag at runtime, call
	 * `setCalculatePlaylistBitrates` to keep the three consistent.
	 */
	public void setUseCalculatedVideoBitrate(boolean useCalculatedBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	public void setUseCalculatedAudioBitrate(boolean useCalculatedBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedBitrate;
	}
	
	/**
	 * Returns the value derived in `init` or the last value set. Because the setters are
	 * independent, it can disagree with the two use flags.
	 */
	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	/**
	 * Overrides the derived value directly; a later `init` would recompute it from the properties.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	/**
	 * Defaults to 250000 unless `cupertinoDefaultVideoBitrate` is set.
	 */
	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	/**
	 * Defaults to 64000 unless `cupertinoDefaultAudioBitrate` is set.
	 */
	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	/**
	 * Starts at 0 and is read in `init` from `cupertinoMaxCalulatedAudioBitrate`.
	 */
	public int getMaxCalculatedAudioBitrate()
	{
		return maxCalculatedAudioBitrate;
	}

	public void setMaxCalculatedAudioBitrate(int maxAudioBitrate)
	{
		this.maxCalculatedAudioBitrate = maxAudioBitrate;
	}

	/**
	 * Starts at 0 and is read in `init` from `cupertinoMaxCalulatedVideoBitrate`.
	 */
	public int getMaxCalculatedVideoBitrate()
	{
		return maxCalculatedVideoBitrate;
	}

	public void setMaxCalculatedVideoBitrate(int maxCalculatedVideoBitrate)
	{
		this.maxCalculatedVideoBitrate = maxCalculatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	/**
	 * Null unless `cupertinoPlaylistHostOverride` is configured or the setter is called, so
	 * callers must handle null.
	 */
	public String getPlaylistHostOverride()
	{
		return playlistHostOverride;
	}

	public void setPlaylistHostOverride(String playlistHostOverride)
	{
		this.playlistHostOverride = playlistHostOverride;
	}

	/**
	 * False by default; set from `cupertinoCalculateCodecs` in `init`.
	 */
	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	/**
	 * False by default; set from `cupertinoCalculateResolution` in `init`.
	 */
	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}
 }
