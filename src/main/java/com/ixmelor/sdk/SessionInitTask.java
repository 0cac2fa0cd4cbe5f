/*
 * Performs session initialisation over HTTPS. It POSTs device and network details as a
 * form-encoded body and parses the JSON reply into a PortalConfig. It then copies the proxy
 * settings onto the CProxyJNI object and passes the server list and server time to CProxyJNI. call
 * wraps requestServerList, records how long the request took in InitStatsTask.porTime and returns
 * the parsed config. NetworkStateCollector runs it on its executor.
 */
package com.ixmelor.sdk;

import android.net.Uri;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionInitTask implements Callable {
  public static final String TAG = SessionInitTask.class.getSimpleName();

  private CProxyJNI proxy;
  private String clientKey;
  private String appVersion;
  private String packageName;
  private String platform;
  private String deviceId;
  private String model;
  private int osVersion;
  private NetworkType networkType;
  private NetworkSubtype networkSubtype;
  private String networkOperator;
  private boolean isFastNetwork;
  private String clientIp;
  private InitStatsTask stats;
  /**
   * Checked at several points; whenever it is false, call returns null.
   */
  private boolean enabled = true;
  /**
   * The parsed reply, returned by call. It is reset to null when the reply is not valid.
   */
  private PortalConfig sessionInit;
  /**
   * Both are filled only from a reply whose SessionInit data passes the key and status checks.
   */
  private String sessionId;
  private long serverTime;
  private final Runnable onComplete = null;

  public SessionInitTask(
      CProxyJNI proxy,
      InitStatsTask statsTask,
      String clientKey,
      String appVersion,
      String packageName,
      String platform,
      String deviceId,
      String model,
      int osVersion,
      NetworkType networkType,
      NetworkSubtype networkSubtype,
      String networkOperator,
      boolean isFastNetwork,
      String clientIp) {

    this.proxy = proxy;
    this.stats = statsTask;
    this.clientKey = clientKey;
    this.appVersion = appVersion;
    this.packageName = packageName;
    this.platform = platform;
    this.deviceId = deviceId;
    this.model = model;
    this.osVersion = osVersion;
    this.networkType = networkType;
    this.networkSubtype = networkSubtype;
    this.networkOperator = networkOperator;
    this.isFastNetwork = isFastNetwork;
    this.clientIp = clientIp;
  }

  /**
   * Returns the proxy server list, or an empty array on IO errors, non-200 responses, bad JSON, an
   * invalid reply, a missing SessionInit, or a key or status mismatch. If the connection was
   * opened, it is disconnected in finally.
   */
  private String[] requestServerList() {
    HttpsURLConnection conn = null;
    try {
      // The header is built before connecting, so its timestamp is the ServerClock time at this
      // point.
      String authHeader = AuthHeaders.sessionAuthorization();

      SdkConfig.refresh();
      URL url = new URL(SdkConfig.getSessionUrl());
      conn = (HttpsURLConnection) url.openConnection();
      conn.setUseCaches(false);
      conn.setRequestProperty("Authorization", authHeader);
      SdkConfig.refresh();
      conn.setReadTimeout(SdkConfig.getReadTimeout());
      SdkConfig.refresh();
      conn.setConnectTimeout(SdkConfig.getConnectTimeout());
      conn.setRequestMethod("POST");
      conn.setDoInput(true);
      conn.setDoOutput(true);

      // Uri.Builder serves only to percent-encode the name=value pairs; getEncodedQuery later
      // gives the request body, where a model with a space is sent with %20. On Wi-Fi the subtype
      // is sent as the literal WIFI.
      Uri.Builder builder =
          new Uri.Builder()
              .appendQueryParameter("ClientKey", clientKey)
              .appendQueryParameter("DeviceID", deviceId)
              .appendQueryParameter("Model", model)
              .appendQueryParameter("OSVersion", Integer.toString(osVersion))
              .appendQueryParameter("NetworkType", networkType.toString())
              .appendQueryParameter("NetworkSubType", networkType == NetworkType.WIFI ? "WIFI" : networkSubtype.toString())
              .appendQueryParameter("NetworkOperator", networkOperator)
              .appendQueryParameter("SDKVersion", "2.3.5")
              .appendQueryParameter("IsFastNetwork", (isFastNetwork ? "1" : "0"))
              .appendQueryParameter("ClientLocalIP", clientIp);
      if (!this.enabled) {
        return new String[0];
      }
      builder
          .appendQueryParameter("AppVersion", appVersion)
          .appendQueryParameter("PackageName", packageName)
          .appendQueryParameter("Platform", platform);

      String query = builder.build().getEncodedQuery();
      // The writer and stream are closed before getResponseCode, which then completes the request
      // and reads the status.
      OutputStream os = conn.getOutputStream();
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
      writer.write(query);
      writer.flush();
      writer.close();
      os.close();

      int responseCode = conn.getResponseCode();
      // Only 200 counts as success; every other code, including 204, gives an empty list.
      if (responseCode == HttpsURLConnection.HTTP_OK) {
        InputStream in = new BufferedInputStream(conn.getInputStream());
        SdkConfig.refresh();
        String resp = SdkConfig.readStream(in);
        try {
          JSONObject json = new JSONObject(resp);

          // The top level of the reply holds the proxy settings and the session data sits under
          // SessionInit. json is switched to that inner object before the key and status checks.
          if (this.enabled) {
            this.sessionInit =
                new PortalConfig(json);
            // Clearing sessionInit makes call return null and skip setClientKey.
            if (!this.sessionInit.valid) {
              sessionInit = null;
              return new String[0];
            }

            // Here sessionInit is kept, so call returns it, but hasSessionInit is false, so the
            // client key is not sent to CProxyJNI.
            if(!sessionInit.hasSessionInit){
                return new String[0];
            }


            // The proxy settings are applied before the ClientKey and Status checks, so they stay
            // set even when those checks reject the reply.
            proxy.passThru = sessionInit.passthrough;
            proxy.port = sessionInit.port;
            proxy.token = sessionInit.token;
            proxy.timeout = sessionInit.timeout;
            proxy.flags = sessionInit.flags;
            json = json.getJSONObject("SessionInit");
          }

          if (json.getString("ClientKey").equals(clientKey)) {
            if (json.getString("Status").equals("OK")) {
              this.sessionId = json.getString("SessionID");
              // NProxyList is a single comma-separated string, so "a,b" gives two entries. An
              // empty string gives one empty entry, which call still treats as a non-empty list.
              String[] serverList = json.getString("NProxyList").split(",");
              this.serverTime = json.getLong("EpochTime");
              in.close();
              return serverList;
            }
          }

          return new String[0];
        } catch (JSONException e) {
          StringBuilder sb = new StringBuilder();
          sb.append("Invalid JSON error: ").append(e.getMessage());

          return new String[0];
        }
      } else {
        StringBuilder sb = new StringBuilder();
        sb.append("Unknown error. Response code: ").append(responseCode).append(", msg: ").append(conn.getResponseMessage());
        return new String[0];
      }
    } catch (IOException e) {
      StringBuilder sb = new StringBuilder();
      sb.append("IOException (NMSessionInitTask): ").append(e.getMessage());

      return new String[0];
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  /**
   * Returns sessionInit: null when the reply was invalid or the task is disabled, otherwise the
   * parsed config, which may lack session data.
   */
  public Object call() {
    if (!enabled) {
      return null;
    }
    if (stats != null) {
      // While the request runs, porTime holds the negated start time, and adding the end time
      // leaves the elapsed milliseconds. For example, a start of 1000 and an end of 1250 give
      // -1000 + 1250 = 250.
      stats.porTime = -ServerClock.nowMillis();
    }

    String[] serverList = this.requestServerList();

    if (!this.enabled) {
      return null;
    }
    if (this.enabled && this.stats != null) {
      // A value that is no longer negative means the start marker cannot be used, so -1 is stored
      // instead of a duration.
      if (stats.porTime >= 0) {
        stats.porTime = -1;
      } else {
        stats.porTime += ServerClock.nowMillis();
      }
    }
    if (this.enabled && this.sessionInit != null && this.sessionInit.hasSessionInit) {
      CProxyJNI.setClientKey(this.clientKey);
    }

    // The server time is set before the list, and serverListReady is raised last, once both are in
    // place.
    if (serverList.length > 0) {
      CProxyJNI.setServerTime(this.serverTime);
      CProxyJNI.setServerList(serverList);
      this.proxy.serverListReady = true;
    }

    StringBuilder sb2 = new StringBuilder();
    sb2.append("Starting session: ").append(sessionId);

    if (this.onComplete != null) {
      this.onComplete.run();
    }

    return this.sessionInit;
  }
}
