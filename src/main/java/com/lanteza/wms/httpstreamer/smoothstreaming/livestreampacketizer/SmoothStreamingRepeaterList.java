package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// the repeater items of one track (8 = audio, 9 = video) in the order they happened, numbered by sequence,
// kept for the repeater players that read them from a given sequence on
public class SmoothStreamingRepeaterList
{
	protected Object lock = null;
	protected int type = 0;
	protected long nextSequence = 0;
	protected List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder repeaterItem)
	{
		synchronized(lock)
		{
			repeaterItem.setSequence(nextSequence++);
			items.add(repeaterItem);
		}
	}

	// sequence of the last item added, -1 if none
	public long getRepeaterLastSequence()
	{
		synchronized(lock)
		{
			return nextSequence - 1;
		}
	}

	// the items with a sequence >= baseSeq (all of them for baseSeq < 0)
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> outItems, long baseSeq)
	{
		synchronized(lock)
		{
			for (SmoothStreamingRepeaterHolder item : items)
			{
				if (item.getSequence() >= baseSeq)
					outItems.add(item);
			}
		}
	}

	// drops the items of the oldest fragments that start more than targetDuration (ms) before lastStartTimecode
	// (100 ns units), keeping at least minFragmentCount fragments
	public void trim(int minFragmentCount, int targetDuration, long lastStartTimecode)
	{
		synchronized(lock)
		{
			if (lastStartTimecode < 0)
				return;

			long minStartTime = lastStartTimecode - (targetDuration * 10000L);
			while (items.size() > 0)
			{
				Set<Long> fragmentIds = new HashSet<Long>();
				for (SmoothStreamingRepeaterHolder item : items)
					fragmentIds.add(item.getFragmentId());
				if (fragmentIds.size() <= minFragmentCount)
					break;

				SmoothStreamingRepeaterHolder first = items.get(0);
				if (first.getStartTime() >= minStartTime)
					break;

				long fragmentId = first.getFragmentId();
				for (int i = items.size() - 1; i >= 0; i--)
				{
					if (items.get(i).getFragmentId() == fragmentId)
						items.remove(i);
				}
			}
		}
	}
}
