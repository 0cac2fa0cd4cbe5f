/*
 * Tests how the SDK reacts to connectivity and Wi-Fi broadcasts. The active network is set on
 * Robolectric's ConnectivityManager shadow, and the broadcasts are sent through the real
 * application. After each broadcast the main looper is idled, so the receiver has run before the
 * asserts.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.ixmelor.cproxy.CProxyJNI;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public class NetworkChangeReceiverTest extends SdkTestBase {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

  /**
   * Builds an available NetworkInfo of the given type with subtype 0, whose detailed state and
   * state are both CONNECTED or both DISCONNECTED.
   */
  private static NetworkInfo network(int type, boolean connected) {
    return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
        type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
  }

  private void broadcast(Intent intent) {
    app.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void connectivity(int type) {
    broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, type));
  }

  /**
   * Sets the SSID that WifiManager reports, then sends a Wi-Fi state change carrying a connected
   * Wi-Fi NetworkInfo. The active network in ConnectivityManager stays as the caller set it.
   */
  private void wifi(String ssid) {
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setSSID(ssid);
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        .putExtra(WifiManager.EXTRA_NETWORK_INFO, network(ConnectivityManager.TYPE_WIFI, true)));
  }

  @Test
  public void goingOfflineStopsTheProxyAndComingBackStartsIt() throws Exception {
    start("key-1");
    NetworkInfo online = cm.getActiveNetworkInfo();
    // The counter is read here, so the final check counts only this test's changes.
    int changes = CProxyJNI.networkChanges.get();

    shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, false));
    connectivity(ConnectivityManager.TYPE_MOBILE);
    assertFalse(sdk.proxySelector.enabled);
    assertTrue(sdk.cproxy.statsDispatcher.stopped);

    shadowOf(cm).setActiveNetworkInfo(online);
    connectivity(ConnectivityManager.TYPE_MOBILE);
    assertTrue(sdk.proxySelector.enabled);
    assertFalse(sdk.cproxy.statsDispatcher.stopped);
    // One change for going offline and one for coming back.
    assertEquals(changes + 2, CProxyJNI.networkChanges.get());
  }

  @Test
  public void aNewSsidOrASwitchToMobileRefreshesTheNetworkState() throws Exception {
    start("key-1");
    NetworkInfo mobile = cm.getActiveNetworkInfo();
    shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, true));
    // The first SSID seen leaves the recorded type at MOBILE, and so does a repeat of it. Only a
    // different SSID refreshes the type to WIFI.
    wifi("home");
    assertEquals(NetworkType.MOBILE, sdk.networkState.networkType);
    wifi("home");
    assertEquals(NetworkType.MOBILE, sdk.networkState.networkType);
    wifi("office");
    assertEquals(NetworkType.WIFI, sdk.networkState.networkType);

    shadowOf(cm).setActiveNetworkInfo(mobile);
    // Switching back to mobile refreshes the type through the connectivity broadcast.
    connectivity(ConnectivityManager.TYPE_MOBILE);
    assertEquals(NetworkType.MOBILE, sdk.networkState.networkType);

    // With no active network, even a Wi-Fi broadcast leaves the type UNKNOWN and disables the
    // selector.
    shadowOf(cm).setActiveNetworkInfo(null);
    wifi("cafe");
    assertEquals(NetworkType.UNKNOWN, sdk.networkState.networkType);
    assertFalse(sdk.proxySelector.enabled);
  }
}
