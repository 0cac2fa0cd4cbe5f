package com.ixmelor.sdk;

/**
 * How CProxySelector treats the portal's host list: OFF proxies every host, EXCEPT proxies all but
 * the listed hosts, and any other mode proxies only the listed hosts.
 */
public final class ProxyMode {
  public static final int OFF = 0;
  /**
   * Any other value, such as 2, proxies only the listed hosts.
   */
  public static final int EXCEPT = 1;
}
