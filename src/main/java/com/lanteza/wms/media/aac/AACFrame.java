package com.lanteza.wms.media.aac;

// what an AAC AudioSpecificConfig says about the frames of a stream
public class AACFrame
{
	protected int profileObjectType = 0;
	protected int sampleRate = 0;
	protected int channels = 0;
	protected int sampleCount = 1024;

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public void setSampleCount(int sampleCount)
	{
		this.sampleCount = sampleCount;
	}

	public String toString()
	{
		return "{AACFrame: codec:AAC, profile:" + AACUtils.profileObjectTypeToString(profileObjectType) + ", channels:" + channels + ", frequency:" + sampleRate + ", samplesPerFrame:" + sampleCount + "}";
	}
}
