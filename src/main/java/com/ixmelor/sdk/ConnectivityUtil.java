/*
 * Reports whether the device has an active network and whether it is connected, through
 * ConnectivityManager.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityUtil {

  /** The active network, or null when there is none. */
  public static NetworkInfo getActiveNetworkInfo(Context context) {
    return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
  }

  /**
   * False both when there is no active network and when the active one is not connected.
   */
  public static boolean isConnected(Context context) {
    NetworkInfo info = getActiveNetworkInfo(context);
    return info != null && info.isConnected();
  }
}
