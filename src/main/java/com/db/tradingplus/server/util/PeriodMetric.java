/*
 * Turns a stream of event counts into per-period totals: update adds up absolute values, and once
 * more than the period has passed, the finished total goes into the inherited statistics and a new
 * period starts.
 */
package com.db.tradingplus.server.util;

public class PeriodMetric extends SimpleMetric {
	private int periodInSeconds;
	private long periodStartTime;
	private int eventCount;

	public PeriodMetric(int argPeriodInSeconds) {
		super();
		this.periodInSeconds = argPeriodInSeconds;
		periodStartTime = System.currentTimeMillis();
	}

	public synchronized int getPeriodInSeconds() {
		return periodInSeconds;
	}

	public synchronized void reset() {
		super.reset();
		eventCount = 0;
		periodStartTime = System.currentTimeMillis();
	}

	public synchronized void update(int value) {
		long timeNow = System.currentTimeMillis();

		if (timeNow - periodStartTime > periodInSeconds * 1000L) {
			super.update(eventCount);
			eventCount = 0;
			periodStartTime = timeNow;
		}

		eventCount +=  Math.abs(value);
	}

	public synchronized String format() {
		// Passing 0 closes an elapsed period before formatting.
		update(0);
		return super.format();
	}
}
