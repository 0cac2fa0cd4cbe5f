/*
 * Collects per-request metrics reported as long arrays and turns each set into a JSON event tagged
 * with the current state from NetworkStateCollector. Events are buffered in a JSONArray. When the
 * buffer reaches batchSize, the next add hands the whole array to an UploadTask and starts a new
 * one; flush does the same with whatever is left. Uploads run on a single-thread executor, and
 * both methods are synchronized, so appends and buffer swaps never interleave.
 */
package com.ixmelor.sdk;

import android.os.Handler;
import android.os.HandlerThread;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues up the metrics of API requests. It buffers a number of such
 * requests and then sends them to the reporting server in bulk.
 */
public final class StatsDispatcher {
  int appId;
  /**
   * Compared before each append, so each uploaded batch holds exactly batchSize events. With 50,
   * the 51st call uploads the first 50 and starts a new array holding the 51st.
   */
  private int batchSize;
  /**
   * Replaced rather than cleared after each handoff, because the UploadTask keeps a reference to
   * the array it was given.
   */
  private JSONArray pendingRequests;
  private NetworkStateCollector networkState;
  private CProxyJNI proxy;
  private String clientKey;
  private String appVersion;
  final Handler handler;
  public boolean stopped = false;

  /**
   * Has one thread, so batches are uploaded one at a time in the order they were submitted.
   */
  private final ExecutorService executor;

  public Runnable flushTask = new FlushTask(this);

  public StatsDispatcher(
      int appId,
      int batchSize,
      String clientKey,
      String appVersion,
      NetworkStateCollector networkState,
      CProxyJNI cproxy) {
    this.appId = appId;
    this.batchSize = batchSize;
    this.clientKey = clientKey;
    this.appVersion = appVersion;
    this.networkState = networkState;
    this.proxy = cproxy;
    this.pendingRequests = new JSONArray();

    HandlerThread sendThread = new HandlerThread("NMRequestStatsDispatcher");
    sendThread.start();
    this.handler = new Handler(sendThread.getLooper());

    this.executor = Executors.newSingleThreadExecutor();
  }

  /**
   * Invoke this to dispatch the collected stats of a connection to the
   * reporting server
   */
  public final synchronized void addRequestStats(
      final String host,
      final String path,
      int method,
      int statsFlag,
      long[] perf,
      long[] sizes,
      long[] meta,
      long[] ssl, String sslAlpn) {
    if (this.pendingRequests.length() >= batchSize) {
      this.executor.submit(new UploadTask(
          this.pendingRequests,
          this.clientKey,
          this.appVersion,
          DeviceInfo.getDeviceId(),
          DeviceInfo.getDeviceModel(),
          DeviceInfo.getSdkVersion(),
          this.networkState.clientIp,
          this.proxy.passThru));
      this.pendingRequests = new JSONArray();
    }

    // A null path marks the request as HTTPS, and the path field of the event is then null too.
    boolean https = (path == null);
    NetworkType networkType = this.networkState.networkType;
    // These reads need networkState.updateNetworkState to have run first, since networkSubtype and
    // networkType are dereferenced.
    String networkSubtype = this.networkState.networkSubtype.label;
    String clientIp = this.networkState.clientIp;
    Boolean isFastNetwork = this.networkState.isFastNetwork;

    JSONObject statsEvent = new JSONObject();
    try {
      statsEvent.put("host", host);
      // perf[0] is the timestamp and perf[1..8] are the phase timings, with time to first byte
      // being perf[4] + perf[5]. sizes[4..7] are header-out, body-out, header-in and body-in, and
      // each total adds its pair, so a header of 300 plus a body of 1200 gives inbytes 1500. meta
      // and ssl values are copied index by index.
      statsEvent.put("timestamp", perf[0]);
      statsEvent.put("method", method);
      statsEvent.put("flag", statsFlag);
      statsEvent.put("treqheader", perf[1]);
      statsEvent.put("tdns", perf[2]);
      statsEvent.put("tconnect", perf[3]);
      statsEvent.put("tttfb", perf[4] + perf[5]);
      statsEvent.put("tcontent", perf[6]);
      statsEvent.put("treqbody", perf[7]);
      statsEvent.put("ttotal", perf[8]);
      statsEvent.put("inbytes", sizes[6] + sizes[7]);
      statsEvent.put("outbytes", sizes[4] + sizes[5]);
      statsEvent.put("header_in_size", sizes[6]);
      statsEvent.put("body_in_size", sizes[7]);
      statsEvent.put("header_out_size", sizes[4]);
      statsEvent.put("body_out_size", sizes[5]);
      statsEvent.put("nm_status", meta[0]);
      statsEvent.put("error_sys", meta[1]);
      statsEvent.put("error_aux", meta[2]);
      statsEvent.put("error_timeout", meta[3]);
      statsEvent.put("rc_client", meta[4]);
      statsEvent.put("rc_server", meta[5]);
      statsEvent.put("ssl_status", ssl[0]);
      statsEvent.put("ssl_aux", ssl[1]);
      statsEvent.put("ssl_version", ssl[2]);
      statsEvent.put("ssl_cipher", ssl[3]);
      statsEvent.put("ssl_tm_total", ssl[4]);
      statsEvent.put("ssl_req_count", ssl[5]);
      statsEvent.put("ssl_tm_start", ssl[6]);
      statsEvent.put("ssl_tm_nego", ssl[7]);
      statsEvent.put("ssl_tm_ttfb", ssl[8]);
      statsEvent.put("ssl_tm_ttlb", ssl[9]);
      statsEvent.put("ssl_tr_data_inb", ssl[10]);
      statsEvent.put("ssl_tr_data_outb", ssl[11]);
      statsEvent.put("ssl_alpn", sslAlpn);
      statsEvent.put("https", https);
      statsEvent.put("path", path);
      statsEvent.put("net_type", networkType.label);
      statsEvent.put("net_sub_type", networkType == NetworkType.WIFI ? "WIFI" : networkSubtype);
      // The operator name is URL-encoded as UTF-8, so spaces become +.
      statsEvent.put("net_op", URLEncoder.encode(this.networkState.networkOperator, "UTF-8"));
      statsEvent.put("is_fast", isFastNetwork);
      statsEvent.put("clientip", clientIp);
    } catch (JSONException e) {
      // A JSON or encoding failure drops only this one event; the buffer is untouched.
      return;
    } catch (UnsupportedEncodingException e) {
      return;
    }

    this.pendingRequests.put(statsEvent);
  }

  /**
   * Hands over whatever is buffered, even fewer than batchSize events. An empty buffer submits
   * nothing.
   */
  public final synchronized void flush() {
    if (this.pendingRequests.length() > 0) {
      this.executor.submit(new UploadTask(
          this.pendingRequests,
          this.clientKey,
          this.appVersion,
          DeviceInfo.getDeviceId(),
          DeviceInfo.getDeviceModel(),
          DeviceInfo.getSdkVersion(),
          this.networkState.clientIp,
          this.proxy.passThru));
      this.pendingRequests = new JSONArray();
    }
  }
}
