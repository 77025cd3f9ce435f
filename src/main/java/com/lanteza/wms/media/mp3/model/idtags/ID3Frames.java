package com.lanteza.wms.media.mp3.model.idtags;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

// ID3v2 frames to put at the start or end of HLS chunks (four character frame id + frame body)
public class ID3Frames
{
	protected List<String> frameIds = new ArrayList<String>();
	protected List<byte[]> frameBodies = new ArrayList<byte[]>();

	public boolean isEmpty()
	{
		return frameIds.isEmpty();
	}

	// size of the serialized tag (header and frames)
	public int getSize()
	{
		return isEmpty() ? 0 : serialize(true, true, 0).length;
	}

	// the frames as an ID3v2 tag: with the 10 byte tag header if includeHeader, as version 2.4 (sync safe frame
	// sizes) if version4 else 2.3, followed by padding zero bytes
	public byte[] serialize(boolean includeHeader, boolean version4, int padding)
	{
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (int i = 0; i < frameIds.size(); i++)
		{
			byte[] id = frameIds.get(i).getBytes();
			byte[] body = frameBodies.get(i);
			frames.write(id, 0, 4);
			byte[] size = new byte[4];
			writeSize(body.length, size, 0, version4);
			frames.write(size, 0, 4);
			frames.write(0);
			frames.write(0);
			frames.write(body, 0, body.length);
		}
		for (int i = 0; i < padding; i++)
			frames.write(0);
		byte[] frameBytes = frames.toByteArray();
		if (!includeHeader)
			return frameBytes;

		byte[] tag = new byte[10 + frameBytes.length];
		tag[0] = 'I';
		tag[1] = 'D';
		tag[2] = '3';
		tag[3] = (byte)(version4 ? 4 : 3);
		writeSize(frameBytes.length, tag, 6, true);
		System.arraycopy(frameBytes, 0, tag, 10, frameBytes.length);
		return tag;
	}

	private static void writeSize(int value, byte[] buf, int offset, boolean syncSafe)
	{
		int shift = syncSafe ? 7 : 8;
		int mask = syncSafe ? 0x7F : 0xFF;
		for (int i = 0; i < 4; i++)
			buf[offset + i] = (byte)((value >> (shift * (3 - i))) & mask);
	}
}
