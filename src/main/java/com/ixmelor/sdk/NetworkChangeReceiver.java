/*
 * Reacts to WiFi state and connectivity broadcasts. It tells the native proxy about each broadcast
 * and refreshes the collected network state when the network actually switches. It then pauses or
 * resumes the health checker, proxy selector and flusher according to whether a connection exists.
 * lastSsid holds the last network seen: a WiFi SSID, or the marker "NM_MOBILE" for mobile. The
 * first network seen is only recorded, and repeat broadcasts for the same network cause no update.
 * Any exception is swallowed, and that also skips the pause/resume step.
 */
package com.ixmelor.sdk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.ixmelor.cproxy.CProxyJNI;

//BroadcastReceiver that will get called as soon as the network is changed

@SuppressLint("NewApi")
public final class NetworkChangeReceiver extends BroadcastReceiver  {
    
	public static final String TAG = ConnectWaitReceiver.class.getSimpleName();
	
	private NetworkStateCollector connectionInfo;
	private String lastSsid;
	private CProxySelector proxySelector;
	private BackgroundFlusher flusher;
	private HealthChecker healthChecker;
	
	private CProxyJNI cproxy;
	
	public NetworkChangeReceiver(CProxyJNI proxy, NetworkStateCollector info, HealthChecker healthChecker, CProxySelector proxySelector, BackgroundFlusher flusher) {
        cproxy = proxy;
        this.connectionInfo = info;
        this.healthChecker = healthChecker;
        this.proxySelector = proxySelector;
        this.flusher = flusher;
    }
	
    @Override
    public final void onReceive(Context context, Intent intent) {
    	
		try{
    	// Native code is notified of every broadcast, before the action is checked.
    	CProxyJNI.onNetworkChange();
    	String action = intent.getAction();
    	
        if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) ) {
	        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
	        if(networkInfo.getType()==ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
	        	@SuppressWarnings("deprecation")
				WifiInfo connectedWifiInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
				String wifiSSID = connectedWifiInfo.getSSID();

				// The first connected WiFi network is only remembered and does not count as a
				// switch.
				if(lastSsid==null) {
					lastSsid = wifiSSID;
				} else if(!wifiSSID.equalsIgnoreCase("<unknown ssid>") && !wifiSSID.equalsIgnoreCase(lastSsid)) {
					lastSsid = wifiSSID;
					connectionInfo.updateNetworkState();
				}
    		}
        }else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        	
        	ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        	int type = 0;
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
        		// From API 17 the type comes from EXTRA_NETWORK_TYPE, and before that from the
        		// NetworkInfo extra. If EXTRA_NETWORK_TYPE is missing, getInt returns 0, which is
        		// also the value of TYPE_MOBILE.
        		type = intent.getExtras().getInt(ConnectivityManager.EXTRA_NETWORK_TYPE);
        	}else{
				NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

				type = info.getType();
        	}
			boolean mobile = type == ConnectivityManager.TYPE_MOBILE;
        	NetworkInfo networkInfo = connectivityManager.getNetworkInfo(type);

    		// Only mobile changes update the state here; WiFi switches are handled in the branch
    		// above. For example, going from WiFi "Home" to mobile sets "NM_MOBILE" and refreshes
    		// the state. Going back to "Home" later refreshes it again through the WiFi branch.
    		if(mobile) {
    			if(networkInfo != null && networkInfo.isConnected()) {
    				if(lastSsid == null) {
    					lastSsid = "NM_MOBILE";
    				} else if (!lastSsid.equalsIgnoreCase("NM_MOBILE")) {
    					lastSsid = "NM_MOBILE";
    					if(BuildConfig.DEBUG) Log.d(TAG, "MOBILE - CONNECTED, SSID = " + lastSsid);
    					connectionInfo.updateNetworkState();
    				}
    			}
    		}
        }
        
    	// Runs after every broadcast whatever its action. HealthChecker.start does nothing if
    	// probing is already running.
    	if(!ConnectivityUtil.isConnected(context)){
    		healthChecker.stop();
    		proxySelector.enabled = false;
    		flusher.stop();
    	}else{
    		healthChecker.start();
    		proxySelector.enabled = true;
    		flusher.start();
    	}
		}catch(Exception e) {
		}
		
	}

}
