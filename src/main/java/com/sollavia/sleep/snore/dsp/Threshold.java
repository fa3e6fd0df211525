package com.sollavia.sleep.snore.dsp;

public class Threshold {
	
	private static final int bins = 100;
	
	/**
	 * Otsu's method over 100 equal bins spanning the energy range. energia must be non-empty.
	 */
	public static float calcula(float[] energia){ //Otsu's algorithm for threshold
		
		//Find min and max energy values for categorization
		int maxI = 0;
		float maxVal = energia[0];
		float minVal = energia[0];
		
		for(float value: energia){
			
			if(value < minVal)
				minVal = value;
			
			if(value > maxVal)
				maxVal = value;
		}
				
		//Categorize in bins
		float step = (maxVal - minVal) / bins;
		int[] histogram = new int[bins];
		float[] bin = new float[bins];
		float[] sig = new float[bins];
		float aux = 0;
		
		// A value equal to maxVal, or left over by float rounding of the summed steps, lands in
		// the last bin.
		for(int i = 0; i < energia.length; ++i){
			aux = minVal + step;
			for(int j = 0; j < bins; j++){
				if(energia[i] < aux || j == bins - 1){
					histogram[j]++;
					break;
				}
				else{
					aux += step;
				}
			}
		}
		
		//Generating middle points of bins
		for(int i = 0; i < bins; bin[i] = (step * i + minVal + (step * (i + 1) + minVal)) / 2, ++i);						
		
		float avg0 = 0, avg1 = 0;
		float cnt0 = 0, cnt1 = 0;
		float tCnt = 0;
		float sum = 0;
		float weight0, weight1;		
		
		for(int i = 0; i < histogram.length; ++i)
			tCnt += histogram[i];
		
		//Calculating variances for bins
		for(int i = 0; i < bins; ++i){
			cnt0 = 0;
			cnt1 = 0;
			for(int j = 0; j < i; ++j) cnt0 += histogram[j]; 
			for(int j = i; j < histogram.length; ++j) cnt1 += histogram[j];
			
			weight0 = cnt0 / tCnt;
			weight1 = cnt1 / tCnt;
			
			sum = 0;
			for(int j = 0; j < i; ++j) sum += bin[j] * histogram[j];
			
			avg0 = 0;
			if(cnt0 != 0) avg0 = sum / cnt0;
			
			sum = 0;
			for(int j = i; j < histogram.length; ++j) sum += bin[j] * histogram[j];
			
			avg1 = sum / cnt1;					
			
			sig[i] = weight0 * weight1 * (avg0 - avg1) * (avg0 - avg1);
		}
		
		maxVal = sig[0];
		
		//Determines threshold
		for(int i = 1; i < sig.length; ++i)
			if(sig[i] > maxVal){
				// Strict > keeps the lowest index among equal maxima.
				maxI = i;
				maxVal = sig[i];	
			}
		
		// The threshold is the midpoint of the first bin of the upper class.
		float threshold = bin[maxI];
		
		return threshold;
	}
}
