/*
 * Probes the local native proxy over HTTP at a fixed rate. On failure it disables the proxy
 * selector and the flusher and queues a restart attempt on the same single-thread executor. start
 * schedules HealthProbe, and checkHealth performs one probe. A connection error first refreshes
 * the native listener, points the selector at the new port and probes once more before it counts
 * as a failure. start, stop and close guard running and closed with the instance lock.
 */
package com.ixmelor.sdk;

import android.os.HandlerThread;
import android.util.Log;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class HealthChecker {
	private static final String TAG = HealthChecker.class.getSimpleName();

	/**
	 * In milliseconds. It is used when the constructor receives a zero or negative period.
	 */
	private final int defaultPeriod = 3000;

	/**
	 * Package-visible so that HealthCheckTask can ask the native proxy to restart.
	 */
	CProxyJNI cproxy;
	private int period;
	private CProxySelector proxySelector;
	private ScheduledFuture scheduled;
	private boolean running, closed;
	private BackgroundFlusher flusher;
	private final ScheduledExecutorService executor;
	private final HandlerThread healthThread;

	public HealthChecker(int period, CProxyJNI cproxy, CProxySelector proxySelector, BackgroundFlusher flusher) {
		this.running = false;
		this.closed = false;

		this.cproxy = cproxy;
		this.proxySelector = proxySelector;
		this.flusher = flusher;

		if(period <= 0) {
			this.period = defaultPeriod;
		} else {
			this.period = period;
		}

		healthThread = new HandlerThread("NMHealthChecker");
		healthThread.start();

		executor = Executors.newSingleThreadScheduledExecutor();
	}

	public synchronized void start() {
		// Once close() has run, start() does nothing, but stop() still works.
		if(closed) return;

		if(!running) {
			// With an initial delay of zero the first probe runs immediately. After that, probes
			// run every period, e.g. every 3000 ms by default.
			scheduled = executor.scheduleAtFixedRate(new HealthProbe(this), 0, period, TimeUnit.MILLISECONDS);
			running = true;
		}
	}

	public synchronized void stop() {
		if(running) {

			if(scheduled != null) {
				// cancel(true) also interrupts a probe that is already running.
				scheduled.cancel(true);
			}
			running = false;
		}
	}

	/**
	 * Undoes what going to the background turned off: probing, the selector and the flusher.
	 */
	public void restart() {
		start();
		proxySelector.enabled = true;
		flusher.start();
	}

	public synchronized void close() {
		closed = true;
		healthThread.quit();
	}

	public void checkHealth(boolean retry) {
		HttpURLConnection connection = null;

		try {
			String url = "http://127.0.0.1:" + CProxyJNI.getPort();

			connection = (HttpURLConnection)(new URL(url)).openConnection();
			connection.setUseCaches(false);
			// A probe that gets no answer within a period fails like a dead listener.
			connection.setConnectTimeout(period);
			connection.setReadTimeout(period);

			int respCode = connection.getResponseCode();

			// Any answer other than 200, for example 503, counts as a failure straight away, with
			// no retry.
			if(respCode != HttpURLConnection.HTTP_OK) {
				handleFailure();
			}
		} catch (IOException e) {
			if(BuildConfig.DEBUG) Log.e(TAG, "CProxy dead. Error: " + e.getMessage());
			// Only the first attempt refreshes the listener. The recursive call passes true, so
			// one call makes at most two probes.
			if(!retry){
				CProxyJNI.refreshListener();
				cproxy.proxySelector.setLocalProxy(ProxyConfigTask.createProxy(CProxyJNI.getPort()));
				checkHealth(true);
			}else
				handleFailure();
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * Cancels scheduled probing first, so no probes run while HealthCheckTask waits its turn on
	 * the single executor thread to try a restart.
	 */
	private void handleFailure() {
		stop();

		proxySelector.enabled = false;
		flusher.stop();

        executor.submit(new HealthCheckTask(this));
	}
}
