/*
 * Audio codec info of a track. It adds channels, sample rate, samples per frame and object type to
 * the base fields. deepCopy, equals and the binary form each call the base first, then handle
 * these four ints in one fixed order.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.BufferUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioChannels = 0;
	protected int audioSampleFrequency = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;

	public MediaCodecInfoAudio()
	{
		// Marks the track as audio; deserialize replaces it with whatever type the bytes hold.
		type = 8;
	}

	/**
	 * Copies the base fields, with the codec config cloned, before the four audio fields.
	 */
	public void deepCopy(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		super.deepCopy(mediaCodecInfoAudio);
		audioChannels = mediaCodecInfoAudio.audioChannels;
		audioSampleFrequency = mediaCodecInfoAudio.audioSampleFrequency;
		audioSamplesPerFrame = mediaCodecInfoAudio.audioSamplesPerFrame;
		audioObjectType = mediaCodecInfoAudio.audioObjectType;
	}

	/**
	 * Equal only when the base fields, codec config bytes included, and all four audio fields
	 * match; a null argument gives false through the base check.
	 */
	public boolean equals(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		if (!super.equals(mediaCodecInfoAudio))
			return false;
		if (audioChannels != mediaCodecInfoAudio.audioChannels)
			return false;
		if (audioSampleFrequency != mediaCodecInfoAudio.audioSampleFrequency)
			return false;
		if (audioSamplesPerFrame != mediaCodecInfoAudio.audioSamplesPerFrame)
			return false;
		if (audioObjectType != mediaCodecInfoAudio.audioObjectType)
			return false;
		return true;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	/**
	 * The base size plus four 4-byte ints; serialize writes exactly this many bytes.
	 */
	public int getSerializeSize()
	{
		return super.getSerializeSize() + 4 + 4 + 4 + 4;
	}

	/**
	 * Writes the base record and then the audio ints at offset and returns the offset past them;
	 * bytes must hold getSerializeSize() bytes from offset.
	 */
	public int serialize(byte[] bytes, int offset)
	{
		offset = super.serialize(bytes, offset);
		BufferUtils.intToByteArray(audioChannels, bytes, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioSampleFrequency, bytes, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, bytes, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioObjectType, bytes, offset, 4);
		offset += 4;
		return offset;
	}

	/**
	 * Reads in the order serialize wrote and returns the offset after the record, so records can
	 * be read one after another.
	 */
	public int deserialize(byte[] bytes, int offset, int size)
	{
		offset = super.deserialize(bytes, offset, size);
		audioChannels = BufferUtils.byteArrayToInt(bytes, offset, 4);
		offset += 4;
		audioSampleFrequency = BufferUtils.byteArrayToInt(bytes, offset, 4);
		offset += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(bytes, offset, 4);
		offset += 4;
		audioObjectType = BufferUtils.byteArrayToInt(bytes, offset, 4);
		offset += 4;
		return offset;
	}
}
