package com.sollavia.sleep.snore.dsp;

public class Energy {
	private static final int WINDOW_LENGTH_FRAMES = (int) (SnoreConsts.WINDOW_LENGTH_SECS * SnoreConsts.SAMPLE_RATE_HZ);
	public final float[] energia;

	/**
	 * Constructor. Allocates one energy value per overlapping window of the audio block.
	 */

	public Energy(){
		// (80 - 0.25) / 0.125 + 1 = 639 windows, one every half window (0.125 s).
		int blocks = (int)(((SnoreConsts.AUDIO_BLOCK_LENGTH_SECS - SnoreConsts.WINDOW_LENGTH_SECS) / (SnoreConsts.WINDOW_LENGTH_SECS * 0.5)) + 1);
		energia = new float[blocks];
	}


	public void calc(short[] syllable){		
		// calculate the energy of the windows

		for (int i = 0; i < energia.length; i++) {
			// Window i starts at sample (int)(5512.5 * i). The last one, i = 638, starts at
			// 3516975 and ends at 3528000. So syllable must hold at least 80 s * 44100 = 3528000
			// samples.
			int spos = (int) (SnoreConsts.WINDOW_LENGTH_SECS * SnoreConsts.OVERLAPPING * i
					* SnoreConsts.SAMPLE_RATE_HZ);
			float energy = 0;
			for (int y = 0; y < WINDOW_LENGTH_FRAMES; y++) {
				energy += syllable[spos + y] * syllable[spos + y];
			}

			energy = energy / WINDOW_LENGTH_FRAMES;

			// Truncating to int and adding 1 keeps the log at 0 or above. A silent window gives 0.
			energia[i] = (float) Math.log10(((int) energy) + 1);
		}
	}
}
