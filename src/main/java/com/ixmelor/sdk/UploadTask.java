/*
 * Wraps one batch of stats events in an envelope with client key, OS, device, app and network
 * details, then POSTs it with a stats HMAC Authorization header. A null or empty batch is skipped
 * before any network work. Failures while building or sending are caught and not reported to the
 * caller, and the batch is not resent.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts one batch of request stats, as gzip JSON, to the upload URL.
 */
public class UploadTask implements Runnable {
  private static final String TAG = UploadTask.class.getSimpleName();
  /**
   * The same array StatsDispatcher handed over; the dispatcher moves to a new array afterwards, so
   * this one is not appended to again.
   */
  private JSONArray requests;
  private String clientKey;
  private String appVersion;
  private String clientIp;
  private String deviceId;
  private String model;
  /**
   * Sent as a string in os_ver. StatsDispatcher fills it from DeviceInfo.getSdkVersion().
   */
  private int osVersion;
  private boolean passThru;

  public UploadTask(
      JSONArray requests,
      String clientKey,
      String appVersion,
      String deviceId,
      String model,
      int osVersion,
      String ip,
      boolean passThru) {
    this.requests = requests;
    this.clientKey = clientKey;
    this.appVersion = appVersion;
    this.clientIp = ip;
    this.deviceId = deviceId;
    this.model = model;
    this.osVersion = osVersion;
    this.passThru = passThru;
  }

  public void run() {
    if (this.requests == null || this.requests.length() == 0)
      return;
    JSONObject statsDispatch = new JSONObject();
    try {
      statsDispatch.put("requests", this.requests);
      statsDispatch.put("clientkey", this.clientKey);
      SdkConfig.refresh();
      statsDispatch.put("os", SdkConfig.getOs());
      statsDispatch.put("os_ver", Integer.toString(this.osVersion));
      // Only the model is URL-encoded; the other strings are placed in the JSON as they are.
      statsDispatch.put("model", URLEncoder.encode(this.model, "UTF-8"));
      statsDispatch.put("app_ver", this.appVersion);
      statsDispatch.put("sdk_ver", "2.3.5");
      statsDispatch.put("device_id", this.deviceId);
      statsDispatch.put("clientip", this.clientIp);
      statsDispatch.put("passthru", this.passThru);
    } catch (JSONException e) {
      return;
    } catch (UnsupportedEncodingException e) {
      return;
    }

    HttpsURLConnection conn = null;
    try {
      SdkConfig.refresh();
      URL url = new URL(SdkConfig.getUploadUrl());
      // The header is made just before connecting, so its signed time is current.
      String authHeader = AuthHeaders.statsAuthorization();
      conn = (HttpsURLConnection) url.openConnection();

      conn.setUseCaches(false);
      conn.setRequestProperty("Authorization", authHeader);
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("Content-Encoding", "gzip");
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);

      OutputStream os = conn.getOutputStream();
      GZIPOutputStream gzip = new GZIPOutputStream(os);
      // getBytes uses the platform default charset. Closing the gzip stream writes its trailer,
      // which has to happen before the response code is requested.
      gzip.write(statsDispatch.toString().getBytes());
      gzip.close();
      os.close();

      int responseCode = conn.getResponseCode();
      // Both 200 and 204 count as success.
      if (responseCode == HttpsURLConnection.HTTP_OK || responseCode == HttpsURLConnection.HTTP_NO_CONTENT) {

      } else {
        StringBuilder sb = new StringBuilder();
        sb.append("Unknown error. Response code: ").append(responseCode).append(", msg: ").append(conn.getResponseMessage());
      }
    } catch (IOException e) {
      StringBuilder sb = new StringBuilder();
      sb.append("IOException (NMRequestStatsDispatchTask): ").append(e.getMessage());
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }
}
