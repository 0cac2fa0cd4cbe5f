/*
 * Waits for a broadcast that carries extras. Once the active network reports connected, it
 * unregisters itself and starts the SDK. Any exception during the check is swallowed.
 */
package com.ixmelor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectWaitReceiver extends BroadcastReceiver {

	public static final String TAG = ConnectWaitReceiver.class.getSimpleName();

	private SdkCore sdk;

	public ConnectWaitReceiver(SdkCore sdk) {
        this.sdk = sdk;

    }
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
	    if(intent.getExtras() != null) {  
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();

			if(networkInfo != null && networkInfo.isConnected())
	        {
				// Unregistering before start keeps later broadcasts from starting the SDK a second
				// time.
				context.unregisterReceiver(this);
	        	sdk.start();
	        }
		}}catch(Exception e){
		}
    
	}

}
