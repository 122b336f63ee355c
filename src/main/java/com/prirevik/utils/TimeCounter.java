/*
 * Adds up elapsed nanoseconds and sample counts in counters that are looked up by name or by index
 * in static collections, and logs averages. Callers pair start with stop or pause: stop adds the
 * elapsed time and counts a sample, and tryDisplay logs once every average samples. Timing and
 * lookup are skipped unless the "TimeCounter" tag is loggable at DEBUG; in that case the getters
 * return null and start, stop and pause do nothing.
 */
package com.prirevik.utils;

import android.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A less intrusive way of profiling where you don't have to stop, check and set
 * up the timers on each time they're called.
 * <p>
 * The static methods only work if "TimeCounter" is loggable (debug level).
 */
public class TimeCounter {
	private static ArrayList<TimeCounter> indexedCounters = new ArrayList<TimeCounter>(10);
	private static HashMap<String, TimeCounter> namedCounters = new HashMap<String, TimeCounter>();
	String name;
	/**
	 * Nanosecond timestamp of the last start; it is -1 until the first start.
	 */
	private long startTime = -1;
	public long timeSum = 0;
	public int sample = 0;

	public static TimeCounter get(String name) {
		TimeCounter timer = null;
		if (Log.isLoggable("TimeCounter", Log.DEBUG)) {
			timer = namedCounters.get(name);
			if (timer == null) {
				timer = new TimeCounter();
				timer.name = name;
				namedCounters.put(name, timer);
			}
		}
		return timer;
	}

	public static TimeCounter get(int id) {
		TimeCounter timer = null;
		if (Log.isLoggable("TimeCounter", Log.DEBUG)) {
			int origSize = indexedCounters.size();
			// Missing indexes are filled in order up to id, so the last counter made in the loop
			// is the one at id; for example, id 3 on an empty list creates Timer 0 to Timer 3 and
			// returns Timer 3.
			if (id < origSize) {
				timer = indexedCounters.get(id);
			} else {
				for (int i = origSize; i <= id; ++i) {
					timer = new TimeCounter();
					timer.sample = 0;
					timer.timeSum = 0;
					timer.name = "Timer " + i;
					indexedCounters.add(timer);
				}
			}
		}
		return timer;
	}

	public static void start(TimeCounter tc) {
		if (Log.isLoggable("TimeCounter", Log.DEBUG)) {
			tc.startTime = System.nanoTime();
		}
	}
	
	public static void startIfSamples(TimeCounter tc, int samples) {
		if (Log.isLoggable("TimeCounter", Log.DEBUG) && tc.sample == samples) {
			tc.startTime = System.nanoTime();
		}
	}

	public static void stop(TimeCounter tc) {
		if (Log.isLoggable("TimeCounter", Log.DEBUG)) {
			tc.timeSum += System.nanoTime() - tc.startTime;
			++tc.sample;
		}
	}

	/**
	 * Adds the elapsed time without counting a sample, so a later start and stop continue the same
	 * sample.
	 */
	public static void pause(TimeCounter tc) {
		if (Log.isLoggable("TimeCounter", Log.DEBUG)) {
			tc.timeSum += System.nanoTime() - tc.startTime;
		}
	}

	public static TimeCounter getStart(int id) {
		TimeCounter res = get(id);
		start(res);
		return res;
	}

	public static void stopTryDisplay(TimeCounter tc, String string, int average, int iterations, boolean reset) {
		stop(tc);
		tryDisplay(tc, string, average, iterations, reset);
	}

	public static void stopTryDisplay(TimeCounter tc, String string, int average) {
		stop(tc);
		tryDisplay(tc, string, average, 1, false);
	}

	public static void tryDisplay(TimeCounter tc, String string, int average, int iterations, boolean reset) {
		// Logs only when sample is a multiple of average; the per-sample average is divided by
		// iterations to give the time per inner iteration.
		if (Log.isLoggable("TimeCounter", Log.DEBUG) && tc.sample % average == 0) {
			DecimalFormat myFormatter = new DecimalFormat("#.###");
			Log.d(tc.name, string + "\t"
					+ myFormatter.format(tc.avarage() / iterations) + " us/it,"
					+ "\t\t(total:"
					+ tc.timeSum / 1000000L
					+ " ms,\tsamples: " + tc.sample
					+ ",\titerations: " + (tc.sample * iterations) + ")");
			if (reset) {
				reset(tc);
			}
		}
	}

	public static void tryDisplay(TimeCounter tc, String string, int average, boolean reset) {
		tryDisplay(tc, string, average, 1, reset);
	}

	public static void reset(TimeCounter tc) {
		tc.timeSum = 0;
		tc.sample = 0;
		start(tc);
	}

	/**
	 * Returns the avarage you would get when stopping.
	 * 
	 * @return The avarage.
	 */
	public double avarage() {
		// Turns nanoseconds per sample into microseconds; for example, a timeSum of 5,000,000 over
		// 10 samples gives 500.0. With zero samples, the double division gives NaN or infinity
		// instead of throwing.
		return (double) timeSum / sample / 1000.0;
	}

	public static int getSamples(TimeCounter timer) {
		if (Log.isLoggable("TimeCounter", Log.DEBUG)) {
			return timer.sample;
		}
		// -1 signals that counting is switched off.
		return -1;
	}
}
