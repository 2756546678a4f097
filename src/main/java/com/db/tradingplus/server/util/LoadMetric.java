package com.db.tradingplus.server.util;

public class LoadMetric extends SimpleMetric {
	private long firstMeasument;

	private long lastMeasument;

	public LoadMetric() {
	}

	/**
	 * Time-weighted metric: each value counts for as long as it stayed current.
	 */
	public void update(int value) {
		long time = System.currentTimeMillis();

		if (count != 0) {
			// The previous value is weighted by its duration; for example 5 held for 200 ms adds
			// 1000.
			total += current * (time - lastMeasument);
			lastMeasument = time;

			current = value;
			minimum = Math.min(minimum, value);
			maximum = Math.max(maximum, value);
		} else {
			reset();
			lastMeasument = time;
			firstMeasument = time;

			maximum = value;
			minimum = value;
			current = value;
		}

		count++;
	}

	public double getAverage() {
		// Divides by time since the first update up to now, the current value counting up to now;
		// called in the same millisecond as the first update it divides by zero.
		long time = System.currentTimeMillis();
		return (total + current * (time - lastMeasument)) / (time - firstMeasument);
	}
}
