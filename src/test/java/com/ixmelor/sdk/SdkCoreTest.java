/*
 * Tests SdkCore.start() end to end against the PortalServer. An accepted key routes app traffic
 * through the local proxy, and its request reaches an upload. A refused key, or an answer that is
 * not a session, leaves traffic direct. An offline start waits until a connectivity broadcast
 * finds a network.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixmelor.cproxy.CProxyJNI;

import java.net.URI;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class SdkCoreTest extends SdkTestBase {

  @Test
  public void startSendsTheAppsTrafficThroughTheLocalProxy() throws Exception {
    start("key-1");
    assertEquals("key-1", portal.sessions.get(0).getString("ClientKey"));
    assertTrue(sdk.useProxy);
    assertTrue(sdk.proxySelector.enabled);
    URI uri = appUri("/hello");
    assertEquals(CProxyJNI.getPort(), proxyPort(uri));
    assertEquals(200, get(uri));
    // Flushing on each poll keeps the upload from waiting for the periodic flush.
    waitFor(() -> {
      sdk.flusher.flush();
      return uploaded("/hello");
    });
  }

  @Test
  public void aRefusedOrUnreadableSessionLeavesTrafficDirect() throws Exception {
    start("other-key");
    assertFalse(sdk.useProxy);
    // For a refused key the answer is still recorded, but it is not ready.
    assertFalse(sdk.config.ready);
    assertEquals(0, proxyPort(appUri("/hello")));
    assertEquals(200, get(appUri("/hello")));
    // After a failed start, no connectivity receiver stays registered.
    assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());

    // An answer that is not a session at all.
    System.setProperty("ixmelor.session.url", System.getProperty("ixmelor.stats.url"));
    // Session requests now go to the stats URL, whose answer cannot be read as a session. The
    // config stays null, and no init stats reach the PortalServer.
    start("key-1");
    assertNull(sdk.config);
    assertFalse(sdk.useProxy);
    assertTrue(portal.stats.isEmpty());
  }

  @Test
  public void anOfflineStartWaitsForConnectivity() throws Exception {
    android.app.Application app = RuntimeEnvironment.getApplication();
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo online = cm.getActiveNetworkInfo();
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
    // EXTRA_NETWORK_TYPE 0 is ConnectivityManager.TYPE_MOBILE.
    Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, 0);

    start("key-1");
    app.sendBroadcast(change);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    // While offline, the broadcast does not start init: there is no thread and no session request.
    assertNull(sdk.initThread);
    assertTrue(portal.sessions.isEmpty());

    shadowOf(cm).setActiveNetworkInfo(online);
    app.sendBroadcast(change);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    sdk.initThread.join(20000);
    assertTrue(sdk.useProxy);
    assertEquals(1, portal.sessions.size());
    // Once init has started, the waiting receiver is no longer registered.
    assertFalse(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof ConnectWaitReceiver));
  }
}
