/*
 * Tests HealthChecker against a started SDK by closing or replacing the native proxy's listener.
 * listening() probes the proxy port directly with NO_PROXY, so no selector is involved, and only a
 * 200 answer counts.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.*;

import com.ixmelor.cproxy.CProxyJNI;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;

public class HealthCheckerTest extends SdkTestBase {

  private static boolean listening() {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + CProxyJNI.getPort()).openConnection(Proxy.NO_PROXY);
      c.setConnectTimeout(1000);
      return c.getResponseCode() == 200;
    } catch (Exception e) {
      return false;
    }
  }

  @Test
  public void aDeadListenerIsRefreshedAndTheSelectorFollowsIt() throws Exception {
    start("key-1");
    int before = CProxyJNI.getPort();
    CProxyJNI.close();
    // After close(), the checker's own scheduled probe is expected to bring up a listener on a new
    // port and point the selector at it. The wait covers both.
    waitFor(() -> listening() && proxyPort(appUri("/")) == CProxyJNI.getPort());
    assertNotEquals(before, CProxyJNI.getPort());
    assertTrue(sdk.proxySelector.enabled);
    assertEquals(200, get(appUri("/after")));
  }

  @Test
  public void aLastingFailureDisablesTheSelectorAndRestartsTheProxy() throws Exception {
    start("key-1");
    // The scheduled checks are stopped, so only the explicit checkHealth(true) below acts.
    sdk.healthChecker.stop();
    CProxyJNI.close();
    // With true, the failure is handled as lasting. The selector is disabled, the stats dispatcher
    // stops, and app traffic goes direct while the proxy comes back in the background.
    sdk.healthChecker.checkHealth(true);
    assertFalse(sdk.proxySelector.enabled);
    assertTrue(sdk.cproxy.statsDispatcher.stopped);
    assertEquals(0, proxyPort(appUri("/")));
    waitFor(HealthCheckerTest::listening);
    assertEquals(200, get(appUri("/direct")));
  }

  @Test
  public void aProxyThatNeverAnswersTimesOutAndIsReplaced() throws Exception {
    start("key-1");
    sdk.healthChecker.stop();
    // This socket accepts connections but never answers, so the probe can only end through a
    // timeout.
    try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      sdk.proxySelector.setLocalProxy(ProxyConfigTask.createProxy(silent.getLocalPort()));
      Thread probe = new Thread(() -> sdk.healthChecker.checkHealth(false));
      probe.start();
      // The probe must finish within 15 seconds rather than block on the silent socket.
      probe.join(15000);
      assertFalse(probe.isAlive());
    }
    // The selector is expected to point at the native proxy's port again.
    assertEquals(CProxyJNI.getPort(), proxyPort(appUri("/")));
    assertTrue(sdk.proxySelector.enabled);
  }
}
