/*
 * Maps ConnectivityManager type integers to constants carrying the label the SDK reports.
 */
package com.ixmelor.sdk;

import android.net.ConnectivityManager;

/** The ConnectivityManager network types the SDK reports. */
public enum NetworkType {
  MOBILE(ConnectivityManager.TYPE_MOBILE, "MOBILE"),
  WIFI(ConnectivityManager.TYPE_WIFI, "WIFI"),
  WIMAX(ConnectivityManager.TYPE_WIMAX, "WIMAX"),
  BLUETOOTH(ConnectivityManager.TYPE_BLUETOOTH, "BLUETOOTH"),
  ETHERNET(ConnectivityManager.TYPE_ETHERNET, "ETHERNET"),
  VPN(ConnectivityManager.TYPE_VPN, "VPN"),
  /**
   * UNKNOWN's own type is -1, so fromType(-1) and any unlisted type both return it.
   */
  UNKNOWN(-1, "UNKNOWN");

  private final int type;
  public final String label;

  NetworkType(int type, String label) {
    this.type = type;
    this.label = label;
  }

  /**
   * Linear scan; the first constant with a matching type wins.
   */
  public static NetworkType fromType(int type) {
    for (NetworkType t : values()) {
      if (t.type == type) {
        return t;
      }
    }
    return UNKNOWN;
  }
}
