/*
 * Runs one 80 s block through the pipeline: Energy fills its reused per-window array, Threshold
 * picks a cut-off from it, Event finds and filters events, and FeatureGenerator fills each event's
 * features and grade. The block must hold at least 3,528,000 samples (80 s at 44100 Hz).
 */
package com.sollavia.sleep.snore.dsp;

import com.sollavia.logging.EchoLogSink;
import com.sollavia.logging.LogSink;
import com.sollavia.logging.LogSource;

import java.util.ArrayList;

public class SnoreProcessor {

	public static final int LOG_INFO = 1;

	private final LogSource mLog;		

	private final Energy mEnergy;
	private final FeatureGenerator mFeatureGenerator;

	public SnoreProcessor(LogSink logSinkOfUI) {

		this.mEnergy = new Energy();

		mLog = new LogSource(logSinkOfUI, "SnoreProcessor");		
		mFeatureGenerator = new FeatureGenerator(EchoLogSink.newInstance(mLog));		
	}	

	public ArrayList<Event> processAudioBlock(short[] audioBlock, float offsetAudioBlock) {		

		mEnergy.calc(audioBlock);
		
		float threshold = Threshold.calcula(mEnergy.energia);

		ArrayList<Event> events = Event.findEvents(mEnergy.energia, threshold, EchoLogSink.newInstance(mLog));

		mFeatureGenerator.generateFeatures(audioBlock, events, offsetAudioBlock);		

		return events;		
	}
}
