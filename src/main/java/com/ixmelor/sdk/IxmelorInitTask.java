/*
 * Runs SDK startup in a fixed order. It refreshes the network state and waits for a session
 * config. Then it creates the flusher, initializes the native proxy and passes it the config
 * flags. Next it installs a ProxySelector that points at the native proxy. Finally it starts the
 * health checker, network receiver and activity tracker. Any step that fails returns early, and
 * the finally block calls sdk.fail() for every return that did not reach the end, including thrown
 * errors. Timings for the optional stats task are measured along the way, and the report is sent
 * on this thread at the end.
 */
package com.ixmelor.sdk;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.ixmelor.cproxy.CProxyJNI;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/** 
 * Task for starting and initializing Ixmelor's SDK.
 */
public final class IxmelorInitTask implements Runnable {

	final SdkCore sdk;
	/**
	 * May be null. In that case no timings are recorded and no report is sent.
	 */
	InitStatsTask statsTask;

	protected IxmelorInitTask(SdkCore sdk) {
		this.sdk = sdk;
	}

	@Override
	public final void run() {
		// the SDK is shut down on exit unless initialization got through
		boolean initFailed = true;
		try {
			if(BuildConfig.DEBUG) Log.d(SdkCore.TAG, "IxmelorInitTask started. Time is: " + System.currentTimeMillis());

			// Stop before any network work once the SDK is shut down; initFailed is still
			// true, so the finally block calls fail().
			if(SdkCore.isShutdown(sdk)) {
				return;
			}
			
			//update network state
			sdk.networkState.updateNetworkState();

			//attempt to create a ixmelor session:
			Future<PortalConfig> future = sdk.networkState.startSession(sdk.cproxy, this.statsTask);

			PortalConfig config;

			try {
				// Blocks this thread until the session attempt finishes.
				config = future.get();
			} catch (ExecutionException e) {
				if(BuildConfig.DEBUG) Log.e(SdkCore.TAG, "PortalInitTask execution exception: " + e.getMessage() + "\nAborting initialization.");
				return;
			} catch (InterruptedException e) {
	    		if(BuildConfig.DEBUG) Log.e(SdkCore.TAG, "PortalInitTask interrupted exception: " + e.getMessage() + "\nAborting initialization.");
				return;
			}

			//initialization failed. abort.
			if(config==null) {
				return;
			}

			SdkCore.setConfig(sdk, config);

			// A config that is not ready is still stored on the SDK, but initialization ends as a
			// failure.
			if(!config.ready) {
				return;
			}
			
			SdkCore.createFlusher(sdk);
			
	        if(sdk.cproxy.libraryLoaded) {
	        	if(statsTask != null) {
		            statsTask.passthrough = config.passthrough;
		            // The start time is stored negated, so that adding the end time later leaves
		            // the duration. For example, -1000 + 1250 = 250 ms.
		            statsTask.cpTime = -new ServerClock().now();            
	            }

	        	CProxyJNI cproxy = sdk.cproxy;
	        	try {
	        		CProxyJNI.configure(Integer.MAX_VALUE, "ss", 0, "ss2", 0, 0,
	        				new long[]{0L, 1L, 2L, 3L, 4L, 5L, 6L},
	        				new long[]{0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L},
	        				new long[]{0L, 1L, 2L, 3L, 4L, 5L},
	        				new long[]{0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L}, "alpn");
	        		CProxyJNI.setOption("SHOULD_SETUP", "setup");
	        		int result = CProxyJNI.init();
	        		// An init result of 0 or 1 counts as success. Any other value, or an
	        		// exception, leaves the native proxy uninitialized, and initialization then
	        		// returns before the proxy is set up.
	        		cproxy.initialized = result == 0 || result == 1;
	        		if(cproxy.initialized) {
	        			cproxy.passthrough = config.passthrough;
	        			cproxy.keepAlive = config.keepAlive;
	        			cproxy.dnsCache = config.dnsCache;
	        			cproxy.setting4 = config.setting4;
	        			cproxy.setting13 = config.setting13;
	        			// Each flag is passed to native code as 1 or 0 under its numeric key.
	        			CProxyJNI.setValue(1, cproxy.passthrough ? 1 : 0);
	        			CProxyJNI.setValue(2, cproxy.keepAlive ? 1 : 0);
	        			CProxyJNI.setValue(3, cproxy.dnsCache ? 1 : 0);
	        			CProxyJNI.setValue(4, cproxy.setting4 ? 1 : 0);
	        			CProxyJNI.setValue(13, cproxy.setting13 ? 1 : 0);
	        			if(BuildConfig.DEBUG) Log.d(SdkCore.TAG, "isPassthrough: " + cproxy.passthrough + ", isKeepAlive: " + cproxy.keepAlive + ", isDNSCache: " + cproxy.dnsCache + "\n----------------");
	        		}
	        	} catch (Exception e) {
	        		cproxy.initialized = false;
	        	}

				sdk.cproxy.statsDispatcher = new StatsDispatcher(config.appId, config.batchSize, config.clientKey, sdk.appVersion, sdk.networkState, sdk.cproxy);

	            if(statsTask != null) {
	            	// A non-negative cpTime means no negated start is held, so -1 is stored, which
	            	// makes InitStatsTask skip its report.
	            	if(statsTask.cpTime >= 0) {
	            		statsTask.cpTime = -1;
	            	} else {
	            		statsTask.cpTime += new ServerClock().now();
	            	}
	            }
	        } else {
	        	sdk.fail();
	        	return;
	        }

			//configure Android's built-in proxy selector
    		if(sdk.cproxy.initialized) {
				//CProxy found. should try to use it for all sockets!
				if(sdk.configureProxy(config)) {
					if(BuildConfig.DEBUG) Log.i(SdkCore.TAG, "Configured Android ProxySelector to send requests to CProxy at port " + CProxyJNI.getPort() + ".");
				} else {
					return;
				}
				// The selector starts routing only after configureProxy has succeeded.
				sdk.proxySelector.enabled = true;

				SdkCore.createHealthChecker(sdk, config);
				
				//Configure reloading proxy on network change
			    IntentFilter intentFilter = new IntentFilter();
			    intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			    // The receiver and the lifecycle tracker share the same health checker, selector
			    // and flusher, so either one can pause and resume all three.
			    sdk.networkReceiver = new NetworkChangeReceiver(sdk.cproxy, sdk.networkState, sdk.healthChecker, sdk.proxySelector, sdk.flusher);
			    sdk.context.registerReceiver(sdk.networkReceiver, intentFilter);
			    
			    // Register listener for each activity
			    sdk.lifecycle = new LifecycleTracker(sdk.healthChecker, sdk.proxySelector, sdk.flusher);
			    ((Application)sdk.context).registerActivityLifecycleCallbacks(sdk.lifecycle);
			} else {
				//CProxy dead
				return;
			}

			// The proxy is used exactly when the config does not ask for passthrough.
			sdk.useProxy = !(config.passthrough);

			SdkCore.startMonitoring(sdk);

			// Cleared before the stats report is sent, so an error while reporting does not lead
			// to sdk.fail().
			initFailed = false;

        	if(statsTask != null) {
        		// tTime follows the same scheme as cpTime: a negated start, plus the end time, or
        		// -1 when no start is held.
        		if(statsTask.tTime >= 0) {
        			statsTask.tTime = -1;
        		} else {
        			statsTask.tTime += new ServerClock().now();
        		}

            	statsTask.run();
            }
		} catch (Throwable t) {
    		if(BuildConfig.DEBUG) Log.e(SdkCore.TAG, "IxmelorInitTask error: " + t.getMessage() );
		} finally {
			if(initFailed) {
				sdk.fail();
			}
		}
	}

}
