/*
 * Turns each detected event into a 30-value feature vector and a classifier grade. For every event
 * it takes a fixed audio window around the event centre: 65536 samples for events under 1.49 s and
 * 131072 otherwise. It runs the FFT and reduces the magnitude spectrum to band energy shares, a
 * peak flag and three strongest distinct frequencies, and adds time-domain attack and level. It
 * then copies the energy ratios and corr set by Event.findEvents. Sample and spectrum buffers are
 * allocated once per call and reused across events.
 */
package com.sollavia.sleep.snore.dsp;

import com.sollavia.logging.LogSink;
import com.sollavia.logging.LogSource;

import java.util.ArrayList;

public class FeatureGenerator {
	private static final int LOG_INFO = 1;
	private final LogSource mLog;
	/**
	 * Column indices into features: COL_FFT_1 starts ten 50 Hz bands at 0 to 9, and COL_FFT_2
	 * starts eight 500 Hz bands at 10 to 17, so COL_fq0_500 shares index 10 and COL_fq0_50
	 * defaults to 0.
	 */
	public static int COL_fq50_100 = 1; 
	public static int COL_fq100_150 = 2; 
	public static int COL_fq150_200 = 3;
	public static int COL_fq200_250 = 4; 
	public static int COL_fq250_300 = 5;
	public static int COL_fq300_350 = 6;
	public static int COL_fq350_400 = 7; 
	public static int COL_fq400_450 = 8;
	public static int COL_fq450_500 = 9;
	public static int COL_fq0_500 = 10; 
	public static int COL_FFT_2 = 10; 
	public static int COL_fq500_1000 = 11; 
	public static int COL_fq1000_1500 = 12;
	public static int COL_fq1500_2000 = 13; 
	public static int COL_fq2000_2500 = 14;
	public static int COL_fq2500_3000 = 15; 
	public static int COL_fq3500_4000 = 16;
	public static int COL_fq4500_5000 = 17; 
	public static int COL_autocorr = 18; 
	public static int COL_FFT_1 = 0;
	public static int COL_fq0_50;
	public static int COL_attack = 19;
	public static int COL_decibel = 20;
	public static int COL_duracao = 21;
	public static int COL_pico_freq = 22;
	public static int COL_h1 = 23;
	public static int COL_h2 = 24;
	public static int COL_h3 = 25;
	public static int COL_harmonicas = 26;
	public static int COL_Energia_ant = 27;
	public static int COL_Energia_pos = 28;
	public static int COL_Instante = 29;
		
	public FeatureGenerator(LogSink logSink) {
		mLog = new LogSource(logSink, "FeatureGenerator");
	}

	/**
	 * extracao de caracteristicas
	 */
	public void generateFeatures(short[] syllable,  ArrayList<Event> eventItems, double offsetAudioBlock) {
		
		mLog.write(LOG_INFO,"Inside event classification"); 
		
		boolean forward = true;
		// 65536 samples is about 1.49 s at 44100 Hz, matching the 1.49 s duration split, and the
		// longer buffer covers about 2.97 s; both are powers of two, as FFT.calcula requires.
		int nummostras = 65536;
		int nummostras2 = 65536 * 2;
		int distBlock = 8; //bandas de 500 Hz
		int fineBands = 10; //bandas de 50 Hz
		short imag[] = new short[nummostras];
		short imag2[] = new short[nummostras2];
		short[] xR = new short[nummostras];
		short[] xR2 = new short[nummostras2];
				
		// FFT.calcula fills only the first n/2 interleaved pairs, so each magnitude array holds
		// n/2 bins spanning 0 to 22050 Hz.
		double[] fft = new double[nummostras / 2];
		double[] fft2 = new double[nummostras2/ 2];

		
		// calculating FFT and harmonics
		for (Event eventItem : eventItems) {		
			
			
			
			eventItem.features = new float[30];
			// These are the sample indices of start and end shifted by 0.25 s; the window is
			// centred on their midpoint, and arraycopy throws if it reaches past either end of the
			// block.
			int nnI = (int) Math.floor(SnoreConsts.SAMPLE_RATE_HZ * (eventItem.eventStart + 0.25));
			int nnF = (int) Math.ceil(SnoreConsts.SAMPLE_RATE_HZ * (eventItem.eventEnd + 0.25));

			
			double[] transformedResults = null;
			
			if(eventItem.eventEnd - eventItem.eventStart < 1.49){
				
				double centro = (nnI + nnF) / 2.0;
				
				System.arraycopy(syllable,(int) (centro - nummostras / 2.0), xR, 0, nummostras);
		
				transformedResults = FFT.calcula(xR, imag, forward);
				
				for(int i = 0; i < fft.length; ++i){
					// Bin i of the short spectrum sits at 22050·i/32768 Hz, about 0.67 Hz per bin.
					fft[i] = Math.sqrt(transformedResults[2 * i] * transformedResults[2 * i] + transformedResults[2 * i + 1] * transformedResults[2 * i + 1]);
				}
			}
			else{
				System.out.println(((nnF + nnI)/2-nummostras));
				
				System.arraycopy(syllable, (nnF + nnI)/2-nummostras, xR2, 0, nummostras2);
			
				transformedResults = FFT.calcula(xR2, imag2, forward);
				
				for(int i = 0; i < fft2.length; ++i){
					fft2[i] = Math.sqrt(transformedResults[2 * i] * transformedResults[2 * i] + transformedResults[2 * i + 1] * transformedResults[2 * i + 1]);
				}
			}
		
			float fftSum = 0;
			
			mLog.write(LOG_INFO, "Features");
				
			if(eventItem.eventEnd - eventItem.eventStart < 1.49){
				
				// The normalizer is the sum of bins up to 4000 Hz, 32768·4000/22050 = 5944 bins,
				// and every band share below divides by it.
				for (int i = 0; i < fft.length * 4000 / 22050; i++) {
					fftSum += (float) fft[i];
				}
								
				for(int i = 0; i < distBlock; i++){
					if(i == 0)
						for(int j = 0; j < fineBands; j++){
							// Band edges are 50·32768·j/22050, so band 0 is bins 0 to 73 (edge
							// 74), and the ten bands together cover 0 to 500 Hz.
							int jI = (50 * fft.length * j / 22050);
							int jF = (50 * fft.length * (j + 1) / 22050);
							float aux = 0;
							for(int k = jI; k < jF; ++k) aux += (float) fft[k]; 
							eventItem.features[COL_FFT_1+j] = aux / fftSum;
						}
					// The eight 500 Hz bands cover 0 to 4000 Hz, with the first ending at bin
					// 500·32768/22050 = 743.
					int iI = (500 * fft.length * i / 22050); 
					int iF = (500 * fft.length * (i + 1) / 22050);
					float aux = 0;
					for(int k = iI; k < iF; aux += (float) fft[k], ++k); 
					eventItem.features[COL_FFT_2+i] = aux / fftSum;
				}
			}
			else{
				
				// Sums bins up to 4000 Hz of the long spectrum, 11888 of its 65536 bins.
				for (int i = 0; i < fft2.length * 4000 / 22050; i++) {
					fftSum += (float) fft2[i];
				}
				
				for(int i = 0; i < distBlock; i++){
					if(i == 0)
						for(int j = 0; j < fineBands; j++){
							int jI = (50 * fft2.length * j / 22050);
							int jF = (50 * fft2.length * (j + 1) / 22050);
							float aux = 0;
							for(int k = jI; k < jF; ++k) aux += (float) fft2[k]; 
							eventItem.features[COL_FFT_1+j] = aux / fftSum;
						}
					int iI = (500 * fft2.length * i / 22050); 
					int iF = (500 * fft2.length * (i + 1) / 22050);
					float aux = 0;
					for(int k = iI; k < iF; aux += (float) fft2[k], ++k); 
					eventItem.features[COL_FFT_2+i] = aux / fftSum;
				}
			}
			
			// atribuicao da autocorrelacao (Event.corr) ao vetor de features
			eventItem.features[COL_autocorr] = (float)eventItem.corr;
			
			
			//Determining instant of maximum value in the window as the time of attack
			int peakIndex = 0;
			short peakSample = xR[0];
			
			if(eventItem.eventEnd - eventItem.eventStart < 1.49){
				for (int i = 1; i < xR.length; i++) {
					if (peakSample < xR[i]) {
						peakSample = xR[i];
						peakIndex = i;
					}
				}
								
				// Attack is the position of the largest sample as a fraction of the window, from 0
				// at the start to under 1 at the end; ties keep the first index.
				double attack = (double)peakIndex / xR.length;
				eventItem.features[COL_attack] = (float)attack;
				
				mLog.write(LOG_INFO, "attack");
				
				// The largest sample is converted to dBFS and stored positive: 16384 gives
				// 20·log10(0.5) ≈ −6.02, stored as 6.02, and 0 gives −Infinity, stored as
				// Infinity.
				double dB = 20 * Math.log10(getMaxShort(xR) / 32768.0);
				eventItem.features[COL_decibel] = (float)Math.abs(dB);				
			}
			
			else{
				peakSample = xR2[0];
				for (int i = 1; i < xR2.length; i++) {
					if (peakSample < xR2[i]) {
						peakSample = xR2[i];
						peakIndex = i;
					}
				}
								
				double attack = (double)peakIndex / xR2.length;
				eventItem.features[COL_attack] = (float)attack;
				
				mLog.write(LOG_INFO, "attack");
				
				double dB = 20 * Math.log10(getMaxShort(xR2) / 32768.0);
				eventItem.features[COL_decibel] = (float)Math.abs(dB);
			}
						
			// Duracao
			eventItem.features[COL_duracao] = (float)(eventItem.eventEnd - eventItem.eventStart);
			
			mLog.write(LOG_INFO, "duracao");
			
			// Ha pico de freq ou nao
			float threshold = 1000.0f;
			
			// The flag is 1 when any bin except DC reaches magnitude 1000 after the 1/sqrt(n)
			// scaling in FFT.calcula.
			if(eventItem.eventEnd - eventItem.eventStart < 1.49){
				
				if(getMaxExcludingDC(fft) < threshold)
					eventItem.features[COL_pico_freq] = 0;				
				else
					eventItem.features[COL_pico_freq] = 1;
			}
			else{
				if(getMaxExcludingDC(fft2) < threshold)
					eventItem.features[COL_pico_freq] = 0;				
				else
					eventItem.features[COL_pico_freq] = 1;
			}
			
			mLog.write(LOG_INFO, "pico freq");
			
			// determinando as 3 primeiras harmonicas
			double[] harmonicas = new double[3];
			int maxI = 0;
			int count = 0;
			int frequencyHz;
			boolean nearAccepted = false;
			double maxMag;
			
			// Each pass takes the largest bin scanned from index 2, zeroes it so the next pass
			// finds another, and converts it with integer maths; for example, bin 7430 of 32768
			// gives 22050·7430/32768 = 4999 Hz. A frequency within 50 Hz of one already kept is
			// not counted, and the spectrum is refilled for the next event.
			if(eventItem.eventEnd - eventItem.eventStart < 1.49){
				maxMag = fft[1];
				while(count < 3){	
					for (int i = 2; i < fft.length; ++i) {
						if (maxMag < fft[i]) {
							maxMag = fft[i];
							maxI = i;
						}
					}
					fft[maxI] = 0;
					frequencyHz = 22050 * maxI / fft.length;
					// the frequency is kept as the next fallback index
					maxI = frequencyHz;
					nearAccepted = false;
					for(int i = 0; i < count; ++i) if(Math.abs(harmonicas[i] - frequencyHz) < 50) nearAccepted = true;
					if(!nearAccepted){
						harmonicas[count] = frequencyHz;
						count++;
					}
					maxMag = 0;
				}
			}
			
			else{
				maxMag = fft2[1];
				while(count < 3){	
					for (int i = 2; i < fft2.length; ++i) {
						if (maxMag < fft2[i]) {
							maxMag = fft2[i];
							maxI = i;
						}
					}
					fft2[maxI] = 0;
					frequencyHz = 22050 * maxI / fft2.length;
					// the frequency is kept as the next fallback index
					maxI = frequencyHz;
					nearAccepted = false;
					for(int i = 0; i < count; ++i) if(Math.abs(harmonicas[i] - frequencyHz) < 50) nearAccepted = true;
					if(!nearAccepted){
						harmonicas[count] = frequencyHz;
						count++;
					}
					maxMag = 0;
				}
			}
			
			// This exchange sort puts the three frequencies in ascending order, so h1 ≤ h2 ≤ h3.
			for(int i = 0; i < 3; ++i)
				for(int j = i + 1; j < 3; ++j)
					if(harmonicas[i] > harmonicas[j]){
						double aux = harmonicas[i];
						harmonicas[i] = harmonicas[j];
						harmonicas[j] = aux;
					}
			
			mLog.write(LOG_INFO, "harmonicas");
			
			eventItem.features[COL_h1] = (float)harmonicas[0];
			eventItem.features[COL_h2] = (float)harmonicas[1];
			eventItem.features[COL_h3] = (float)harmonicas[2];
			eventItem.features[COL_harmonicas] = isHarmonics(harmonicas);
			eventItem.features[COL_Energia_ant] = (float)eventItem.energyAnt;
			eventItem.features[COL_Energia_pos] = (float)eventItem.energyPos;
			// The event centre in seconds is offset by offsetAudioBlock.
			eventItem.features[COL_Instante] = (float)(offsetAudioBlock + ((eventItem.eventStart + eventItem.eventEnd) / 2.0));
			
			// classify reads the finished vector, so it must run after every column is set.
			eventItem.intlNNGrade = ClassificationFunction.classify(eventItem.features);
						

		}
	}
	
	/**
	 * Requires a non-empty array.
	 */
	public static short getMaxShort(short[] vec){
		short maxVal = vec[0];
		for (int i = 1; i < vec.length; i++) {
			if (maxVal < vec[i]) {
				maxVal = vec[i];
			}
		}
		return maxVal;
	}
	
	/**
	 * Scans from index 1, skipping the DC bin, and needs at least two entries.
	 */
	public static double getMaxExcludingDC(double[] vec){
		double maxVal = vec[1];
		for (int i = 2; i < vec.length; i++) {
			if (maxVal < vec[i]) {
				maxVal = vec[i];
			}
		}
		return maxVal;
	}
	
	/**
	 * The result is 1 when h2/h1 and h3/h2 both fall strictly between 1.65 and 2.35: 100, 200, 400
	 * Hz gives ratios 2 and 2, so 1, while 100, 200, 300 Hz gives 2 and 1.5, so 0.
	 */
	public static int isHarmonics(double[] harmonicas){
		int isHarm = 0;
		if (harmonicas[1] / harmonicas[0] > 1.65 && harmonicas[1] / harmonicas[0] < 2.35
				&& harmonicas[2] / harmonicas[1] > 1.65 && harmonicas[2] / harmonicas[1] < 2.35){
			isHarm = 1;
		}
		return isHarm;
	}
}
