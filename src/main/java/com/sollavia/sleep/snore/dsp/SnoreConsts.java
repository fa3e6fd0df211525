/*
 * Shared audio settings: 44.1 kHz 16-bit samples, 80 s blocks, 0.25 s energy windows at half
 * overlap, and a 2 s buffer.
 */
package com.sollavia.sleep.snore.dsp;

public class SnoreConsts {
	public static final int SAMPLE_RATE_HZ = 44100;
	public static final int AUDIO_BLOCK_LENGTH_SECS = 80;
	public static final double WINDOW_LENGTH_SECS = 0.25;
	public static final double OVERLAPPING = 0.5;
	public static final int FRAME_SIZE_BYTES = 2;
	
	public static final int REC_BUFFER_SIZE_SAMPLES = 88200;
}
