package com.ixmelor.sdk;

/**
 * Sends the dispatcher's pending request stats, then runs again after PERIOD_MS on the
 * dispatcher's handler until the dispatcher is stopped.
 */
final class FlushTask implements Runnable {

	/**
	 * 60000 ms, so at most one periodic send a minute.
	 */
	static final long PERIOD_MS = 60000;

	final StatsDispatcher dispatcher;

	FlushTask(StatsDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	@Override
	public final void run() {
		if (dispatcher.stopped) return;
		dispatcher.flush();
		// Posting again after each send keeps sends a full period apart; stop() removes this
		// pending post.
		dispatcher.handler.postDelayed(this, PERIOD_MS);
	}
}
