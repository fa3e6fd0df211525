// Stand-in for the trained snore classifier (its weights are not in the project): a logistic function of a few features.
package com.sollavia.sleep.snore.dsp;

public class ClassificationFunction {

	/**
	 * Grade in [0,1] that the event is a snore, from the 30 features laid out in
	 * FeatureGenerator: a low-pitched (share of 0-500 Hz), harmonic (periodic), 0.3-3 s sound
	 * louder than what precedes and follows it grades high.
	 */
	public static double classify(float[] features) {
		double lowBand = finite(features[FeatureGenerator.COL_FFT_2]);
		double harmonic = finite(features[FeatureGenerator.COL_harmonicas]);
		double duration = finite(features[FeatureGenerator.COL_duracao]);
		// Energy around the event relative to the event; 0 means silence around it.
		double around = (finite(features[FeatureGenerator.COL_Energia_ant]) + finite(features[FeatureGenerator.COL_Energia_pos])) / 2;
		double contrast = 1 - Math.min(1, around);
		double z = -4 + 4 * lowBand + 1.5 * harmonic + 2 * contrast + (duration >= 0.3 && duration <= 3 ? 1 : -1);
		return 1 / (1 + Math.exp(-z));
	}

	private static double finite(float value) {
		return Float.isNaN(value) || Float.isInfinite(value) ? 0 : value;
	}
}
