package com.ixmelor.sdk;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.ixmelor.cproxy.CProxyJNI;

/**
 * The SDK's entry point: the app creates it with its client key and version and calls start().
 */
public class SdkCore {

	public static final String TAG = SdkCore.class.getSimpleName();

	final Context context;
	final String clientKey;
	final String appVersion;
	final NetworkStateCollector networkState;
	final CProxyJNI cproxy;

	CProxySelector proxySelector;
	HealthChecker healthChecker;
	BackgroundFlusher flusher;
	NetworkChangeReceiver networkReceiver;
	LifecycleTracker lifecycle;
	/** The portal's last answer, recorded even when it is not ready. */
	PortalConfig config;
	Thread initThread;
	private boolean shutdown;

	/** True once init has completed and the app's traffic goes through the local proxy. */
	public volatile boolean useProxy;

	public SdkCore(Context context, String clientKey, String appVersion) {
		// Only the application context is kept, so an Activity passed in is not held.
		this.context = context.getApplicationContext();
		this.clientKey = clientKey;
		this.appVersion = appVersion;
		this.networkState = new NetworkStateCollector(this.context, clientKey, appVersion, this.context.getPackageName());
		this.cproxy = new CProxyJNI();
		DeviceInfo.loadDeviceId(this.context);
	}

	/**
	 * Starts the SDK on a worker thread, or, with no connectivity, once a broadcast finds the device
	 * connected.
	 */
	public void start() {
		if (!ConnectivityUtil.isConnected(context)) {
			// initThread stays null here until a broadcast finds the device connected.
			context.registerReceiver(new ConnectWaitReceiver(this), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			return;
		}
		IxmelorInitTask task = new IxmelorInitTask(this);
		task.statsTask = new InitStatsTask(clientKey, appVersion, networkState);
		// The negated start stamp; IxmelorInitTask adds the end time.
		task.statsTask.tTime = -new ServerClock().now();
		initThread = new Thread(task, "IxmelorInit");
		initThread.start();
	}

	/** Undoes what init set up, so that the app's traffic goes direct. */
	public synchronized void fail() {
		// Set first, so init sees through isShutdown() that it must stop before any network work.
		shutdown = true;
		useProxy = false;
		// Left installed but disabled, so every request it is asked about goes direct.
		if (proxySelector != null) proxySelector.enabled = false;
		if (healthChecker != null) {
			healthChecker.close();
			healthChecker.stop();
		}
		// The flusher drives the native proxy's dispatcher; without one there is no loop to stop.
		if (flusher != null && cproxy.statsDispatcher != null) flusher.stop();
		if (networkReceiver != null) {
			context.unregisterReceiver(networkReceiver);
			// Nulled so a second fail() does not unregister again, which Android rejects with an
			// exception.
			networkReceiver = null;
		}
		if (lifecycle != null) {
			((Application) context).unregisterActivityLifecycleCallbacks(lifecycle);
			lifecycle = null;
		}
	}

	/** Installs a CProxySelector for the local proxy; false when none could be installed. */
	boolean configureProxy(PortalConfig config) {
		proxySelector = new ProxyConfigTask(CProxyJNI.getPort(), config.proxyMode, config.hosts).createSelector();
		cproxy.proxySelector = proxySelector;
		// The selector is kept in both fields even when this returns false.
		return proxySelector.hasLocalProxies();
	}

	/** Whether init must stop before any network work. */
	static boolean isShutdown(SdkCore sdk) {
		return sdk.shutdown;
	}

	/** Records the portal's answer; it is ready only when the session brought a server list. */
	static void setConfig(SdkCore sdk, PortalConfig config) {
		sdk.config = config;
		// Copies the flag as it is now; ready does not follow later changes.
		config.ready = sdk.cproxy.serverListReady;
	}

	/** Creates the flusher of the stats that the native proxy reports. */
	static void createFlusher(SdkCore sdk) {
		sdk.flusher = new BackgroundFlusher(sdk.cproxy);
	}

	/** Creates the health checker of the local proxy behind the installed selector. */
	static void createHealthChecker(SdkCore sdk, PortalConfig config) {
		// Reads proxySelector and flusher, so configureProxy and createFlusher must run first.
		sdk.healthChecker = new HealthChecker(0, sdk.cproxy, sdk.proxySelector, sdk.flusher);
	}

	/** Sets the health checks and the periodic stats flush going. */
	static void startMonitoring(SdkCore sdk) {
		// Both fields must already be set, or this throws NullPointerException.
		sdk.healthChecker.start();
		sdk.flusher.start();
	}
}
