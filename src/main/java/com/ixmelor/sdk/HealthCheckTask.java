/*
 * Runs after a failed health probe: if the native proxy restarts, probing is rescheduled;
 * otherwise the checker is stopped.
 */
package com.ixmelor.sdk;

final class HealthCheckTask implements Runnable {

	final HealthChecker owner;

	HealthCheckTask(HealthChecker owner) {
        this.owner = owner;
    }

	@Override
    public final void run() {
        if (owner.cproxy.restart()) {
            owner.start();
        } else {
			owner.stop();
        }
    }
	
}
