package com.lanteza.wms.httpstreamer.smoothstreaming.file;

// a video fragment of an indexed file: starts at a key frame
public class SmoothStreamerIndexVideoFrag extends SmoothStreamerIndexBaseFrag
{
	public SmoothStreamerIndexVideoFrag(long timecode, long sample)
	{
		super(timecode, sample);
	}
}
