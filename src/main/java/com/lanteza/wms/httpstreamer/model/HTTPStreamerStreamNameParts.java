package com.lanteza.wms.httpstreamer.model;

/**
 * The names of a requested stream: as requested, resolved (alias and extension prefix taken off), the name its
 * repeater pulls, and its extension (e.g. mp4, smil).
 */
public class HTTPStreamerStreamNameParts
{
	public String originalName = null;
	public String resolvedName = null;
	public String repeaterName = null;
	public String streamExt = null;
}
