/*
 * Finds candidate events in the per-window log-energy curve of one block and scores how periodic
 * each one is. findEvents rejects flat blocks and blocks whose threshold does not exceed the mean
 * energy, then marks runs of windows at or above the threshold. It keeps runs of 0.2 to 3 s and
 * merges runs less than 1 s apart. It drops events whose mean energy is below 1.1 times both the
 * energy just before and just after them. It then sets corr from the autocorrelation of a window
 * of energies around each event, and FeatureGenerator later reads the fields it fills.
 */
package com.sollavia.sleep.snore.dsp;

import com.sollavia.logging.LogSink;
import com.sollavia.logging.LogSource;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Usada para detectar os eventos. ... Não mexer
 * 
 */

public class Event {
	private static final int LOG_INFO = 1;

	/** Grau de confiança na classificação */
	public double intlNNGrade;
	
	/** Tempo inicial do evento */
	public double eventStart;
	
	/** Tempo final do evento	*/ 
	public double eventEnd; 

	/** Correlação	 */  
	public double corr;

	/** Energia anterior ao evento	 */  
	public double energyAnt;  

	/** Energia posterior ao evento	 */  
	public double energyPos;	

	/** Features para classificação	 */  
	public float[] features;	

	/**
	 * Local maximum of the autocorrelation: xValue is its lag in energy windows, yValue its
	 * normalized height.
	 */
	private static class Peak {
		public int xValue;
		public double yValue;

		public Peak(int xValue, double yValue) {
			super();
			this.xValue = xValue;
			this.yValue = yValue;
		}

	}

	/**
	 * Returns strict local maxima above 0.1 in ascending lag order; the first and last entries can
	 * never qualify because each test needs both neighbours.
	 */
	public static ArrayList<Peak> findPeaksInCrossCorrelation(double[] vet) {

		ArrayList<Peak> peaks = new ArrayList<Peak>();

		int vetLenVar = 1;
		int vetLen = vet.length - vetLenVar;
		double upperThreshold = 0.1;

		for (int i = 1; i < vetLen; i++) {
			if (vet[i] > vet[i - 1] && vet[i] > vet[i + vetLenVar] && vet[i] > upperThreshold) {				
				peaks.add(new Peak(i, vet[i]));
			}
		}

		return peaks;
	}	

	/**
	 * Times assume one index per 0.125 s over an 80 s block, the layout Energy produces (639
	 * values).
	 */
	public static ArrayList<Event> findEvents(float[] energia, float threshold, LogSink logSink) {		

		LogSource log = new LogSource(logSink, "Event");

		log.write(LOG_INFO, "Inside find events");

		ArrayList<Event> events = new ArrayList<Event>();
		float medSum = 0;
		float maxEnergyValue = 0;
		float minEnergyValue = 0;

		for (int i = 0; i < energia.length; i++) {
			medSum += energia[i]; 
		}
		float media = medSum / energia.length;

		if (threshold <= media){
		
			log.write(LOG_INFO, "threshold <= media");
			return events;
		}

		minEnergyValue = energia[0];
		maxEnergyValue = energia[0];

		for (float currentValue : energia) {
			if (currentValue < minEnergyValue) {
				minEnergyValue = currentValue;
			} 
			if (currentValue > maxEnergyValue) {
				maxEnergyValue = currentValue;
			}
		}

		// Values are log10 of mean power, so a range under 1 means less than a tenfold spread, and
		// the block yields no events.
		if (maxEnergyValue - minEnergyValue < 1) {
			log.write(LOG_INFO, "maxEnergyValue - minEnergyValue < 1");
			return events;
		}			

		float[] threshedArray = Arrays.copyOf(energia, energia.length);

		for (int i = 0; i < threshedArray.length; i++) {
			if (threshedArray[i] < threshold) {
				threshedArray[i] = 0;
			}
		}

		double time = 0;
		Event eventItem = null;
		for (int i = 0; i < threshedArray.length - 1; i++) {
			// Index 80 is 10 s, so starts are taken between 10 and 70 s and ends between 10 and 73
			// s; a start with no matching end in range is never added, and a second rising edge
			// while an event is open keeps the earlier start.
			time = i * 0.125f;			

			if (threshedArray[i] == 0 && threshedArray[i + 1] != 0 && time >= 10 && time <= 70) {
				if(eventItem==null){
					eventItem = new Event();
					eventItem.eventStart = time;
				}				
			}

			if (threshedArray[i] != 0 && threshedArray[i + 1] == 0 && time >= 10 && time <= 73) {
				if(eventItem!=null){
					eventItem.eventEnd = time;
					events.add(eventItem);			
					eventItem = null;
				}
			}
		}		

		if (events.isEmpty()) {
			log.write(LOG_INFO, "eventStart or eventEnd empty");
			return events;

		} else if (events.size() >= 70) {
			// With 70 or more candidates the list is returned without the duration, merge or
			// energy filters and without corr.
			log.write(LOG_INFO, ">70");
			return events;

		}

		// evento maior que 3s não deve acontecer
		for (int i = 0; i < events.size();) {
			// Duration filtering runs before merging, so a merged event can end up longer than 3
			// s.
			double eventDuration = events.get(i).eventEnd - events.get(i).eventStart;			
			if (eventDuration > 3 || eventDuration < 0.2) {
				events.remove(i);
			} else {
				++i;
			}
		}

		// remove o considerar eventos muito próximos
		// dois eventos só serão considerados um se tiveram uma separação menor
		// que 1s
		for (int i = 0; i < events.size() - 1;) {
			// no caso abaixo os eventos serão considerados iguais
			if ((events.get(i + 1).eventStart - events.get(i).eventEnd) < 1) {
				// The merged event takes the later end and i is not advanced, so a chain of close
				// events collapses into one.
				events.get(i).eventEnd = events.get(i + 1).eventEnd;
				events.remove(i + 1);
			} else {
				i++;
			}
		}
		
		// calculate the average energy before, during and after the event.
		// after that defines if it is a valid event
		double samplePerSec = energia.length / 80.0;
		// samplePerSec is 639 / 80 = 7.9875 indices per second for the Energy layout.
		int beginAux;
		int endAux;
		double startTime;
		double endTime;
		double sumEnergy;
		int count;
		for (int i = 0; i < events.size();) {
			
			startTime = events.get(i).eventStart;
			endTime = events.get(i).eventEnd;
			
			// calculate the mean energy in the previous window			
			sumEnergy = 0;
			count = 0;
			
			// The before window spans 2 s to 0.5 s ahead of the start; for a start of 20 s it
			// covers indices ceil(143.775) = 144 up to floor(155.76) = 155 exclusive, 11 values.
			beginAux = (int) Math.ceil((startTime - 2) * samplePerSec);
			endAux = (int) Math.floor((startTime - 0.5) * samplePerSec);
			for (int j = beginAux; j < endAux; j++) {
				sumEnergy += energia[j];
				count++;
			}

			double energyAnt = sumEnergy / count;
			
			// calculate the mean energy of the event			
			count = 0;
			sumEnergy = 0;
			beginAux = (int) Math.ceil((startTime) * samplePerSec);
			endAux = (int) Math.floor((endTime) * samplePerSec);

			for (int j = beginAux; j < endAux; j++) {
				sumEnergy += energia[j];
				count++;
			}

			if (sumEnergy != 0) {
				sumEnergy = sumEnergy / count;				
			}

			double mean = sumEnergy;
			
			// calculate the mean energy in the after window
			count = 0;
			sumEnergy = 0;

			beginAux = (int) Math.ceil((endTime + 0.5) * samplePerSec);
			endAux = (int) Math.floor((endTime + 2) * samplePerSec);
			
			for (int j = beginAux; j < endAux; j++) {
				sumEnergy += energia[j];
				count++;
			}

			double energyPos = sumEnergy / count;
			
			// The stored ratios are the before and after means over the event mean; they stay 0
			// when the event mean is 0.
			if (mean != 0) {
				events.get(i).energyAnt = energyAnt / mean;
				events.get(i).energyPos = energyPos / mean;
			}

			// An event is kept only if its mean reaches 1.1 times the before or the after mean; i
			// advances only when the event is kept, because remove shifts the list.
			if (mean < energyAnt * 1.10 && mean < energyPos * 1.10) {
				events.remove(i);
			} else {				
				i++;
			}
		}

		// c) fecha o evento na 'janela' em torno do centro
		int sizeJanelaHalf;
		boolean doIncludeAux;
		int windowOffsetStart;
		int windowOffsetEnd;
		int startSample = 0;
		int endSample = 0;
		double autoCorrelationSum;
		
		ArrayList<Float> ftr = new ArrayList<Float>();
		
		for (int i = 0; i < events.size(); i++) {
			double centerEvent = (events.get(i).eventStart + events.get(i).eventEnd) / 2;
			// The half-width starts at 10 s and shrinks by 1 s until the window fits in energia;
			// for a centre of 40 s, start = (int)(639·30/80)+1 = 240 and end = (int)(639·50/80)−1
			// = 398, so ftr holds indices 240 to 397, 158 values.
			sizeJanelaHalf = 10;
			doIncludeAux = true;
			while (doIncludeAux == true) {
				startSample = (int) (energia.length * (centerEvent - sizeJanelaHalf) / SnoreConsts.AUDIO_BLOCK_LENGTH_SECS) + 1;
				endSample = (int) (energia.length * (centerEvent + sizeJanelaHalf) / SnoreConsts.AUDIO_BLOCK_LENGTH_SECS) - 1;
				
				if (startSample >= 0 && endSample < energia.length) {
					doIncludeAux = false;
				}
				sizeJanelaHalf--;
			}
			
			//calculate the cross correlation of the event
			ftr.clear();			
			
			windowOffsetStart = startSample;
			windowOffsetEnd = endSample;
			
			for (int j = windowOffsetStart; j < windowOffsetEnd; j++) {				
				ftr.add(energia[j]);
			}
			
			// Both variance sums in calcula are equal, so R[0] is 1.
			double[] correlationVector = CrossCorrelation.calcula(ftr);


			ArrayList<Peak> peaks = findPeaksInCrossCorrelation(correlationVector);

			// Integer division makes the test 21·x < length, so peaks at lags below 1/21 of the
			// vector are dropped, lags up to 7 for 158 values; because lags ascend, removal from
			// the front stops at the first larger peak.
			for (int j = 0; j < peaks.size() && 21 * peaks.get(j).xValue / correlationVector.length < 1; ) {
				peaks.remove(j);
			}
			
			try {

				// calculate the deviation
				double vetInclination = (1 - (peaks.get(0).yValue)) / (0 - (peaks.get(0).xValue - 1));

				// vetLine runs from 1 at lag 0 to the peak's height at lag x−1; corr is the mean
				// squared gap between it and R over lags 0 to x−1, times the peak height, and an
				// empty peak list makes get(0) throw into the catch.
				double[] vetLine = new double[peaks.get(0).xValue];

				for (int k = 0; k < vetLine.length; k++) {
					vetLine[k] = vetInclination * k + 1;

				}
				
				autoCorrelationSum = 0;
				
				for (int j = 0; j < peaks.get(0).xValue; j++) {		
					double sample = (vetLine[j] - correlationVector[j]);
					autoCorrelationSum += Math.pow(sample, 2);
				}				

				autoCorrelationSum =  autoCorrelationSum / peaks.get(0).xValue;

				autoCorrelationSum = autoCorrelationSum * peaks.get(0).yValue;

				events.get(i).corr = autoCorrelationSum;

			} catch (Exception e) {
				// no usable peak: corr keeps its previous value
			}
		}		
		return events;

	}
}
