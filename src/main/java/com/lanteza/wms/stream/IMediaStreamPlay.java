/*
 * Declares the naming, buffering and life-cycle calls of a stream's player. In MediaStreamPlay,
 * startPlay may lock a media caster's repeater streams and close releases that lock; shutdown just
 * calls close, and length and size report zero.
 */
package com.lanteza.wms.stream;

/**
 * The player behind a played stream: what it plays and how.
 */
public interface IMediaStreamPlay
{
	public void setName(String name, String alternateName, String ext, String queryString, double start, double length, int transition);

	public void switchName(String name, String alternateName, String ext, String queryString, double start, double length, int transition);

	public void stopName(String name, String alternateName, String ext, String queryString, double start, double length, int transition);

	public void setBufferTime(int bufferTime);

	public void startPlay();

	public void interruptPlay();

	public void reset(boolean flag);

	public void close();

	public void shutdown();

	public double length();

	public long size();

	public void initLiveStreamRepeating(String sourceId, String sourceType);

	public void updateLoggingValues();
}
