/*
 * Keeps one stream's fragments in a map sorted by start timecode, with every access guarded by a
 * single lock object that getLock also hands out. Millisecond settings are multiplied by 10000 to
 * compare with timecodes. New fragments come in through addFragment, and trim drops the oldest
 * while keeping a minimum count and a buffer window. Readers look up fragments by timecode or list
 * their start and stop times. On an empty map the accessors return 0, -1 or null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class SmoothStreamingFragments
{
	private SortedMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private Object lock = new Object();
	
	private int smoothBufferTargetDuration = 30000;		// 30 seconds
	private int smoothManifestTargetDuration = 20000;	// 20 seconds
	
	/**
	 * trim stops removing once the count is at or below this.
	 */
	private int smoothBufferMinFragmentCount = 3;		// how many fragment before we allow trim operations
	private int smoothManifestMinFragmentCount = 3;
	
	private int contentType = 0;
	
	public SmoothStreamingFragments(int contentType)
	{
		this.contentType = contentType;
	}

	public Object getLock()
	{
		return lock;
	}
	
	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	/**
	 * Runs from the oldest fragment's start to the newest one's stop.
	 */
	public long getDuration()
	{
		long duration = 0;

		synchronized(lock)
		{
			if (fragments.size() > 0)
				duration = fragments.get(fragments.lastKey()).getStopTimecode()-fragments.get(fragments.firstKey()).getStartTimecode();
		}

		return duration;
	}

	/**
	 * Taken from the oldest fragment, as is the video info below.
	 */
	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		SmoothStreamingMediaInfoAudio mediaInfo = null;

		synchronized(lock)
		{
			if (fragments.size() > 0)
				mediaInfo = fragments.get(fragments.firstKey()).getMediaInfoAudio();
		}

		return mediaInfo;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		SmoothStreamingMediaInfoVideo mediaInfo = null;

		synchronized(lock)
		{
			if (fragments.size() > 0)
				mediaInfo = fragments.get(fragments.firstKey()).getMediaInfoVideo();
		}

		return mediaInfo;
	}

	public long getLastStopTimecode()
	{
		long stopTimecode = -1;
		synchronized(lock)
		{
			if (fragments.size() > 0)
				stopTimecode = fragments.get(fragments.lastKey()).getStopTimecode();
		}

		return stopTimecode;
	}
	
	public long getLastStartTimecode()
	{
		long startTimecode = -1;
		synchronized(lock)
		{
			if (fragments.size() > 0)
				startTimecode = fragments.get(fragments.lastKey()).getStartTimecode();
		}
		
		return startTimecode;
	}


	public long[] getStartStopTimecodes()
	{
		long[] timecodes = null;
		synchronized(lock)
		{
			if (fragments.size() > 0)
			{
				timecodes = new long[2];
				timecodes[0] = fragments.get(fragments.firstKey()).getStartTimecode();
				timecodes[1] = fragments.get(fragments.lastKey()).getStopTimecode();
			}
		}
		
		return timecodes;
	}

	public void trim(long maxFragmentStartTime)
	{
		synchronized(lock)
		{
			if (fragments.size() <= 0)
				return;
			
			long lastFragmentStartTC = fragments.get(fragments.lastKey()).getStartTimecode();
			long minFragmentStartTime = lastFragmentStartTC;
			
			// Only a positive requested time earlier than the newest start moves the cutoff back,
			// and never by more than the buffer target.
			if (maxFragmentStartTime > 0 && maxFragmentStartTime < lastFragmentStartTC)
			{
				if ((lastFragmentStartTC-maxFragmentStartTime) > smoothBufferTargetDuration*10000L)
				{
					minFragmentStartTime = lastFragmentStartTC-smoothBufferTargetDuration*10000L;	
				}
				else
					minFragmentStartTime = maxFragmentStartTime;
			}
			
			// Removes the oldest fragment, then restores it and stops if the next one starts no
			// more than the buffer target before the cutoff. Example with the 30 s target
			// (300000000), cutoff 1000000000 and six starts every 200000000 from 0: 0, 200000000
			// and 400000000 go, and the loop ends at three fragments.
			while (fragments.size() > this.smoothBufferMinFragmentCount)
			{
				Long firstKey = fragments.firstKey();
				SmoothStreamingFragment firstFragment = fragments.remove(firstKey);
	
				long nextFragmentStartTC = fragments.get(fragments.firstKey()).getStartTimecode();
				if ((minFragmentStartTime-nextFragmentStartTC) <= smoothBufferTargetDuration*10000L)
				{
					fragments.put(firstKey, firstFragment);
					break;
				}
			}
		}
	}
	
	/**
	 * A fragment with the same start timecode replaces the earlier one.
	 */
	public void addFragment(long startTimecode, SmoothStreamingFragment streamingFragment)
	{
		synchronized(lock)
		{
			fragments.put(new Long(startTimecode), streamingFragment);
		}
	}

	public int size()
	{
		int size = 0;
		synchronized(lock)
		{
			size = fragments.size();
		}
		
		return size;
	}

		
	public RTPPacketFragmentList getFragmentBytes(long timecode)
	{
		return getFragmentBytes(timecode, 0);
	}
	
	/**
	 * Tries the exact start timecode first. With a positive tolerance it falls back to the closest
	 * start on either side, taking the earlier one on a tie, and accepts it only within
	 * toleranceMillis. Example: a request for 1000000 with neighbours 950000 and 1030000 picks
	 * 1030000, a 3 ms gap. The fragment list is read after the lock is released.
	 */
	public RTPPacketFragmentList getFragmentBytes(long timecode, int toleranceMillis)
	{
		RTPPacketFragmentList packets = null;
		SmoothStreamingFragment chunk = null;
		Long foundTimecode = null;
		
		synchronized(lock)
		{
			Long tcL = new Long(timecode);
			chunk = fragments.get(tcL);
			
			if (chunk==null)
			{
				if (toleranceMillis > 0)
				{
					// headMap holds keys strictly below the request and tailMap the rest; with the
					// exact key absent, the tail starts above it.
					SortedMap<Long, SmoothStreamingFragment> headChunks = fragments.headMap(tcL);
					SortedMap<Long, SmoothStreamingFragment> tailChunks = fragments.tailMap(tcL);
					if (headChunks.size() > 0 || tailChunks.size() > 0)
					{
						if (headChunks.size() <= 0)
							foundTimecode = tailChunks.firstKey();
						else if (tailChunks.size() <= 0)
							foundTimecode = headChunks.lastKey();
						else
						{
							Long foundTimecodeTail = tailChunks.firstKey();
							Long foundTimecodeHead = headChunks.lastKey();
							
							if (Math.abs(timecode-foundTimecodeTail.longValue()) < Math.abs(timecode-foundTimecodeHead.longValue()))
								foundTimecode = foundTimecodeTail;
							else
								foundTimecode = foundTimecodeHead;
						}
						
						if (foundTimecode != null)
						{
							// timecodes are in hundreds of nanoseconds, so divide the delta
							// by 10,000 to compare it against the tolerance
							
							long tcDelta = Math.abs(timecode-foundTimecode.longValue())/10000;
							
							if (tcDelta <= toleranceMillis)
								chunk = fragments.get(foundTimecode);
						}
					}
				}
			}
		}
		
		if (chunk != null)
			packets = chunk.getFragmentList();

		return packets;
	}
	
	/**
	 * Copies the fragments under the lock and filters the copy outside it. Leading fragments
	 * ending at or before minTimestamp and trailing ones starting at or after maxTimestamp are
	 * dropped, and a negative bound turns that side off. Each entry is {start, stop}.
	 */
	public List<long[]> getTimeInfo(long minTimestamp, long maxTimestamp)
	{
		List<long[]> timeInfo = new ArrayList<long[]>();
		List<SmoothStreamingFragment> fragments = new ArrayList<SmoothStreamingFragment>();
		synchronized (lock)
		{
			fragments.addAll(this.fragments.values());
		}
		
		int fragmentsSize = fragments.size();

		if (minTimestamp >= 0)
		{
			while (fragmentsSize > 0)
			{
				// Takes fragments off the front until one ends after minTimestamp, then puts that
				// one back.
				SmoothStreamingFragment fragment = fragments.remove(0); 
				fragmentsSize--;
				if (fragment.getStopTimecode() > minTimestamp)
				{
					fragments.add(0, fragment);
					fragmentsSize++;
					break;
				}
			}
		}
		
		if (maxTimestamp >= 0)
		{
			while (fragmentsSize > 0)
			{
				// Takes fragments off the end until one starts before maxTimestamp, then puts that
				// one back.
				SmoothStreamingFragment fragment = fragments.remove(fragmentsSize-1);
				fragmentsSize--;
				if (fragment.getStartTimecode() < maxTimestamp)
				{
					fragments.add(fragment);
					fragmentsSize++;
					break;
				}
			}
		}

		for (SmoothStreamingFragment fragment:fragments)
		{
			long[] startStop = new long[]{0,0};
			startStop[0] = fragment.getStartTimecode();
			startStop[1] = fragment.getStopTimecode();
			timeInfo.add(startStop);
		}

		return timeInfo;
	}
	

	public int getSmoothBufferTargetDuration()
	{
		return smoothBufferTargetDuration;
	}
	
	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}
	
	public int getSmoothBufferMinFragmentCount()
	{
		return smoothBufferMinFragmentCount;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public int getSmoothManifestTargetDuration()
	{
		return smoothManifestTargetDuration;
	}
	
	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}
	
	public int getSmoothManifestMinFragmentCount()
	{
		return smoothManifestMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}
	

}
