/*
 * Keeps the SDK's endpoint URLs and HTTP timeouts in static fields, filled from system properties
 * with defaults when the class loads and again on each refresh(). The getters share refresh's
 * lock, so each single read sees a completed assignment.
 */
package com.ixmelor.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The SDK's settings. Each has a default here and can be overridden by the Java system property
 * named beside it; refresh() reads the properties again.
 */
public final class SdkConfig {

  private static String sessionUrl, statsUrl, uploadUrl;
  private static int readTimeout, connectTimeout;

  static {
    // The values are loaded once at class initialization, so a property set after that takes
    // effect only after refresh() runs.
    refresh();
  }

  public static synchronized void refresh() {
    sessionUrl = System.getProperty("ixmelor.session.url", "https://portal.ixmelor.com/session");
    statsUrl = System.getProperty("ixmelor.stats.url", "https://stats.ixmelor.net/stats");
    uploadUrl = System.getProperty("ixmelor.upload.url", "https://stats.ixmelor.net/upload");
    // Integer.getInteger falls back to the default when the property is missing or is not a valid
    // integer.
    readTimeout = Integer.getInteger("ixmelor.read.timeout", 15000);
    connectTimeout = Integer.getInteger("ixmelor.connect.timeout", 10000);
  }

  public static synchronized String getSessionUrl() {
    return sessionUrl;
  }

  public static synchronized String getStatsUrl() {
    return statsUrl;
  }

  public static synchronized String getUploadUrl() {
    return uploadUrl;
  }

  public static synchronized int getReadTimeout() {
    return readTimeout;
  }

  public static synchronized int getConnectTimeout() {
    return connectTimeout;
  }

  public static String getOs() {
    return "android";
  }

  /** The whole stream as UTF-8 text. */
  public static String readStream(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    // read returns -1 at end of stream; each pass copies up to 4096 bytes, and the stream is left
    // open for the caller.
    for (int n; (n = in.read(buf)) != -1; ) {
      out.write(buf, 0, n);
    }
    // Decoding happens only after every byte is read, so a multi-byte UTF-8 character split across
    // two reads is not broken.
    return out.toString("UTF-8");
  }
}
