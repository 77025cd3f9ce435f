/*
 * Parses the last path segment of a fragment request into session id, bitrate, start timecode,
 * chunk id and audio/video type; any field the segment does not name keeps its default.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

public class SmoothStreamerFragmentId
{
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	// 8 = audio, 9 = video
	private int fragmentType = 9;
	
	/**
	 * Keeps the text after the last '/', cuts it at the last '.', splits it on '_' and dispatches
	 * each part on its first letter. For example, "/x/a_w12_c5_b800.m4s" gives type 8, session
	 * "12", chunk 5, bitrate 800 and start 0. It returns null when there is no '/' or no '.' after
	 * it.
	 */
	public static SmoothStreamerFragmentId parseURL(String url)
	{
		SmoothStreamerFragmentId fragmentId = null;
		int pos = url.lastIndexOf("/");
		if (pos >= 0)
		{
			url = url.substring(pos+1);
			pos = url.lastIndexOf(".");
			if (pos >= 0)
			{
				url = url.substring(0, pos);
				fragmentId = new SmoothStreamerFragmentId();
				
				String strParts[] = url.split("_");
				for(int i=0; i<strParts.length; i++)
				{
					String strPart = strParts[i].trim();
					if (strPart.length() > 0)
					{
						// A part whose number fails to parse is skipped and leaves its default. A
						// repeated letter overwrites the earlier value, and unknown letters are
						// ignored.
						try
						{
							if (strPart.startsWith("a"))
							{
								fragmentId.fragmentType = 8;
							}
							else if (strPart.startsWith("v"))
							{
								fragmentId.fragmentType = 9;
							}
							else if (strPart.startsWith("w"))
							{
								fragmentId.sessionId = strPart.substring(1);
							}
							else if (strPart.startsWith("c"))
							{
								fragmentId.chunkId = Long.parseLong(strPart.substring(1));
							}
							else if (strPart.startsWith("b"))
							{
								fragmentId.bitrate = Integer.parseInt(strPart.substring(1));
							}
							else if (strPart.startsWith("s"))
							{
								fragmentId.startTimecode = Long.parseLong(strPart.substring(1));
							}
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
		
		
		return fragmentId;
	}
	
	
	public String getSessionId()
	{
		return sessionId;
	}


	public int getBitrate()
	{
		return bitrate;
	}

	
	public long getStartTimecode()
	{
		return startTimecode;
	}


	public long getChunkId()
	{
		return chunkId;
	}


	public int getFragmentType()
	{
		return fragmentType;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{SmoothStreamerFragmentId ");
		sb.append("sessionId: "+sessionId+",");
		sb.append("bitrate: "+bitrate+",");
		sb.append("startTimecode: "+startTimecode+",");
		sb.append("chunkId: "+chunkId+",");
		sb.append("fragmentType: "+fragmentType+"");
		sb.append("}");
		return sb.toString();
	}
	
}
