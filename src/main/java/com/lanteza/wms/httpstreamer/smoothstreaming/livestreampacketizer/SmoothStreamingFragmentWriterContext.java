package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

// state while a fragment is written: the start locations of the boxes still open
public class SmoothStreamingFragmentWriterContext
{
	protected List<Integer> startLocs = new ArrayList<Integer>();

	public void pushStartLoc(int startLoc)
	{
		startLocs.add(startLoc);
	}

	public int popStartLoc()
	{
		return startLocs.remove(startLocs.size() - 1);
	}
}
