/*
 * Stands in for javazoom.jl.decoder.buffered.MP3HeaderData of the product's modified JLayer (MP3 decoder
 * library), which is not served anywhere. Holds the fields of one decoded MPEG audio frame header.
 */
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	// 0 = MPEG 2 LSF, 1 = MPEG 1, 2 = MPEG 2.5
	public int h_version = 0;
	// 1, 2 or 3
	public int h_layer = 0;
	public int h_protection_bit = 0;
	public int h_bitrate_index = 0;
	// index into the sample rate table of the version (0..2)
	public int h_sample_frequency = 0;
	public int h_padding_bit = 0;
	// 0 = stereo, 1 = joint stereo, 2 = dual channel, 3 = single channel
	public int h_mode = 0;
	public int h_mode_extension = 0;
}
