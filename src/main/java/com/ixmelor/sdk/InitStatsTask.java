/*
 * Builds a JSON report of initialization timings, network details and device details, and posts it
 * gzip-compressed to the stats URL with an authorization header. If any of the three timings is
 * zero or negative, for example a -1 marker, nothing is sent. Errors while building or sending are
 * dropped, and are logged only in debug builds. The connection is disconnected in the finally
 * block.
 */
package com.ixmelor.sdk;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task that sends initialization analytics.
 */
public class InitStatsTask implements Runnable {
	private static final String TAG = InitStatsTask.class.getSimpleName();

    /**
     * Durations. IxmelorInitTask sets cpTime and tTime by storing the negated start time and later
     * adding the end time, so only a positive value is a measured span.
     */
    public long cpTime, porTime, tTime;
    public boolean passthrough;

    private String clientKey, appVersion;
    private NetworkStateCollector connectionInfo;
    
    public InitStatsTask(String clientKey, String appVersion, NetworkStateCollector connectionInfo) {
    	this.clientKey = clientKey;
    	this.appVersion = appVersion;
    	this.connectionInfo = connectionInfo;
    }
    
	@Override
	public void run() {
		
			// An unset zero or a -1 marker in any timing skips the whole report.
			if(this.cpTime <= 0 || this.porTime <= 0 || this.tTime <= 0) return;
			
		    NetworkType networkType = this.connectionInfo.networkType;
		    String subType = this.connectionInfo.networkSubtype.label;
			Boolean fastNetwork = this.connectionInfo.isFastNetwork;

			JSONObject json = new JSONObject();
	        
	        try {
	            json.put("timestamp", new ServerClock().now());
	            json.put("por_time", this.porTime);
	            json.put("cp_time", this.cpTime);
	            json.put("t_time", this.tTime);
	            json.put("net_type", networkType.label);
	            // On WiFi the subtype is the constant "WIFI" rather than the collector's label.
	            json.put("net_sub_type", (networkType == NetworkType.WIFI) ? "WIFI" : subType);
	            
	            // The operator name and the model are URL-encoded before they go into the JSON. An
	            // encoding failure returns without sending.
	            String netOp = URLEncoder.encode(this.connectionInfo.networkOperator, "UTF-8");
	            json.put("net_op", netOp);
	            json.put("is_fast", (fastNetwork ? "1" : "0"));
	            json.put("clientkey", this.clientKey);
	            // SdkConfig is refreshed before the OS name is read, and again before the stats
	            // URL is read.
	            SdkConfig.refresh();
	            json.put("os", SdkConfig.getOs());
	            json.put("os_ver", Integer.toString(DeviceInfo.getSdkVersion()));
	            json.put("app_ver", this.appVersion);
	            json.put("sdk_ver", "2.3.5");
	            json.put("model", URLEncoder.encode(DeviceInfo.getDeviceModel(), "UTF-8"));
	            json.put("device_id", DeviceInfo.getDeviceId());
	            json.put("passthru", this.passthrough);
	        } catch (JSONException e) {
	            return;
	        } catch (UnsupportedEncodingException e) {
	            return;
	        }

			URL url;
			HttpsURLConnection connection = null;

			try {
				SdkConfig.refresh();
				url = new URL(SdkConfig.getStatsUrl());

				String authHeader = AuthHeaders.statsAuthorization();

		        connection = (HttpsURLConnection)(url.openConnection());
				connection.setUseCaches(false);
				connection.setRequestProperty("Authorization", authHeader);
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setRequestProperty("Content-Encoding", "gzip");
				connection.setRequestMethod("POST");
		        connection.setDoOutput(true);

		        // Getting an output stream will force connection
		        OutputStream out = connection.getOutputStream();
		        GZIPOutputStream gz = new GZIPOutputStream(out);

		        // getBytes uses the platform default charset, which on Android is UTF-8.
		        byte[] array = json.toString().getBytes();

		        gz.write(array);
		        // Closing the gzip stream writes its trailer; without it the compressed body is
		        // incomplete.
		        gz.close();
		        out.close();

		        int response = connection.getResponseCode();
		        
		        // Both 200 and 204 count as success. Any other code is only logged.
		        if(response != HttpsURLConnection.HTTP_OK && response != HttpsURLConnection.HTTP_NO_CONTENT) {
		        	if(BuildConfig.DEBUG) Log.e(TAG, "Unknown error. Response code: " + response + ", msg: " + connection.getResponseMessage());
		        }
			} catch (IOException e) {
				if(BuildConfig.DEBUG) Log.e(TAG, "IOException (NMInitializationStatsTask): " + e.getMessage());
			} finally {
				 if (connection != null) connection.disconnect();
			}
		
    }
}
