/*
 * Maps mobile network subtype codes to constants carrying the label the SDK reports, with UNKNOWN
 * for any code not listed.
 */
package com.ixmelor.sdk;

/** The TelephonyManager NETWORK_TYPE_* codes of a mobile network. */
public enum NetworkSubtype {
  UNKNOWN(0, "UNKNOWN"),
  GPRS(1, "GPRS"),
  EDGE(2, "EDGE"),
  UMTS(3, "UMTS"),
  CDMA(4, "CDMA"),
  EVDO_0(5, "EVDO_0"),
  EVDO_A(6, "EVDO_A"),
  RTT_1X(7, "1xRTT"),
  HSDPA(8, "HSDPA"),
  HSUPA(9, "HSUPA"),
  HSPA(10, "HSPA"),
  IDEN(11, "IDEN"),
  EVDO_B(12, "EVDO_B"),
  LTE(13, "LTE"),
  EHRPD(14, "EHRPD"),
  HSPAP(15, "HSPAP"),
  GSM(16, "GSM"),
  TD_SCDMA(17, "TD_SCDMA"),
  IWLAN(18, "IWLAN"),
  /**
   * No constant has code 19, so fromCode(19) falls through to UNKNOWN.
   */
  NR(20, "NR");

  private final int code;
  public final String label;

  NetworkSubtype(int code, String label) {
    this.code = code;
    this.label = label;
  }

  /**
   * Linear scan over values(); the first constant with a matching code wins.
   */
  public static NetworkSubtype fromCode(int code) {
    for (NetworkSubtype s : values()) {
      if (s.code == code) {
        return s;
      }
    }
    return UNKNOWN;
  }
}
