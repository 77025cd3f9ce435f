package com.lanteza.wms.httpstreamer.smoothstreaming.file;

// an audio fragment of an indexed file
public class SmoothStreamerIndexAudioFrag extends SmoothStreamerIndexBaseFrag
{
	public SmoothStreamerIndexAudioFrag(long timecode, long sample)
	{
		super(timecode, sample);
	}
}
