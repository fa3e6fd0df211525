package com.sollavia.sleep.snore.dsp;

public class FFT {
	
	/**
	 * Needed FFT method
	 * 
	 * @param xR real input samples.
	 * @param xI imaginary input samples.
	 * @param forward if true then calculate the FFT with a negative exponent,
					      otherwise with a positive one.
	 * @return interleaved real and imaginary parts of the first n/2 bins, scaled by 1/sqrt(n),
	 * or null if the number of elements is not a power of 2
	 */

	public static double[] calcula(short[] xR, short[] xI, boolean forward) {
	    int n = xR.length;
	    // Lengths that are not powers of two fail the integer check and return null. xI must be at
	    // least as long as xR.
	    double ld = Math.log(n)/Math.log(2.0);

	    if ( ((int)ld) - ld != 0) {
	        System.out.println("The number of elements is not a power of 2.");
	        return null;
	    }
	    
	    int nu = (int) ld; //number of bits, 2^nu = n

	    int n2 = n / 2;
	    
	    int nu1 = nu - 1;
	    
	    double[] tR = new double[n]; //real storage variable		   
	    double[] tI = new double[n]; //imaginary storage variable

	    double p = 2 * Math.PI;	    

	    if (forward) { p = -p; }

	    //copying input values:
	    for (int i = 0; i < n; i++) {
	    	tR[i] = xR[i];
		tI[i] = xI[i];
	    }

	    // First phase (calculating W's):
	    for (int k = 1; k <= nu; k++) {
	        // These in-place butterflies leave the bins in bit-reversed order. The second phase
	        // puts them back in natural order.
	        for (int i = 0; i < n; ) {
	            for (int j = 1; j <= n2; j++) {
			int i1 = bitreverseReference(i >> nu1, nu); // i1 = index[i >> nu1]
		        double arg = p * i1/n;
		        double c = Math.cos(arg); //real value for W (e^x = cos(x) + j*sin(x) )
		        double s = Math.sin(arg); //imaginary value for W (e^x = cos(x) + j*sin(x) )
		        int i2 = i + n2;
		        double aR =  c * tR[i2] + s * tI[i2]; //calculating real value for Y
		        double aI =  c * tI[i2] - s * tR[i2]; //calculating imaginary value for Y
		        tR[i2] = tR[i] - aR; //calculating real value for output X
		        tI[i2] = tI[i] - aI; //calculating imaginary value for output X
		        tR[i] += aR; //calculating real value for output X
		        tI[i] += aI; //calculating imaginary value for output X
			i++;
	            }

	            i += n2;

	        }	
	        
		nu1--;
	        n2 = n2 / 2;
	    }

	    // Second phase (shifting values):
	    for (int i = 0; i < n; i++) {
	        int i1 = bitreverseReference(i, nu);

		// Swapping only when i1 > i exchanges each pair once. Swapping on both indices would undo
		// the exchange.
		if (i1 > i) {
			double aux;
	            aux    = tR[i];
	            tR[i]  = tR[i1]; 
	            tR[i1] = aux;

	            aux    = tI[i];
	            tI[i]  = tI[i1];
	            tI[i1] = aux;
	        }
	    }

	    double[] tf = new double[tR.length];	    	    
	    // Magnitudes are scaled by 1/sqrt(n). For 65536 samples the factor is 1/256.
	    double a = 1 / Math.sqrt(tR.length);

	    // Only the first n/2 bins are kept, interleaved as re, im in tf[0..n-1].
	    for(int i=0; i<(tf.length>>1); ++i) {
	    	tf[i<<1] = tR[i]*a;
	    	tf[(i<<1)+1] = tI[i]*a;
	    }

	    return tf;
	}

	/**
	 * Reverses the lowest nu bits of j. For example, nu = 3 and j = 1 (001) gives 4 (100).
	 */
	private static int bitreverseReference(int j, int nu) {
		int j2;
		int j1 = j;
		int k = 0;
		for (int i = 1; i <= nu; i++) {
			j2 = j1 / 2;
			k = k + k + j1 - j2*2;
			j1 = j2;
		}
		return k;
	}
}
