/*
 * Records a nanosecond reading at construction or start(); stop() reports the time elapsed since
 * that reading.
 */
package arc.utils;

import arc.clock.SystemClock;

/**
 * Times a span.
 */
public class Stopwatch {

	private long _start;

	public Stopwatch() {
		_start = SystemClock.nanoTime();
	}

	public void start() {
		_start = SystemClock.nanoTime();
	}

	/**
	 * The time since start.
	 */
	public Duration stop() {
		// Integer division truncates nanoseconds to whole milliseconds: 2,500,000 ns gives 2.
		return (Duration.duration((SystemClock.nanoTime() - _start) / 1000000L));
	}

}
