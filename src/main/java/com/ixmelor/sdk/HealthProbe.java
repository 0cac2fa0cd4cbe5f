package com.ixmelor.sdk;

/** One scheduled health probe of the local proxy. */
final class HealthProbe implements Runnable {

	final HealthChecker owner;

	HealthProbe(HealthChecker owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Scheduled probes pass false, like the test's probe of a silent proxy.
		owner.checkHealth(false);
	}
}
