/*
 * Callbacks for play, publish, unpublish, pause, seek and stop on a stream; each receives the
 * stream it concerns, and the publish callbacks also carry the record and append flags.
 */
package com.lanteza.wms.stream;

/**
 * Listener of a stream's actions (added with MediaStream.addClientListener).
 */
public interface IMediaStreamActionNotify
{
	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset);

	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);

	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);

	public void onPause(IMediaStream stream, boolean isPause, double location);

	public void onSeek(IMediaStream stream, double location);

	public void onStop(IMediaStream stream);
}
