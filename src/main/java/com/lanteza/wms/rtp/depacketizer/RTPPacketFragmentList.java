package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The pieces of one media frame (or fragment) in order, with its start time and duration.
 */
public class RTPPacketFragmentList
{
	protected List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	protected int size = 0;
	protected long startTime = 0;
	protected long duration = 0;

	public void addPacketFragment(RTPPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void addPacketFragments(RTPPacketFragmentList list)
	{
		for (RTPPacketFragment fragment : list.getFragments())
			addPacketFragment(fragment);
	}

	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}

	/**
	 * @return the number of bytes in all fragments
	 */
	public int size()
	{
		return size;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
}
