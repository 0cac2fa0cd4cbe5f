package com.ixmelor.sdk;

import com.ixmelor.cproxy.CProxyJNI;

/**
 * Drives the StatsDispatcher that the native proxy reports its requests to: flush() sends what is
 * pending, and between start() and stop() its FlushTask sends on a period.
 */
public class BackgroundFlusher {

	private final CProxyJNI cproxy;

	public BackgroundFlusher(CProxyJNI cproxy) {
		this.cproxy = cproxy;
	}

	/**
	 * Sends at once, whether or not the periodic loop is running.
	 */
	public void flush() {
		cproxy.statsDispatcher.flush();
	}

	public void start() {
		StatsDispatcher dispatcher = cproxy.statsDispatcher;
		// Cleared before posting, or FlushTask would return at once without sending or posting
		// itself again.
		dispatcher.stopped = false;
		// Taken off first, so starting twice does not run two flush loops.
		dispatcher.handler.removeCallbacks(dispatcher.flushTask);
		dispatcher.handler.post(dispatcher.flushTask);
	}

	public void stop() {
		StatsDispatcher dispatcher = cproxy.statsDispatcher;
		// Stays set until start(); FlushTask checks it before each send.
		dispatcher.stopped = true;
		dispatcher.handler.removeCallbacks(dispatcher.flushTask);
	}
}
