/*
 * Tracks the latest, lowest and highest of a series of int samples and their mean; every method
 * that reads or changes state is synchronized on the instance.
 */
package com.db.tradingplus.server.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SimpleMetric {
	protected int current;

	protected int minimum;

	protected int maximum;

	protected int count;

	protected double total;

	public SimpleMetric() {
	}
	
	public SimpleMetric(SimpleMetric instance) {
		current = instance.current;
		minimum = instance.minimum;
		maximum = instance.maximum;
		count = instance.count;
		total = instance.total;
	}

	public synchronized void reset() {
		count = 0;
		total = 0;
	}

	public synchronized void update(int value) {
		if (count != 0) {
			// The outgoing value is added when replaced; getAverage adds the current one.
			total += current;
			current = value;
			minimum = Math.min(minimum, value);
			maximum = Math.max(maximum, value);
		} else {
			// The first sample after construction or reset clears total and seeds both extremes
			// from itself, so extremes from before the reset are dropped.
			reset();

			maximum = value;
			minimum = value;
			current = value;
		}

		count++;
	}


	public synchronized int getCurrent() {
		return current;
	}

	public synchronized int getCount() {
		return count;
	}

	public synchronized int getMaximum() {
		return maximum;
	}

	public synchronized int getMinimum() {
		return minimum;
	}

	public synchronized double getAverage() {
		// Samples 4, 6 and 8 leave total 10 and current 8, giving 18 / 3 = 6.0; with no samples it
		// returns 0.0 rather than dividing by zero.
		return count > 0 ? (total + current) / count : 0.0;
	}

	public synchronized String format() {
	  	DecimalFormat format = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.UK));
		return "min: " + minimum + ", max: " + maximum + ", avg: " + format.format(getAverage());
	}
}
