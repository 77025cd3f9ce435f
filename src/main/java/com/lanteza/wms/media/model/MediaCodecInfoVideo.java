/*
 * Holds the video codec parameters width, height, profile and level on top of the fields kept by
 * MediaCodecInfoBase, and copies, compares and converts them to and from a byte array. serialize
 * and deserialize let the base class handle its part first and then write or read the four ints in
 * one fixed order, 4 bytes each. Both methods and getSerializeSize must change together if a field
 * is added, or a reader will take the wrong bytes.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.BufferUtils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase {
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;

	public MediaCodecInfoVideo() {
		// Sets the type field inherited from the base class, so every instance is tagged 9 before
		// any setter runs.
		type = 9;
	}

	/**
	 * The base part is copied by the superclass first, then the four video fields as plain int
	 * values.
	 */
	public void deepCopy(MediaCodecInfoVideo mediaCodecInfoVideo) {
		super.deepCopy(mediaCodecInfoVideo);
		videoWidth = mediaCodecInfoVideo.videoWidth;
		videoHeight = mediaCodecInfoVideo.videoHeight;
		videoProfile = mediaCodecInfoVideo.videoProfile;
		videoLevel = mediaCodecInfoVideo.videoLevel;
	}

	/**
	 * This overloads rather than overrides Object.equals, so it is chosen only when the argument's
	 * static type is MediaCodecInfoVideo; base fields are compared first.
	 */
	public boolean equals(MediaCodecInfoVideo mediaCodecInfoVideo) {
		if (!super.equals(mediaCodecInfoVideo))
			return false;
		if (videoWidth != mediaCodecInfoVideo.videoWidth)
			return false;
		if (videoHeight != mediaCodecInfoVideo.videoHeight)
			return false;
		if (videoProfile != mediaCodecInfoVideo.videoProfile)
			return false;
		if (videoLevel != mediaCodecInfoVideo.videoLevel)
			return false;
		return true;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile() {
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile) {
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel() {
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel) {
		this.videoLevel = videoLevel;
	}
	
	@Override
	public int getSerializeSize() {
		// Example: if the base reports 12 bytes, this returns 12 + 16 = 28.
		return super.getSerializeSize() + 4 + 4 + 4 + 4; // videoWidth, videoHeight, videoProfile, videoLevel
	}
	
	@Override
	public int serialize(byte[] bytes, int offset) {
		offset = super.serialize(bytes, offset);
		BufferUtils.intToByteArray(videoWidth, bytes, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(videoHeight, bytes, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(videoProfile, bytes, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(videoLevel, bytes, offset, 4);
		offset += 4;
		return offset;
	}

	@Override
	public int deserialize(byte[] bytes, int offset, int size) {
		// Reads in the same order serialize wrote, and returns the offset 16 bytes past where the
		// base part ended.
		offset = super.deserialize(bytes, offset, size);
		videoWidth = BufferUtils.byteArrayToInt(bytes, offset, 4);
		offset += 4;
		videoHeight = BufferUtils.byteArrayToInt(bytes, offset, 4);
		offset += 4;
		videoProfile = BufferUtils.byteArrayToInt(bytes, offset, 4);
		offset += 4;
		videoLevel = BufferUtils.byteArrayToInt(bytes, offset, 4);
		offset += 4;
		return offset;
	}

}
