package com.ixmelor.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * The portal's answer to the session request. The settings are read from its "SessionInit" object
 * when there is one, else from the top level.
 */
public class PortalConfig {

  /** False when the answer lacks its ClientKey or Status. */
  public final boolean valid;
  /**
   * When true, every field below was read from SessionInit rather than from the top level.
   */
  public final boolean hasSessionInit;
  /** Set by the SDK once the session has brought the native proxy its server list. */
  public boolean ready;

  public final String clientKey;
  public final int appId;
  public final int batchSize;
  public final int proxyMode;
  public final List hosts;

  public final boolean passthrough, keepAlive, dnsCache, setting4, setting13;
  public final int port, timeout, flags;
  public final String token;

  public PortalConfig(JSONObject json) {
    JSONObject init = json.optJSONObject("SessionInit");
    hasSessionInit = init != null;
    JSONObject src = hasSessionInit ? init : json;
    // Checked on the object the settings come from, so a top-level ClientKey does not count once
    // SessionInit exists.
    valid = src.has("ClientKey") && src.has("Status");

    clientKey = src.optString("ClientKey");
    appId = src.optInt("AppID");
    // A missing BatchSize gives 50; a missing ProxyMode gives OFF, which proxies every host.
    batchSize = src.optInt("BatchSize", 50);
    proxyMode = src.optInt("ProxyMode", ProxyMode.OFF);
    String list = src.optString("ProxyHosts");
    // Missing or empty gives an empty list; otherwise the list is fixed-size and entries are not
    // trimmed, so "a.com, b.com" gives "a.com" and " b.com".
    hosts = list.isEmpty() ? new ArrayList() : Arrays.asList(list.split(","));

    // Missing keys read as false, 0 or an empty string.
    passthrough = src.optBoolean("Passthrough");
    keepAlive = src.optBoolean("KeepAlive");
    dnsCache = src.optBoolean("DNSCache");
    setting4 = src.optBoolean("Setting4");
    setting13 = src.optBoolean("Setting13");
    port = src.optInt("Port");
    timeout = src.optInt("Timeout");
    flags = src.optInt("Flags");
    token = src.optString("Token");
  }
}
